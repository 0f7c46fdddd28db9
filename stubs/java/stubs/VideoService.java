/*
 * Stand-in for the video service that the app reads its catalogue from (the outside media server
 * can't be reached here). A small HTTP server on loopback that serves the paths the app builds
 * from JWTV's addresses, computed from one catalogue data file (stubs/catalogue.json):
 *   v1/languages/E/web                          the language list
 *   v1/categories/{lang}/LatestVideos           the newest media across that language's categories
 *   v1/categories/{lang}/VideoOnDemand          its categories, as subcategories with key and name
 *   v1/categories/{lang}/{category key}         the category's subcategories, each with its media
 *   insight.png                                 a browse report: recorded, answered with an image
 *   images/...                                  an image for any media picture
 * An unknown language or key gets a 404. JSON goes out as UTF-8, with its charset named.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoService {
    private static final int LATEST_COUNT = 10;

    private final JsonObject catalogue;
    private final byte[] image;
    private final HttpServer server;
    private final String url;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Serves the catalogue file on a free loopback port; the image file answers every picture.
     */
    public VideoService(File catalogueFile, File imageFile) throws IOException {
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(catalogueFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        image = Files.readAllBytes(imageFile.toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to hand to JWTV.setServerURL. */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /** The query strings of the browse reports received so far. */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /**
     * The duration in seconds of the catalogue file with this address, or 0 when none has it.
     */
    public double durationOf(String fileUrl) {
        for (Map.Entry<String, JsonElement> language : catalogue.getAsJsonObject("media").entrySet()) {
            for (Map.Entry<String, JsonElement> media : language.getValue().getAsJsonObject().entrySet()) {
                JsonObject item = media.getValue().getAsJsonObject();
                for (JsonElement file : item.getAsJsonArray("files")) {
                    JsonObject f = file.getAsJsonObject();
                    if ((url + f.get("progressiveDownloadURL").getAsString()).equals(fileUrl))
                        return f.has("duration") ? f.get("duration").getAsDouble() : item.get("duration").getAsDouble();
                }
            }
        }
        return 0;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        if (path.equals("/insight.png")) {
            reports.add(exchange.getRequestURI().getRawQuery());
            send(exchange, 200, "image/png", image);
        } else if (parts[0].equals("images")) {
            send(exchange, 200, "image/png", image);
        } else if (path.equals("/v1/languages/E/web")) {
            JsonObject body = new JsonObject();
            body.add("languages", catalogue.get("languages"));
            sendJson(exchange, body);
        } else if (parts.length == 4 && parts[0].equals("v1") && parts[1].equals("categories")) {
            JsonObject category = category(parts[2], parts[3]);
            if (category == null) {
                notFound(exchange);
            } else {
                JsonObject body = new JsonObject();
                body.add("category", category);
                sendJson(exchange, body);
            }
        } else {
            notFound(exchange);
        }
    }

    /** The category answer for a language and key, or null when either is unknown. */
    private JsonObject category(String language, String key) {
        if (!catalogue.getAsJsonObject("categories").has(language))
            return null;
        JsonObject names = catalogue.getAsJsonObject("names").getAsJsonObject(language);
        JsonArray categories = catalogue.getAsJsonObject("categories").getAsJsonArray(language);
        JsonObject media = catalogue.getAsJsonObject("media").getAsJsonObject(language);
        JsonObject answer = new JsonObject();
        answer.addProperty("key", key);
        if (key.equals("LatestVideos")) {
            answer.addProperty("name", names.get("LatestVideos").getAsString());
            Map<String, JsonObject> all = new LinkedHashMap<>();
            for (JsonElement category : categories)
                for (JsonElement sub : category.getAsJsonObject().getAsJsonArray("subcategories"))
                    for (JsonElement guid : sub.getAsJsonObject().getAsJsonArray("media"))
                        all.put(guid.getAsString(), media.getAsJsonObject(guid.getAsString()));
            List<JsonObject> newest = new ArrayList<>(all.values());
            newest.sort((a, b) -> b.get("firstPublished").getAsString().compareTo(a.get("firstPublished").getAsString()));
            JsonArray list = new JsonArray();
            for (JsonObject item : newest.subList(0, Math.min(LATEST_COUNT, newest.size())))
                list.add(expand(item));
            answer.add("media", list);
            return answer;
        }
        if (key.equals("VideoOnDemand")) {
            answer.addProperty("name", names.get("VideoOnDemand").getAsString());
            JsonArray list = new JsonArray();
            for (JsonElement category : categories)
                list.add(keyAndName(category.getAsJsonObject()));
            answer.add("subcategories", list);
            return answer;
        }
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            if (!category.get("key").getAsString().equals(key))
                continue;
            answer.add("name", category.get("name"));
            JsonArray subcategories = new JsonArray();
            for (JsonElement sub : category.getAsJsonArray("subcategories")) {
                JsonObject entry = keyAndName(sub.getAsJsonObject());
                JsonArray list = new JsonArray();
                for (JsonElement guid : sub.getAsJsonObject().getAsJsonArray("media"))
                    list.add(expand(media.getAsJsonObject(guid.getAsString())));
                entry.add("media", list);
                subcategories.add(entry);
            }
            answer.add("subcategories", subcategories);
            return answer;
        }
        return null;
    }

    /** A category or subcategory as the lists name it: its key and name. */
    private static JsonObject keyAndName(JsonObject category) {
        JsonObject entry = new JsonObject();
        entry.add("key", category.get("key"));
        entry.add("name", category.get("name"));
        return entry;
    }

    /** A media item with its image and file paths made into addresses on this server. */
    private JsonObject expand(JsonObject item) {
        JsonObject copy = item.deepCopy();
        for (Map.Entry<String, JsonElement> group : copy.getAsJsonObject("images").entrySet())
            for (Map.Entry<String, JsonElement> size : group.getValue().getAsJsonObject().entrySet())
                size.setValue(new JsonPrimitive(url + size.getValue().getAsString()));
        for (JsonElement file : copy.getAsJsonArray("files")) {
            JsonObject f = file.getAsJsonObject();
            if (f.has("progressiveDownloadURL"))
                f.addProperty("progressiveDownloadURL", url + f.get("progressiveDownloadURL").getAsString());
        }
        return copy;
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
