/*
 * Runs the share goal through Maven against a local PackageShareServer and checks the build
 * result, the Maven log and what the server holds afterwards. Each test writes a fresh POM with
 * its own password and package file into a new temporary project, then runs the goal once. Success
 * shares the file byte for byte. A refused login, a missing file and a non-package upload each
 * fail the build, and the server's session count shows whether the plugin left a session open.
 */
package com.day.jcr.vault.maven.share;

import static com.day.jcr.vault.maven.Mvn.PLUGIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.day.jcr.vault.maven.Mvn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.PackageShareServer;

/**
 * The goal share, configured in a project's POM and run by Maven against the package share stand-in.
 */
public class PackageShareIT {

    /**
     * Started fresh for every test and stopped in tearDown, so packages and sessions never carry
     * over between tests.
     */
    private PackageShareServer server;

    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which share() reads back through getPort().
        server = new PackageShareServer(0, "sharer:secret");
        dir = Mvn.tempDir();
        // The tests expect this to leave demo-1.0.zip in dir.
        Mvn.contentPackage(dir, "my_packages", "demo", "1.0");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes a minimal pom.xml that binds the plugin to the stub's URL with user sharer, then runs
     * the share goal in dir and returns the finished run.
     */
    private Mvn share(String password, String packageFile) throws Exception {
        // PLUGIN must have the form groupId:artifactId:version; indices 0 to 2 fill the plugin's
        // coordinates.
        String[] coordinates = PLUGIN.split(":");
        Files.write(new File(dir, "pom.xml").toPath(), ("<project><modelVersion>4.0.0</modelVersion>"
                + "<groupId>com.example</groupId><artifactId>demo</artifactId><version>1.0</version><packaging>pom</packaging>"
                + "<build><plugins><plugin><groupId>" + coordinates[0] + "</groupId><artifactId>" + coordinates[1]
                + "</artifactId><version>" + coordinates[2] + "</version><configuration>"
                + "<serverURL>http://localhost:" + server.getPort() + "/</serverURL>"
                + "<userId>sharer</userId><password>" + password + "</password>"
                + "<packageFile>" + packageFile + "</packageFile></configuration></plugin></plugins></build></project>")
                .getBytes(StandardCharsets.UTF_8));
        return Mvn.run(dir, PLUGIN + ":share");
    }

    @Test
    public void sharesThePackageFile() throws Exception {
        File pkg = new File(dir, "demo-1.0.zip");
        Mvn mvn = share("secret", pkg.getName());
        assertTrue(mvn.succeeded());
        // The whole file is reported in one progress line, sent equal to total, for example
        // 512/512.
        assertTrue(mvn.log.contains("[INFO] uploading " + pkg.length() + "/" + pkg.length()));
        assertTrue(mvn.log.contains("[INFO] Package demo-1.0.zip (" + pkg.length() + " bytes) shared"));
        assertArrayEquals(Files.readAllBytes(pkg.toPath()), server.getPackages().get("demo-1.0.zip"));
        // Zero live sessions means the plugin logged out after the upload.
        assertEquals(0, server.getSessionCount());
    }

    @Test
    public void refusedLoginFailsTheBuild() throws Exception {
        // The stub answers a bad Basic credential with 401 and this message, which the plugin must
        // pass into the log.
        Mvn mvn = share("wrong", "demo-1.0.zip");
        assertFalse(mvn.succeeded());
        assertTrue(mvn.log.contains("Invalid user or password"));
        assertTrue(mvn.log.contains("Unable to login to package share server."));
        assertTrue(server.getPackages().isEmpty());
    }

    @Test
    public void unreadablePackageFileFailsBeforeLogin() throws Exception {
        Mvn mvn = share("secret", "missing.zip");
        assertFalse(mvn.succeeded());
        assertTrue(mvn.log.contains("Cannot access jar file " + new File(dir, "missing.zip")));
        assertEquals(0, server.getSessionCount());
    }

    @Test
    public void rejectedUploadFailsTheBuildAndLogsOut() throws Exception {
        // These bytes hold no zip entries, so the stub finds no META-INF/vault/properties.xml and
        // rejects the upload with 400.
        Files.write(new File(dir, "notes.zip").toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
        Mvn mvn = share("secret", "notes.zip");
        assertFalse(mvn.succeeded());
        assertTrue(mvn.log.contains("notes.zip is not a content package"));
        assertTrue(mvn.log.contains("Error sharing package."));
        assertTrue(server.getPackages().isEmpty());
        // A session opened for the rejected upload must still be closed.
        assertEquals(0, server.getSessionCount());
    }
}
