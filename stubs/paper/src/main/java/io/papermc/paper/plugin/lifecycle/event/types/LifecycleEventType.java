// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.plugin.lifecycle.event.types;

public interface LifecycleEventType<E> {
    String name();
}
