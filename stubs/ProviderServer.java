/*
 * Stand-in for the provider's server (its IPTV middleware and update server can't be had here).
 * Standard library only. Run: java stubs/ProviderServer.java PORT ROOT
 *
 * It listens on 127.0.0.1 and takes plain requests as well as proxy-form ones (absolute URL),
 * using only the path:
 *   /tvmiddleware/api/version     the middleware's API version, as JSON;
 *   FOLDER/versions.xml           the update list built from the .apk files in ROOT/FOLDER, the
 *                                 version taken from the file name (moovitv-1.0.1.apk), oldest first;
 *   anything else                 that file under ROOT, or 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProviderServer {
    static final String API_VERSION = "{\"version\": \"1.0\"}";
    static final Pattern APK_VERSION = Pattern.compile(".*-(\\d+(\\.\\d+)*)\\.apk");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path root = Path.of(args[1]).toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ProviderServer on 127.0.0.1:" + port + ", files from " + root);
    }

    static void answer(HttpExchange exchange, Path root) throws IOException {
        String path = exchange.getRequestURI().getPath();

        if (path.equals("/tvmiddleware/api/version")) {
            send(exchange, 200, "application/json", API_VERSION.getBytes(StandardCharsets.UTF_8));
            return;
        }

        Path file = root.resolve(path.substring(1)).normalize();
        if (path.endsWith("/versions.xml")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String folder = path.substring(0, path.lastIndexOf('/') + 1);
            send(exchange, 200, "text/xml", updateList(file.getParent(), "http://" + host + folder));
        } else if (file.startsWith(root) && Files.isRegularFile(file)) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] updateList(Path folder, String baseUrl) {
        List<File> apks = new ArrayList<>();
        File[] files = folder.toFile().listFiles();
        if (files != null) {
            for (File f : files) {
                if (APK_VERSION.matcher(f.getName()).matches()) apks.add(f);
            }
        }
        apks.sort(Comparator.comparing(f -> versionOf(f), ProviderServer::compareVersions));

        StringBuilder xml = new StringBuilder("<versions>");
        for (File apk : apks) {
            xml.append(String.format("<version name=\"%s\" url=\"%s%s\" size=\"%d\"/>",
                    versionOf(apk), baseUrl, apk.getName(), apk.length()));
        }
        return xml.append("</versions>").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String versionOf(File apk) {
        Matcher m = APK_VERSION.matcher(apk.getName());
        m.matches();
        return m.group(1);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
