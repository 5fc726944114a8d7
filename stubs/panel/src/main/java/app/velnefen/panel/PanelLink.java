// Stand-in for the VelneFen web panel's /_link socket, written from this project's LinkSocket.
package app.velnefen.panel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One server's link for one project: the token is checked on open (4001), the first message must
 * be a hello in protocol 1 for the token's project (4002, or 4001 for another project), and then
 * events come in and go out.
 */
final class PanelLink extends NanoWSD.WebSocket {

    private final Panel panel;
    private volatile String project = "";
    private volatile boolean greeted;
    private volatile String server = "";

    PanelLink(Panel panel, IHTTPSession handshake) {
        super(handshake);
        this.panel = panel;
    }

    String project() {
        return greeted ? project : "";
    }

    @Override
    protected void onOpen() {
        String owner = panel.projectOf(Panel.bearer(getHandshakeRequest().getHeaders()));
        if (owner == null) {
            Panel.say("link refused: unknown token");
            closeWith(4001, "the token is not known here");
            return;
        }
        project = owner;
    }

    @Override
    protected void onMessage(WebSocketFrame frame) {
        JsonObject message;
        try {
            message = JsonParser.parseString(frame.getTextPayload()).getAsJsonObject();
        } catch (RuntimeException notJson) {
            closeWith(4002, "messages are JSON objects");
            return;
        }
        String type = Panel.string(message, "type");
        if (!greeted) {
            hello(message, type);
            return;
        }
        if (type.equals("event") && !Panel.string(message, "name").isEmpty()) {
            JsonElement payload = message.get("payload");
            Panel.say("event from " + server + " on " + project + ": " + Panel.string(message, "name")
                    + " " + (payload == null ? "{}" : payload));
            JsonObject event = new JsonObject();
            event.addProperty("project", project);
            event.addProperty("name", Panel.string(message, "name"));
            event.add("payload", payload == null ? new JsonObject() : payload);
            panel.receive(event);
            return;
        }
        JsonObject nack = new JsonObject();
        nack.addProperty("type", "nack");
        nack.addProperty("reason", "the panel does not take a \"" + type + "\" message");
        deliver(nack.toString());
    }

    private void hello(JsonObject message, String type) {
        JsonElement proto = message.get("proto");
        JsonElement identity = message.get("server");
        if (!type.equals("hello") || proto == null || !proto.isJsonPrimitive()
                || !proto.getAsJsonPrimitive().isNumber() || proto.getAsInt() != 1
                || identity == null || !identity.isJsonObject()) {
            Panel.say("link refused: the first message was not a hello in protocol 1");
            closeWith(4002, "expected a hello in protocol 1");
            return;
        }
        String wanted = Panel.string(message, "projectId");
        if (!wanted.equals(project)) {
            Panel.say("link refused: the token is not for project " + wanted);
            closeWith(4001, "the token is not for project " + wanted);
            return;
        }
        server = Panel.string(identity.getAsJsonObject(), "name") + " ("
                + Panel.string(identity.getAsJsonObject(), "id") + ")";
        JsonObject welcome = new JsonObject();
        welcome.addProperty("type", "welcome");
        welcome.addProperty("projectId", project);
        welcome.addProperty("revision", panel.revision(project));
        if (deliver(welcome.toString())) {
            greeted = true;
            panel.links.add(this);
            Panel.say("link open: " + server + " on " + project + ", " + message.get("info"));
        }
    }

    boolean deliver(String text) {
        try {
            send(text);
            return true;
        } catch (IOException broken) {
            return false;
        }
    }

    /** Sends a close frame with any code, which the library's own close cannot name. */
    void closeWith(int code, String reason) {
        byte[] text = reason.getBytes(StandardCharsets.UTF_8);
        ByteBuffer payload = ByteBuffer.allocate(2 + text.length).putShort((short) code).put(text);
        panel.links.remove(this);
        try {
            sendFrame(new WebSocketFrame(WebSocketFrame.OpCode.Close, true, payload.array()));
        } catch (IOException gone) {
            // Already gone.
        }
    }

    @Override
    protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        if (panel.links.remove(this)) {
            Panel.say("link closed: " + server + " on " + project);
        }
    }

    @Override
    protected void onPong(WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException broken) {
    }
}
