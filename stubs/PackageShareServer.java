/*
 * Stand-in for the package share server (not the real server): a small working replacement that the
 * tests start, and that a user runs to try the goal share on this machine:
 *
 *     java stubs/PackageShareServer.java PORT USER:PASSWORD
 *
 * It keeps sessions and shared packages in memory and serves
 *   POST /login.json    basic authentication, with licenseId, productName, productVersion: {"success":true,"sessionId":...}
 *   POST /upload.json   multipart: file, daypsid; refuses an upload without a live session or that is not a package
 *   POST /logout.json   daypsid: ends the session
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PackageShareServer {

    private final HttpServer server;

    private final String credentials;

    /** The live sessions: id to the client's product name and version. */
    private final Map<String, String> sessions = new HashMap<>();

    private final Map<String, byte[]> packages = new LinkedHashMap<>();

    public PackageShareServer(int port, String credentials) throws IOException {
        this.credentials = credentials;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/PackageShareServer.java PORT USER:PASSWORD");
            System.exit(2);
        }
        PackageShareServer s = new PackageShareServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Package share stand-in listening on port " + s.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** @return the shared packages by file name */
    public synchronized Map<String, byte[]> getPackages() {
        return new LinkedHashMap<>(packages);
    }

    /** @return the number of live sessions */
    public synchronized int getSessionCount() {
        return sessions.size();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "Method not allowed");
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            read(ex, params, files);
            String session = params.get("daypsid");
            if (path.equals("/login.json")) {
                String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 401, "Invalid user or password");
                    return;
                }
                String id = UUID.randomUUID().toString();
                sessions.put(id, params.get("productName") + " " + params.get("productVersion"));
                sendJson(ex, 200, "{\"success\":true,\"sessionId\":\"" + id + "\"}");
            } else if (session == null || !sessions.containsKey(session)) {
                send(ex, 403, "No live session");
            } else if (path.equals("/logout.json")) {
                sessions.remove(session);
                send(ex, 200, "Logged out");
            } else if (path.equals("/upload.json")) {
                upload(ex, params.get("file"), files.get("file"));
            } else {
                send(ex, 404, "Not found: " + path);
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, String name, byte[] data) throws IOException {
        if (data == null) {
            send(ex, 400, "No file uploaded");
            return;
        }
        boolean isPackage = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                isPackage |= e.getName().equals("META-INF/vault/properties.xml");
            }
        }
        if (!isPackage) {
            send(ex, 400, name + " is not a content package");
            return;
        }
        packages.put(name, data);
        send(ex, 200, "Package " + name + " (" + data.length + " bytes) shared");
    }

    /**
     * Reads the form or multipart parameters; a file part's value is its file name.
     */
    private static void read(HttpExchange ex, Map<String, String> params, Map<String, byte[]> files) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return;
        }
        String delimiter = "--" + type.substring(b + "boundary=".length()).replace("\"", "");
        int start = body.indexOf(delimiter);
        while (start >= 0 && !body.startsWith("--", start + delimiter.length())) {
            int headerEnd = body.indexOf("\r\n\r\n", start);
            int end = body.indexOf("\r\n" + delimiter, headerEnd);
            if (headerEnd < 0 || end < 0) {
                break;
            }
            String headers = body.substring(start, headerEnd);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            byte[] data = body.substring(headerEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null) {
                files.put(name, data);
                params.put(name, fileName);
            } else {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            start = end + 2;
        }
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

    private static void send(HttpExchange ex, int code, String message) throws IOException {
        sendJson(ex, code, "{\"success\":" + (code == 200) + ",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
