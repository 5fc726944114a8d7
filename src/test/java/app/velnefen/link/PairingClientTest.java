/*
 * Claims pairing codes at a Panel on a loopback port. The code the panel was started with grants
 * the project, with the pack's name and the project token; any other code raises PairingException
 * with a message that says the panel does not know it.
 */
package app.velnefen.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.velnefen.panel.Panel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Claiming pairing codes at the panel stand-in on loopback. */
class PairingClientTest {

    private static final String TOKEN = "tok-demo-123456";

    @TempDir
    Path dir;

    private Panel panel;
    private String server;
    /**
     * One client serves both tests; each claim is given the server URL itself.
     */
    private final PairingClient client = new PairingClient("test");

    @BeforeEach
    void panel() throws Exception {
        Files.createDirectories(dir.resolve("packs/demo"));
        Files.writeString(dir.resolve("packs/demo/pack.json"), "{\"id\": \"demo\", \"name\": \"Demo Pack\", \"formatVersion\": 1}");
        // The panel holds the code ABC123, and the lower-case "abc123" claimed below still matches
        // it.
        panel = Panel.start(0, dir.resolve("packs"), "demo:ABC123:" + TOKEN);
        server = "http://127.0.0.1:" + panel.port();
    }

    @AfterEach
    void stop() {
        panel.stop();
    }

    @Test
    void aKnownCodeGrantsTheProject() throws Exception {
        // The result carries the server URL, the pack name read from pack.json and the token the
        // panel was started with.
        assertEquals(new PairingClient.Paired(server, "demo", "Demo Pack", "demo", TOKEN),
                client.claim(server, "abc123", "server-1", "Test Server", null));
    }

    @Test
    void anUnknownCodeIsRefused() {
        var refused = assertThrows(PairingClient.PairingException.class,
                () -> client.claim(server, "zzz999", "server-1", "Test Server", null));
        assertTrue(refused.getMessage().startsWith("the panel does not know that code"), refused.getMessage());
    }
}
