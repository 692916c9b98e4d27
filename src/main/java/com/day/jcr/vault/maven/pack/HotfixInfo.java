/*
 * Collects the details of a hotfix or feature pack: an id, product name and version, bug ids and
 * included file paths. generateReadme fills a classpath template with these values and writes the
 * result to a file. The bug and file sets are sorted, and each becomes an indented, CRLF-separated
 * block of text. When no id has been set, the object counts as neither kind and no readme is
 * written.
 */
package com.day.jcr.vault.maven.pack;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.codehaus.plexus.util.IOUtil;
import org.codehaus.plexus.util.InterpolationFilterReader;
import org.codehaus.plexus.util.StringUtils;

/**
 * <code>HotfixInfo</code> holds the hotfix or feature pack information
 * and generates its readme file.
 */
public class HotfixInfo {

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd-MMM-yyyy");

    private static final String PREFIX_HOTFIX = "hotfix";

    private static final String PREFIX_FEATURE_PACK = "featurepack";

    private String id;

    private String productName = "Communique";

    private String productVersion = "5.2.1";

    private boolean featurePack = false;

    /**
     * TreeSet keeps bug ids and file paths sorted and free of duplicates, which fixes their order
     * in the readme.
     */
    private final TreeSet bugs = new TreeSet();

    private final TreeSet includedFiles = new TreeSet();

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * A null id marks plain packages; generateReadme returns early for them.
     */
    public boolean isHotfixOrFeaturePack() {
        return this.id != null;
    }

    public void setFeaturePack(boolean featurePack) {
        this.featurePack = featurePack;
    }

    public boolean isFeaturePack() {
        return this.featurePack;
    }

    /**
     * The prefix selects the readme template, so the featurePack flag decides between the two
     * template files.
     */
    public String getFilePrefix() {
        return isFeaturePack() ? PREFIX_FEATURE_PACK : PREFIX_HOTFIX;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return this.productName;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getProductVersion() {
        return this.productVersion;
    }

    public void addBug(String bug) {
        this.bugs.add(bug);
    }

    public TreeSet getBugs() {
        return this.bugs;
    }

    public void addIncludedFile(String includedFile) {
        // Suffixes are stripped in this order so that "/apps/foo/.content.xml" becomes
        // "/apps/foo"; stripping ".xml" first would leave "/apps/foo/.content". A path such as
        // "/apps/bar.xml" becomes "/apps/bar", and a path with neither suffix is kept as given.
        includedFile = StringUtils.chompLast(includedFile, "/.content.xml");
        includedFile = StringUtils.chompLast(includedFile, ".xml");

        this.includedFiles.add(includedFile);
    }

    public TreeSet getIncludedFiles() {
        return this.includedFiles;
    }

    void generateReadme(File readmeFile) throws IOException {
        if (!isHotfixOrFeaturePack()) {
            return;
        }

        // The keys are the names the template refers to; the InterpolationFilterReader replaces
        // each ${key} token with the matching value as the text is copied.
        Map variables = new HashMap();
        variables.put("date", FORMAT.format(new Date()));
        variables.put("id", getId());
        variables.put("product.name", getProductName());
        variables.put("product.version", getProductVersion());
        variables.put("bugs", toList(getBugs()));
        variables.put("files", toList(getIncludedFiles()));

        // Gives "/hotfix.README.template" or "/featurepack.README.template", resolved from the
        // classpath root.
        String templateFile = "/" + getFilePrefix() + ".README.template";

        InputStream ins = this.getClass().getResourceAsStream(templateFile);

        if (ins != null) {
            Reader r = null;
            Writer w = null;
            try {
                r = new InputStreamReader(ins);
                r = new InterpolationFilterReader(r, variables);

                w = new FileWriter(readmeFile);
                IOUtil.copy(r, w);
            } finally {
                IOUtil.close(r);
                IOUtil.close(w);
                IOUtil.close(ins);
            }
        } else {
            // The template ships with the plugin, so a missing resource is reported as an
            // IOException rather than skipped.
            throw new IOException("Plugin is corrupt; template file " + templateFile + " not found");
        }
    }

    /**
     * An empty collection yields a single "    -" line so the template still shows a placeholder;
     * otherwise each entry gets four spaces of indent and a CRLF ending.
     */
    private String toList(Collection entries) {
        if (entries.isEmpty()) {
            return "    -\r\n";
        }

        StringBuilder entryList = new StringBuilder();
        Iterator ei = entries.iterator();
        while (ei.hasNext()) {
            String entry = (String) ei.next();
            entryList.append("    ").append(entry).append("\r\n");
        }
        return entryList.toString();
    }
}
