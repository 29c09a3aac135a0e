/*
 * Stand-in for the hot-update server, which cannot be had here: a small working replacement that
 * publishes one bundle folder as a zip and answers the app's version endpoint from the query it gets.
 *
 *   java stubs/UpdateServer.java <port> <app> <bundle folder> <version> [--force] [--silent] [--min-native <version>]
 *
 * GET /api/v1/app/version?app=..&current=..&native_version=..  -> {"code":0,"data":{...}}
 * GET /bundles/<version>.zip                                   -> the zip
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
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java stubs/UpdateServer.java <port> <app> <bundle folder> <version> [--force] [--silent] [--min-native <version>]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String app = args[1];
        Path folder = Path.of(args[2]);
        String version = args[3];
        List<String> options = List.of(args).subList(4, args.length);
        boolean force = options.contains("--force");
        boolean silent = options.contains("--silent");
        int min = options.indexOf("--min-native");
        String minNative = min >= 0 ? options.get(min + 1) : null;

        Instant publishedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String sourceFilename = "bundle-" + version + "-"
                + DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(publishedAt) + ".zip";
        byte[] zip = zip(folder);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip));
        String zipPath = "/bundles/" + version + ".zip";
        System.out.println("publishing " + folder + " as " + version + ": " + zip.length + " bytes, sha256 " + sha256);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/app/version", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            System.out.println("GET " + exchange.getRequestURI().getPath() + " " + query);
            String body;
            if (!app.equals(query.get("app"))) {
                body = "{\"code\":404,\"message\":" + quote("unknown app: " + query.get("app")) + "}";
            } else if (minNative != null && compareVersions(query.getOrDefault("native_version", "0"), minNative) < 0) {
                body = "{\"code\":0,\"data\":{\"force_store_update\":true,\"has_update\":false}}";
            } else if (version.equals(query.get("current"))) {
                body = "{\"code\":0,\"data\":{\"has_update\":false,\"version\":" + quote(version) + "}}";
            } else {
                String downloadUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + zipPath;
                body = "{\"code\":0,\"data\":{\"has_update\":true,\"version\":" + quote(version)
                        + ",\"download_url\":" + quote(downloadUrl) + ",\"sha256\":" + quote(sha256)
                        + ",\"size_bytes\":" + zip.length + ",\"force_update\":" + force + ",\"silent_update\":" + silent
                        + ",\"source_filename\":" + quote(sourceFilename) + ",\"published_at\":" + quote(publishedAt.toString()) + "}}";
            }
            send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/bundles/", exchange -> {
            System.out.println("GET " + exchange.getRequestURI().getPath());
            boolean found = exchange.getRequestURI().getPath().equals(zipPath);
            send(exchange, found ? 200 : 404, "application/zip", found ? zip : new byte[0]);
        });
        server.start();
        System.out.println("update server for app " + app + " on http://127.0.0.1:" + port);
    }

    static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static int compareVersions(String left, String right) {
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
