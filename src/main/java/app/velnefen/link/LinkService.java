/*
 * Keeps the open downlinks by alias, sends each outgoing message to all of them, and hands
 * incoming events to one listener. Every method that touches the map is synchronized on the
 * service.
 */
package app.velnefen.link;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The set of open downlinks, keyed by alias.
 */
public final class LinkService {

    /** insertion-ordered, so status reports keep registration order */
    private final Map<String, LinkChannel> sockets = new LinkedHashMap<>();

    /**
     * Volatile, so deliver sees the latest sink without taking the lock.
     */
    private volatile BiConsumer<String, Map<String, Object>> listener;

    public synchronized void register(String alias, LinkChannel socket) {
        if (alias == null || socket == null) {
            return;
        }
        // A second register under the same alias replaces the earlier channel in the map.
        sockets.put(alias, socket);
    }

    public synchronized void closeAll() {
        for (LinkChannel s : sockets.values()) {
            s.close();
        }
        // The map is cleared only after every channel has been closed.
        sockets.clear();
    }

    /** Where incoming events are sent. */
    public void onEvent(BiConsumer<String, Map<String, Object>> sink) {
        this.listener = sink;
    }

    public void deliver(String event, Map<String, Object> payload) {
        // The listener is read once into a local, so a concurrent onEvent cannot change it between
        // the null check and the call.
        BiConsumer<String, Map<String, Object>> l = listener;
        if (l != null) {
            l.accept(event, payload);
        }
    }

    /**
     * Sends to every registered link.
     *
     * <p>The return value is whether any link accepted the message.</p>
     */
    public synchronized boolean emit(String event, Map<String, Object> payload) {
        // A null or empty event name reaches no link.
        if (event == null || event.isEmpty()) {
            return false;
        }
        boolean any = false;
        for (LinkChannel s : sockets.values()) {
            // The |= operator does not short-circuit, so every link is still sent the message
            // after one has accepted it.
            any |= s.send(event, payload);
        }
        return any;
    }

    public synchronized List<String> connected() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, LinkChannel> e : sockets.entrySet()) {
            if (e.getValue().connected()) {
                out.add(e.getKey());
            }
        }
        // Only the aliases whose channel reports connected are listed, in registration order.
        return out;
    }

    public synchronized int size() {
        return sockets.size();
    }
}
