/*
 * Stand-in for the package manager server (not the real server): a small working replacement that
 * the tests start, and that a user runs to try the package manager goals on this machine:
 *
 *     java stubs/PackageManagerServer.java PORT USER:PASSWORD [KEYSTORE.p12 STOREPASS]
 *
 * Given a PKCS12 keystore it serves HTTPS. Every request needs basic authentication with USER:PASSWORD.
 * It keeps the uploaded packages in memory and serves
 *   POST /crx/packmgr/service.jsp            multipart: file [+ install=true], or cmd=ls, or cmd=uninst|rm + name
 *   POST /crx/packmgr/service/.json<path>    ?cmd=uninstall|delete
 * A request sent to it as an HTTP proxy (with an absolute request URI) is answered the same way.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class PackageManagerServer {

    static final String XML_SERVICE = "/crx/packmgr/service.jsp";

    static final String JSON_SERVICE = "/crx/packmgr/service/.json";

    /** A stored package. */
    public static class Pkg {
        public String group, name, version, downloadName, created, createdBy, lastUnpacked, lastUnpackedBy;
        public long size;
        final List<String> entries = new ArrayList<>();

        public String path() {
            return "/etc/packages/" + group + "/" + name + (version.isEmpty() ? "" : "-" + version) + ".zip";
        }
    }

    /** A part of a multipart request. */
    static class Part {
        String fileName;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final Map<String, Pkg> packages = new LinkedHashMap<>();

    private final HttpServer server;

    private final String credentials;

    public PackageManagerServer(int port, String credentials, File keystore, String storePassword) throws Exception {
        this.credentials = credentials;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, storePassword.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storePassword.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java stubs/PackageManagerServer.java PORT USER:PASSWORD [KEYSTORE.p12 STOREPASS]");
            System.exit(2);
        }
        PackageManagerServer s = new PackageManagerServer(Integer.parseInt(args[0]), args[1],
                args.length == 4 ? new File(args[2]) : null, args.length == 4 ? args[3] : null);
        System.out.println("Package manager stand-in listening on port " + s.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** @return the stored packages by path */
    public synchronized Map<String, Pkg> getPackages() {
        return new LinkedHashMap<>(packages);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(auth)) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"package manager\"");
                send(ex, 401, "text/plain", "Unauthorized");
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "Method not allowed");
            } else if (path.equals(XML_SERVICE)) {
                send(ex, 200, "text/xml;charset=utf-8", xmlService(parseMultipart(ex)));
            } else if (path.startsWith(JSON_SERVICE)) {
                String query = ex.getRequestURI().getQuery();
                String cmd = query != null && query.startsWith("cmd=") ? query.substring(4) : null;
                send(ex, 200, "application/json;charset=utf-8", jsonService(cmd, path.substring(JSON_SERVICE.length())));
            } else {
                send(ex, 404, "text/plain", "Not found: " + path);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Part> parseMultipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(b + "boundary=".length()).replace("\"", "");
        int start = body.indexOf(delimiter);
        while (start >= 0 && !body.startsWith("--", start + delimiter.length())) {
            int headerEnd = body.indexOf("\r\n\r\n", start);
            int end = body.indexOf("\r\n" + delimiter, headerEnd);
            if (headerEnd < 0 || end < 0) {
                break;
            }
            String headers = body.substring(start, headerEnd);
            Part part = new Part();
            part.fileName = attribute(headers, "filename");
            part.data = body.substring(headerEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(attribute(headers, "name"), part);
            start = end + 2;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int p = headers.indexOf(" " + name + "=\"");
        if (p < 0) {
            p = headers.indexOf(";" + name + "=\"");
        }
        if (p < 0) {
            return null;
        }
        p += name.length() + 3;
        return headers.substring(p, headers.indexOf('"', p));
    }

    private String xmlService(Map<String, Part> parts) {
        String cmd = parts.containsKey("cmd") ? parts.get("cmd").text() : null;
        String name = parts.containsKey("name") ? parts.get("name").text() : null;
        if (cmd == null && parts.containsKey("file")) {
            Part install = parts.get("install");
            return upload(parts.get("file"), install != null && "true".equals(install.text()));
        }
        if ("ls".equals(cmd)) {
            StringBuilder data = new StringBuilder("<packages>");
            for (Pkg p : packages.values()) {
                data.append(packageXml(p));
            }
            return response(200, "ok", data.append("</packages>").toString());
        }
        if (("uninst".equals(cmd) || "rm".equals(cmd)) && name != null) {
            Pkg pkg = null;
            for (Pkg p : packages.values()) {
                if (p.name.equals(name)) {
                    pkg = p;
                }
            }
            if (pkg == null) {
                return response(500, "No package named " + name, "");
            }
            String error = "rm".equals(cmd) ? delete(pkg) : uninstall(pkg);
            return error == null ? response(200, "ok", "") : response(500, error, "");
        }
        return response(500, "Unknown command or missing parameters: " + cmd, "");
    }

    private String jsonService(String cmd, String path) {
        Pkg pkg = packages.get(path);
        String error;
        if (pkg == null) {
            error = "No package at " + path;
        } else if ("uninstall".equals(cmd)) {
            error = uninstall(pkg);
        } else if ("delete".equals(cmd)) {
            error = delete(pkg);
        } else {
            error = "Unknown command: " + cmd;
        }
        String msg = error == null ? "Package " + cmd + " done: " + path : error;
        return "{\"success\":" + (error == null) + ",\"msg\":\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private String upload(Part file, boolean install) {
        Pkg pkg = new Pkg();
        Properties props = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.data))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                if (e.getName().equals("META-INF/vault/properties.xml")) {
                    props = new Properties();
                    props.loadFromXML(new ByteArrayInputStream(zip.readAllBytes()));
                } else if (e.getName().startsWith("jcr_root/") && !e.isDirectory()) {
                    pkg.entries.add(e.getName().substring("jcr_root".length()));
                }
            }
        } catch (IOException e) {
            return response(500, "Unable to read " + file.fileName + ": " + e.getMessage(), "");
        }
        if (props == null || props.getProperty("name") == null) {
            return response(500, file.fileName + " is not a content package: no name in META-INF/vault/properties.xml", "");
        }
        pkg.group = props.getProperty("group", "");
        pkg.name = props.getProperty("name");
        pkg.version = props.getProperty("version", "");
        if (packages.containsKey(pkg.path())) {
            return response(500, "Package already exists: " + pkg.path(), "");
        }
        pkg.downloadName = file.fileName;
        pkg.size = file.data.length;
        pkg.created = ZonedDateTime.now().toString();
        pkg.createdBy = user();
        packages.put(pkg.path(), pkg);
        StringBuilder log = new StringBuilder("Package uploaded: " + pkg.path() + "\n");
        // Unlike the real package manager, which unpacks an installed package into the repository,
        // this stub writes no content anywhere. Installing here only logs an "A" line for each
        // file under jcr_root and records the install time and the user.
        if (install) {
            for (String entry : pkg.entries) {
                log.append("A ").append(entry).append('\n');
            }
            pkg.lastUnpacked = ZonedDateTime.now().toString();
            pkg.lastUnpackedBy = user();
            log.append("Package installed.\n");
        }
        return response(200, "ok", packageXml(pkg) + "<log>" + escape(log.toString()) + "</log>");
    }

    /**
     * Unlike the real package manager, which takes the installed content out of the repository
     * again, uninstall here only clears the recorded install time and user.
     */
    private String uninstall(Pkg pkg) {
        if (pkg.lastUnpacked == null) {
            return "Package is not installed: " + pkg.path();
        }
        pkg.lastUnpacked = null;
        pkg.lastUnpackedBy = null;
        return null;
    }

    private String delete(Pkg pkg) {
        packages.remove(pkg.path());
        return null;
    }

    private String user() {
        return credentials.substring(0, credentials.indexOf(':'));
    }

    private static String packageXml(Pkg p) {
        return "<package>" + element("group", p.group) + element("name", p.name) + element("version", p.version)
                + element("downloadName", p.downloadName) + element("size", String.valueOf(p.size))
                + element("created", p.created) + element("createdBy", p.createdBy)
                + element("lastModified", null) + element("lastModifiedBy", null)
                + element("lastUnpacked", p.lastUnpacked) + element("lastUnpackedBy", p.lastUnpackedBy) + "</package>";
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + (value == null ? "null" : escape(value)) + "</" + name + ">";
    }

    private static String response(int code, String message, String data) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<crx version=\"1.0\"><response><data>" + data
                + "</data><status code=\"" + code + "\">" + escape(message) + "</status></response></crx>\n";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
