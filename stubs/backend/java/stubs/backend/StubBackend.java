// Stands in for the app's backend (its REST API and its picture and video files), which can't be had
// here. Serves every call of com.nortazo.wowvideoapp.download.backendapi.WOWApiService from
// stubs/backend/data.json and the files under stubs/backend/files, on localhost only.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stub backend. Start it with {@link #main} (port as first argument, default {@link #DEFAULT_PORT},
 * the port of the app's default setting) or from a test with {@link #start(int)}; {@link #calls()}
 * lists the calls it saw, as "METHOD /path STATUS".
 */
public final class StubBackend {
    /** The port of the app's default backend setting (R.string.backend_base_url). */
    public static final int DEFAULT_PORT = 8089;
    /** System property naming the directory holding data.json and files/ (default stubs/backend). */
    public static final String DIR_PROPERTY = "wow.backend.dir";

    private static final Pattern BOOK_PATH = Pattern.compile("/api/books/(\\d+)(/units|/bonus-units|/videos)?");
    private static final Pattern UNIT_VIDEOS_PATH = Pattern.compile("/api/units/(\\d+)/videos");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Instance parser: the gson served with converter-gson (2.8.5) has no static JsonParser.parseString. */
    @SuppressWarnings("deprecation")
    private static final JsonParser JSON = new JsonParser();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final File dir;
    private final JsonObject data;
    /** Account key ("email:..", "facebook:..", "google:..", "apple:..") to password (null for social accounts). */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Issued bearer token to account key. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Account key to the ids of the books it has, for the accounts whose data lists them (the others have all). */
    private final Map<String, Set<Integer>> bookIds = new ConcurrentHashMap<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private StubBackend(File dir) throws IOException {
        this.dir = dir;
        this.data = JSON.parse(new String(Files.readAllBytes(new File(dir, "data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            JsonObject a = account.getAsJsonObject();
            String key = "email:" + a.get("email").getAsString().toLowerCase();
            accounts.put(key, a.get("password").getAsString());
            if (a.has("books")) {
                Set<Integer> ids = new HashSet<>();
                for (JsonElement id : a.getAsJsonArray("books")) ids.add(id.getAsInt());
                bookIds.put(key, ids);
            }
        }
    }

    /** Starts a backend on localhost at the given port (0 = any free port), data from {@link #DIR_PROPERTY}. */
    public static StubBackend start(int port) throws IOException {
        StubBackend backend = new StubBackend(new File(System.getProperty(DIR_PROPERTY, "stubs/backend")));
        backend.listen(port);
        return backend;
    }

    /** Starts a backend on any free port. */
    public static StubBackend start() throws IOException {
        return start(0);
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stub backend listening at " + backend.getBaseUrl());
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the app, e.g. as the system property wow.backend.url. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    /** The calls seen so far, oldest first, each "METHOD /path STATUS" (query left out). */
    public List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** Whether a call with this method and path (e.g. "GET", "/api/books") was answered with this status. */
    public boolean saw(String method, String path, int status) {
        return calls.contains(method + " " + path + " " + status);
    }

    public void clearCalls() {
        calls.clear();
    }

    /** Signs an account in as the email login would (the password must match) and returns its token. */
    public String login(String email, String password) {
        String key = "email:" + email.toLowerCase();
        return password.equals(accounts.get(key)) ? newToken(key) : null;
    }

    private String newToken(String account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
            serveFile(exchange, path.substring("/files/".length()));
        } else if (path.startsWith("/api/login") && method.equals("POST")) {
            login(exchange, path);
        } else if (!method.equals("GET")) {
            respondJson(exchange, 404, error("not found"));
        } else if (!tokens.containsKey(bearerToken(exchange))) {
            respondJson(exchange, 401, error("unauthorized"));
        } else {
            serveApi(exchange, path, tokens.get(bearerToken(exchange)));
        }
    }

    private String bearerToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()).trim() : "";
    }

    private void login(HttpExchange exchange, String path) throws IOException {
        JsonObject body;
        try (InputStream in = exchange.getRequestBody()) {
            JsonElement parsed = JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        String account = null;
        switch (path) {
            case "/api/login": {
                String email = string(body, "username");
                String password = string(body, "password");
                String key = "email:" + email.toLowerCase();
                if (!email.isEmpty() && password.equals(accounts.get(key))) account = key;
                break;
            }
            case "/api/login/facebook": {
                String fbToken = string(body, "facebook_token");
                String fbId = string(body, "facebook_id");
                if (!fbToken.isEmpty()) account = "facebook:" + (fbId.isEmpty() ? fbToken : fbId);
                break;
            }
            case "/api/login/google":
                if (!string(body, "google_token").isEmpty()) account = "google:" + string(body, "google_token");
                break;
            case "/api/login/apple":
                if (!string(body, "apple_token").isEmpty()) account = "apple:" + string(body, "apple_token");
                break;
            default:
                respondJson(exchange, 404, error("not found"));
                return;
        }
        if (account == null) {
            respondJson(exchange, 401, error("invalid credentials"));
            return;
        }
        // A social login finds the account its token names, or creates it
        accounts.putIfAbsent(account, "");
        JsonObject result = new JsonObject();
        result.addProperty("token", newToken(account));
        respondJson(exchange, 200, result);
    }

    private JsonArray booksOf(String account) {
        Set<Integer> ids = bookIds.get(account);
        if (ids == null) return data.getAsJsonArray("books");
        JsonArray books = new JsonArray();
        for (JsonElement book : data.getAsJsonArray("books")) {
            if (ids.contains(book.getAsJsonObject().get("BookId").getAsInt())) books.add(book);
        }
        return books;
    }

    private static String string(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private void serveApi(HttpExchange exchange, String path, String account) throws IOException {
        if (path.equals("/api/books")) {
            respondJson(exchange, 200, booksOf(account));
            return;
        }
        Matcher unitVideos = UNIT_VIDEOS_PATH.matcher(path);
        if (unitVideos.matches()) {
            respondJson(exchange, 200, select("videos", "UnitId", Integer.parseInt(unitVideos.group(1))));
            return;
        }
        Matcher book = BOOK_PATH.matcher(path);
        if (book.matches()) {
            int bookId = Integer.parseInt(book.group(1));
            String part = book.group(2);
            if (part == null) {
                JsonArray found = select("books", "BookId", bookId);
                if (found.size() == 0) respondJson(exchange, 404, error("no such book"));
                else respondJson(exchange, 200, found.get(0));
            } else if (part.equals("/units")) {
                respondJson(exchange, 200, select("units", "BookId", bookId));
            } else if (part.equals("/bonus-units")) {
                respondJson(exchange, 200, select("bonusUnits", "BookId", bookId));
            } else {
                respondJson(exchange, 200, select("videos", "BookId", bookId));
            }
            return;
        }
        respondJson(exchange, 404, error("not found"));
    }

    /** The entries of a data list whose field equals the id. */
    private JsonArray select(String list, String field, int id) {
        JsonArray result = new JsonArray();
        for (JsonElement entry : data.getAsJsonArray(list)) {
            JsonElement value = entry.getAsJsonObject().get(field);
            if (value != null && !value.isJsonNull() && value.getAsInt() == id) result.add(entry);
        }
        return result;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private void respondJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        // Links in the data are relative to the server: {base} becomes the address the client used
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/";
        String json = gson.toJson(body).replace("{base}", base);
        respond(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange, String relative) throws IOException {
        File root = new File(dir, "files").getCanonicalFile();
        File file = new File(root, relative).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                respond(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        byte[] bytes = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(bytes);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        respond(exchange, status, contentType(file.getName()), bytes);
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        return "application/octet-stream";
    }

    private void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
