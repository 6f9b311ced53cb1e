/* Stand-in for the Bukkit API, which no registry here serves: only the members that DordaVia and its stand-in server call. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);
    void runTaskAsynchronously(Plugin plugin, Runnable task);
    void runTaskLater(Plugin plugin, Runnable task, long delay);
}
