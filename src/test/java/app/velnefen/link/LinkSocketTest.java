/*
 * Runs a LinkSocket against a Panel on a loopback port that knows one project, "demo", and its
 * token. One test checks that pack file changes, events in both directions and a reconnect after a
 * kick all travel over the link; the other checks that a refused token stops the link. Setup
 * writes a minimal pack, starts the panel and routes the logger's SEVERE records into a queue.
 * Each socket gets a reconnect scheduler that records the wait it asks for and runs the task on a
 * shared timer. Teardown stops the panel and the timer.
 */
package app.velnefen.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.velnefen.panel.Panel;

import com.google.gson.JsonObject;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A project's link against the panel stand-in on loopback. */
class LinkSocketTest {

    /**
     * The token the panel is started with, after the project id and the pairing code in
     * "demo:ABC123:" + TOKEN.
     */
    private static final String TOKEN = "tok-demo-123456";

    @TempDir
    Path dir;

    private Panel panel;
    /** The reconnect waits asked for; the test runs each after 50 ms whatever it asked. */
    private final List<Long> waits = new CopyOnWriteArrayList<>();
    /**
     * A single thread runs the reconnect tasks in the order they were scheduled.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Filled by the handler added in setup; aRefusedTokenEndsTheLinkForGood polls it for the close
     * reason.
     */
    private final BlockingQueue<LogRecord> severe = new LinkedBlockingQueue<>();
    private final Logger log = Logger.getAnonymousLogger();

    @BeforeEach
    void panel() throws Exception {
        Files.createDirectories(dir.resolve("packs/demo/content/commands"));
        Files.writeString(dir.resolve("packs/demo/pack.json"), "{\"id\": \"demo\", \"formatVersion\": 1}");
        // Port 0 lets the system pick a free port, which is read back through panel.port().
        panel = Panel.start(0, dir.resolve("packs"), "demo:ABC123:" + TOKEN);
        // Without parent handlers, records stay off the console and reach only the handler added
        // next.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    severe.add(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @AfterEach
    void stop() {
        panel.stop();
        // shutdownNow drops any reconnect still queued, so none runs after the panel has stopped.
        timer.shutdownNow();
    }

    /**
     * Builds a socket for project "demo" over HTTP/1.1 on the panel's port. The scheduler lambda
     * records each wait in waits but runs the task after 50 ms whatever the wait, so reconnect
     * tests never sit through the real delay.
     */
    private LinkSocket socket(String token, LinkService service, Consumer<String> changed) {
        HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        return new LinkSocket(http, "http://127.0.0.1:" + panel.port(), "demo", token, "demo",
                "server-1", "Test Server", service, changed,
                (task, ms) -> {
                    waits.add(ms);
                    timer.schedule(task, 50, TimeUnit.MILLISECONDS);
                }, log).info(Map.of("runner", "test"));
    }

    /**
     * Checks up to 100 times with 50 ms between checks, about five seconds in all, then asserts
     * once more so that a timeout fails with the condition still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void linkCarriesChangesAndEventsBothWaysAndComesBackAfterAKick() throws Exception {
        LinkService service = new LinkService();
        BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
        service.onEvent((name, payload) -> events.add(Map.of("name", name, "payload", payload)));
        BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        LinkSocket socket = socket(TOKEN, service, changes::add);
        // Registering the socket under "demo" is what lets service.emit reach the panel through
        // it.
        service.register("demo", socket);
        socket.connect();
        // Connected means the panel took the hello and answered welcome.
        await(socket::connected);

        // A new file in the pack's content gives the panel a new revision, which arrives through
        // the changed callback as text starting with "sha256-".
        Files.writeString(dir.resolve("packs/demo/content/commands/hi.json"), "{}");
        assertTrue(changes.poll(5, TimeUnit.SECONDS).startsWith("sha256-"));

        // The 1 is the number of sockets the event reached. The null field "gone" is dropped, and
        // the whole number 2 arrives as the Long 2L.
        assertEquals(1, panel.sendEvent("demo", "door", "{\"open\": true, \"count\": 2, \"gone\": null}"));
        assertEquals(Map.of("name", "door", "payload", Map.of("open", true, "count", 2L)),
                events.poll(5, TimeUnit.SECONDS));

        // emit reports true once the event is handed to the linked socket; panel.received() holds
        // what the panel got.
        assertTrue(service.emit("ping", Map.of("n", 3)));
        JsonObject received = panel.received().poll(5, TimeUnit.SECONDS);
        assertEquals("ping", received.get("name").getAsString());
        assertEquals(3, received.getAsJsonObject("payload").get("n").getAsInt());

        // After the kick the socket asks for exactly one reconnect, with a wait of 1000 ms, before
        // it is connected again.
        assertEquals(1, panel.kick("demo"));
        await(() -> !waits.isEmpty());
        await(socket::connected);
        assertEquals(List.of(1000L), waits);
        socket.close();
    }

    @Test
    void aRefusedTokenEndsTheLinkForGood() throws Exception {
        LinkSocket socket = socket("tok-wrong-000000", new LinkService(), revision -> { });
        socket.connect();
        // The panel closes the link with code 4001 for a token it does not accept, and the socket
        // logs a SEVERE record that shows the code in parentheses.
        assertTrue(severe.poll(5, TimeUnit.SECONDS).getMessage().contains("(4001"));
        // 300 ms covers several 50 ms timer runs, so an empty waits list shows that no reconnect
        // was asked for after the refusal.
        Thread.sleep(300);
        assertTrue(waits.isEmpty());
        assertFalse(socket.connected());
    }
}
