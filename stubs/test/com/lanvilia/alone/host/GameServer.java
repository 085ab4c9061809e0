// Stands in for the game's server (apiuser/..., apitool/...), on the JDK's HttpServer.
package com.lanvilia.alone.host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bound to 127.0.0.1 on a free port. Every reply is HTTP 200 with a BaseResult body
 * {"code","msg","errorMsg","data"}; code 200 is success. Accounts live in memory. Purchases stay
 * unpaid: IsBuySuccess answers false and paySuccess refuses.
 */
public class GameServer {

    private static final Gson GSON = new Gson();
    private static GameServer shared;

    private static class Account {
        final long uid;
        final String userName;
        final String password;

        Account(long uid, String userName, String password) {
            this.uid = uid;
            this.userName = userName;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final AtomicLong nextUid = new AtomicLong(10001);
    private final AtomicLong nextOrder = new AtomicLong(1);
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String serviceDate;
    private HttpServer server;

    /**
     * One server for the whole run, with api.base.url pointing at it (HttpUtil reads the URL once).
     */
    public static synchronized GameServer startShared() throws IOException {
        if (shared == null) {
            shared = new GameServer();
            shared.start();
            System.setProperty("api.base.url", shared.getBaseUrl());
        }
        return shared;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** "METHOD path -> code" for every request answered, oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** serviceDate answers this date ("yyyy-MM-dd HH:mm:ss") instead of now; null returns to now. */
    public void setServiceDate(String date) {
        serviceDate = date;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        JsonObject reply;
        try {
            switch (path) {
                case "apiuser/v1/account/login":
                    reply = "POST".equals(method) ? login(body(exchange)) : null;
                    break;
                case "apiuser/v1/account/randomUser":
                    reply = "POST".equals(method) ? randomUser() : null;
                    break;
                case "apiuser/v1/common/serviceDate":
                    reply = "GET".equals(method)
                            ? result(200, "success", null, GSON.toJsonTree(serviceDate != null ? serviceDate
                                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())))
                            : null;
                    break;
                case "apitool/v1/mxcms/engine/reportedData/IndependentReportInfo":
                    reply = "POST".equals(method) ? report(body(exchange)) : null;
                    break;
                case "apiuser/v1/google/pay/IsBuySuccess":
                    reply = "GET".equals(method) ? isBuySuccess(query(exchange)) : null;
                    break;
                case "apiuser/v1/google/pay/placeOrder":
                    reply = "POST".equals(method) ? placeOrder(body(exchange)) : null;
                    break;
                case "apiuser/v1/google/pay/paySuccess":
                    reply = "POST".equals(method) ? paySuccess() : null;
                    break;
                default:
                    requests.add(method + " " + path + " -> HTTP 404");
                    send(exchange, 404, "{}");
                    return;
            }
        } catch (RuntimeException e) {
            // An unreadable body.
            reply = result(400, "bad request", e.toString(), null);
        }
        if (reply == null) {
            requests.add(method + " " + path + " -> HTTP 405");
            send(exchange, 405, "{}");
            return;
        }
        requests.add(method + " " + path + " -> " + reply.get("code").getAsInt());
        send(exchange, 200, reply.toString());
    }

    private JsonObject login(JsonObject body) {
        Account account = accounts.get(string(body, "userName"));
        if (account == null || !account.password.equals(string(body, "password"))) {
            return result(401, null, "用户名或密码错误", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("uid", account.uid);
        data.addProperty("userName", account.userName);
        data.addProperty("age", 0);
        return result(200, "success", null, data);
    }

    private JsonObject randomUser() {
        long uid = nextUid.getAndIncrement();
        Account account = new Account(uid, "user" + uid, UUID.randomUUID().toString().substring(0, 8));
        accounts.put(account.userName, account);
        JsonObject data = new JsonObject();
        data.addProperty("uid", account.uid);
        data.addProperty("userName", account.userName);
        data.addProperty("password", account.password);
        data.addProperty("age", 0);
        return result(200, "success", null, data);
    }

    private JsonObject report(JsonObject body) {
        if (string(body, "reportEvent") == null) return result(400, null, "reportEvent missing", null);
        return result(200, "success", null, null);
    }

    private JsonObject isBuySuccess(Map<String, String> query) {
        if (!query.containsKey("uid")) return result(400, null, "uid missing", null);
        return result(200, "success", null, GSON.toJsonTree(false));
    }

    private JsonObject placeOrder(JsonObject body) {
        String productId = string(body, "productId");
        if (productId == null || productId.isEmpty()) return result(400, null, "productId missing", null);
        String uid = string(body, "uid");
        String orderId = "order-" + (uid == null ? "" : uid) + "-" + productId + "-" + nextOrder.getAndIncrement();
        return result(200, "success", null, GSON.toJsonTree(orderId));
    }

    private JsonObject paySuccess() {
        return result(403, "未找到支付记录", "未找到支付记录", GSON.toJsonTree(false));
    }

    private static JsonObject result(int code, String msg, String errorMsg, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        json.addProperty("errorMsg", errorMsg);
        json.add("data", data);
        return json;
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            return JsonParser.parseString(buffer.toString(StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
