// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R> {
    R registrar();

    Cause cause();

    enum Cause { INITIAL, RELOAD }
}
