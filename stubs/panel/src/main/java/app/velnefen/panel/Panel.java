// Stand-in for the VelneFen web panel, written from this project's calls (PairingClient, PackPuller, LinkSocket).
package app.velnefen.panel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoWSD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The panel on 127.0.0.1: pairing codes, pack builds zipped from a folder of pack folders, and the
 * {@code /_link} socket. Each project is a folder under the served folder, named by its id; the
 * command line gives each one a pairing code and a token.
 *
 * <pre>java -jar panel-stub.jar PORT FOLDER PROJECT:CODE:TOKEN...</pre>
 */
public final class Panel extends NanoWSD {

    /** One project as the command line grants it; an empty code or token means none. */
    record Grant(String project, String code, String token) {
    }

    private static final String CLAIM = "/api/pairing-codes/claim";
    private static final String LINK = "/_link";
    private static final String JSON = "application/json";
    /** A fixed time on every zip entry, so the same files give the same bytes. */
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(1980, 1, 1, 0, 0);

    private final Path folder;
    private final List<Grant> grants;
    final List<PanelLink> links = new CopyOnWriteArrayList<>();
    private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    private final Map<String, String> revisions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "panel folder watcher");
        thread.setDaemon(true);
        return thread;
    });

    private Panel(int port, Path folder, List<Grant> grants) {
        super("127.0.0.1", port);
        this.folder = folder;
        this.grants = grants;
    }

    /**
     * Starts a panel on 127.0.0.1 (port 0 picks a free one, see {@link #port()}).
     *
     * @param grants {@code project:code:token} each, as on the command line
     */
    public static Panel start(int port, Path folder, String... grants) throws IOException {
        List<Grant> parsed = new ArrayList<>();
        for (String grant : grants) {
            String[] parts = grant.split(":", 3);
            if (parts.length != 3 || parts[0].isEmpty()) {
                throw new IllegalArgumentException("\"" + grant + "\" is not PROJECT:CODE:TOKEN");
            }
            parsed.add(new Grant(parts[0], parts[1], parts[2]));
        }
        Panel panel = new Panel(port, folder, List.copyOf(parsed));
        for (Grant grant : panel.grants) {
            panel.revisions.put(grant.project(), panel.revision(grant.project()));
        }
        // No read timeout: a link socket is quiet for long stretches.
        panel.start(0, true);
        panel.watcher.scheduleWithFixedDelay(panel::watch, 300, 300, TimeUnit.MILLISECONDS);
        return panel;
    }

    public int port() {
        return getListeningPort();
    }

    @Override
    public void stop() {
        watcher.shutdownNow();
        super.stop();
    }

    /** The events the link sockets brought in, oldest first, each with its project, name and payload. */
    public BlockingQueue<JsonObject> received() {
        return received;
    }

    /** Sends an event to the project's open links and returns how many it went to. */
    public int sendEvent(String project, String name, String payloadJson) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "event");
        message.addProperty("name", name);
        JsonElement payload = payloadJson == null || payloadJson.isBlank()
                ? new JsonObject() : JsonParser.parseString(payloadJson);
        message.add("payload", payload);
        return broadcast(project, message.toString());
    }

    /** Closes the project's open links with 4003 (kicked), which a link answers by coming back. */
    public int kick(String project) {
        int count = 0;
        for (PanelLink link : links) {
            if (link.project().equals(project)) {
                link.closeWith(4003, "kicked from the panel console");
                count++;
            }
        }
        return count;
    }

    int broadcast(String project, String text) {
        int count = 0;
        for (PanelLink link : links) {
            if (link.project().equals(project) && link.deliver(text)) {
                count++;
            }
        }
        return count;
    }

    void receive(JsonObject event) {
        received.add(event);
    }

    /** The project a bearer token is for, or null. */
    String projectOf(String token) {
        for (Grant grant : grants) {
            if (!grant.token().isEmpty() && grant.token().equals(token)) {
                return grant.project();
            }
        }
        return null;
    }

    static String bearer(Map<String, String> headers) {
        String header = headers.get("authorization");
        return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
    }

    static void say(String line) {
        System.out.println("[panel] " + line);
    }

    // HTTP

    @Override
    public Response serve(IHTTPSession session) {
        if (isWebsocketRequested(session) && !LINK.equals(session.getUri())) {
            return error(Response.Status.NOT_FOUND, "no socket at " + session.getUri());
        }
        return super.serve(session);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new PanelLink(this, handshake);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.equals(CLAIM)) {
                return session.getMethod() == Method.POST ? claim(session)
                        : error(Response.Status.METHOD_NOT_ALLOWED, "POST only");
            }
            String[] parts = uri.split("/");
            // "", "api", "projects", id, "build", "mcjava"
            if (parts.length == 6 && parts[1].equals("api") && parts[2].equals("projects")
                    && parts[4].equals("build") && parts[5].equals("mcjava")) {
                return session.getMethod() == Method.GET ? build(session, parts[3])
                        : error(Response.Status.METHOD_NOT_ALLOWED, "GET only");
            }
            return error(Response.Status.NOT_FOUND, "nothing at " + uri);
        } catch (IOException | RuntimeException failed) {
            say(uri + " failed: " + failed);
            return error(Response.Status.INTERNAL_ERROR, String.valueOf(failed.getMessage()));
        }
    }

    private Response claim(IHTTPSession session) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(body(session)).getAsJsonObject();
        } catch (RuntimeException notJson) {
            return error(Response.Status.BAD_REQUEST, "the body is not a JSON object");
        }
        String code = string(body, "code");
        Grant grant = null;
        for (Grant candidate : grants) {
            if (!code.isEmpty() && candidate.code().equalsIgnoreCase(code)) {
                grant = candidate;
            }
        }
        if (grant == null) {
            say("claim of unknown code " + code + " refused");
            return error(Response.Status.NOT_FOUND, "no pairing code " + code.toUpperCase(Locale.ROOT) + " is waiting");
        }
        JsonObject manifest = manifest(grant.project());
        String name = string(manifest, "name");
        String alias = string(manifest, "id");
        JsonObject answer = new JsonObject();
        answer.addProperty("projectId", grant.project());
        answer.addProperty("projectName", name.isEmpty() ? grant.project() : name);
        answer.addProperty("alias", alias.isEmpty() ? grant.project() : alias);
        // A server that already holds this project's token is not sent it again.
        if (!grant.token().isEmpty() && !grant.token().equals(string(body, "holdsToken"))) {
            answer.addProperty("token", grant.token());
        }
        say("code " + code.toUpperCase(Locale.ROOT) + " paired " + string(body, "clientName")
                + " (" + string(body, "clientId") + ") with project " + grant.project());
        return newFixedLengthResponse(Response.Status.OK, JSON, answer.toString());
    }

    private Response build(IHTTPSession session, String project) throws IOException {
        String owner = projectOf(bearer(session.getHeaders()));
        if (owner == null) {
            say("build of " + project + ": 401");
            return error(Response.Status.UNAUTHORIZED, "the token is not known here");
        }
        if (!owner.equals(project)) {
            say("build of " + project + ": 403");
            return error(Response.Status.FORBIDDEN, "this token is for project " + owner);
        }
        Path root = folder.resolve(project);
        if (!Files.isRegularFile(root.resolve("pack.json"))) {
            return error(Response.Status.NOT_FOUND, "project " + project + " has no pack folder");
        }
        byte[] zip = zip(root);
        String etag = "\"" + sha256(zip) + "\"";
        String wanted = session.getHeaders().get("if-none-match");
        if (wanted != null && List.of(wanted.split("\\s*,\\s*")).contains(etag)) {
            say("build of " + project + ": 304");
            Response unchanged = newFixedLengthResponse(Response.Status.NOT_MODIFIED, JSON, "");
            unchanged.addHeader("ETag", etag);
            return unchanged;
        }
        say("build of " + project + ": 200, " + zip.length + " bytes");
        Response built = newFixedLengthResponse(Response.Status.OK, "application/java-archive",
                new ByteArrayInputStream(zip), zip.length);
        built.addHeader("ETag", etag);
        return built;
    }

    private static String body(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] bytes = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        new DataInputStream(session.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Response error(Response.Status status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return newFixedLengthResponse(status, JSON, body.toString());
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private JsonObject manifest(String project) {
        try {
            return JsonParser.parseString(Files.readString(folder.resolve(project).resolve("pack.json")))
                    .getAsJsonObject();
        } catch (IOException | RuntimeException unreadable) {
            return new JsonObject();
        }
    }

    // Builds and changes

    /** The pack folder as a zip whose bytes depend only on the files' paths and contents. */
    static byte[] zip(Path root) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile)
                    .sorted((a, b) -> entryName(root, a).compareTo(entryName(root, b)))
                    .toList();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(entryName(root, file));
                entry.setTimeLocal(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String entryName(Path root, Path file) {
        return root.relativize(file).toString().replace('\\', '/');
    }

    /** {@code sha256-<hex>} of the bytes; quoted, it is the build's ETag. */
    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder("sha256-");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** The project's current revision, or "" when it has no readable pack folder. */
    String revision(String project) {
        Path root = folder.resolve(project);
        try {
            return Files.isDirectory(root) ? sha256(zip(root)) : "";
        } catch (IOException unreadable) {
            return "";
        }
    }

    /** Sends "changed" to a project's links whenever its folder's build differs from last time. */
    private void watch() {
        for (Grant grant : grants) {
            String now = revision(grant.project());
            String before = revisions.put(grant.project(), now);
            if (before != null && !before.equals(now) && !now.isEmpty()) {
                JsonObject changed = new JsonObject();
                changed.addProperty("type", "changed");
                changed.addProperty("projectId", grant.project());
                changed.addProperty("revision", now);
                say("project " + grant.project() + " changed, told "
                        + broadcast(grant.project(), changed.toString()) + " link(s)");
            }
        }
    }

    // Command line and console

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -jar panel-stub.jar PORT FOLDER PROJECT:CODE:TOKEN...");
            System.exit(2);
        }
        String[] grants = java.util.Arrays.copyOfRange(args, 2, args.length);
        Panel panel = start(Integer.parseInt(args[0]), Path.of(args[1]), grants);
        say("listening on http://127.0.0.1:" + panel.port() + ", serving " + Path.of(args[1]).toAbsolutePath());
        for (Grant grant : panel.grants) {
            say("project " + grant.project() + ": code " + grant.code() + ", token "
                    + (grant.token().isEmpty() ? "none" : "given"));
        }
        say("type: event PROJECT NAME [JSON] | kick PROJECT | stop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 4);
            try {
                switch (words[0]) {
                    case "event" -> say("event sent to " + panel.sendEvent(words[1], words[2],
                            words.length > 3 ? words[3] : null) + " link(s)");
                    case "kick" -> say("kicked " + panel.kick(words[1]) + " link(s)");
                    case "stop" -> {
                        panel.stop();
                        return;
                    }
                    case "" -> { }
                    default -> say("type: event PROJECT NAME [JSON] | kick PROJECT | stop");
                }
            } catch (RuntimeException bad) {
                say("could not do that: " + bad);
            }
        }
        // No console (started in the background): serve until killed.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException stopped) {
            panel.stop();
        }
    }
}
