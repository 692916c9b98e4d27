package com.day.jcr.vault.maven.mgr;

import java.util.ArrayList;

import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.maven.plugin.MojoExecutionException;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Removes a package
 * 
 * @goal rm
 */
public class PackageRemoveMojo extends AbstractPackageManagerMojo {

    /**
     * The id of the package to remove.
     * 
     * @parameter expression="${package.name}"
     * @required
     */
    private String name;

    /**
     * Sends cmd=rm with the package name. The success message appears only when the reply's status
     * code is "200".
     */
    public void execute() throws MojoExecutionException {

        ArrayList parts = new ArrayList();
        parts.add(new StringPart("name", name));

        Xpp3Dom result = postRequest("rm", parts);
        if (checkStatus(result)) {
            getLog().info("Package " + name + " removed from " + getTargetURL());
        }
    }
}
