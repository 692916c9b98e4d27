package com.day.jcr.vault.maven;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs the plugin's goals in a separate Maven, the way a user runs them, for the integration tests.
 */
public final class Mvn {

    /** The plugin's coordinates, to name its goals on the command line. */
    public static final String PLUGIN = System.getProperty("plugin.coordinates");

    public final int exitCode;

    public final String log;

    private Mvn(int exitCode, String log) {
        this.exitCode = exitCode;
        this.log = log;
    }

    /**
     * Runs Maven in the given folder, offline, with the local repository that holds the plugin.
     */
    public static Mvn run(File dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("maven.home") + "/bin/mvn", "-B", "-o",
                "-Dmaven.repo.local=" + System.getProperty("maven.repo.local")));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Mvn result = new Mvn(p.waitFor(), log);
        System.out.println("mvn " + String.join(" ", args) + "\n" + log);
        return result;
    }

    public boolean succeeded() {
        return exitCode == 0 && log.contains("BUILD SUCCESS");
    }

    /**
     * Writes a content package: its properties and one content file.
     */
    public static File contentPackage(File dir, String group, String name, String version) throws IOException {
        File zip = new File(dir, name + "-" + version + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("META-INF/vault/properties.xml"));
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
                    + "<entry key=\"group\">" + group + "</entry>\n<entry key=\"name\">" + name + "</entry>\n"
                    + "<entry key=\"version\">" + version + "</entry>\n</properties>\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("jcr_root/apps/" + name + "/.content.xml"));
            out.write("<jcr:root/>".getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    public static File tempDir() throws IOException {
        return Files.createTempDirectory(new File("target").toPath().toAbsolutePath(), "it").toFile();
    }
}
