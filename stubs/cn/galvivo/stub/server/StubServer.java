package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own API server (api.galvivo.cn), which can't be had: a small HTTP server
 * on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps everything in memory (Store) and answers
 * the endpoints its route files register (see Routes and README.md) from what was
 * posted to it. Beside it runs the socket stand-in (SocketStub) for SocketService.
 * <p>
 * The app finds it through the system properties ApiConfig reads: galvivo.api.url (set to
 * baseUrl()) and galvivo.socket.url (socketUrl()); useProperties() sets both, and
 * galvivo.wx.unifiedorder.url, where PayPresenter posts WeChat Pay orders. Every request is
 * kept (calls) so tests and the user can see what the app sent; the /__stub/ endpoints show the
 * SMS codes sent and the requests received, and push socket messages.
 */
public final class StubServer {

    private static StubServer running;

    private final HttpServer http;
    private final SocketStub socket;
    private final Store store = new Store();
    private final List<RouteEntry> routes = new CopyOnWriteArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    /** How many routes the server registers itself; route adds later ones in front of them. */
    private final int ownRoutes;

    private static final class RouteEntry {
        final String method;
        final String[] pattern;
        final Handler handler;

        RouteEntry(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = trim(pattern).split("/");
            this.handler = handler;
        }

        /**
         * The path parameters when the path fits the pattern ({name} takes one segment, a final
         * "**" the rest, as "path"), else null.
         */
        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals("*") && !this.method.equalsIgnoreCase(method)) return null;
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].equals("**")) {
                    StringBuilder rest = new StringBuilder();
                    for (int j = i; j < path.length; j++) rest.append(j > i ? "/" : "").append(path[j]);
                    params.put("path", rest.toString());
                    return params;
                }
                if (i >= path.length) return null;
                if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                    params.put(pattern[i].substring(1, pattern[i].length() - 1), path[i]);
                } else if (!pattern[i].equals(path[i])) {
                    return null;
                }
            }
            return pattern.length == path.length ? params : null;
        }
    }

    private StubServer(int port, int socketPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-api");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::serve);
        socket = new SocketStub(new InetSocketAddress("127.0.0.1", socketPort));
        registerInspection();
        Routes[] routeFiles = {new PushAndCrashRoutes(), new AccountRoutes(), new MaterialRoutes(),
                new ShareRoutes(), new VisitorAndPostRoutes(), new FeedAndProfileRoutes(), new WalletAndTaskRoutes(),
                new LiveGiftRoutes(), new LiveRoomRoutes(), new GroupAndTopicRoutes(), new ShortFilmRoutes(),
                new StoryAndDramaRoutes()};
        for (Routes routeFile : routeFiles) {
            routeFile.register(this);
        }
        ownRoutes = routes.size();
    }

    /**
     * Starts a server (ports 0 pick free ones) and makes it the running one.
     */
    public static synchronized StubServer start(int port, int socketPort) throws IOException {
        StubServer server = new StubServer(port, socketPort);
        server.http.start();
        server.socket.startAndWait();
        running = server;
        return server;
    }

    /**
     * The running server, started on free ports when none runs yet.
     */
    public static synchronized StubServer get() {
        if (running == null) {
            try {
                start(0, 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    /**
     * Points the app at this server: the properties ApiConfig reads when it is first used.
     */
    public StubServer useProperties() {
        System.setProperty("galvivo.api.url", baseUrl());
        System.setProperty("galvivo.socket.url", socketUrl());
        System.setProperty("galvivo.wx.unifiedorder.url", baseUrl() + "pay/unifiedorder");
        return this;
    }

    public void stop() {
        http.stop(0);
        socket.shutdown();
        synchronized (StubServer.class) {
            if (running == this) running = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + socket.getPort();
    }

    public Store store() {
        return store;
    }

    public SocketStub socket() {
        return socket;
    }

    /**
     * Adds an endpoint. pattern is the path without the leading "/", with {name} for a path
     * parameter and a final "**" for any rest; method "*" takes every method. Later routes win.
     */
    public void route(String method, String pattern, Handler handler) {
        routes.add(0, new RouteEntry(method, pattern, handler));
    }

    /**
     * The requests received and answered on this path (without the leading "/"), oldest first.
     */
    public List<Call> calls(String path) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.path.equals(trim(path))) found.add(call);
        }
        return found;
    }

    /**
     * The last request received on this path, or null.
     */
    public Call lastCall(String path) {
        List<Call> found = calls(path);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public List<Call> allCalls() {
        return Collections.unmodifiableList(calls);
    }

    /**
     * Forgets all data and requests (between tests), and the routes added after the server's own.
     */
    public void reset() {
        store.clear();
        calls.clear();
        while (routes.size() > ownRoutes) {
            routes.remove(0);
        }
        socket.reset();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        Call call = null;
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            String path = URLDecoder.decode(trim(rawPath), "UTF-8");
            call = new Call(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders(), readAll(exchange.getRequestBody()), store);
            reply = dispatch(call);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        // kept once handled, so a reader of calls finds the store as the request left it
        if (call != null && !call.path.startsWith("__stub/")) calls.add(call);
        if (reply == Reply.HANG_UP) {
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(Call call) throws Exception {
        String[] segments = call.path.split("/");
        for (RouteEntry route : routes) {
            Map<String, String> params = route.match(call.method, segments);
            if (params != null) {
                call.pathParams = params;
                Object result = route.handler.handle(call);
                return result instanceof Reply ? (Reply) result : Reply.ok(result);
            }
        }
        return Reply.error(404, "no endpoint " + call.method + " /" + call.path);
    }

    /**
     * The endpoints for tests and for whoever drives the app by hand: the SMS code sent to a
     * phone, the requests received, and messages pushed over the socket.
     */
    private void registerInspection() {
        route("GET", "__stub/sms", call -> {
            String code = store.smsCodes.get(String.valueOf(call.param("phone")));
            if (code == null) return Reply.error(404, "no code was sent to " + call.param("phone"));
            JsonObject data = new JsonObject();
            data.addProperty("phone", call.param("phone"));
            data.addProperty("code", code);
            return data;
        });
        route("GET", "__stub/requests", call -> {
            JsonArray list = new JsonArray();
            String path = call.param("path");
            for (Call c : path == null ? calls : calls(path)) list.add(c.toString());
            return list;
        });
        route("POST", "__stub/socket/{action}", call -> {
            int delivered = socket.push(call.param("action"), call.jsonObject());
            JsonObject data = new JsonObject();
            data.addProperty("delivered", delivered);
            return data;
        });
        route("POST", "__stub/list/{name}", call -> {
            List<com.google.gson.JsonElement> list = store.list(call.param("name"));
            list.add(call.json);
            return list.size();
        });
        route("POST", "__stub/config", call -> {
            for (Map.Entry<String, com.google.gson.JsonElement> e : call.jsonObject().entrySet()) {
                store.config.add(e.getKey(), e.getValue());
            }
            return store.config;
        });
    }

    private static String trim(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int count;
        while ((count = in.read(buf)) != -1) out.write(buf, 0, count);
        return out.toByteArray();
    }

    /**
     * Starts the stand-in for running the app by hand: java ... cn.galvivo.stub.server.StubServer
     * [apiPort [socketPort]] (default 8080 and 8081). It prints the properties to start the app
     * with and runs until stopped.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        StubServer server = start(port, socketPort).useProperties();
        System.out.println("API server stand-in: -Dgalvivo.api.url=" + server.baseUrl()
                + " -Dgalvivo.socket.url=" + server.socketUrl()
                + " -Dgalvivo.wx.unifiedorder.url=" + server.baseUrl() + "pay/unifiedorder");
        System.out.println("SMS codes: " + server.baseUrl() + "__stub/sms?phone=<phone>, requests: "
                + server.baseUrl() + "__stub/requests");
    }
}
