/*
 * A Maven goal that uploads a package zip to the package share server. It uses the configured file
 * or else the project's main artifact, checks that the file is readable, then logs in, uploads
 * with progress reported to the Maven log, and logs out. An empty response or an IO error fails
 * the build.
 */
package com.day.jcr.vault.maven.share;

import com.day.packageshare.client.JSONResponse;
import com.day.packageshare.client.PackageShareSession;
import com.day.packageshare.client.ProxyTracker;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Shares an existing package zip.
 */
@Mojo(name = "share")
public class PackageShareMojo extends AbstractPackageShareMojo {

    /**
     * The Maven project.
     */
    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;

    /**
     * The package to share. If none is set the one defined in the
     * project is taken.
     */
    @Parameter
    private File packageFile;

    /**
     * The name of the package
     */
    @Parameter
    private String name;

    /**
     * {@inheritDoc}
     */
    public void execute()
            throws MojoExecutionException, MojoFailureException {

        // Must run first so that the share client's logging reaches the Maven log.
        super.execute();

        // Falls back to the project artifact's file, which is null when the artifact has not been
        // built in this run.
        if (packageFile == null) {
            packageFile = project.getArtifact().getFile();
            if (packageFile == null) {
                throw new MojoExecutionException(
                        "Missing artifact to install.");
            }
        }

        // Fails early, before any login, if the file cannot be read.
        if (!packageFile.canRead()) {
            throw new MojoExecutionException(
                    "Cannot access jar file " + packageFile);
        }

        uploadPackage();
    }

    private void uploadPackage()
            throws MojoExecutionException {
        // The session is obtained before the try block, so logout runs only when login succeeded.
        PackageShareSession s = login();
        try {
            ProxyTracker tracker = new ProxyTrackerImpl(getLog());
            // The file's own name is used as the upload name; the name parameter is not passed
            // here.
            JSONResponse resp = s.uploadPackage(packageFile, packageFile.getName(), tracker, null);
            if (resp == null) {
                getLog().error("No valid response.");
                throw new MojoExecutionException("Error sharing package.");
            } else {
                getLog().info(resp.getMessage());
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Error sharing package", e);
        } finally {
            // Logs out whether the upload succeeded, returned nothing or threw.
            s.logout();
        }
    }
}
