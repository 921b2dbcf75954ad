// Stands in for the servers the app calls and that cannot be reached here: the Google Analytics
// management API v3 (accounts, web properties, views, goals, segments), the Analytics Reporting
// API v4 (reports:batchGet, see Reports) and the app's own update server (the latest version code
// and the VIP list, which is empty: it always refuses). Answers on 127.0.0.1 from its data file
// stubs/server/analytics-data.json; HostRouting sends the app's fixed host names here.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {

    /** An API error answer: HTTP code, the API's status name and message. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String status;

        ApiError(int code, String status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    private static final String[] LEVELS = {"accounts", "webproperties", "profiles", "goals"};
    private static final String[] CHILDREN = {"webproperties", "views", "goals"};

    private final JsonObject data;
    private final HttpServer server;
    private final ExecutorService pool;

    private ReplacementServer(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Loads the data file from the classpath and starts answering on an ephemeral loopback port. */
    public static ReplacementServer start() {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/stubs/server/analytics-data.json")) {
            if (in == null) {
                throw new IOException("stubs/server/analytics-data.json is not on the classpath");
            }
            return new ReplacementServer(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The first user's token in the data file, valid for Authorization: Bearer. */
    public String token() {
        return data.getAsJsonArray("users").get(0).getAsJsonObject().get("token").getAsString();
    }

    /** The first user's e-mail address: the Google account that the token belongs to. */
    public String email() {
        return data.getAsJsonArray("users").get(0).getAsJsonObject().get("email").getAsString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/ga/version-free.txt")) {
                send(exchange, 200, "text/plain", data.get("latestVersionCode").getAsString());
                return;
            } else if (path.equals("/free.txt")) {
                send(exchange, 200, "text/plain", "");
                return;
            }
            JsonObject user = user(exchange.getRequestHeaders().getFirst("Authorization"));
            if (path.equals("/v4/reports:batchGet")) {
                expect(method, "POST");
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, "application/json", Reports.batchGet(data, user, body).toString());
            } else if (path.startsWith("/analytics/v3/management/")) {
                expect(method, "GET");
                send(exchange, 200, "application/json", management(user, path.substring("/analytics/v3/management/".length())).toString());
            } else {
                throw new ApiError(404, "NOT_FOUND", "Not Found");
            }
        } catch (ApiError e) {
            if (e.code == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
            }
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            error.addProperty("status", e.status);
            JsonObject body = new JsonObject();
            body.add("error", error);
            send(exchange, e.code, "application/json", body.toString());
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private JsonObject user(String authorization) {
        if (authorization != null && authorization.startsWith("Bearer ")) {
            String token = authorization.substring("Bearer ".length()).trim();
            for (JsonElement u : data.getAsJsonArray("users")) {
                if (u.getAsJsonObject().get("token").getAsString().equals(token)) {
                    return u.getAsJsonObject();
                }
            }
        }
        throw new ApiError(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
    }

    private static void expect(String method, String wanted) {
        if (!method.equals(wanted)) {
            throw new ApiError(405, "METHOD_NOT_ALLOWED", "Use " + wanted);
        }
    }

    /**
     * accounts[/{a}/webproperties[/{p}/profiles[/{v}/goals]]] or segments; "~all" stands for every
     * id at its level. Ids the user cannot see answer 403, as the API does.
     */
    private JsonObject management(JsonObject user, String rest) {
        String[] parts = rest.split("/");
        JsonArray items = new JsonArray();
        String kind;
        if (rest.equals("segments")) {
            kind = "analytics#segments";
            data.getAsJsonArray("segments").forEach(s -> items.add(item(s)));
        } else {
            List<JsonObject> level = new ArrayList<>();
            for (JsonElement a : data.getAsJsonArray("accounts")) {
                if (user.getAsJsonArray("accounts").contains(new JsonPrimitive(a.getAsJsonObject().get("id").getAsString()))) {
                    level.add(a.getAsJsonObject());
                }
            }
            int depth = 0;
            while (true) {
                if (parts.length > 7 || parts.length % 2 == 0 || !parts[2 * depth].equals(LEVELS[depth])) {
                    throw new ApiError(404, "NOT_FOUND", "Not Found");
                }
                if (2 * depth + 1 == parts.length) {
                    break;
                }
                String id = parts[2 * depth + 1];
                List<JsonObject> next = new ArrayList<>();
                boolean found = false;
                for (JsonObject o : level) {
                    if (id.equals("~all") || o.get("id").getAsString().equals(id)) {
                        found = true;
                        o.getAsJsonArray(CHILDREN[depth]).forEach(c -> next.add(c.getAsJsonObject()));
                    }
                }
                if (!found) {
                    throw new ApiError(403, "PERMISSION_DENIED", "User does not have permission to perform this operation.");
                }
                level = next;
                depth++;
            }
            kind = "analytics#" + LEVELS[depth];
            level.forEach(o -> items.add(item(o)));
        }
        JsonObject out = new JsonObject();
        out.addProperty("kind", kind);
        out.addProperty("username", user.get("email").getAsString());
        out.addProperty("totalResults", items.size());
        // Query parameters such as start-index and max-results are never read here: every item
        // goes in one answer, with startIndex fixed at 1 and itemsPerPage at 1000, whereas the
        // management API pages its lists by those parameters.
        out.addProperty("startIndex", 1);
        out.addProperty("itemsPerPage", 1000);
        out.add("items", items);
        return out;
    }

    /** An item as the API lists it: the data file's object without its children and model. */
    private static JsonObject item(JsonElement source) {
        JsonObject item = source.getAsJsonObject().deepCopy();
        for (String key : new String[]{"webproperties", "views", "goals", "model"}) {
            item.remove(key);
        }
        return item;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
