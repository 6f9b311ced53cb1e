/* Stand-in for the Bukkit API, which no registry here serves: only the members that DordaVia and its stand-in server call. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    boolean hasPlayedBefore();
    boolean isOnline();
}
