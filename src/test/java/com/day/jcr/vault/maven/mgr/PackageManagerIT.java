/*
 * Integration tests that run the install, uninstall and rm goals in a separate Maven against a
 * PackageManagerServer, then check the build outcome, the log and the packages the server holds.
 * Each test gets a new server, a fresh folder and a demo 1.0 content package, and run adds the
 * connection options every goal needs. Several tests chain two goals in one Maven run, installing
 * first so that uninstall or rm has a package to act on.
 */
package com.day.jcr.vault.maven.mgr;

import static com.day.jcr.vault.maven.Mvn.PLUGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.day.jcr.vault.maven.Mvn;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.PackageManagerServer;

/**
 * The goals install, uninstall and rm, run by Maven against the package manager stand-in.
 */
public class PackageManagerIT {

    /**
     * Where the server keeps the package: under /etc/packages, then the group from its
     * properties.xml, then name-version.zip.
     */
    private static final String PATH = "/etc/packages/my_packages/demo-1.0.zip";

    private PackageManagerServer server;

    private File dir;

    private File pkg;

    @Before
    public void setUp() throws Exception {
        // The credentials given here must match the password that run passes.
        server = new PackageManagerServer(0, "admin:secret", null, null);
        dir = Mvn.tempDir();
        pkg = Mvn.contentPackage(dir, "my_packages", "demo", "1.0");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Puts four fixed options first and the test's arguments after them. A later option with the
     * same name, such as the wrong password in wrongPasswordIsRefused, then takes effect.
     */
    private Mvn run(String... args) throws Exception {
        String[] all = new String[args.length + 4];
        all[0] = "-Dvault.targetURL=http://localhost:" + server.getPort() + "/crx/packmgr/service.jsp";
        all[1] = "-Dvault.serviceURL=http://localhost:" + server.getPort() + "/crx/packmgr/service/.json";
        all[2] = "-Dvault.password=secret";
        all[3] = "-Dvault.waitingTimeForPackagesService=0";
        System.arraycopy(args, 0, all, 4, args.length);
        return Mvn.run(dir, all);
    }

    @Test
    public void installUploadsAndInstallsThePackage() throws Exception {
        // vault.verbose makes the plugin print the server's install log, whose lines are checked
        // below.
        Mvn mvn = run(PLUGIN + ":install", "-Dvault.file=" + pkg.getName(), "-Dvault.name=Demo", "-Dvault.verbose=true");
        assertTrue(mvn.succeeded());
        assertTrue(mvn.log.contains("Installing Demo (" + pkg + ")"));
        assertTrue(mvn.log.contains("my_packages:demo, 1.0 (" + pkg.length() + " bytes)"));
        assertTrue(mvn.log.contains("Unpacked: 20"));
        assertTrue(mvn.log.contains("A /apps/demo/.content.xml"));
        PackageManagerServer.Pkg stored = server.getPackages().get(PATH);
        assertEquals("demo-1.0.zip", stored.downloadName);
        assertNotNull(stored.lastUnpacked);
    }

    @Test
    public void installFalseOnlyUploads() throws Exception {
        // With install=false the package is stored but never unpacked.
        Mvn mvn = run(PLUGIN + ":install", "-Dvault.file=" + pkg.getName(), "-Dvault.install=false");
        assertTrue(mvn.succeeded());
        assertTrue(mvn.log.contains("Uploading "));
        assertFalse(mvn.log.contains("Unpacked"));
        assertNull(server.getPackages().get(PATH).lastUnpacked);
    }

    @Test
    public void refusedUploadIsFoundInThePackageList() throws Exception {
        assertTrue(run(PLUGIN + ":install", "-Dvault.file=" + pkg.getName()).succeeded());
        // The second upload of the same package is refused, yet the plugin finds it in the package
        // list and counts it as installed. So even with failOnError the build passes and no retry
        // happens.
        Mvn mvn = run(PLUGIN + ":install", "-Dvault.file=" + pkg.getName(), "-Dvault.failOnError=true");
        assertTrue(mvn.succeeded());
        assertTrue(mvn.log.contains("Request failed: Package already exists: " + PATH));
        assertTrue(mvn.log.contains("demo-1.0.zip package successfully installed and found in the packages list."));
        assertFalse(mvn.log.contains("Retry upload"));
    }

    @Test
    public void failedInstallIsRetriedAndFailsTheBuildOnlyWithFailOnError() throws Exception {
        // Overwriting the zip makes the server reject it as not a content package, forcing the
        // retry path.
        Files.write(pkg.toPath(), "not a zip".getBytes());
        // Two attempts are allowed, so the log shows the retry 2/2; with failOnError the last
        // failure fails the build.
        Mvn mvn = run(PLUGIN + ":install", "-Dvault.file=" + pkg.getName(), "-Dvault.maxUploadAttemps=2",
                "-Dvault.failOnError=true");
        assertFalse(mvn.succeeded());
        assertTrue(mvn.log.contains("is not a content package"));
        assertTrue(mvn.log.contains("Retry upload (2/2)"));
        assertTrue(mvn.log.contains("Error while installing package. Check log for details."));

        // Without failOnError the same failure only logs that the package was not installed, and
        // nothing stays on the server.
        mvn = run(PLUGIN + ":install", "-Dvault.file=" + pkg.getName(), "-Dvault.maxUploadAttemps=1");
        assertTrue(mvn.succeeded());
        assertTrue(mvn.log.contains("demo-1.0.zip package not installed."));
        assertTrue(server.getPackages().isEmpty());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Mvn mvn = run(PLUGIN + ":install", "-Dvault.file=" + pkg.getName(), "-Dvault.password=wrong",
                "-Dvault.maxUploadAttemps=1", "-Dvault.failOnError=true");
        assertFalse(mvn.succeeded());
        assertTrue(mvn.log.contains("failed, response=Unauthorized"));
        assertTrue(server.getPackages().isEmpty());
    }

    @Test
    public void uninstallByName() throws Exception {
        // Uninstall leaves the package stored but clears its unpacked state, as the assertion on
        // lastUnpacked shows.
        Mvn mvn = run(PLUGIN + ":install", PLUGIN + ":uninstall", "-Dvault.file=" + pkg.getName(), "-Dvault.name=demo");
        assertTrue(mvn.succeeded());
        assertTrue(mvn.log.contains("Package demo uninstalled from http://localhost:" + server.getPort()));
        assertNull(server.getPackages().get(PATH).lastUnpacked);
    }

    @Test
    public void uninstallByPath() throws Exception {
        // By path, the request goes to serviceURL plus the package path with cmd=uninstall, as the
        // logged URL shows.
        Mvn mvn = run(PLUGIN + ":install", PLUGIN + ":uninstall", "-Dvault.file=" + pkg.getName(), "-Dvault.path=" + PATH);
        assertTrue(mvn.succeeded());
        assertTrue(mvn.log.contains("service/.json" + PATH + "?cmd=uninstall"));
        assertTrue(mvn.log.contains("Package " + PATH + " uninstalled from"));
        assertNull(server.getPackages().get(PATH).lastUnpacked);
    }

    @Test
    public void removeByName() throws Exception {
        // rm, unlike uninstall, removes the package from the server entirely.
        Mvn mvn = run(PLUGIN + ":install", PLUGIN + ":rm", "-Dvault.file=" + pkg.getName(), "-Dvault.name=demo");
        assertTrue(mvn.succeeded());
        assertTrue(mvn.log.contains("Package demo removed from"));
        assertTrue(server.getPackages().isEmpty());
    }

    @Test
    public void removeByPath() throws Exception {
        Mvn mvn = run(PLUGIN + ":install", PLUGIN + ":rm", "-Dvault.file=" + pkg.getName(), "-Dvault.path=" + PATH);
        assertTrue(mvn.succeeded());
        assertTrue(mvn.log.contains("service/.json" + PATH + "?cmd=delete"));
        assertTrue(server.getPackages().isEmpty());
    }

    @Test
    public void unknownPackageIsLoggedAndFailsTheBuildOnlyWithFailOnError() throws Exception {
        // An unknown package only logs the server's refusal unless failOnError is set, as the
        // second run shows.
        Mvn mvn = run(PLUGIN + ":uninstall", "-Dvault.name=nothing");
        assertTrue(mvn.succeeded());
        assertTrue(mvn.log.contains("Request failed: No package named nothing"));
        assertFalse(mvn.log.contains("uninstalled from"));

        mvn = run(PLUGIN + ":rm", "-Dvault.path=/etc/packages/nothing.zip", "-Dvault.failOnError=true");
        assertFalse(mvn.succeeded());
        assertTrue(mvn.log.contains("Request failed: No package at /etc/packages/nothing.zip"));
        assertTrue(mvn.log.contains("Error while removing package. Check log for details."));
    }

    @Test
    public void neitherNameNorPathIsAClearError() throws Exception {
        // Giving neither vault.name nor vault.path fails the build even without failOnError.
        Mvn mvn = run(PLUGIN + ":uninstall");
        assertFalse(mvn.succeeded());
        assertTrue(mvn.log.contains("Missing package: set its name (vault.name) or its path (vault.path)."));
    }
}
