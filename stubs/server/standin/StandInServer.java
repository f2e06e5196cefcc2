// Stand-in for the servers that the app talks to, which are not rebuilt: the Splay game and account server,
// the Xsolla token endpoint and the Adbrix endpoints. It runs on this machine's loopback, keeps accounts,
// tokens, play time, purchases, GDPR requests and deeplinks in memory, and serves the configuration,
// products and app configs of standin-data.json beside it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private static StandInServer running;

    private final JSONObject data;
    private final String base;
    private final Map<String, String> passwords = new ConcurrentHashMap<>(); // user name -> password
    private final Map<String, String> userIds = new ConcurrentHashMap<>(); // user name -> user id
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> user name
    private final AtomicInteger lastUserId = new AtomicInteger(100000);
    private final Map<String, String> deeplinks = new ConcurrentHashMap<>(); // device id -> deeplink
    /** user id -> minutes played */
    public final Map<String, Integer> minutes = new ConcurrentHashMap<>();
    public final List<JSONObject> purchases = new CopyOnWriteArrayList<>();
    public final List<JSONObject> gdprRequests = new CopyOnWriteArrayList<>();

    /** Starts the server on the port once in this JVM; later calls return it. */
    public static synchronized StandInServer start(int port) throws IOException, JSONException {
        if (running == null) {
            running = new StandInServer(port);
        }
        return running;
    }

    private StandInServer(int port) throws IOException, JSONException {
        try (InputStream in = StandInServer.class.getResourceAsStream("standin-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        base = "http://" + loopback.getHostAddress() + ":" + port + "/";
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = handle(exchange.getRequestURI().getPath(), new JSONObject(body.isEmpty() ? "{}" : body));
        } catch (Refused | JSONException e) {
            code = e instanceof Refused ? ((Refused) e).code : 400;
            answer = "{\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object handle(String path, JSONObject in) throws JSONException {
        if (path.startsWith("/adbrix/")) {
            return adbrix(path.substring("/adbrix/".length()).split("/"), in);
        }
        if (path.equals("/xsolla")) {
            if (in.optString("operationPayload").isEmpty() || in.optString("server").isEmpty()) {
                throw new Refused(400, "operationPayload and server are required");
            }
            return new JSONObject().put("token", UUID.randomUUID().toString());
        }
        if (!data.getJSONObject("apiKeys").has(in.optString("apiKey"))) {
            throw new Refused(403, "unknown apiKey");
        }
        switch (path) {
            case "/config":
                return new JSONObject().put("data", new JSONObject(data.getJSONObject("config").toString().replace("{base}", base)));
            case "/products":
                return new JSONObject().put("data", data.getJSONArray("products"));
            case "/login": {
                String user = in.optString("username");
                String password = in.optString("password");
                if (user.isEmpty() || password.isEmpty()) {
                    throw new Refused(400, "user name and password are required");
                }
                if (!password.equals(passwords.computeIfAbsent(user, u -> password))) {
                    throw new Refused(401, "wrong password");
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                String userId = userIds.computeIfAbsent(user, u -> String.valueOf(lastUserId.incrementAndGet()));
                return new JSONObject().put("data", new JSONObject().put("token", token).put("user_id", userId));
            }
            case "/logout":
                userOf(in);
                sessions.remove(in.getString("token"));
                return new JSONObject();
            case "/user/delete": {
                String user = userOf(in);
                passwords.remove(user);
                userIds.remove(user);
                sessions.values().removeIf(user::equals);
                return new JSONObject();
            }
            case "/purchase":
                String userId = userIds.get(userOf(in));
                if (in.optString("purchaseToken").isEmpty()) {
                    throw new Refused(400, "purchaseToken is required");
                }
                purchases.add(new JSONObject(in.toString()).put("user_id", userId));
                return new JSONObject();
            case "/playtime":
                minutes.merge(userIds.get(userOf(in)), in.getInt("minutes"), Integer::sum);
                return new JSONObject();
            default:
                throw new Refused(404, "no " + path);
        }
    }

    /** A click on an Adbrix tracking link: the device gets the link as its deferred deeplink. */
    public void click(String deviceId, String deeplink) {
        deeplinks.put(deviceId, deeplink);
    }

    private String userOf(JSONObject in) throws JSONException {
        String user = sessions.get(in.optString("token"));
        if (user == null) {
            throw new Refused(401, "not logged in");
        }
        return user;
    }

    private Object adbrix(String[] path, JSONObject in) throws JSONException {
        JSONObject apps = data.getJSONObject("adbrixApps");
        switch (path[0]) {
            case "gdpr":
                if (!apps.has(in.getJSONObject("extensions").getJSONObject("gdpr.adbrix.io").getString("appkey"))) {
                    throw new Refused(403, "unknown appkey");
                }
                gdprRequests.add(in);
                return new JSONObject().put("subject_request_id", in.getString("subject_request_id"));
            case "deeplink":
                String deeplink = apps.has(path[1]) ? deeplinks.get(in.getString("device_id")) : null;
                if (deeplink == null) {
                    throw new Refused(404, "no deeplink");
                }
                return deeplink;
            case "config":
                if (!apps.has(path[1])) {
                    throw new Refused(404, "unknown appkey");
                }
                return apps.getJSONObject(path[1]);
            default:
                throw new Refused(404, "no " + path[0]);
        }
    }

    private static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
