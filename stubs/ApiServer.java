/*
 * Stand-in for the app's server, which cannot be had here: a small working replacement of the
 * calls that dratebex.app.api.QueryFactory makes, on the plain JDK. It keeps everything in memory.
 *
 *   java stubs/ApiServer.java PORT
 *
 * Each call is a POST to /<call> with form fields (multipart/form-data where a file goes along)
 * and answers a JSON object. register hands out udids; every other call wants a udid that it
 * handed out and answers code 405 to any other. savePaidUserData is a plain sign-in stand-in: it
 * accepts only the accounts listed in stubs/accounts.txt ("username password" a line), with the
 * password as typed or as the app's SHA-256 hex form of it. getTemplates answers the templates
 * listed in stubs/templates.txt ("id name" a line).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    private static final Path HERE = Path.of(System.getProperty("stubs.dir", "stubs"));
    private static final SecureRandom RANDOM = new SecureRandom();

    /** udid -> the lite user data saved for it (name, email, avatar size). */
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    /** recid -> the upload and what later calls kept with it. */
    private final Map<Long, Upload> uploads = new HashMap<>();
    private long lastRecId = 0;

    static class Upload {
        String udid;
        byte[] take;
        Map<String, String> options = new HashMap<>();
        String messageHash;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ApiServer api = new ApiServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String call = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        parseBody(exchange, fields, files);
        System.out.println("ApiServer " + call + " " + fields);
        String udid = fields.getOrDefault("udid", "");
        String reply;
        if (call.equals("register")) {
            String newUdid = hex(16);
            devices.put(newUdid, new HashMap<>());
            reply = ok("\"udid\":" + quote(newUdid));
        } else if (!devices.containsKey(udid)) {
            reply = "{\"code\":405,\"message\":\"Unknown udid\"}";
        } else if (call.equals("getTemplates")) {
            reply = templates();
        } else if (call.equals("savePaidUserData")) {
            reply = signIn(fields.get("username"), fields.get("password"));
        } else if (call.equals("saveLiteUserData")) {
            Map<String, String> user = devices.get(udid);
            user.put("name", fields.get("name"));
            user.put("email", fields.get("email"));
            if (files.containsKey("avatar"))
                user.put("avatarBytes", String.valueOf(files.get("avatar").length));
            reply = ok(null);
        } else if (call.equals("uploadMessage")) {
            Upload upload = new Upload();
            upload.udid = udid;
            upload.take = files.getOrDefault("take", new byte[0]);
            upload.options.put("sendConfirmation", fields.get("sendConfirmation"));
            upload.options.put("hideDate", fields.get("hideDate"));
            uploads.put(++lastRecId, upload);
            reply = ok("\"recid\":" + lastRecId);
        } else if (call.equals("getLink") || call.equals("sendMessage")) {
            Upload upload = uploads.get(Long.parseLong(fields.getOrDefault("recid", "0")));
            if (upload == null || !upload.udid.equals(udid)) {
                reply = "{\"code\":404,\"message\":\"Unknown recid\"}";
            } else {
                upload.options.putAll(fields);
                if (upload.messageHash == null)
                    upload.messageHash = hex(8);
                reply = ok("\"messageHash\":" + quote(upload.messageHash));
            }
        } else {
            reply = "{\"code\":404,\"message\":\"Unknown call\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String signIn(String username, String password) throws Exception {
        for (String line : Files.readAllLines(HERE.resolve("accounts.txt"))) {
            String[] account = line.trim().split("\\s+", 2);
            if (account.length == 2 && account[0].equals(username)
                    && (account[1].equals(password) || sha256(account[1]).equals(password)))
                return ok(null);
        }
        return "{\"code\":401,\"message\":\"Wrong user name or password\",\"reason\":\"checkFailed\"}";
    }

    private String templates() throws IOException {
        List<String> templates = new ArrayList<>();
        for (String line : Files.readAllLines(HERE.resolve("templates.txt"))) {
            String[] template = line.trim().split("\\s+", 2);
            if (template.length == 2)
                templates.add("{\"id\":" + Long.parseLong(template[0]) + ",\"name\":" + quote(template[1]) + "}");
        }
        return ok("\"templateCount\":" + templates.size() + ",\"templates\":[" + String.join(",", templates) + "]");
    }

    private static String ok(String more) {
        return "{\"code\":200,\"message\":\"Ok\"" + (more == null ? "" : "," + more) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    private static String sha256(String s) throws Exception {
        return toHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Reads url-encoded or multipart/form-data fields; a part with a filename goes to files. */
    private static void parseBody(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files)
            throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return;
        }
        byte[] delimiter = ("--" + type.replaceAll(".*boundary=", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename="))
                files.put(name, content.toByteArray());
            else
                fields.put(name, content.toString(StandardCharsets.UTF_8));
            start = next;
        }
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (haystack[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
