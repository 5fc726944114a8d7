package app.velnefen.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

/**
 * Claims a pairing code at the panel and returns what it granted: the project,
 * its names, and at most one token.
 */
public final class PairingClient {
    /** Fixed, never configurable. */
    public static final String PATH = "/api/pairing-codes/claim";

    /** Longest answer body that is kept. */
    private static final int MAX_CHARS = 8192;

    private final HttpClient http;
    private final String userAgent;

    /**
     * What the panel gave us. {@code token} is null when the panel sent none,
     * meaning the Link keeps the token it already holds for the project.
     */
    public record Paired(String origin, String projectId, String projectName, String alias, String token) {
        /**
         * An empty token counts as none too, matching read(), which turns an empty string into
         * null.
         */
        public boolean reusedToken() {
            return token == null || token.isEmpty();
        }
    }

    /** Carries a sentence fit for a log line and nobody's bearer token. */
    public static final class PairingException extends Exception {
        private static final long serialVersionUID = 1L;

        public PairingException(String message) {
            super(message);
        }
    }

    public PairingClient(String userAgent) {
        this.userAgent = userAgent;
        // A redirect would hand the code to a host nobody typed.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    /** Posts the code and returns what the panel granted. */
    public Paired claim(String server, String code, String clientId, String clientName,
                        String holdsToken) throws PairingException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("clientId", clientId);
        body.addProperty("clientName", clientName);
        // Omitted entirely when empty, so the panel sees no field rather than an empty one.
        if (holdsToken != null && !holdsToken.isEmpty()) {
            // Tells the panel which token this server already holds.
            body.addProperty("holdsToken", holdsToken);
        }
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(new URI(server + PATH))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", userAgent)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
        } catch (URISyntaxException | IllegalArgumentException malformed) {
            // The message names the server address but never the code or any token.
            throw new PairingException(server + " is not an address: " + malformed.getMessage());
        }
        final HttpResponse<String> response;
        try {
            // The whole body is buffered first and trimmed after, so MAX_CHARS limits what is
            // parsed and quoted, not what is received.
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException unreachable) {
            throw new PairingException("cannot reach " + server + ": " + unreachable);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new PairingException("the exchange was interrupted");
        }
        String text = response.body() == null ? "" : response.body();
        // Cuts by UTF-16 characters, not bytes, so up to 8192 characters are kept whatever their
        // encoded size.
        if (text.length() > MAX_CHARS) {
            // Anything past the budget is ignored.
            text = text.substring(0, MAX_CHARS);
        }
        // Only 200 is a grant; every other status becomes an exception and nothing is returned.
        if (response.statusCode() != 200) {
            throw new PairingException(explain(response.statusCode(), text));
        }
        return read(server, text);
    }

    private static Paired read(String server, String text) throws PairingException {
        JsonObject object;
        try {
            var parsed = JsonParser.parseString(text);
            if (!parsed.isJsonObject()) {
                throw new PairingException(notAPanel(server));
            }
            object = parsed.getAsJsonObject();
        } catch (RuntimeException notJson) {
            // An address that answers with an HTML page instead of JSON is not a panel.
            throw new PairingException(notAPanel(server));
        }
        // A missing or non-string projectId reads as "" and the answer is treated as not coming
        // from a panel.
        String projectId = string(object, "projectId");
        if (projectId.isEmpty()) {
            throw new PairingException(notAPanel(server));
        }
        String name = string(object, "projectName");
        String token = string(object, "token");
        // A token not shaped like the panel's own is refused rather than written.
        if (!token.isEmpty() && !token.matches(TOKEN)) {
            throw new PairingException("the panel at " + server + " answered with a credential"
                    + " this server does not accept, so nothing was written");
        }
        // The project id stands in for a missing name; the alias may be empty.
        return new Paired(server, projectId, name.isEmpty() ? projectId : name,
                string(object, "alias"), token.isEmpty() ? null : token);
    }

    private static String notAPanel(String server) {
        return "what answered at " + server + " is not a VelneFen: check the address";
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Numbers and booleans come back as their text; objects, arrays and JSON null become "".
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /** One sentence per way this goes wrong. */
    private static String explain(int status, String body) {
        String said = quoted(body);
        return switch (status) {
            case 404 -> "the panel does not know that code" + said;
            case 403 -> "the panel refused the code" + said;
            case 410 -> "that code cannot be used" + said;
            case 429 -> "too many attempts from this server: wait a minute" + said;
            case 400 -> "the panel did not understand the request" + said;
            case 502, 503, 504 -> "the panel is not answering right now (HTTP " + status + ")" + said;
            default -> "the panel answered HTTP " + status + said;
        };
    }

    /** The panel's "error" message when it sent one, otherwise the start of the body. */
    private static String quoted(String body) {
        if (body == null || body.isEmpty()) {
            return "";
        }
        String message = body;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (parsed.isJsonObject()) {
                JsonElement error = parsed.getAsJsonObject().get("error");
                if (error != null && error.isJsonPrimitive()) {
                    message = error.getAsString();
                }
            }
        } catch (RuntimeException ignored) {
            // Not JSON. Show the start of it and let that be the end.
        }
        message = message.replaceAll("\\s+", " ").trim();
        // Example: a 300-character message keeps its first 240 and gains "...".
        if (message.length() > 240) {
            message = message.substring(0, 240) + "...";
        }
        return message.isEmpty() ? "" : ": " + message;
    }

    /**
     * Between 8 and 512 characters from letters, digits and ._~+/=- only, so no whitespace or
     * control characters reach the config.
     */
    private static final String TOKEN = "[A-Za-z0-9._~+/=-]{8,512}"; // the accepted shape of a token

    /** The code in upper case, for a human. */
    public static String display(String code) {
        return code.toUpperCase(Locale.ROOT);
    }
}
