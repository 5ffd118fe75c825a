// Stand-in for the Netvideo API server, on the JDK alone: the items of a catalog, the progress that
// the players report, and the media files of the folder "media" beside the catalog.
// Run: java stubs/server/NetvideoServer.java [port] [catalog]   (bound to 127.0.0.1)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the catalog once at construction, then answers /APP/ queries with a JSON body whose
 * Status.Code carries 200, 403 or 404 while the HTTP status of those replies is 200. A query
 * naming an item returns it with its stream as a Base64 URL under /media/ on the request's Host,
 * and with next, previous and list links inside its group. A metrics query must echo the token
 * that this instance draws at start and sends in every reply; it then stores the reported current
 * value as the item's star, which later item replies show.
 */
public class NetvideoServer {

    private final List<Map<String, String>> catalog = new ArrayList<>();
    private final Map<String, String> stars = new ConcurrentHashMap<>();
    private final String token = UUID.randomUUID().toString();
    private final Path media;
    private final HttpServer http;
    /** The query of the last progress report taken. */
    public volatile String lastMetrics;

    public NetvideoServer(int port, Path catalogFile) throws IOException {
        // The catalog is a JSON array of flat objects whose values are all strings.
        Matcher item = Pattern.compile("\\{([^{}]*)\\}").matcher(Files.readString(catalogFile));
        while (item.find()) {
            Map<String, String> fields = new HashMap<>();
            Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(item.group(1));
            while (field.find()) {
                fields.put(field.group(1), field.group(2));
            }
            catalog.add(fields);
        }
        media = catalogFile.toAbsolutePath().resolveSibling("media");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/APP/", this::api);
        http.createContext("/media/", this::media);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        NetvideoServer server = new NetvideoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/catalog.json"));
        System.out.println("Netvideo API stand-in: http://127.0.0.1:" + server.port() + "/APP/?item=ID");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String part : (raw == null ? "" : raw).split("&")) {
            int equals = part.indexOf('=');
            query.put(equals < 0 ? part : part.substring(0, equals),
                    equals < 0 ? "" : URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String id = query.get("item");
        Map<String, String> item = catalog.stream().filter(i -> i.get("id").equals(id)).findFirst().orElse(null);
        String code = "200";
        String items = "";
        if (query.containsKey("metrics")) {
            if (token.equals(query.get("token"))) {
                stars.put(id, query.get("current"));
                lastMetrics = raw;
                System.out.println("metrics: " + raw);
            } else {
                code = "403";
            }
        } else if (item == null) {
            code = "404";
        } else {
            items = item(item, host);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, ("{\"Status\":{\"Code\":\"" + code + "\",\"Host\":\"" + host + "\",\"token\":\"" + token
                + "\"},\"Items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** The item as the players read it; next, previous and list come from its group, in catalog order. */
    private String item(Map<String, String> item, String host) {
        List<Map<String, String>> group = new ArrayList<>();
        for (Map<String, String> other : catalog) {
            if (other.get("group").equals(item.get("group"))) {
                group.add(other);
            }
        }
        int at = group.indexOf(item);
        String api = "http://" + host + "/APP/?item=";
        String stream = Base64.getEncoder().encodeToString(
                ("http://" + host + "/media/" + item.get("media")).getBytes(StandardCharsets.UTF_8));
        StringBuilder json = new StringBuilder("{\"id\":\"" + item.get("id") + "\",\"type\":\"" + item.get("type")
                + "\",\"title\":\"" + item.get("title") + "\",\"star\":\"" + stars.getOrDefault(item.get("id"), "0")
                + "\",\"stream\":\"" + stream + "\"");
        if (at + 1 < group.size()) {
            json.append(",\"next\":\"").append(api).append(group.get(at + 1).get("id")).append('"');
        }
        if (at > 0) {
            json.append(",\"previous\":\"").append(api).append(group.get(at - 1).get("id")).append('"');
        }
        if (group.size() > 1) {
            json.append(",\"list\":[");
            for (Map<String, String> entry : group) {
                json.append(entry == group.get(0) ? "" : ",").append("{\"url\":\"").append(api).append(entry.get("id"))
                        .append("\",\"name\":\"").append(entry.get("title")).append("\",\"now\":\"")
                        .append(entry == item).append("\"}");
            }
            json.append(']');
        }
        return json.append('}').toString();
    }

    private void media(HttpExchange exchange) throws IOException {
        Path file = media.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
