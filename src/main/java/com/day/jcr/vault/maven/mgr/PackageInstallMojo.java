package com.day.jcr.vault.maven.mgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.metadata.ArtifactMetadataSource;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.ArtifactRepositoryFactory;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.layout.ArtifactRepositoryLayout;
import org.apache.maven.artifact.resolver.AbstractArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.StringUtils;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.impl.VersionRangeResolver;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.version.Version;

/**
 * The <em>vault:install</em> command will upload and install a content package
 * to a running CQ instance.
 */
@Mojo(name = "install", defaultPhase = LifecyclePhase.INSTALL, requiresProject = false)
public class PackageInstallMojo extends AbstractPackageManagerMojo {

    /**
     * The current Maven project.
     */
    @Parameter(property = "project", required = true, readonly = true)
    private MavenProject project;

    /**
     * The package file to upload, defaults to the package built by the bundle
     * packaging.
     */
    @Parameter(property = "vault.file",
            defaultValue = "${project.build.directory}/${project.build.finalName}.zip")
    private File packageFile;

    /**
     * The name of the package, used in the log output.
     */
    @Parameter(property = "vault.name", defaultValue = "${project.artifactId}")
    private String name;

    /**
     * If set, the package is installed, not only uploaded.
     */
    @Parameter(property = "vault.install", defaultValue = "true")
    private boolean install;


    // General properties //

    /**
     * The groupId of the package file to download and install from a Maven repository.
     * Only used, if {@link #artifact} is not set.
     */
    @Parameter(property = "vault.groupId")
    private String groupId;

    /**
     * The artifactId of the package file to download and install from a Maven repository.
     * Only used, if {@link #artifact} is not set.
     */
    @Parameter(property = "vault.artifactId")
    private String artifactId;

    /**
     * The version of the package file to download and install from a Maven repository.
     * Only used, if {@link #artifact} is not set.
     */
    @Parameter(property = "vault.version")
    private String version;

    /**
     * The packaging filetype extension of the artifact to download and install from
     * a Maven repository. Only used, if {@link #artifact} is not set.
     */
    @Parameter(property = "vault.packaging", defaultValue = "zip")
    private String packaging = "zip";

    /**
     * The groupId:artifactId:version[:packaging] of the package to download and install from
     * a Maven repository. If not set, this value is filled from {@link #groupId}, {@link #artifactId},
     * {@link #version} and {@link #packaging}.
     */
    @Parameter(property = "vault.artifact")
    private String artifact;

    /**
     * The remote repositories to query for the package artifact if it is
     * downloaded from a repository rather than being a local project
     * artifact.
     */
    @Parameter(property = "project.remoteArtifactRepositories", readonly = true, required = true)
    private List<ArtifactRepository> pomRemoteRepositories;

    /**
     * The optional repository id.
     */
    @Parameter(property = "vault.repoId", defaultValue = "temp")
    private String repositoryId;

    /**
     * The optional repository url to download from.
     */
    @Parameter(property = "vault.repoUrl")
    private String repositoryUrl;


    // Components //

    /**
     * Artifact factory component.
     */
    @Component
    private ArtifactFactory artifactFactory;

    /**
     * Component that is responsible for downloading artifacts.
     */
    @Component
    private ArtifactResolver artifactResolver;

    /**
     * Component that is responsible for resolving a version range.
     */
    @Component
    private VersionRangeResolver vRangeResolver;

    /**
     * Component that can create artifact repositories from a repository URL.
     */
    @Component
    private ArtifactRepositoryFactory artifactRepositoryFactory;

    /**
     * Map the artifact repository to a path within the Maven repository.
     */
    @Component(hint = "default")
    private ArtifactRepositoryLayout repositoryLayout;

    /**
     * This component is responsible for collecting artifact metadata from the
     * repository.
     */
    @Component
    private ArtifactMetadataSource source;

    /**
     * The local Maven repository.
     */
    @Parameter(property = "localRepository", readonly = true)
    private ArtifactRepository localRepository;

    /**
     * The current Maven session.
     */
    @Parameter(property = "session", readonly = true, required = true)
    private MavenSession mavenSession;

    /**
     * Whether the installation should fail the build.
     */
    @Parameter(property = "vault.failOnError", defaultValue = "false")
    private boolean failOnError;

    /**
     * Number of failed installation before giving up the upload and install steps
     */
    @Parameter(property = "vault.maxUploadAttemps", defaultValue = "5")
    private short maxUploadAttemps;

    /**
     * Waiting time in seconds for re-checking installed package list on server
     * if the result of first check was unsuccessful
     */
    @Parameter(property = "vault.waitingTimeForPackagesService", defaultValue = "3")
    private short waitingTimeForPackagesService;


    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        super.execute();

        packageFile = getPackageFile();
        if (packageFile == null) {
            throw new MojoExecutionException("Missing artifact to install.");
        }

        if (!packageFile.canRead()) {
            throw new MojoExecutionException("Cannot access package file " + packageFile);
        }

        uploadPackage();
    }

    /**
     * Get the package file to upload.
     */
    protected File getPackageFile() throws MojoFailureException, MojoExecutionException {
        File file = null;

        if (this.artifact != null || (this.artifactId != null && this.groupId != null && this.version != null)) {
            file = resolvePackageFileFromArtifact();
        }
        if (file == null && this.packageFile != null) {
            return this.packageFile;
        }
        if (file == null) {
            file = getProjectArtifactFile();
        }
        return file;
    }

    /**
     * Get the package file from this project.
     */
    protected File getProjectArtifactFile() {
        return this.project.getArtifact().getFile();
    }

    private File resolvePackageFileFromArtifact() throws MojoFailureException, MojoExecutionException {
        if (artifactId == null && artifact == null) {
            return null;
        }
        if (artifactId == null) {
            String[] tokens = StringUtils.split(artifact, ":");
            if (tokens.length != 3 && tokens.length != 4) {
                throw new MojoFailureException(
                        "Invalid artifact, you must specify groupId:artifactId:version[:packaging] " + artifact);
            } else {
                groupId = tokens[0];
                artifactId = tokens[1];
                version = tokens[2];
                if (tokens.length == 4) {
                    packaging = tokens[3];
                }
            }
        }

        @SuppressWarnings("deprecation")
        Artifact packageArtifact = artifactFactory.createBuildArtifact(groupId, artifactId, version, packaging);

        if (pomRemoteRepositories == null) {
            pomRemoteRepositories = new ArrayList<>();
        }
        List<ArtifactRepository> repoList = new ArrayList<>(pomRemoteRepositories);

        if (repositoryUrl != null) {
            ArtifactRepositoryPolicy policy = new ArtifactRepositoryPolicy(true, ArtifactRepositoryPolicy.UPDATE_POLICY_ALWAYS, ArtifactRepositoryPolicy.CHECKSUM_POLICY_WARN);
            ArtifactRepository remoteRepo = artifactRepositoryFactory.createArtifactRepository(repositoryId,
                    repositoryUrl, repositoryLayout, policy, policy);
            repoList.add(remoteRepo);
        }

        try {
            VersionRangeRequest rangeRequest = new VersionRangeRequest();
            rangeRequest.setArtifact(new DefaultArtifact(
                    packageArtifact.getGroupId(),
                    packageArtifact.getArtifactId(),
                    packageArtifact.getClassifier(),
                    packageArtifact.getType(),
                    packageArtifact.getVersion()
            ));
            for (ArtifactRepository aRepo : repoList) {
                RemoteRepository remoteRepo = new RemoteRepository.Builder(aRepo.getId(), "default", aRepo.getUrl()).build();
                rangeRequest.addRepository(remoteRepo);
            }

            try {
                VersionRangeResult result = vRangeResolver.resolveVersionRange(mavenSession.getRepositorySession(),
                        rangeRequest);
                List<Version> vList = result.getVersions();
                if (vList.isEmpty()) {
                    throw new MojoExecutionException("No version of " + groupId + ":" + artifactId
                            + " matches " + version);
                }
                Version toUse = vList.get(vList.size() - 1);
                packageArtifact.setVersion(toUse.toString());
            } catch (VersionRangeResolutionException e) {
                throw new MojoExecutionException(e.getMessage(), e);
            }


            artifactResolver.resolve(packageArtifact, repoList, localRepository);

            getLog().info("Resolved artifact to " + packageArtifact.getFile().getAbsolutePath());
        } catch (AbstractArtifactResolutionException e) {
            throw new MojoExecutionException("Couldn't download artifact: " + e.getMessage(), e);
        }
        return packageArtifact.getFile();
    }

    private void uploadPackage() throws MojoExecutionException, MojoFailureException {
        String task = (install ? "Installing" : "Uploading");

        getLog().info(task + " " + name + " (" + packageFile + ") to " + getTargetURL());

        Xpp3Dom result;
        final Path relPath = (project.getBasedir() != null ? project.getBasedir() : packageFile.getParentFile()).toPath()
                .relativize(packageFile.toPath());
        boolean installed = false;
        short attempts = 0;
        while (!installed && attempts < maxUploadAttemps) {

            if (attempts > 0) {
                getLog().info("Retry upload (" + (attempts + 1) + "/" + maxUploadAttemps + ")");
            }
            final ArrayList<Part> parts = new ArrayList<>();

            try {
                parts.add(new FilePart("file", packageFile));
            } catch (FileNotFoundException ex) {
                // Note: should never occurs since the file readability is checked
                // in execute()
            }

            if (install) {
                parts.add(new StringPart("install", "true"));
            }

            result = postRequest(null, parts);
            installed = checkStatus(result);

            if (installed) {
                Xpp3Dom pkg = getNestedChild(result, "response/data/package");
                logPackage(pkg);

                if (isVerbose()) {
                    Xpp3Dom log = getNestedChild(result, "response/data/log");
                    if (log != null) {
                        getLog().info(getText(log, null));
                    }
                }
            } else {
                getLog().info("Looks like the " + relPath + " package failed to installed, retrieving the package list...");
                try {
                    Thread.sleep(waitingTimeForPackagesService * 1000);
                } catch (InterruptedException e) {
                    //Nothing to do here
                }
                result = postRequest("ls", null);
                if (checkStatus(result)) {
                    Xpp3Dom[] installedPackages;
                    Xpp3Dom packages = getNestedChild(result, "response/data/packages");
                    if (packages != null && (installedPackages = packages.getChildren("package")) != null) {
                        for (Xpp3Dom installedPackage : installedPackages) {
                            if (packageFile.getName().equals(getText(installedPackage, "downloadName"))) {
                                installed = true;
                                getLog().info(relPath + " package successfully installed and found in the packages list.");
                                logPackage(installedPackage);
                            }
                        }
                    } else {
                        getLog().warn("Impossible to access to the installed packages list, data not available on server");
                    }
                }
            }
            if (!installed) {
                getLog().warn(relPath + " package not installed.");
                attempts++;
            }
        }

        if (!installed && failOnError) {
            throw new MojoFailureException("Error while installing package. Check log for details.");
        }
    }
}
