package app.velnefen.link;

import java.util.Map;

/**
 * The downlink as the rest of the plugin sees it: somewhere to write messages
 * to and a way to ask if anyone is listening.
 */
public interface LinkChannel {

    /**
     * Queues one message. Returns {@code false} when it could not be accepted.
     */
    boolean send(String event, Map<String, Object> payload);

    /**
     * Whether the link is currently open.
     */
    boolean connected();

    void close();
}
