// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks,
                                 long periodTicks);
}
