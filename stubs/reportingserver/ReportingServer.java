/*
 * Stand-in of the reporting server that the SDK sends to; the real server can't be had here.
 * It knows the apps it is started with, answers their tokens requests, and records and prints
 * every event that a sessions request brings. The tests run this same server in their process.
 *
 * Start: ReportingServer PORT APP... where an APP is TOKEN or TOKEN:logs,checkpoints,crashes
 * (what that app may send), or a file with one such APP a line.
 */
package reportingserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportingServer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String PREFIX = "/api/apps/";

    /**
     * One event as the server received it: the request it came in, its kind, session and time,
     * and all else it carries.
     */
    public static class Event {
        public final int batch;
        public final String type;
        public final String sessionId;
        public final long time;
        public final JsonObject content;

        Event(int batch, JsonObject event) {
            this.batch = batch;
            type = event.remove("type").getAsJsonPrimitive().getAsString();
            JsonElement session = event.remove("session_id");
            sessionId = session == null || session.isJsonNull() ? null : session.getAsString();
            time = event.remove("time").getAsJsonPrimitive().getAsLong();
            content = event;
        }

        @Override
        public String toString() {
            return "event " + type + " session=" + sessionId + " time=" + time + " " + content;
        }
    }

    private final Map<String, List<String>> mApps = new ConcurrentHashMap<String, List<String>>();
    private final List<Event> mEvents = new CopyOnWriteArrayList<Event>();
    private final AtomicInteger mTokenRequests = new AtomicInteger();
    private final AtomicInteger mBatches = new AtomicInteger();
    private final HttpServer mServer;

    public ReportingServer(int port, String... apps) throws IOException {
        for (String app : apps) {
            if (new File(app).isFile()) {
                for (String line : Files.readAllLines(new File(app).toPath(), UTF_8)) {
                    addApp(line.trim());
                }
            } else {
                addApp(app);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(PREFIX, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
                List<String> allowed = mApps.get(path[0]);
                if (path.length == 2 && path[1].equals("tokens")) {
                    answer(exchange, 200, tokens(allowed));
                } else if (path.length == 2 && path[1].equals("sessions") && allowed != null) {
                    answer(exchange, sessions(path[0], read(exchange.getRequestBody())));
                } else {
                    answer(exchange, 404, "{\"ok\":\"nope\"}");
                }
            }
        });
    }

    private void addApp(String app) {
        if (app.length() != 0) {
            String[] parts = app.split(":", 2);
            mApps.put(parts[0], parts.length == 1 ? new ArrayList<String>() : Arrays.asList(parts[1].split(",")));
        }
    }

    private String tokens(List<String> allowed) {
        mTokenRequests.incrementAndGet();
        JsonObject answer = new JsonObject();
        answer.addProperty("valid", allowed != null);
        if (allowed != null) {
            answer.addProperty("send_logs", allowed.contains("logs"));
            answer.addProperty("send_checkpoints", allowed.contains("checkpoints"));
            answer.addProperty("send_crashes", allowed.contains("crashes"));
        }
        System.out.println("tokens " + answer);
        return answer.toString();
    }

    /**
     * Records the batch only when all of it is well formed and it comes with the app's bundle.
     */
    private boolean sessions(String token, String body) {
        List<Event> events = new ArrayList<Event>();
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            if (!token.equals(request.getAsJsonObject("bundle").get("app_token").getAsString())) {
                throw new IllegalArgumentException("bundle of another app");
            }
            int batch = mBatches.incrementAndGet();
            for (JsonElement event : request.getAsJsonArray("events")) {
                events.add(new Event(batch, event.getAsJsonObject()));
            }
        } catch (RuntimeException e) {
            System.out.println("rejected sessions request: " + e);
            return false;
        }
        for (Event event : events) {
            System.out.println(event);
        }
        mEvents.addAll(events);
        return true;
    }

    private static void answer(HttpExchange exchange, boolean ok) throws IOException {
        answer(exchange, ok ? 200 : 400, ok ? "{\"ok\":\"yup\"}" : "{\"ok\":\"nope\"}");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), UTF_8);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The server's address, as the SDK's server setting takes it.
     */
    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public List<Event> getEvents() {
        return mEvents;
    }

    public int getTokenRequests() {
        return mTokenRequests.get();
    }

    public static void main(String[] args) throws Exception {
        ReportingServer server = new ReportingServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        server.start();
        System.out.println("Reporting server stand-in at " + server.getAddress() + " knows " + server.mApps);
        Thread.currentThread().join();
    }
}
