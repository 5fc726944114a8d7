package app.velnefen.link;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * One project's downlink: a WebSocket to the panel that says hello, hears
 * {@code changed} and {@code event}, and carries events back. A dropped link
 * is opened again after a growing wait; a permanent close code ends it.
 *
 * <p>Nothing here blocks the caller: the socket is built, written and closed
 * asynchronously, and every wait goes through the delay callback.</p>
 */
public final class LinkSocket implements LinkChannel {

    /** Runs a task after a delay given in milliseconds. */
    @FunctionalInterface
    public interface Delay {
        void after(Runnable task, long delayMs);
    }

    /** First wait before reconnecting; it doubles with each failure in a row. */
    private static final long FIRST_RETRY_MS = 1_000L;

    /** Longest wait between two attempts. */
    private static final long MAX_RETRY_MS = 60_000L;

    /** How often a run of failures is written to the log. */
    private static final long NOISE_MS = 5 * 60_000L;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpClient http;
    private final String server;
    private final String projectId;
    private final String token;
    private final String alias;
    private final String serverId;
    private final String serverName;
    private final LinkService service;
    private final Consumer<String> changed;
    private final Delay delay;
    private final Logger log;
    private final LinkNoise noise = new LinkNoise(NOISE_MS);

    /**
     * Only ever replaced whole by an unmodifiable copy, so hello() can read it without the lock.
     */
    private volatile Map<String, String> info = Map.of();

    // Guarded by this.
    private WebSocket socket;
    private boolean connecting;
    private boolean welcomed;
    private boolean closed;
    private int failures;
    /** Sends are chained, because a WebSocket refuses a send while the previous one is pending. */
    private CompletableFuture<?> writes = CompletableFuture.completedFuture(null);

    /**
     * @param server the panel's base address ({@code http(s)://host[:port]})
     * @param changed called with the revision the panel names, or null, when the project changed
     * @param delay where reconnects wait
     */
    public LinkSocket(HttpClient http, String server, String projectId, String token, String alias,
                      String serverId, String serverName, LinkService service,
                      Consumer<String> changed, Delay delay, Logger log) {
        this.http = http;
        this.server = server;
        this.projectId = projectId;
        this.token = token;
        this.alias = alias;
        this.serverId = serverId;
        this.serverName = serverName;
        this.service = service;
        this.changed = changed;
        this.delay = delay;
        this.log = log;
    }

    /** What the hello tells the panel about this runner. */
    public LinkSocket info(Map<String, String> info) {
        // The copy keeps later changes to the caller's map out of the hello. Map.copyOf throws on
        // a null key or value.
        this.info = info == null ? Map.of() : Map.copyOf(info);
        return this;
    }

    /** The socket address: the panel's address with a ws scheme and the link path. */
    static String address(String server) {
        String lower = server.toLowerCase(Locale.ROOT);
        if (lower.startsWith("https://")) {
            return "wss://" + server.substring("https://".length()) + LinkProtocol.PATH;
        }
        if (lower.startsWith("http://")) {
            return "ws://" + server.substring("http://".length()) + LinkProtocol.PATH;
        }
        // Any other scheme, ws or wss included, is used as given.
        return server + LinkProtocol.PATH;
    }

    /** Starts opening the link and returns at once. Does nothing while one is open or opening. */
    public void connect() {
        URI uri;
        synchronized (this) {
            // Only one attempt runs at a time. A delayed retry that finds the link open, opening
            // or closed returns here, so retries never stack.
            if (closed || connecting || socket != null) {
                return;
            }
            try {
                uri = URI.create(address(server));
            } catch (IllegalArgumentException malformed) {
                // No wait makes a bad address good, so this is said once and not retried.
                log.severe("link " + alias + ": " + server + " is not an address the link can open ("
                        + malformed.getMessage() + ")");
                return;
            }
            connecting = true;
        }
        Attempt attempt = new Attempt();
        CompletableFuture<WebSocket> opening;
        // A builder that throws at once, for example on a scheme it cannot open, is turned into a
        // failed future so it takes the same retry path.
        try {
            opening = http.newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(15))
                    .header("Authorization", "Bearer " + token)
                    .buildAsync(uri, attempt);
        } catch (RuntimeException refused) {
            opening = CompletableFuture.failedFuture(refused);
        }
        opening.whenComplete((ws, failure) -> {
            if (failure != null) {
                synchronized (this) {
                    connecting = false;
                }
                // -1 marks an end with no close code from the panel.
                attempt.ended(-1, "cannot reach " + server + ": " + rootCause(failure));
                return;
            }
            boolean keep;
            boolean abandoned;
            synchronized (this) {
                connecting = false;
                abandoned = closed;
                // over is read under the same lock ended() takes, so a socket whose close or error
                // came before this point is never stored.
                keep = !closed && !attempt.over;
                if (keep) {
                    socket = ws;
                }
            }
            if (abandoned) {
                // Closed while it was opening.
                ws.abort();
            }
            // Not kept either when it ended before the builder handed it over.
            if (keep) {
                // The hello is the first write. send() refuses events until the panel's welcome
                // arrives.
                write(ws, hello());
            }
        });
    }

    private String hello() {
        JsonObject hello = new JsonObject();
        hello.addProperty("type", LinkProtocol.HELLO);
        hello.addProperty("proto", LinkProtocol.PROTO);
        hello.addProperty("projectId", projectId);
        JsonObject identity = new JsonObject();
        identity.addProperty("id", serverId);
        identity.addProperty("name", serverName);
        hello.add("server", identity);
        hello.add("info", GSON.toJsonTree(info));
        return hello.toString();
    }

    @Override
    public boolean send(String event, Map<String, Object> payload) {
        WebSocket ws;
        synchronized (this) {
            // Events wait for the welcome, so none go out ahead of the hello.
            if (!welcomed || socket == null) {
                return false;
            }
            ws = socket;
        }
        String text;
        try {
            JsonObject message = new JsonObject();
            message.addProperty("type", LinkProtocol.EVENT);
            message.addProperty("name", event);
            // A null payload goes out as {}.
            message.add("payload", GSON.toJsonTree(payload == null ? Map.of() : payload));
            text = message.toString();
        } catch (RuntimeException unwritable) {
            // A payload holding something JSON cannot carry is refused, not half sent.
            log.warning("link " + alias + ": the event \"" + event + "\" could not be written as JSON: " + unwritable);
            return false;
        }
        write(ws, text);
        return true;
    }

    /**
     * Synchronized so that concurrent writers each chain onto the latest future.
     */
    private synchronized void write(WebSocket ws, String text) {
        // A failed send does not hold up the ones queued after it; the close that follows it is
        // what the listener hears.
        writes = writes.handle((ignored, failure) -> null)
                .thenCompose(ignored -> ws.sendText(text, true));
    }

    @Override
    public synchronized boolean connected() {
        return welcomed && socket != null;
    }

    /** Ends the link for good, without waiting for the panel to agree. */
    @Override
    public void close() {
        WebSocket ws;
        synchronized (this) {
            // closed is set once and never cleared, so a delayed connect that arrives later
            // returns at once.
            if (closed) {
                return;
            }
            closed = true;
            welcomed = false;
            ws = socket;
            socket = null;
        }
        if (ws != null) {
            // When the close frame cannot be sent, the socket is aborted so it does not stay open.
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "closing").whenComplete((done, failure) -> {
                if (failure != null) {
                    ws.abort();
                }
            });
        }
    }

    private void handle(WebSocket ws, String text) {
        JsonObject message;
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (!parsed.isJsonObject()) {
                return;
            }
            message = parsed.getAsJsonObject();
        } catch (RuntimeException notJson) {
            log.fine("link " + alias + ": ignored a message that is not JSON");
            return;
        }
        String type = string(message, "type");
        // A missing or non-primitive type reads as "" and falls to the default branch.
        switch (type) {
            case LinkProtocol.WELCOME -> {
                synchronized (this) {
                    // A welcome from a socket that is no longer the current one is ignored.
                    if (socket != ws) {
                        return;
                    }
                    welcomed = true;
                    // Resetting the count puts the next wait back at FIRST_RETRY_MS.
                    failures = 0;
                }
                if (noise.recovery()) {
                    log.info("link " + alias + ": connected to the panel again");
                } else {
                    log.info("link " + alias + ": connected to the panel");
                }
            }
            case LinkProtocol.CHANGED -> {
                String revision = string(message, "revision");
                // A missing or empty revision is passed on as null.
                changed.accept(revision.isEmpty() ? null : revision);
            }
            case LinkProtocol.EVENT -> {
                String name = string(message, "name");
                if (name.isEmpty()) {
                    return;
                }
                JsonElement payload = message.get("payload");
                // A missing payload, or one that is not an object, is delivered as an empty map.
                Map<String, Object> values = payload != null && payload.isJsonObject()
                        ? map(payload.getAsJsonObject()) : new LinkedHashMap<>();
                service.deliver(name, values);
            }
            case LinkProtocol.NACK -> log.warning("link " + alias + ": the panel refused a message"
                    + said(string(message, "reason")));
            case LinkProtocol.BYE -> log.info("link " + alias + ": the panel is closing the link"
                    + said(string(message, "reason")));
            default -> log.fine("link " + alias + ": ignored a \"" + type + "\" message");
        }
    }

    /** What one attempt hears; only the first way it ends counts. */
    private final class Attempt implements WebSocket.Listener {
        private final StringBuilder partial = new StringBuilder();
        private boolean over;

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // A message can arrive in several fragments, and they are joined until the last one.
            partial.append(data);
            if (last) {
                String text = partial.toString();
                partial.setLength(0);
                try {
                    handle(ws, text);
                } catch (RuntimeException failed) {
                    log.warning("link " + alias + ": a message from the panel could not be handled: " + failed);
                }
            }
            // The next message is requested only after this one is handled, so messages are
            // handled one at a time and in order.
            ws.request(1);
            // Returning null lets the socket reuse data at once; its text has already been copied
            // into partial.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            ended(statusCode, "the panel closed the link (" + statusCode
                    + (reason == null || reason.isEmpty() ? "" : ": " + reason) + ")");
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            ended(-1, "the link broke: " + rootCause(error));
        }

        /** Forgets the socket and, unless the end is final, waits to try again. */
        void ended(int code, String why) {
            long wait;
            synchronized (LinkSocket.this) {
                if (over) {
                    return;
                }
                over = true;
                // The socket is forgotten even after close(), so connected() turns false at once.
                socket = null;
                welcomed = false;
                if (closed) {
                    return;
                }
                if (LinkProtocol.permanent(code)) {
                    log.severe("link " + alias + ": " + why + ", and will not be opened again: "
                            + (code == LinkProtocol.CLOSE_UNAUTHORIZED
                                    ? "the panel does not accept this project's token, check link.token in config.yml"
                                    : "the panel does not speak this server's link protocol, update VelneFen")
                            + ", then reload");
                    return;
                }
                failures++;
                // Example: the waits are 1, 2, 4, 8, 16 and 32 s, then 60 s from the seventh
                // failure on. Capping the shift at 16 keeps it far from overflowing the long.
                wait = Math.min(MAX_RETRY_MS, FIRST_RETRY_MS << Math.min(failures - 1, 16));
            }
            // Done outside the lock. silent counts the failures not reported since the last
            // report, and QUIET leaves this one unreported too.
            int silent = noise.fault(System.currentTimeMillis());
            if (silent != LinkNoise.QUIET) {
                log.warning("link " + alias + ": " + why + "; trying again in " + wait / 1000 + " s"
                        + (silent > 0 ? " (" + silent + " more failures since the last report)" : "")
                        + ", reported at most every " + noise.repeatMinutes() + " min");
            }
            // The retry goes through connect(), which returns at once if close() ran during the
            // wait.
            delay.after(LinkSocket.this::connect, wait);
        }
    }

    private static String said(String reason) {
        return reason.isEmpty() ? "" : ": " + reason;
    }

    private static String rootCause(Throwable failure) {
        Throwable cause = failure;
        // Unwraps wrappers such as CompletionException down to the innermost cause, and stops at a
        // cause that names itself.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        // With no message, the class name is used instead, like "ConnectException".
        return message == null || message.isEmpty() ? cause.getClass().getSimpleName() : message;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing key, JSON null, an object or an array reads as ""; a number or boolean reads
        // as its text.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * A JSON object as the graphs' values: integral numbers as Long, others as Double. Members
     * that are JSON null are left out, since the receiving side copies with Map.copyOf.
     */
    private static Map<String, Object> map(JsonObject object) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            Object value = value(entry.getValue());
            if (value != null) {
                out.put(entry.getKey(), value);
            }
        }
        return out;
    }

    private static Object value(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return map(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                // Null items stay in arrays as null, unlike object members, which are dropped.
                out.add(value(item));
            }
            return out;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            // Example: 42 gives a Long, 42.0 and 4e1 give Doubles, and 9223372036854775808
            // overflows and falls through to a Double.
            if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException tooBig) {
                    // Past long: read as a double below.
                }
            }
            return primitive.getAsDouble();
        }
        // Only a JSON string is left at this point.
        return primitive.getAsString();
    }
}
