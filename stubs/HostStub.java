/*
 * Stand-in for the app's host server and for Drive's video info, on this machine: the real ones
 * can't be had here. JDK only; run it with `java stubs/HostStub.java [port]` (8765 by default).
 *
 * The host:  GET  /gdrive_video/get/?video_code=C  answers invalid, ok with the stored video, or a
 *                                                   token for Drive;
 *            POST /gdrive_video/set/               stores Drive's video info and cookies under a code.
 * Drive:     GET  /get_video_info?docid=D          with that token as Bearer, offers 720p and 360p.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class HostStub {
    /** Drive's itags and the qualities that the app knows. */
    static final Map<String, String> QUALITIES = new HashMap<>();
    static {
        QUALITIES.put("37", "1080p");
        QUALITIES.put("22", "720p");
        QUALITIES.put("59", "480p");
        QUALITIES.put("18", "360p");
    }

    /** Handed out by the host, accepted by Drive. */
    final String token = UUID.randomUUID().toString();
    /** The host's store: video_code to its {"cookie":...,"videos":[...]}. */
    final Map<String, String> store = new ConcurrentHashMap<>();
    final HttpServer server;

    public HostStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/gdrive_video/get/", exchange ->
                reply(exchange, 200, get(query(exchange.getRequestURI().getRawQuery()).get("video_code"))));
        server.createContext("/gdrive_video/set/", this::set);
        server.createContext("/get_video_info", this::videoInfo);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new HostStub(port);
        System.out.println("Host and Drive stand-in on http://localhost:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    String get(String videoCode) {
        if (videoCode == null || videoCode.isEmpty()) return "{\"status\":\"invalid\"}";
        String data = store.get(videoCode);
        if (data == null) return "{\"status\":\"token\",\"token\":" + quote(token) + "}";
        return "{\"status\":\"ok\",\"data\":" + data + "}";
    }

    void set(HttpExchange exchange) throws IOException {
        Map<String, String> form = multipart(exchange);
        Map<String, String> videoInfo = query(form.get("video_links"));
        if (!"ok".equals(videoInfo.get("status"))) {
            reply(exchange, 200, "{\"status\":\"fail\"}");
            return;
        }
        StringBuilder videos = new StringBuilder();
        for (String stream : videoInfo.getOrDefault("fmt_stream_map", "").split(",")) {
            String[] itagAndUrl = stream.split("\\|", 2);
            String quality = QUALITIES.get(itagAndUrl[0]);
            if (quality == null || itagAndUrl.length < 2) continue;
            if (videos.length() > 0) videos.append(',');
            videos.append("{\"quality\":").append(quote(quality)).append(",\"url\":").append(quote(itagAndUrl[1])).append('}');
        }
        List<String> cookies = new ArrayList<>();
        for (String setCookie : form.getOrDefault("video_cookies", "").split("##")) {
            if (!setCookie.isEmpty()) cookies.add(setCookie.split(";", 2)[0].trim());
        }
        String videoCode = form.get("video_code");
        store.put(videoCode, "{\"cookie\":" + quote(String.join("; ", cookies)) + ",\"videos\":[" + videos + "]}");
        reply(exchange, 200, get(videoCode));
    }

    void videoInfo(HttpExchange exchange) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "");
            return;
        }
        String docid = query(exchange.getRequestURI().getRawQuery()).get("docid");
        String stream = "http://localhost:" + server.getAddress().getPort() + "/videoplayback?docid="
                + URLEncoder.encode(docid, "UTF-8") + "&itag=";
        exchange.getResponseHeaders().add("Set-Cookie", "DRIVE_STREAM=" + UUID.randomUUID() + "; Path=/; HttpOnly");
        exchange.getResponseHeaders().add("Set-Cookie", "NID=" + UUID.randomUUID() + "; Path=/");
        reply(exchange, 200, "status=ok&fmt_stream_map=" + URLEncoder.encode("22|" + stream + "22,18|" + stream + "18", "UTF-8"));
    }

    /** Reads the fields of a multipart/form-data body. */
    static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int name = part.indexOf("name=\"") + "name=\"".length();
            int value = part.indexOf("\r\n\r\n") + "\r\n\r\n".length();
            if (name < "name=\"".length() || value < name) continue;
            form.put(part.substring(name, part.indexOf('"', name)), part.substring(value, part.length() - "\r\n".length()));
        }
        return form;
    }

    /** Reads url-encoded fields, as in a query string. */
    static Map<String, String> query(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String field : encoded.split("&")) {
            String[] nameAndValue = field.split("=", 2);
            fields.put(URLDecoder.decode(nameAndValue[0], "UTF-8"),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
        }
        return fields;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
