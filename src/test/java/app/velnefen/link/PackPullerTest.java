/*
 * Pulls the "demo" build from a Panel on a loopback port with PackPuller. A first pull writes
 * projects/demo.jar and reports UPDATED with the pack version, and a second pull of the same build
 * reports UNCHANGED. A token the panel does not know fails and leaves no jar. Each test gets a
 * fresh panel and temporary directory.
 */
package app.velnefen.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.velnefen.panel.Panel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pulling a project's build from the panel stand-in on loopback. */
class PackPullerTest {

    private static final String TOKEN = "tok-demo-123456";

    @TempDir
    Path dir;

    private Panel panel;
    private String server;
    private PackPuller puller;

    @BeforeEach
    void panel() throws Exception {
        Files.createDirectories(dir.resolve("packs/demo"));
        // The version 1.2 set here is what the first pull's message names.
        Files.writeString(dir.resolve("packs/demo/pack.json"), "{\"id\": \"demo\", \"version\": \"1.2\", \"formatVersion\": 1}");
        panel = Panel.start(0, dir.resolve("packs"), "demo:ABC123:" + TOKEN);
        server = "http://127.0.0.1:" + panel.port();
        puller = new PackPuller(dir.resolve("projects"), "test");
    }

    @AfterEach
    void stop() {
        panel.stop();
    }

    @Test
    void pullsTheBuildThenFindsItUnchanged() {
        var project = new LinkSettings.Project("demo", "demo", TOKEN);
        var first = puller.pull(server, project);
        assertEquals(PackPuller.Status.UPDATED, first.status(), first.message());
        assertTrue(first.message().startsWith("pulled demo v1.2"), first.message());
        assertTrue(Files.isRegularFile(dir.resolve("projects/demo.jar")));
        // Nothing changed on the panel between the two pulls, so the second one reports UNCHANGED.
        assertEquals(PackPuller.Status.UNCHANGED, puller.pull(server, project).status());
    }

    @Test
    void aTokenThePanelDoesNotKnowIsRefused() {
        var outcome = puller.pull(server, new LinkSettings.Project("demo", "demo", "tok-other-000000"));
        assertEquals(PackPuller.Status.FAILED, outcome.status());
        assertTrue(outcome.message().startsWith("the panel did not accept the token"), outcome.message());
        // A refused pull leaves no jar behind.
        assertFalse(Files.exists(dir.resolve("projects/demo.jar")));
    }
}
