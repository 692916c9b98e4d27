/*
 * Integration tests that run the plugin's install and rm goals in a separate Maven against a
 * PackageManagerServer started on port 0. They cover how the connection is made: a package
 * resolved from a Maven repository, HTTPS with a self-signed certificate, proxies from
 * settings.xml, and credentials taken from settings by server id. Each test creates its own
 * server, which tearDown stops, in a fresh folder under target.
 */
package com.day.jcr.vault.maven.mgr;

import static com.day.jcr.vault.maven.Mvn.PLUGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.day.jcr.vault.maven.Mvn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sonatype.plexus.components.cipher.DefaultPlexusCipher;

import stubs.PackageManagerServer;

/**
 * Install from a Maven repository, HTTPS, the proxy and the credentials of settings.xml.
 */
public class ConnectionIT {

    private PackageManagerServer server;

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Mvn.tempDir();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the vault.targetURL option; tests pass port 1 when the request must not reach the
     * server directly.
     */
    private String target(String scheme, int port) {
        return "-Dvault.targetURL=" + scheme + "://localhost:" + port + "/crx/packmgr/service.jsp";
    }

    private File settings(String content) throws Exception {
        File file = new File(dir, "settings.xml");
        Files.write(file.toPath(), ("<settings>" + content + "</settings>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void installsAPackageFromARepositoryByCoordinatesAndByRange() throws Exception {
        // The second constructor argument is the user and password the server accepts; no
        // credentials are passed below, so the plugin's defaults must match them.
        server = new PackageManagerServer(0, "admin:admin", null, null);
        // A group unique to this run, so no copy cached by an earlier run in the shared local
        // repository is picked up; the finally block deletes it from there again.
        String group = "packmgr.it" + System.currentTimeMillis();
        Path repo = new File(dir, "repo").toPath();
        // Lays out a file repository in Maven's layout (group path, artifactId, version) holding
        // demo-1.0.zip and demo-1.1.zip.
        Path artifactDir = repo.resolve(group.replace('.', '/')).resolve("demo");
        for (String version : Arrays.asList("1.0", "1.1")) {
            Files.createDirectories(artifactDir.resolve(version));
            // The package's own group, my_packages, decides where the server stores it, not the
            // Maven group, hence the /etc/packages/my_packages paths asserted below.
            Files.copy(Mvn.contentPackage(dir, "my_packages", "demo", version).toPath(),
                    artifactDir.resolve(version).resolve("demo-" + version + ".zip"));
        }
        Files.write(artifactDir.resolve("maven-metadata.xml"), ("<metadata><groupId>" + group + "</groupId>"
                + "<artifactId>demo</artifactId><versioning><versions><version>1.0</version><version>1.1</version>"
                + "</versions></versioning></metadata>").getBytes(StandardCharsets.UTF_8));
        String repoUrl = "-Dvault.repoUrl=" + repo.toUri();
        // Mvn.run passes -o; this resolver property still allows file: repositories offline.
        String offlineFile = "-Daether.offline.protocols=file";
        try {
            Mvn mvn = Mvn.run(dir, PLUGIN + ":install", target("http", server.getPort()), repoUrl, offlineFile,
                    "-Dvault.artifact=" + group + ":demo:1.0:zip");
            assertTrue(mvn.succeeded());
            assertTrue(mvn.log.contains("Resolved artifact to "));
            assertTrue(server.getPackages().containsKey("/etc/packages/my_packages/demo-1.0.zip"));

            // The range [1.0,2.0) resolves to the highest listed version inside it, 1.1, which the
            // metadata above makes known.
            mvn = Mvn.run(dir, PLUGIN + ":install", target("http", server.getPort()), repoUrl, offlineFile,
                    "-Dvault.groupId=" + group, "-Dvault.artifactId=demo", "-Dvault.version=[1.0,2.0)");
            assertTrue(mvn.succeeded());
            assertTrue(server.getPackages().containsKey("/etc/packages/my_packages/demo-1.1.zip"));
        } finally {
            Path cached = new File(System.getProperty("maven.repo.local"), group.replace('.', '/')).toPath();
            if (Files.exists(cached)) {
                try (Stream<Path> files = Files.walk(cached)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    @Test
    public void relaxedSSLCheckAcceptsASelfSignedCertificate() throws Exception {
        File keystore = new File(dir, "stub.p12");
        // Generates a self-signed RSA key for CN=localhost into a PKCS12 keystore, which the
        // server then uses for HTTPS.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        server = new PackageManagerServer(0, "admin:admin", keystore, "changeit");
        File pkg = Mvn.contentPackage(dir, "my_packages", "demo", "1.0");

        // Without the relaxed check the certificate is not trusted, so the build fails with a PKIX
        // error before anything is stored.
        Mvn mvn = Mvn.run(dir, PLUGIN + ":install", target("https", server.getPort()), "-Dvault.file=" + pkg.getName());
        assertFalse(mvn.succeeded());
        assertTrue(mvn.log.contains("PKIX path building failed"));
        assertTrue(server.getPackages().isEmpty());

        mvn = Mvn.run(dir, PLUGIN + ":install", target("https", server.getPort()), "-Dvault.file=" + pkg.getName(),
                "-Dvault.relaxedSSLCheck=true");
        assertTrue(mvn.succeeded());
        assertEquals(1, server.getPackages().size());
    }

    @Test
    public void requestsGoThroughTheFirstActiveProxyUnlessUseProxyIsFalse() throws Exception {
        server = new PackageManagerServer(0, "admin:admin", null, null);
        File pkg = Mvn.contentPackage(dir, "my_packages", "demo", "1.0");
        // The first proxy is inactive and points at port 2. The active one points at the package
        // manager server itself, which must then handle the proxied request.
        File settings = settings("<proxies>"
                + "<proxy><id>off</id><active>false</active><host>localhost</host><port>2</port></proxy>"
                + "<proxy><id>stub</id><active>true</active><host>localhost</host><port>" + server.getPort() + "</port></proxy>"
                + "</proxies>");

        // With useProxy=false the plugin connects to port 1 itself and is refused.
        Mvn mvn = Mvn.run(dir, "-s", settings.getPath(), PLUGIN + ":install", target("http", 1), "-Dvault.file=" + pkg.getName(),
                "-Dvault.useProxy=false");
        assertFalse(mvn.succeeded());
        assertTrue(mvn.log.contains("Connection refused"));

        // By default the inactive proxy is skipped and the request reaches the server through the
        // active one.
        mvn = Mvn.run(dir, "-s", settings.getPath(), PLUGIN + ":install", target("http", 1), "-Dvault.file=" + pkg.getName());
        assertTrue(mvn.succeeded());
        assertEquals(1, server.getPackages().size());
    }

    @Test
    public void serverIdTakesTheCredentialsFromSettings() throws Exception {
        server = new PackageManagerServer(0, "deployer:s3cret", null, null);
        File pkg = Mvn.contentPackage(dir, "my_packages", "demo", "1.0");
        DefaultPlexusCipher cipher = new DefaultPlexusCipher();
        String master = "master-password";
        File security = new File(dir, "settings-security.xml");
        // The master password is stored encrypted with the fixed key settings.security, as Maven
        // expects in settings-security.xml. The encrypted server entry's password is encrypted
        // with that master password.
        Files.write(security.toPath(), ("<settingsSecurity><master>" + cipher.encryptAndDecorate(master, "settings.security")
                + "</master></settingsSecurity>").getBytes(StandardCharsets.UTF_8));
        File settings = settings("<servers>"
                + "<server><id>plain</id><username>deployer</username><password>s3cret</password></server>"
                + "<server><id>encrypted</id><username>deployer</username><password>"
                + cipher.encryptAndDecorate("s3cret", master) + "</password></server></servers>");

        Mvn mvn = Mvn.run(dir, "-s", settings.getPath(), PLUGIN + ":install", target("http", server.getPort()),
                "-Dvault.file=" + pkg.getName(), "-Dvault.serverId=plain");
        assertTrue(mvn.succeeded());
        assertEquals(1, server.getPackages().size());

        // -Dsettings.security points Maven at the file holding the master password, which it needs
        // to decrypt the encrypted entry before rm can delete the package.
        mvn = Mvn.run(dir, "-s", settings.getPath(), "-Dsettings.security=" + security, PLUGIN + ":rm",
                target("http", server.getPort()), "-Dvault.name=demo", "-Dvault.serverId=encrypted");
        assertTrue(mvn.succeeded());
        assertTrue(server.getPackages().isEmpty());

        // A server id missing from settings.xml fails the build with a message naming it.
        mvn = Mvn.run(dir, "-s", settings.getPath(), PLUGIN + ":rm", target("http", server.getPort()),
                "-Dvault.name=demo", "-Dvault.serverId=unknown");
        assertFalse(mvn.succeeded());
        assertTrue(mvn.log.contains("Server ID unknown does not exist in settings.xml."));
    }
}
