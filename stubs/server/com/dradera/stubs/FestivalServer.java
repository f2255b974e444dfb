/*
 * Stand-in for the festival server, which can't be had here: serves a festival folder on loopback
 * and keeps what the app sends it.
 *
 *   GET  /festivals/<fest>/<file>                      a file of the folder (info, data, map, logos)
 *   GET  /events/<event>/ping?device=<id>              start-up ping
 *   POST /items/<item>/rate          user_uuid, rating  a user's rating of an item (the latest counts)
 *   POST /events/<event>/contests/<contest>/votes  user_uuid, candidate_id   a vote
 *   GET  /received                                      what it was sent: pings, ratings, votes
 *
 * Each answer to a ping, rating or vote is that part of /received.
 */
package com.dradera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FestivalServer {
    private static final Pattern PING = Pattern.compile("/events/(\\d+)/ping");
    private static final Pattern RATE = Pattern.compile("/items/(\\d+)/rate");
    private static final Pattern VOTE = Pattern.compile("/events/(\\d+)/contests/(\\d+)/votes");

    private final Path folder;
    private final HttpServer server;
    private final List<String> pings = new ArrayList<String>();
    private final Map<String, Map<String, Integer>> ratings = new TreeMap<String, Map<String, Integer>>();
    private final Map<String, Map<String, Integer>> votes = new TreeMap<String, Map<String, Integer>>();

    public FestivalServer(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the app has sent, as GET /received answers it. */
    public synchronized JSONObject received() {
        JSONObject result = new JSONObject();
        try {
            result.put("pings", new JSONArray(pings));
            result.put("ratings", new JSONObject(ratings));
            result.put("votes", new JSONObject(votes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Matcher m;
        try {
            if ((m = PING.matcher(path)).matches()) {
                synchronized (this) {
                    pings.add(m.group(1) + " " + form.get("device"));
                }
                answer(exchange, 200, received().get("pings").toString().getBytes(StandardCharsets.UTF_8));
            } else if ((m = RATE.matcher(path)).matches()) {
                synchronized (this) {
                    add(ratings, m.group(1), form.get("user_uuid"), Integer.parseInt(form.get("rating")), false);
                }
                answer(exchange, 200, received().getJSONObject("ratings").toString().getBytes(StandardCharsets.UTF_8));
            } else if ((m = VOTE.matcher(path)).matches()) {
                synchronized (this) {
                    add(votes, m.group(2), form.get("candidate_id"), 1, true);
                }
                answer(exchange, 200, received().getJSONObject("votes").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/received")) {
                answer(exchange, 200, received().toString().getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = folder.resolve(path.replaceFirst("^/festivals/", "")).normalize();
                if (path.startsWith("/festivals/") && file.startsWith(folder) && Files.isRegularFile(file)) {
                    answer(exchange, 200, Files.readAllBytes(file));
                } else {
                    answer(exchange, 404, new byte[0]);
                }
            }
        } catch (RuntimeException | org.json.JSONException e) {
            answer(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void add(Map<String, Map<String, Integer>> table, String key, String who, int value, boolean count) {
        Map<String, Integer> row = table.computeIfAbsent(key, k -> new TreeMap<String, Integer>());
        row.put(String.valueOf(who), count ? row.getOrDefault(String.valueOf(who), 0) + value : value);
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
