// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();

    boolean isCancelled();
}
