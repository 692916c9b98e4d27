/*
 * Implements the install goal. execute picks the package file and checks it is readable, then
 * uploadPackage POSTs it through the inherited postRequest and logs the returned package details.
 * When install is set, the server is also asked to install the package after upload.
 */
package com.day.jcr.vault.maven.mgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Uploads and installs a package.
 * 
 * @goal install
 */
public class PackageInstallMojo extends AbstractPackageManagerMojo {

    /**
     * The maven project.
     * 
     * @parameter expression="${project}"
     * @required
     * @readonly
     */
    private MavenProject project;

    /**
     * The package file to install. Defaults to the project artifact.
     * 
     * @parameter expression="${crx.package}"
     */
    private File packageFile;

    /**
     * The package name shown in the log output.
     * 
     * @parameter
     */
    private String name;

    /**
     * Whether to install the package after uploading it
     * 
     * @parameter
     */
    private boolean install;

    /**
     * An explicit packageFile takes precedence; otherwise the project artifact's file is used. A
     * missing or unreadable file fails before any network call.
     */
    public void execute() throws MojoExecutionException {
        if (packageFile == null) {
            packageFile = project.getArtifact().getFile();
            if (packageFile == null) {
                throw new MojoExecutionException("Missing artifact to install.");
            }
        }
        if (!packageFile.canRead()) {
            throw new MojoExecutionException("Cannot access jar file "
                    + packageFile);
        }
        uploadPackage();
    }

    @SuppressWarnings({ "unchecked", "unused" })
    private void uploadPackage() throws MojoExecutionException {
        String task = install ? "Installing" : "Uploading";
        getLog().info(task + " " + name + " (" + packageFile + ") to " + getTargetURL());
        try {
            // Since the command passed below is null, the request carries only the file under
            // "file" and, when installing, install=true.
            ArrayList parts = new ArrayList();

            parts.add(new FilePart("file", packageFile));
            if (install) {
                parts.add(new StringPart("install", "true"));
            }

            // A failed status is only logged by checkStatus and does not throw, so the goal ends
            // normally.
            Xpp3Dom result = postRequest(null, parts);
            if (checkStatus(result)) {
                Xpp3Dom pkg = getNestedChild(result, "response/data/package");
                logPackage(pkg);
                if (isVerbose()) {
                    Xpp3Dom log = getNestedChild(result, "response/data/log");
                    if (log != null) {
                        getLog().info(getText(log, null));
                    }
                }
            }

        } catch (FileNotFoundException fnfe) {
            // FilePart throws this when the file cannot be opened at this point, even though it
            // passed the check in execute.
            throw new MojoExecutionException("Cannot access jar file " + packageFile, fnfe);
        }
    }
}
