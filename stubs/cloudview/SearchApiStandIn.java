// Stand-in for CloudView's search-api server: CloudView is a whole search engine and is not rebuilt. This plain
// server answers /search-api/search over an index file of one JSON object a line (each key a meta name, each
// value a string or a list of strings), for just the query forms that CommandCrawlIndexOnPremise sends.
// Start: java -cp target/command-octrees.jar cloudview.SearchApiStandIn <port> <index file>
package cloudview;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonString;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SearchApiStandIn {

    // a term field:value (spaces around the colon allowed), a parenthesis or a keyword
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:([^\\s():]+)\\s*:\\s*([^\\s()]+)|(\\(|\\)|AND|OR|NOT))");
    private static final Pattern FACET = Pattern.compile("f\\.(.+)\\.field");

    public static void main(String[] args) throws IOException {
        final List<Map<String, List<String>>> docs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            if (line.isBlank()) {
                continue;
            }
            Map<String, List<String>> doc = new HashMap<>();
            Json.createReader(new StringReader(line)).readObject().forEach((name, value) -> doc.put(name,
                    value instanceof JsonArray ? ((JsonArray) value).getValuesAs(JsonString::getString)
                            : List.of(((JsonString) value).getString())));
            docs.add(doc);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/search-api/search", exchange -> handle(exchange, docs));
        server.start();
        System.out.println("search-api stand-in serves " + docs.size() + " documents at http://localhost:" + args[0]
                + "/search-api");
    }

    private static void handle(HttpExchange exchange, List<Map<String, List<String>>> docs) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body;
        int status = 200;
        try {
            body = answer(params, docs).getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            status = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String answer(Map<String, String> params, List<Map<String, List<String>>> docs) {
        final List<Map<String, List<String>>> matching = docs.stream()
                .filter(new QueryParser(params.getOrDefault("q", "")).parse()).collect(Collectors.toList());
        final StringBuilder xml = new StringBuilder("<Answer>");
        for (Map.Entry<String, String> param : params.entrySet()) {
            Matcher facet = FACET.matcher(param.getKey());
            if (!facet.matches()) {
                continue;
            }
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Map<String, List<String>> doc : matching) {
                doc.getOrDefault(param.getValue(), List.of()).forEach(v -> counts.merge(v, 1, Integer::sum));
            }
            if (!counts.isEmpty()) {
                xml.append("<Group id=\"").append(escape(facet.group(1))).append("\">");
                counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                        .forEach(c -> xml.append("<Category title=\"").append(escape(c.getKey()))
                                .append("\" count=\"").append(c.getValue()).append("\"/>"));
                xml.append("</Group>");
            }
        }
        final List<String> hitMetas = Arrays.asList(params.getOrDefault("use_logic_hit_metas", "").split(","));
        matching.stream().skip(Long.parseLong(params.getOrDefault("b", "0")))
                .limit(Long.parseLong(params.getOrDefault("hf", "10"))).forEach(doc -> {
                    xml.append("<Hit>");
                    for (String name : hitMetas) {
                        doc.getOrDefault(name, List.of()).forEach(v -> xml.append("<Meta name=\"")
                                .append(escape(name)).append("\" value=\"").append(escape(v)).append("\"/>"));
                    }
                    xml.append("</Hit>");
                });
        return xml.append("</Answer>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // NOT binds tightest, then AND, then OR
    static final class QueryParser {

        private final List<String[]> tokens = new ArrayList<>();
        private int next = 0;

        QueryParser(String query) {
            Matcher m = TOKEN.matcher(query);
            while (m.lookingAt()) {
                tokens.add(m.group(3) != null ? new String[] { m.group(3) } : new String[] { m.group(1), m.group(2) });
                m.region(m.end(), query.length());
            }
            if (!query.substring(m.regionStart()).isBlank()) {
                throw new IllegalArgumentException("cannot read the query from : " + query.substring(m.regionStart()));
            }
        }

        Predicate<Map<String, List<String>>> parse() {
            Predicate<Map<String, List<String>>> p = or();
            if (next < tokens.size()) {
                throw new IllegalArgumentException("unexpected " + String.join(":", tokens.get(next)));
            }
            return p;
        }

        private Predicate<Map<String, List<String>>> or() {
            Predicate<Map<String, List<String>>> p = and();
            while (accept("OR")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<Map<String, List<String>>> and() {
            Predicate<Map<String, List<String>>> p = not();
            while (accept("AND")) {
                p = p.and(not());
            }
            return p;
        }

        private Predicate<Map<String, List<String>>> not() {
            if (accept("NOT")) {
                return not().negate();
            }
            if (accept("(")) {
                Predicate<Map<String, List<String>>> p = or();
                if (!accept(")")) {
                    throw new IllegalArgumentException("missing )");
                }
                return p;
            }
            if (next >= tokens.size() || tokens.get(next).length != 2) {
                throw new IllegalArgumentException("a term field:value is expected");
            }
            final String[] term = tokens.get(next++);
            return doc -> doc.getOrDefault(term[0], List.of()).contains(term[1]);
        }

        private boolean accept(String keyword) {
            if (next < tokens.size() && tokens.get(next).length == 1 && tokens.get(next)[0].equals(keyword)) {
                next++;
                return true;
            }
            return false;
        }
    }
}
