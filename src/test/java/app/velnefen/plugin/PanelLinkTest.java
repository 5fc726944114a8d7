/*
 * Runs a server against a local Panel that serves project folders. Linking with a code records the
 * project in config.yml and loads its pack, and pulling again lists the project. A socket carries
 * panel events to the pack's graph and its answers back. New files in a panel project reach the
 * server as a reload. The results of linking and loading show up in the log later, so until waits
 * for a given line, and loops retry sendEvent until the socket is open.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.velnefen.panel.Panel;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 to 9: linking with a code, pulling, and the panel link, against the panel stand-in on 127.0.0.1. */
class PanelLinkTest {

    @TempDir
    Path dir;

    @Test
    void linksPullsAndTalksWithThePanel() throws Exception {
        Path project = Files.createDirectories(dir.resolve("panel/demo/content/systems"));
        Files.writeString(dir.resolve("panel/demo/pack.json"), """
                {"id": "demo", "name": "Demo", "formatVersion": 1, "capabilities": ["net.event", "chat.broadcast"]}""");
        // A panel event is broadcast by its name and answered with "pong".
        Files.writeString(project.resolve("echo.json"), """
                {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/event", "exec_out": "b"},
                  {"id": "b", "type": "mcjavapaperplugin/world/broadcast", "inputs": {"message": {"cable": "t:name"}}, "exec_out": "e"},
                  {"id": "e", "type": "mcjavapaperplugin/net/emit", "inputs": {"event": "pong"}}]}""");
        // Each string names a project and the code that links it; ABC123 and GHI789 are used
        // below. Port 0 is passed, and the port in use is read through panel.port().
        Panel panel = Panel.start(0, dir.resolve("panel"), "demo:ABC123:tok-demo-123456",
                "fresh:GHI789:tok-fresh-123456");
        try (TestServer server = new TestServer(dir.resolve("server"))) {
            // Re-pairing demo updates its own entry, not the entry without an id listed before it.
            server.write("config.yml", "link:\n  server: http://127.0.0.1:" + panel.port()
                    + "\n  projects:\n  - alias: stray\n  - id: demo\n    alias: demo\n");
            server.start();
            // until gathers log output up to the given text, here the end of the load that follows
            // linking.
            String out = server.run("velnefen link ABC123 http://127.0.0.1:" + panel.port()) + server.until("entity loaded.");
            assertTrue(out.contains("[console] message: Linked Demo as demo."), out);
            assertTrue(out.contains("[console] message: 1 pack, 1 entity loaded."), out);
            String config = Files.readString(server.data().resolve("config.yml"));
            assertTrue(config.contains("alias: demo") && config.contains("alias: stray"), config);

            out = server.run("velnefen pull") + server.until("Nothing changed");
            assertTrue(out.contains("[console] message:   demo "), out);

            // A return of 0 means no socket took the event yet. With a tenth of a second between
            // tries, the loop gives up after about 10 seconds.
            for (int tries = 0; panel.sendEvent("demo", "ping", "{\"n\": null}") == 0; tries++) {
                assertTrue(tries < 100, "the link never opened");
                server.run("wait 0.1");
            }
            assertTrue(server.until("[console] broadcast: ping").contains("[console] broadcast: ping"));
            // The graph's net/emit answer reaches the panel's received queue; poll returns null
            // after 10 seconds without one.
            JsonObject answer = panel.received().poll(10, TimeUnit.SECONDS);
            assertNotNull(answer);
            assertEquals("pong", answer.get("name").getAsString());

            // A new file in the demo project reaches the server without a pull, raising the count
            // to 2 entities.
            Files.writeString(project.resolve("more.json"), "{\"graph\": []}");
            out = server.until("loaded 1 pack, 2 entities");
            assertTrue(out.contains("the panel changed: demo"), out);

            // A project linked with nothing to pull yet still gets its socket, and hears of its first files.
            out = server.run("velnefen link GHI789 http://127.0.0.1:" + panel.port()) + server.until("Nothing changed");
            assertTrue(out.contains("[console] message: Linked fresh as fresh."), out);
            for (int tries = 0; panel.sendEvent("fresh", "ping", "{}") == 0; tries++) {
                assertTrue(tries < 100, "the link to fresh never opened");
                server.run("wait 0.1");
            }
            // fresh gets its pack.json only now, after its socket is open.
            Files.createDirectories(dir.resolve("panel/fresh/content"));
            Files.writeString(dir.resolve("panel/fresh/pack.json"), "{\"id\": \"fresh\", \"formatVersion\": 1}");
            assertTrue(server.until("loaded 2 packs").contains("the panel changed: fresh"));
        } finally {
            // The panel stops after the server has been closed, also when an assertion failed.
            panel.stop();
        }
    }
}
