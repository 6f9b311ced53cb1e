/* Stand-in for the Bukkit API, which no registry here serves: only the members that DordaVia and its stand-in server call. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** A name or IP ban list; an entry whose expiry has passed no longer counts. */
public class BanList {
    public enum Type { NAME, IP }

    public record BanEntry(String target, String reason, Date expires, String source) {
    }

    private final Map<String, BanEntry> entries = new LinkedHashMap<>();

    public synchronized BanEntry addBan(String target, String reason, Date expires, String source) {
        BanEntry entry = new BanEntry(target, reason, expires, source);
        entries.put(target.toLowerCase(), entry);
        return entry;
    }

    public synchronized BanEntry getBanEntry(String target) {
        BanEntry entry = entries.get(target.toLowerCase());
        return entry == null || (entry.expires() != null && entry.expires().before(new Date())) ? null : entry;
    }

    public synchronized Collection<BanEntry> getBanEntries() { return new ArrayList<>(entries.values()); }
}
