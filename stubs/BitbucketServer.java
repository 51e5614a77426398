// A stand-in for a Bitbucket Server's REST API: it answers only the GET calls that BitbucketTools makes,
// computed from a plain data file, one repo a line: PROJECT repo branch... ('#' starts a comment).
// Run: java stubs/BitbucketServer.java DATA PORT USER PASSWORD

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BitbucketServer {
    static final String API = "/rest/api/1.0/";

    public static void main(String[] args) throws Exception {
        Map<String, Map<String, List<String>>> projects = new LinkedHashMap<>();
        for(String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if(words.length >= 2) {
                projects.computeIfAbsent(words[0], p -> new LinkedHashMap<>())
                        .put(words[1], Arrays.asList(words).subList(2, words.length));
            }
        }
        int port = Integer.parseInt(args[1]);
        String auth = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if(!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("Authentication failed."));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0];
            Map<String, List<String>> repos = parts.length >= 3 && parts[0].equals("projects") && parts[2].equals("repos")
                    ? projects.get(parts[1]) : null;
            List<String> branches = repos != null && parts.length >= 4 ? repos.get(parts[3]) : null;
            if(repos != null && parts.length == 3) {
                // The name is set equal to the slug here, while Bitbucket Server returns the
                // repo's own display name, which can differ.
                send(exchange, 200, values(repos.keySet().stream().map(r -> "{\"slug\":" + quote(r) + ",\"name\":" + quote(r) + "}")));
            }
            else if(branches != null && parts.length == 4) {
                String slug = parts[1].toLowerCase() + "/" + parts[3] + ".git";
                send(exchange, 200, "{\"name\":" + quote(parts[3]) + ",\"links\":{\"clone\":["
                        + "{\"name\":\"ssh\",\"href\":" + quote("ssh://git@localhost:7999/" + slug) + "},"
                        + "{\"name\":\"http\",\"href\":" + quote("http://localhost:" + port + "/scm/" + slug) + "}]}}");
            }
            else if(branches != null && parts.length == 5 && parts[4].equals("branches")) {
                send(exchange, 200, values(branches.stream()
                        .map(b -> "{\"id\":" + quote("refs/heads/" + b) + ",\"displayId\":" + quote(b) + "}")));
            }
            else {
                send(exchange, 404, error("No project or repository at " + path));
            }
        });
        server.start();
        System.out.println("Bitbucket stand-in at http://localhost:" + port + API);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Every list comes as one page without isLastPage, start or nextPageStart, and getPath drops
     * any start query, unlike Bitbucket Server, which pages its lists.
     */
    static String values(Stream<String> values) {
        return "{\"values\":[" + values.collect(Collectors.joining(",")) + "]}";
    }

    static String error(String message) {
        return "{\"errors\":[{\"message\":" + quote(message) + "}]}";
    }

    static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
