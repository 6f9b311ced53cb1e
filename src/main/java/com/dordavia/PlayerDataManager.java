/*
 * Keeps each player's record as a string-keyed map in a cache and holds concurrent sets of frozen,
 * god, vanished and muted players that the event listener reads. On join, the record is loaded off
 * the main thread, updated, cached and saved. On quit, it is finished, saved, logged as a session
 * and dropped. Join and quit share the lock on this object, so the join save cannot land after the
 * quit save. Setters for freeze, god and mute change both the set and the cached record and then
 * save. Vanish lives only in its set.
 */
package com.dordavia;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerDataManager {

    private final DordaVia plugin;
    /**
     * The maps held here are changed in place by addKill, addDeath, isMuted and handleQuit.
     * Callers of getData receive the live cached map.
     */
    private final Map<UUID, Map<String, Object>> cache = new ConcurrentHashMap<>();
    private final Set<UUID> frozenPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> godPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> vanishedPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> mutedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Having an entry here means the session is active. handleJoin adds it, handleQuit removes it,
     * and the async join task checks it before caching.
     */
    private final Map<UUID, Long> sessionStart = new ConcurrentHashMap<>();

    public PlayerDataManager(DordaVia plugin) {
        this.plugin = plugin;
    }

    public void handleJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // The start time is recorded before the load is scheduled, so the async task finds it
        // unless a quit removed it in between.
        sessionStart.put(uuid, System.currentTimeMillis());

        // Async load
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Map<String, Object> data = plugin.getDatabaseManager().loadPlayerData(uuid.toString());
            // An empty result means no stored record exists, so a new player gets default fields.
            // total_joins starts at 0 and becomes 1 a few lines below.
            if (data.isEmpty()) {
                data = new HashMap<>();
                data.put("uuid", uuid.toString());
                data.put("name", player.getName());
                data.put("first_join", System.currentTimeMillis());
                data.put("total_joins", 0);
                data.put("kills", 0);
                data.put("deaths", 0);
                data.put("playtime", 0L);
                data.put("is_banned", false);
                data.put("ban_reason", "");
                data.put("ban_expiry", 0L);
                data.put("is_muted", false);
                data.put("mute_expiry", 0L);
                data.put("is_frozen", false);
                data.put("is_god", false);
                data.put("notes", "");
                data.put("extra_data", "");
            }

            // Track
            ConfigManager cm = plugin.getConfigManager();
            data.put("name", player.getName());

            if (cm.isFeatureEnabled("track-ip")) {
                String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
                data.put("ip", ip);
            }
            if (cm.isFeatureEnabled("track-last-join")) {
                data.put("last_join", System.currentTimeMillis());
            }
            // For example, a stored 4 becomes 5. A missing or non-numeric value counts as 0, so it
            // becomes 1.
            data.put("total_joins", getInt(data, "total_joins") + 1);

            // Location
            Location loc = player.getLocation();
            if (cm.isFeatureEnabled("track-join-location")) {
                // If the location has no world, "world" is stored as the name.
                data.put("join_world", loc.getWorld() != null ? loc.getWorld().getName() : "world");
                data.put("join_x", loc.getX());
                data.put("join_y", loc.getY());
                data.put("join_z", loc.getZ());
                data.put("join_yaw", loc.getYaw());
                data.put("join_pitch", loc.getPitch());
            }

            // Cached and saved only while the session lasts: a player who quit before this load
            // finished has had his record stored by the quit already. The lock keeps the quit and
            // this part apart, and the save runs here, so it can't land after the quit's.
            synchronized (this) {
                // Cache
                if (!sessionStart.containsKey(uuid)) return;
                cache.put(uuid, data);

                // Check frozen/god carry-over
                if (getBool(data, "is_frozen")) frozenPlayers.add(uuid);
                if (getBool(data, "is_god")) godPlayers.add(uuid);

                // Check mute expiry
                if (getBool(data, "is_muted")) {
                    // A mute_expiry of 0 means the mute has no end. A past expiry clears the mute
                    // right here, while a future or zero expiry puts the player in the set.
                    long muteExpiry = getLong(data, "mute_expiry");
                    if (muteExpiry != 0 && muteExpiry <= System.currentTimeMillis()) {
                        data.put("is_muted", false);
                        data.put("mute_expiry", 0L);
                        // An admin may have muted him while he was away, which put him in the set.
                        mutedPlayers.remove(uuid);
                    } else {
                        mutedPlayers.add(uuid);
                    }
                }

                // Saving a copy keeps the written data fixed even if the cached map is changed in
                // place afterward.
                plugin.getDatabaseManager().savePlayerDataSync(new HashMap<>(data));
            }
        });
    }

    /**
     * Synchronized on the same object as the join task's block, so a quit either waits for that
     * block or makes it skip.
     */
    public synchronized void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        // A cache miss (e.g. after a reload) reads the stored record back first. With no stored
        // record, only uuid, name and the fields set below are saved.
        Map<String, Object> data = getData(uuid);
        ConfigManager cm = plugin.getConfigManager();

        // An empty map from getData is not cached, so these fields go only into this local map and
        // the save below.
        if (data.isEmpty()) {
            data.put("uuid", uuid.toString());
            data.put("name", player.getName());
        }

        // Leave location
        Location loc = player.getLocation();
        if (cm.isFeatureEnabled("track-leave-location")) {
            data.put("leave_world", loc.getWorld() != null ? loc.getWorld().getName() : "world");
            data.put("leave_x", loc.getX());
            data.put("leave_y", loc.getY());
            data.put("leave_z", loc.getZ());
            data.put("leave_yaw", loc.getYaw());
            data.put("leave_pitch", loc.getPitch());
        }
        if (cm.isFeatureEnabled("track-leave-time")) {
            data.put("last_leave", System.currentTimeMillis());
        }
        // For example, joining at 1,000,000 ms and quitting at 1,600,000 ms adds 600,000 ms to the
        // stored playtime.
        if (cm.isFeatureEnabled("track-playtime") && sessionStart.containsKey(uuid)) {
            long played = System.currentTimeMillis() - sessionStart.get(uuid);
            data.put("playtime", getLong(data, "playtime") + played);
        }

        // Save carry-over state
        data.put("is_frozen", frozenPlayers.contains(uuid));
        data.put("is_god", godPlayers.contains(uuid));
        data.put("is_muted", mutedPlayers.contains(uuid));

        // Sync save
        plugin.getDatabaseManager().savePlayerDataSync(new HashMap<>(data));

        // Session log
        if (cm.isFeatureEnabled("log-sessions")) {
            Map<String, Object> session = new HashMap<>();
            session.put("uuid", uuid.toString());
            // If a feature was off this session, these values come from older stored fields or
            // fall back to "unknown", "world" or 0. join_time is 0 when no session start was
            // recorded.
            session.put("ip", data.getOrDefault("ip", "unknown").toString());
            session.put("join_time", sessionStart.getOrDefault(uuid, 0L));
            session.put("leave_time", System.currentTimeMillis());
            session.put("join_world", data.getOrDefault("join_world", "world").toString());
            session.put("join_x", getDouble(data, "join_x"));
            session.put("join_y", getDouble(data, "join_y"));
            session.put("join_z", getDouble(data, "join_z"));
            session.put("leave_world", data.getOrDefault("leave_world", "world").toString());
            session.put("leave_x", getDouble(data, "leave_x"));
            session.put("leave_y", getDouble(data, "leave_y"));
            session.put("leave_z", getDouble(data, "leave_z"));
            plugin.getDatabaseManager().saveSession(session);
        }

        // Remove from cache & maps
        cache.remove(uuid);
        sessionStart.remove(uuid);
        frozenPlayers.remove(uuid);
        godPlayers.remove(uuid);
        mutedPlayers.remove(uuid);
        if (vanishedPlayers.remove(uuid)) {
            for (Player p : Bukkit.getOnlinePlayers()) p.showPlayer(plugin, player);
        }
    }

    /**
     * A cache hit returns the live map. A miss reads the database and caches only a non-empty
     * result, so an unknown player's empty map is not kept.
     */
    public Map<String, Object> getData(UUID uuid) {
        if (cache.containsKey(uuid)) {
            return cache.get(uuid);
        }
        Map<String, Object> data = plugin.getDatabaseManager().loadPlayerData(uuid.toString());
        if (!data.isEmpty()) {
            cache.put(uuid, data);
        }
        return data;
    }

    /**
     * On a hit, the callback runs at once on the caller's thread and the cached map is returned.
     * On a miss, the method returns null and the callback runs later on the main thread with the
     * loaded map, so callers must rely on the callback.
     */
    public Map<String, Object> getDataAsync(UUID uuid, Consumer<Map<String, Object>> callback) {
        if (cache.containsKey(uuid)) {
            callback.accept(cache.get(uuid));
            return cache.get(uuid);
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Map<String, Object> data = plugin.getDatabaseManager().loadPlayerData(uuid.toString());
            if (!data.isEmpty()) cache.put(uuid, data);
            plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(data));
        });
        return null;
    }

    /**
     * The whole record is copied and saved after the change, not just the one key.
     */
    public void updateData(UUID uuid, String key, Object value) {
        Map<String, Object> data = cache.getOrDefault(uuid, new HashMap<>());
        data.put(key, value);
        cache.put(uuid, data);
        plugin.getDatabaseManager().savePlayerData(new HashMap<>(data));
    }

    /**
     * Each online player goes through the full quit path: save, session log, and removal from the
     * cache and sets.
     */
    public void saveAllOnline() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            handleQuit(p);
        }
    }

    public void clearCache() {
        // Counts kept only in the cache (kills, deaths) are stored first, so the reload keeps them.
        cache.values().forEach(d -> plugin.getDatabaseManager().savePlayerDataSync(new HashMap<>(d)));
        cache.clear();
    }

    // ===== Frozen =====
    public boolean isFrozen(UUID uuid) { return frozenPlayers.contains(uuid); }
    /**
     * The set is what the listener checks. The stored flag carries the state to the next join.
     */
    public void setFrozen(UUID uuid, boolean frozen) {
        if (frozen) frozenPlayers.add(uuid);
        else frozenPlayers.remove(uuid);
        updateData(uuid, "is_frozen", frozen);
    }

    // ===== God =====
    public boolean isGod(UUID uuid) { return godPlayers.contains(uuid); }
    public void setGod(UUID uuid, boolean god) {
        if (god) godPlayers.add(uuid);
        else godPlayers.remove(uuid);
        updateData(uuid, "is_god", god);
    }

    // ===== Vanish =====
    public boolean isVanished(UUID uuid) { return vanishedPlayers.contains(uuid); }
    /**
     * Only the set changes here. Nothing is saved, and the visibility of players already online is
     * not changed by this method.
     */
    public void setVanished(UUID uuid, boolean vanished) {
        if (vanished) vanishedPlayers.add(uuid);
        else vanishedPlayers.remove(uuid);
    }

    // ===== Mute =====
    public boolean isMuted(UUID uuid) {
        // Expiry is checked lazily. For example, with mute_expiry set to now plus 60,000 ms, the
        // first call after a minute clears the mute, saves the record and returns false. An expiry
        // of 0 never ends. Without a cached record, set membership alone decides.
        if (!mutedPlayers.contains(uuid)) return false;
        Map<String, Object> data = cache.get(uuid);
        if (data != null) {
            long expiry = getLong(data, "mute_expiry");
            if (expiry > 0 && expiry <= System.currentTimeMillis()) {
                mutedPlayers.remove(uuid);
                data.put("is_muted", false);
                data.put("mute_expiry", 0L);
                plugin.getDatabaseManager().savePlayerData(new HashMap<>(data));
                return false;
            }
        }
        return true;
    }

    public void setMuted(UUID uuid, boolean muted, long expiry) {
        if (muted) mutedPlayers.add(uuid);
        else mutedPlayers.remove(uuid);
        // Without a cached record, a new map is started, cached and saved.
        Map<String, Object> data = cache.getOrDefault(uuid, new HashMap<>());
        data.put("is_muted", muted);
        data.put("mute_expiry", expiry);
        cache.put(uuid, data);
        plugin.getDatabaseManager().savePlayerData(new HashMap<>(data));
    }

    // ===== Stats =====
    public void addKill(UUID uuid) {
        // getData may load the stored record. Putting it back caches it even when it was empty.
        // The new count is not saved here.
        Map<String, Object> data = getData(uuid);
        data.put("kills", getInt(data, "kills") + 1);
        cache.put(uuid, data);
    }

    public void addDeath(UUID uuid) {
        Map<String, Object> data = getData(uuid);
        data.put("deaths", getInt(data, "deaths") + 1);
        cache.put(uuid, data);
    }

    // Helpers
    private int getInt(Map<String, Object> d, String k) {
        Object v = d.get(k);
        if (v instanceof Number) return ((Number) v).intValue();
        return 0;
    }
    private long getLong(Map<String, Object> d, String k) {
        Object v = d.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        return 0;
    }
    private double getDouble(Map<String, Object> d, String k) {
        Object v = d.get(k);
        if (v instanceof Number) return ((Number) v).doubleValue();
        return 0;
    }
    private boolean getBool(Map<String, Object> d, String k) {
        Object v = d.get(k);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return false;
    }
}
