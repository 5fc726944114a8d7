// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O> {
    <E> void registerEventHandler(LifecycleEventType<E> eventType, LifecycleEventHandler<? super E> handler);
}
