/*
 * Stands in for the game's account/shop server (the life server that lifeshop's ILifeServerApi calls).
 * A plain HTTP server on 127.0.0.1, on the port the string resource lifeserver_url names, serving the
 * six endpoints from its own state: accounts and their tokens, the packs each account has claimed
 * (with the scenes and content they unlock) and the standalone apps it has registered. The shop
 * content comes from lifeserver-content.json beside this file (the shape of MockProducts.json, plus
 * each pack's scenes and content, the packs each standalone app owns and the app versions).
 * An unknown token is answered with 401.
 */
package com.renratia.lifeserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LifeServerStandIn {
    /** The port of lifeserver_url (src/main/res/values/lifeserver.xml). */
    public static final int PORT = 47231;

    private static final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);

    /** One account: the device it was made for, its claimed packs and its registered standalone apps. */
    private static final class Account {
        final String deviceId;
        final Set<String> packs = new LinkedHashSet<>();
        final Set<String> apps = new LinkedHashSet<>();

        Account(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static Map<String, Object> content;
    private static HttpServer server;

    private LifeServerStandIn() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        InputStream in = LifeServerStandIn.class.getResourceAsStream("lifeserver-content.json");
        try (InputStream stream = in) {
            content = asMap(json.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", LifeServerStandIn::handle);
        server.start();
    }

    /** Stops the server; its accounts go with it. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        accounts.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (method.equals("POST") && path.equals("/version")) {
                respond(exchange, 200, version(asMap(readJson(exchange))));
                return;
            }
            if (method.equals("POST") && path.equals("/accounts")) {
                String deviceId = string(asMap(readJson(exchange)).get("deviceId"));
                if (deviceId.isEmpty()) {
                    respond(exchange, 400, error("deviceId is required"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                accounts.put(token, new Account(deviceId));
                respond(exchange, 200, Collections.singletonMap("token", token));
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            Account account = token == null ? null : accounts.get(token);
            if (account == null) {
                respond(exchange, 401, error("Unknown token"));
                return;
            }
            if (method.equals("GET") && path.startsWith("/shop/")) {
                // version, lang and filterPacks are accepted; every pack is served, in the account's state.
                respond(exchange, 200, shop(account));
            } else if (method.equals("POST") && path.equals("/products/standalone")) {
                String app = string(asMap(readJson(exchange)).get("productId"));
                if (app.isEmpty()) {
                    respond(exchange, 400, error("productId is required"));
                    return;
                }
                synchronized (account) {
                    account.apps.add(app);
                    account.packs.addAll(strings(asMap(content.get("standalones")).get(app)));
                }
                respondText(exchange, 200, "ok");
            } else if (method.equals("POST") && path.equals("/products")) {
                claim(exchange, account, asMap(readJson(exchange)));
            } else if (method.equals("GET") && path.equals("/scenes")) {
                synchronized (account) {
                    respond(exchange, 200, unlocks(account.packs, null));
                }
            } else {
                respond(exchange, 404, error("No such endpoint: " + method + " " + path));
            }
        } catch (Exception e) {
            respond(exchange, 400, error("Bad request: " + e.getMessage()));
        }
    }

    private static Map<String, Object> version(Map<String, Object> request) {
        String version = string(request.get("version"));
        Map<String, Object> versions = asMap(content.get("version"));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("platform", string(request.get("platform")));
        response.put("version", string(versions.get("latest")));
        response.put("updateExists", compareVersions(version, string(versions.get("latest"))) < 0);
        response.put("lockApp", false);
        response.put("lockStore", compareVersions(version, string(versions.get("minimumForStore"))) < 0);
        return response;
    }

    private static Map<String, Object> shop(Account account) {
        List<Object> packs = new ArrayList<>();
        synchronized (account) {
            for (Object item : (List<?>) content.get("packs")) {
                Map<String, Object> pack = new LinkedHashMap<>(asMap(item));
                pack.put("state", account.packs.contains(string(pack.get("packId"))) ? "unlocked" : "locked");
                packs.add(pack);
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("map", content.get("map"));
        response.put("packs", packs);
        response.put("categories", content.get("categories"));
        return response;
    }

    /** Claims a bought pack by its sku (or productId) for the account: the pack and its child packs. */
    private static void claim(HttpExchange exchange, Account account, Map<String, Object> request) throws IOException {
        Map<String, Object> receipt = asMap(request.get("receipt"));
        if (string(receipt.get("Store")).isEmpty() || string(receipt.get("TransactionID")).isEmpty()) {
            respond(exchange, 400, error("A receipt with Store and TransactionID is required"));
            return;
        }
        String sku = string(request.get("sku"));
        String productId = string(request.get("productId"));
        for (Object item : (List<?>) content.get("packs")) {
            Map<String, Object> pack = asMap(item);
            if (sku.equals(pack.get("sku")) || (!productId.isEmpty() && productId.equals(pack.get("productId")))) {
                Set<String> claimed = new LinkedHashSet<>();
                claimed.add(string(pack.get("packId")));
                claimed.addAll(strings(pack.get("childPacks")));
                synchronized (account) {
                    account.packs.addAll(claimed);
                }
                respond(exchange, 200, unlocks(claimed, string(pack.get("packId"))));
                return;
            }
        }
        respond(exchange, 404, error("Unknown product: " + sku));
    }

    /** The scenes and content the given packs unlock (with packId when one pack was claimed). */
    private static Map<String, Object> unlocks(Set<String> packIds, String packId) {
        Set<String> scenes = new LinkedHashSet<>();
        Set<String> unlocked = new LinkedHashSet<>();
        for (Object item : (List<?>) content.get("packs")) {
            Map<String, Object> pack = asMap(item);
            if (packIds.contains(string(pack.get("packId")))) {
                scenes.addAll(strings(pack.get("scenes")));
                unlocked.addAll(strings(pack.get("content")));
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        if (packId != null) response.put("packId", packId);
        response.put("scenes", new ArrayList<>(scenes));
        response.put("content", new ArrayList<>(unlocked));
        return response;
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("[.-]");
        String[] right = b.split("[.-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? parse(left[i]) : 0;
            int r = i < right.length ? parse(right[i]) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> error(String message) {
        return Collections.singletonMap("error", message);
    }

    private static Object readJson(HttpExchange exchange) throws IOException {
        return json.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int code, Object body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, json.toJson(body));
    }

    private static void respondText(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, code, body);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    private static String string(Object value) {
        return value instanceof String ? (String) value : "";
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) result.add(string(item));
        }
        return result;
    }
}
