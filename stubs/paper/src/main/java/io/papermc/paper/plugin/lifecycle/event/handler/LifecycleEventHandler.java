// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {
    void run(E event);
}
