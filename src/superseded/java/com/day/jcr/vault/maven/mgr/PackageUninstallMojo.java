package com.day.jcr.vault.maven.mgr;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Uninstalls a package from the target server by name through the package manager.
 *
 * @goal uninstall
 */
public class PackageUninstallMojo
        extends AbstractPackageManagerMojo {

    /**
     * The name of the package to uninstall.
     *
     * @parameter
     */
    private String name;

    /**
     * @see AbstractMojo#execute()
     */
    @Override
    public void execute()
            throws MojoExecutionException, MojoFailureException {
        List parts = new ArrayList();
        parts.add(new StringPart("name", name));
        // Sends the package name as a multipart field with the "uninst" command; the XML reply is
        // checked below.
        Xpp3Dom result = postRequest("uninst", parts);

        // Success is logged only when checkStatus accepts the reply.
        if (checkStatus(result)) {
            getLog().info("Package " + name + " uninstalled from " + getTargetURL());
        }
    }
}
