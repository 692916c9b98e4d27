package com.day.jcr.vault.maven.mgr;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Base for the goals that act on one package, given either by its name (sent
 * with the legacy command to the XML service) or by its repository path (sent
 * to the JSON service).
 */
abstract class AbstractNameOrPathPackageManagerMojo extends AbstractPackageManagerMojo {

    /**
     * The name of the package.
     */
    @Parameter(property = "vault.name")
    private String name;

    /**
     * The repository path of the package, for example
     * {@code /etc/packages/my_packages/test-1.0.zip}. Only used, if {@link #name} is not set.
     */
    @Parameter(property = "vault.path")
    private String path;

    /**
     * Whether a failed request should fail the build.
     */
    @Parameter(property = "vault.failOnError", defaultValue = "false")
    private boolean failOnError;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        super.execute();

        boolean success;
        String pkg;
        if (name != null) {
            List<Part> parts = new ArrayList<>();
            parts.add(new StringPart("name", name));
            success = checkStatus(postRequest(getLegacyCommandName(), parts));
            pkg = name;
        } else if (path != null) {
            success = checkStatus(postRequest(getCommand(), path));
            pkg = path;
        } else {
            throw new MojoExecutionException("Missing package: set its name (vault.name) or its path (vault.path).");
        }

        if (success) {
            getLog().info(String.format(getInfoMessageFormat(), pkg, getTargetURL()));
        } else if (failOnError) {
            throw new MojoFailureException(getErrorMessage());
        }
    }

    /**
     * @return the command sent to the XML service with the package name
     */
    protected abstract String getLegacyCommandName();

    /**
     * @return the command sent to the JSON service with the package path
     */
    protected abstract Command getCommand();

    /**
     * @return the format of the success message, with the package and the target URL
     */
    protected abstract String getInfoMessageFormat();

    /**
     * @return the message of the build failure
     */
    protected abstract String getErrorMessage();
}
