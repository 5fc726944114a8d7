package app.velnefen.link;

import app.velnefen.core.pack.Pack;
import app.velnefen.core.pack.PackException;
import app.velnefen.core.pack.PackReader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fetches a packaged project from the VelneFen build endpoint.
 * {@link #pull} downloads into a ".part" sibling and reads it as a pack before
 * it replaces the installed file, so a half-written archive never takes the
 * installed one's place. Downloads larger than {@link #MAX_BYTES} are refused,
 * and a response that stops sending for longer than the stall timeout is
 * abandoned.
 */
public final class PackPuller {
    /** Refuse anything bigger before we keep it. No honest build gets near this. */
    public static final long MAX_BYTES = 32L << 20;

    /** Enough of an error body to quote, never to store. */
    private static final int MAX_ERROR_BYTES = 4096;

    /** Longest the response may stop producing bytes before this gives up on it. */
    public static final Duration STALL = Duration.ofSeconds(30);

    /**
     * Suffix for the download's sibling file; it sits beside the target, so the final move stays
     * within one directory and file system.
     */
    private static final String PARTIAL = ".part";

    private final HttpClient http;
    private final Path projects;
    private final String userAgent;
    /**
     * Per-instance stall limit; tests or callers may pass one shorter than STALL.
     */
    private final Duration stall;

    public enum Status { UPDATED, UNCHANGED, FAILED }

    /** What happened, in words a watcher can print and nothing else has to read. */
    public record Outcome(String alias, Status status, String message) {
        public boolean updated() { return status == Status.UPDATED; }
    }

    public PackPuller(Path projects, String userAgent) {
        this(projects, userAgent, STALL);
    }

    public PackPuller(Path projects, String userAgent, Duration stall) {
        this.projects = projects;
        this.userAgent = userAgent;
        this.stall = stall;
        // Built once per puller and reused for every project it pulls.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                // A redirect would carry the token to a host we have not agreed
                // to name, so it is refused rather than followed.
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    /** The endpoint for a project. The id goes into the path exactly as it is. */
    public static String url(String server, String projectId) {
        // No encoding or validation happens here, so a project id with a space or slash reaches
        // new URI as typed and fails there or changes the path.
        return server + "/api/projects/" + projectId + "/build/mcjava";
    }

    /** Pulls one project and says what came of it. */
    public Outcome pull(String server, LinkSettings.Project project) {
        // The installed file and its ".part" sibling both live directly in the projects folder
        // under the project's file name.
        Path target = projects.resolve(project.fileName());
        Path partial = projects.resolve(project.fileName() + PARTIAL);
        HttpRequest request;
        try {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(new URI(url(server, project.id())))
                    .timeout(Duration.ofSeconds(60))
                    .header("Authorization", "Bearer " + project.token())
                    .header("Accept", "application/java-archive")
                    .header("User-Agent", userAgent)
                    .GET();
            // Hashes the installed file each pull; the server answers 304 only if its own ETag
            // matches this quoted "sha256-<hex>" form.
            String etag = etagOf(target);
            if (etag != null) {
                // The ETag is the SHA-256 of the installed file's content.
                requestBuilder.header("If-None-Match", etag);
            }
            request = requestBuilder.build();
        } catch (URISyntaxException | IllegalArgumentException malformed) {
            // link.server is hand-typed; one stray space must not crash the watcher.
            return failed(project, "link.server does not form an address: " + malformed.getMessage());
        }
        // The body is taken as a stream so its size and stalls can be policed while reading, not
        // after buffering.
        final HttpResponse<InputStream> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException unreachable) {
            return failed(project, "cannot reach " + server + ": " + unreachable);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller's thread still sees the interruption after
            // this returns normally.
            Thread.currentThread().interrupt();
            return failed(project, "the pull was interrupted");
        }
        /*
         * The watchdog lives exactly as long as the body is being read:
         * receive() and everything it calls sit inside this block, and closing
         * the watchdog stops its clock and closes the body on every path out.
         */
        try (Watchdog timed = new Watchdog(response.body(), stall)) {
            // Every status branch runs inside the try, so even a 304 or an error body is closed by
            // the watchdog.
            return receive(project, server, response, timed.body(), target, partial);
        }
    }

    private Outcome receive(LinkSettings.Project project, String server,
                            HttpResponse<InputStream> response, InputStream body,
                            Path target, Path partial) {
        // 304 has to be checked before the 3xx range below, or an unchanged pack would be reported
        // as a redirect.
        int status = response.statusCode();
        if (status == 304) {
            return new Outcome(project.alias(), Status.UNCHANGED, "already up to date");
        }
        if (status >= 300 && status < 400) {
            // The redirect is not followed, so the token goes nowhere it was not
            // invited, but the host it pointed to is named in the message.
            String next = response.headers()
                    .firstValue("Location").orElse("somewhere else")
                    // The name goes into a line a watcher will paste from, so
                    // it cannot carry formatting the panel chose.
                    .replaceAll("[\\p{Cntrl}&§]", "");
            // Caps the quoted host at 200 characters, e.g. a 450-character Location shows its
            // first 200 plus "...".
            if (next.length() > 200) {
                next = next.substring(0, 200) + "...";
            }
            // Closes the body without reading it.
            read(body, 0);
            return failed(project, "the panel sent this request to " + next
                    + ", and the token is not handed to a redirect: if that is the panel's"
                    + " address, put it in link.server");
        }
        // Only 200 counts as a pack; 201, 204 and the like fall into the error wording with
        // whatever body they carried.
        if (status != 200) {
            return failed(project, explain(status, read(body, MAX_ERROR_BYTES)));
        }
        try {
            // Created before the download because the .part file needs its folder to exist.
            Files.createDirectories(projects);
            long written = download(body, partial);
            // Verify before the rename. A renamed file is a file we promised.
            Pack pack = PackReader.read(partial);
            // Reads the installed pack only after the new one has parsed, so a pull that fails
            // never opens the old file.
            String before = installedId(target);
            // A null id (no file, or an unreadable one) always allows replacement; ids are
            // compared without regard to case.
            if (before != null && !before.equalsIgnoreCase(pack.id())) {
                return failed(project, "the project now arrives as pack \"" + pack.id()
                        + "\" and was \"" + before + "\", so it was not replaced: its saved"
                        + " data and settings are kept under the old name. To accept the new"
                        + " one, delete " + target.getFileName() + " and pull again");
            }
            // Runs only after the size check, the parse and the id check all passed.
            move(partial, target);
            // Example: 3 entities and 52,000 bytes read yield "3 entities, 50 KiB", since the
            // division truncates.
            int entities = pack.entities().size();
            return new Outcome(project.alias(), Status.UPDATED, "pulled " + pack.id()
                    + " v" + version(pack) + ", " + entities
                    + (entities == 1 ? " entity, " : " entities, ") + written / 1024 + " KiB");
        } catch (PackException invalid) {
            return failed(project, "what came back from " + server
                    + " is not a pack: " + invalid.getMessage());
        } catch (Stalled stalled) {
            // Sub-second stalls would print "0 seconds", so they are given in milliseconds
            // instead.
            String silence = stall.toSeconds() > 0 ? stall.toSeconds() + " seconds" : stall.toMillis() + " ms";
            return failed(project, "the panel stopped sending halfway: nothing arrived for "
                    + silence + ", so the pack on disk was kept");
        } catch (IOException notWritten) {
            // Also reached by the oversized-pack IOException from download, whose message names
            // the limit.
            return failed(project, "could not write " + target + ": " + notWritten.getMessage());
        } catch (Throwable badJar) {
            // Anything the reader throws becomes a failed outcome, not a crash.
            return failed(project, String.valueOf(badJar));
        } finally {
            // Runs on every path, including success, where the move has already taken the file
            // away and the delete finds nothing.
            deleteQuietly(partial); // A .part on disk is a promise we did not keep.
        }
    }

    /** What the watchdog calls it when it closes the body, so the cause is a name and not guesswork. */
    private static final class Stalled extends IOException {
        /**
         * Subclasses IOException so it passes through the stream and download code unchanged and
         * is caught ahead of the plain IOException handler.
         */
        Stalled() { super("the response stopped arriving"); }
    }

    /**
     * Closes the response's body once nothing has arrived for a while. Every
     * byte read resets the timer, so a slow download that is still making
     * progress is never mistaken for a dead one.
     */
    private static final class Watchdog implements AutoCloseable {
        private final InputStream raw;
        private final long patience;
        private final ScheduledExecutorService clock;
        // Armed at construction, not when the request was issued.
        private volatile long lastByte = System.nanoTime();
        /**
         * Volatile because it is set on the clock thread and read on the thread doing the
         * download.
         */
        private volatile boolean stalled;

        Watchdog(InputStream raw, Duration stall) {
            this.raw = raw;
            // A zero or negative stall makes every check after the first tick fire as soon as any
            // time has passed.
            this.patience = stall.toNanos();
            this.clock = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "VelneFen pull watchdog");
                thread.setDaemon(true); // Must not keep the server from shutting down.
                return thread;
            });
            // Looks four times per stall period, but never more often than every 10 ms.
            long every = Math.max(10, stall.toMillis() / 4);
            clock.scheduleAtFixedRate(this::look, every, every, TimeUnit.MILLISECONDS);
        }

        private void look() {
            // Compares a difference of nanoTime readings, the only way nanoTime values may be
            // compared.
            if (System.nanoTime() - lastByte <= patience) {
                return;
            }
            stalled = true;
            try {
                raw.close(); // Unblocks the download no matter which thread is parked in it.
            } catch (IOException ignored) {
            }
            // One stall is final: the schedule stops so the body is closed only once.
            clock.shutdown();
        }

        /** The body the download reads from: every byte is a sign of life. */
        InputStream body() {
            return new FilterInputStream(raw) {
                @Override
                public int read() throws IOException {
                    // Sends single-byte reads through the counted path, so they also reset the
                    // timer and report stalls.
                    byte[] one = new byte[1];
                    int count = read(one, 0, 1);
                    return count < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] into, int from, int count) throws IOException {
                    int got;
                    try {
                        got = super.read(into, from, count);
                    } catch (IOException broken) {
                        // A read that fails because the watchdog closed it under
                        // us is the stall, not whatever error the dead socket reports.
                        if (stalled) {
                            throw new Stalled();
                        }
                        throw broken;
                    }
                    // Past EOF too: a stall that ends in a close is still a stall.
                    if (stalled) {
                        throw new Stalled();
                    }
                    // A zero-byte read is no sign of life and leaves the timer alone.
                    if (got > 0) {
                        lastByte = System.nanoTime();
                    }
                    return got;
                }
            };
        }

        @Override
        public void close() {
            // shutdownNow also halts a look() waiting to run, so no check fires after the pull has
            // ended.
            clock.shutdownNow(); // No timer survives the pull that made it.
            try {
                // Closing twice, here and after a stall or inside download, is allowed by the
                // stream's close contract.
                raw.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The id of the pack already on disk, or null if there is none or it will
     * not parse. Replacing a corrupt abandoned file is repair; replacing a
     * readable pack is something else, and the two get different messages.
     */
    private static String installedId(Path target) {
        if (!Files.isRegularFile(target)) {
            return null;
        }
        try {
            // Parses the whole installed pack, so a large one costs a full read on every
            // successful pull.
            return PackReader.read(target).id();
        } catch (PackException | RuntimeException unreadable) {
            return null;
        }
    }

    private static long download(InputStream body, Path target) throws IOException {
        long total = 0;
        byte[] buffer = new byte[16 * 1024];
        // Closes the body as well as the file, so a reader stopped here by the size limit does not
        // leave the connection open.
        try (InputStream in = body; OutputStream out = Files.newOutputStream(target)) {
            int read;
            // Stops on -1; InputStream.read into a non-empty buffer never returns 0.
            while ((read = in.read(buffer)) > 0) {
                total += read;
                // Count before writing, so an oversized pack is never written in full.
                if (total > MAX_BYTES) {
                    throw new IOException("the pack is larger than " + (MAX_BYTES >> 20)
                            + " MiB, which no honest one is");
                }
                out.write(buffer, 0, read);
            }
        }
        return total;
    }

    private static void move(Path partial, Path target) throws IOException {
        try {
            // An atomic move means no reader ever sees the target half-replaced.
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            // Some file systems cannot move atomically; fall back to a plain replace.
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String etagOf(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            // A file bigger than MAX_BYTES is never hashed, so a huge stray file is not loaded
            // into memory.
            if (Files.size(file) > MAX_BYTES) {
                return null; // not something we would have written
            }
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest(Files.readAllBytes(file));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return "\"sha256-" + hex + "\"";
        } catch (IOException | NoSuchAlgorithmException unreadable) {
            return null; // without an ETag the pull simply downloads again
        }
    }

    /** Reads at most about {@code limit} bytes, then closes the body. */
    private static String read(InputStream body, int limit) {
        try (InputStream in = body) {
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // The check comes before each read, so up to limit + 1023 bytes may be kept; limit
            // 4096 keeps at most 5119.
            while (kept.size() < limit && (read = in.read(buffer)) > 0) {
                kept.write(buffer, 0, read);
            }
            // Bytes cut mid-character decode with replacement characters instead of failing.
            return kept.toString(StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {
            return "";
        }
    }

    /** Names the usual fix for the codes a watcher's token meets. */
    private static String explain(int status, String body) {
        String said = quoted(body);
        // Every code maps to text; the default keeps statuses not listed here readable.
        return switch (status) {
            case 401 -> "the panel did not accept the token: check link.token in config.yml,"
                    + " and that the token was not rotated or revoked" + said;
            case 403 -> "the token is valid but not allowed to read this project" + said;
            case 404 -> "no such project on the panel, or this token has no grant for it:"
                    + " check the id in link.projects" + said;
            case 400 -> "the panel has nothing to package for this project yet" + said;
            case 429 -> "this token has spent its hourly budget on the panel, try again later" + said;
            case 502, 503, 504 -> "the panel is not answering right now (HTTP " + status + ")" + said;
            default -> "the panel answered HTTP " + status + said;
        };
    }

    /** The body when it is a panel error message, flattened to one readable span. */
    private static String quoted(String body) {
        if (body == null || body.isEmpty()) {
            return "";
        }
        String message = body;
        try {
            // A panel error arrives as {"error": "..."}; any other JSON or text is shown as it
            // came.
            JsonElement parsed = JsonParser.parseString(body);
            if (parsed.isJsonObject()) {
                JsonElement error = parsed.getAsJsonObject().get("error");
                if (error != null && error.isJsonPrimitive()) {
                    message = error.getAsString();
                }
            }
        } catch (RuntimeException ignored) {
            // Not JSON: show the start of it.
        }
        // Collapses newlines and runs of whitespace so the reason fits on one log line.
        message = message.replaceAll("\\s+", " ").trim();
        if (message.length() > 200) {
            message = message.substring(0, 200) + "...";
        }
        return message.isEmpty() ? "" : " (" + message + ")";
    }

    private static Outcome failed(LinkSettings.Project project, String why) {
        return new Outcome(project.alias(), Status.FAILED, why);
    }

    private static String version(Pack pack) {
        // A missing or empty manifest version prints as "v?".
        String version = pack.manifest.version;
        return version == null || version.isEmpty() ? "?" : version;
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }
}
