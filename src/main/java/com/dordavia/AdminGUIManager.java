/*
 * Carries out moderation actions that an admin picks for a target player, who is identified by
 * UUID, and records the serious ones in a log. executeAction reads the target's stored record from
 * the player data manager and the target's live Player object. It checks that the chosen action is
 * switched on in config, then applies the action through the Bukkit API or the data manager. It
 * then sends configured messages to the admin and, when the target is online, to the target. The
 * private helpers handle gamemode changes, teleports to stored positions and timestamped log
 * lines, while the two open methods only forward to the plugin's GUI manager.
 */
package com.dordavia;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class AdminGUIManager {
    /**
     * Managers are fetched from the plugin on each call rather than stored as fields here.
     */
    private final DordaVia plugin;

    public AdminGUIManager(DordaVia plugin) {
        this.plugin = plugin;
    }

    /**
     * Both open methods pass straight through to the plugin's GUI manager; this class keeps no GUI
     * state of its own.
     */
    public void openAdminPanel(Player viewer, UUID targetUUID) {
        plugin.getGuiManager().openAdminPanel(viewer, targetUUID);
    }

    public void openConfigGUI(Player viewer) {
        plugin.getGuiManager().openConfigGUI(viewer);
    }

    /**
     * Dispatches on the action key. An unknown key matches no case and does nothing, sending no
     * message. Each case checks its own config switch first, and that switch name can differ from
     * the key: tp_join checks tp-join, view_inventory checks inventory, and all four gamemode keys
     * share gamemode. Refusal paths message the admin and return.
     */
    public void executeAction(Player admin, UUID targetUUID, String action) {
        ConfigManager cm = plugin.getConfigManager();
        PlayerDataManager pdm = plugin.getPlayerDataManager();
        // data is null when the target has no stored record, and targetName then falls back to
        // "Unknown" for every message and log line below.
        Map<String, Object> data = pdm.getData(targetUUID);
        String targetName = data != null ? data.getOrDefault("name", "Unknown").toString() : "Unknown";
        // Null when the target is offline. Ban, tempban, mute, freeze and god need no live player,
        // and ipban, tp_join and tp_leave need only the stored record. The other cases refuse with
        // player-not-online.
        Player target = Bukkit.getPlayer(targetUUID);

        switch (action) {
            case "kick":
                if (!cm.isAdminActionEnabled("kick")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    // The reason is colour-translated for the kick screen but passed raw to the
                    // log line two lines down.
                    target.kickPlayer(Utils.color(cm.getConfig().getString("admin-actions.kick.default-reason", "Kicked")));
                    admin.sendMessage(cm.getMessage("actions.kick.success").replace("{target}", targetName));
                    log(admin, targetName, "KICK", cm.getConfig().getString("admin-actions.kick.default-reason", "Kicked"));
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "ban":
                if (!cm.isAdminActionEnabled("ban")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                // A null expiry date makes this a permanent name ban in the Bukkit ban list. The
                // stored flags are written only when a record exists, and an online target is
                // kicked afterwards with the same reason.
                Bukkit.getBanList(org.bukkit.BanList.Type.NAME).addBan(targetName, Utils.color(cm.getConfig().getString("admin-actions.ban.default-reason", "Banned")), null, admin.getName());
                if (data != null) { pdm.updateData(targetUUID, "is_banned", true); pdm.updateData(targetUUID, "ban_reason", cm.getConfig().getString("admin-actions.ban.default-reason", "Banned")); }
                if (target != null && target.isOnline()) target.kickPlayer(Utils.color(cm.getConfig().getString("admin-actions.ban.default-reason", "Banned")));
                admin.sendMessage(cm.getMessage("actions.ban.success").replace("{target}", targetName));
                log(admin, targetName, "BAN", cm.getConfig().getString("admin-actions.ban.default-reason", "Banned"));
                break;

            case "tempban":
                if (!cm.isAdminActionEnabled("tempban")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                String duration = cm.getConfig().getString("admin-actions.tempban.default-duration", "1d");
                long durationMillis = Utils.parseDuration(duration);
                // The expiry is the current time plus whatever parseDuration returns for the
                // configured string. The same Date goes to the ban list and, as epoch millis, to
                // ban_expiry, so both agree.
                Date expiry = new Date(System.currentTimeMillis() + durationMillis);
                Bukkit.getBanList(org.bukkit.BanList.Type.NAME).addBan(targetName, Utils.color(cm.getConfig().getString("admin-actions.tempban.default-reason", "Temp Banned")), expiry, admin.getName());
                if (data != null) { pdm.updateData(targetUUID, "is_banned", true); pdm.updateData(targetUUID, "ban_expiry", expiry.getTime()); }
                if (target != null && target.isOnline()) target.kickPlayer(Utils.color(cm.getConfig().getString("admin-actions.tempban.default-reason", "Temp Banned")));
                // The admin sees the configured duration text, for example "1d", not the computed
                // expiry time.
                admin.sendMessage(cm.getMessage("actions.tempban.success").replace("{target}", targetName).replace("{duration}", duration));
                log(admin, targetName, "TEMPBAN", duration);
                break;

            case "ipban":
                if (!cm.isAdminActionEnabled("ipban")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                // The address comes only from the stored record. A missing record or key gives "",
                // and both "" and the literal "unknown" take the player-not-found branch.
                String ip = data != null ? data.getOrDefault("ip", "").toString() : "";
                if (!ip.isEmpty() && !ip.equals("unknown")) {
                    Bukkit.getBanList(org.bukkit.BanList.Type.IP).addBan(ip, Utils.color(cm.getConfig().getString("admin-actions.ipban.default-reason", "IP Banned")), null, admin.getName());
                    // The address is recorded both in Bukkit's IP ban list and in the plugin's own
                    // database.
                    plugin.getDatabaseManager().addIpBan(ip, admin.getName(), cm.getConfig().getString("admin-actions.ipban.default-reason", "IP Banned"));
                    if (target != null && target.isOnline()) target.kickPlayer(Utils.color(cm.getConfig().getString("admin-actions.ipban.default-reason", "IP Banned")));
                    admin.sendMessage(cm.getMessage("actions.ipban.success").replace("{target}", targetName));
                    log(admin, targetName, "IPBAN", ip);
                } else { admin.sendMessage(cm.getMessage("general.player-not-found").replace("{player}", targetName)); return; }
                break;

            case "mute":
                if (!cm.isAdminActionEnabled("mute")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                // Mute is a toggle: an already muted target is unmuted, with an expiry of 0.
                if (pdm.isMuted(targetUUID)) {
                    pdm.setMuted(targetUUID, false, 0);
                    admin.sendMessage(cm.getMessage("actions.mute.unmute-success").replace("{target}", targetName));
                    if (target != null && target.isOnline()) target.sendMessage(cm.getMessage("actions.mute.unmute-notify"));
                } else {
                    long muteMillis = Utils.parseDuration(cm.getConfig().getString("admin-actions.mute.default-duration", "30m"));
                    // A positive duration becomes an absolute expiry; for example, a parse of
                    // 1,800,000 ms gives now plus 1,800,000. A zero or negative parse stores 0
                    // instead, the same value the unmute branch uses.
                    pdm.setMuted(targetUUID, true, muteMillis > 0 ? System.currentTimeMillis() + muteMillis : 0);
                    admin.sendMessage(cm.getMessage("actions.mute.success").replace("{target}", targetName));
                    if (target != null && target.isOnline()) target.sendMessage(cm.getMessage("actions.mute.notify"));
                }
                // Both directions log under the same MUTE_TOGGLE tag with empty details.
                log(admin, targetName, "MUTE_TOGGLE", "");
                break;

            case "warn":
                if (!cm.isAdminActionEnabled("warn")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                // A warning is only sent as a chat message and is not stored, so it needs the
                // target online.
                if (target != null && target.isOnline()) {
                    target.sendMessage(cm.getMessage("actions.warn.notify").replace("{reason}", Utils.color(cm.getConfig().getString("admin-actions.warn.default-reason", "Warning"))));
                    admin.sendMessage(cm.getMessage("actions.warn.success").replace("{target}", targetName));
                    log(admin, targetName, "WARN", cm.getConfig().getString("admin-actions.warn.default-reason", "Warning"));
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "freeze":
                if (!cm.isAdminActionEnabled("freeze")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                // frozen holds the old state, so !frozen selects the "now frozen" messages. The
                // flag lives in the data manager, so offline targets can be toggled too.
                boolean frozen = pdm.isFrozen(targetUUID);
                pdm.setFrozen(targetUUID, !frozen);
                admin.sendMessage(cm.getMessage(!frozen ? "actions.freeze.success" : "actions.freeze.unfreeze-success").replace("{target}", targetName));
                if (target != null && target.isOnline()) target.sendMessage(cm.getMessage(!frozen ? "actions.freeze.notify" : "actions.freeze.unfreeze-notify"));
                log(admin, targetName, "FREEZE_TOGGLE", "");
                break;

            case "tp":
                if (!cm.isAdminActionEnabled("tp")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    // This moves the admin to the target and is not logged.
                    admin.teleport(target.getLocation());
                    admin.sendMessage(cm.getMessage("actions.tp.success").replace("{target}", targetName));
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "tphere":
                if (!cm.isAdminActionEnabled("tphere")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    target.teleport(admin.getLocation());
                    admin.sendMessage(cm.getMessage("actions.tphere.success").replace("{target}", targetName));
                    target.sendMessage(cm.getMessage("actions.tphere.notify").replace("{player}", admin.getName()));
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "tp_join":
                if (!cm.isAdminActionEnabled("tp-join")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                // Requires a stored join world. Coordinates missing from the record fall back to
                // defaults in tpTo.
                if (data != null && data.get("join_world") != null && !"".equals(data.get("join_world"))) {
                    // The prefix "join_" makes tpTo read the join_world, join_x, join_y and join_z
                    // entries of the record.
                    tpTo(admin, data, "join_");
                    admin.sendMessage(cm.getMessage("actions.tp-join.success").replace("{target}", targetName));
                } else { admin.sendMessage(cm.getMessage("actions.tp-join.no-data").replace("{target}", targetName)); return; }
                break;

            case "tp_leave":
                if (!cm.isAdminActionEnabled("tp-leave")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                // This is the same check as tp_join, made against the leave_ entries instead.
                if (data != null && data.get("leave_world") != null && !"".equals(data.get("leave_world"))) {
                    tpTo(admin, data, "leave_");
                    admin.sendMessage(cm.getMessage("actions.tp-leave.success").replace("{target}", targetName));
                } else { admin.sendMessage(cm.getMessage("actions.tp-leave.no-data").replace("{target}", targetName)); return; }
                break;

            case "view_inventory":
                if (!cm.isAdminActionEnabled("inventory")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    // The GUI manager builds the view for the online target; an offline target
                    // takes the player-not-online branch.
                    plugin.getGuiManager().openInventoryView(admin, target);
                    admin.sendMessage(cm.getMessage("actions.inventory.opened").replace("{target}", targetName));
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "view_enderchest":
                if (!cm.isAdminActionEnabled("enderchest")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    plugin.getGuiManager().openEnderchestView(admin, target);
                    admin.sendMessage(cm.getMessage("actions.enderchest.opened").replace("{target}", targetName));
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "clear_inventory":
                if (!cm.isAdminActionEnabled("clear-inventory")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    // This clears the target's inventory in place and cannot be undone from here.
                    target.getInventory().clear();
                    target.sendMessage(cm.getMessage("actions.clear-inventory.notify"));
                    admin.sendMessage(cm.getMessage("actions.clear-inventory.success").replace("{target}", targetName));
                    log(admin, targetName, "CLEAR_INV", "");
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "heal":
                if (!cm.isAdminActionEnabled("heal")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    target.setHealth(target.getMaxHealth());
                    // Zero fire ticks puts out burning, so the restored health is not lost to fire
                    // damage right away.
                    target.setFireTicks(0);
                    target.sendMessage(cm.getMessage("actions.heal.notify"));
                    admin.sendMessage(cm.getMessage("actions.heal.success").replace("{target}", targetName));
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "feed":
                if (!cm.isAdminActionEnabled("feed")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    // 20 is the full food bar in Minecraft, and saturation is set to that same
                    // value.
                    target.setFoodLevel(20);
                    target.setSaturation(20f);
                    target.sendMessage(cm.getMessage("actions.feed.notify"));
                    admin.sendMessage(cm.getMessage("actions.feed.success").replace("{target}", targetName));
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "kill":
                if (!cm.isAdminActionEnabled("kill")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    // Health of 0 kills the target.
                    target.setHealth(0);
                    admin.sendMessage(cm.getMessage("actions.kill.success").replace("{target}", targetName));
                    log(admin, targetName, "KILL", "");
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "gamemode_survival":
                if (!cm.isAdminActionEnabled("gamemode")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                // The four gamemode cases share the single gamemode switch and differ only in the
                // mode passed on.
                changeGameMode(admin, target, targetName, GameMode.SURVIVAL); break;

            case "gamemode_creative":
                if (!cm.isAdminActionEnabled("gamemode")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                changeGameMode(admin, target, targetName, GameMode.CREATIVE); break;

            case "gamemode_adventure":
                if (!cm.isAdminActionEnabled("gamemode")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                changeGameMode(admin, target, targetName, GameMode.ADVENTURE); break;

            case "gamemode_spectator":
                if (!cm.isAdminActionEnabled("gamemode")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                changeGameMode(admin, target, targetName, GameMode.SPECTATOR); break;

            case "fly":
                if (!cm.isAdminActionEnabled("fly")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    // The toggle keys off permission to fly, not off whether the target is flying
                    // at the moment. Enabling also starts flight at once, while disabling only
                    // revokes the permission.
                    boolean fly = !target.getAllowFlight();
                    target.setAllowFlight(fly);
                    if (fly) target.setFlying(true);
                    admin.sendMessage(cm.getMessage(fly ? "actions.fly.enable" : "actions.fly.disable").replace("{target}", targetName));
                    target.sendMessage(cm.getMessage(fly ? "actions.fly.notify-enable" : "actions.fly.notify-disable"));
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;

            case "god":
                if (!cm.isAdminActionEnabled("god")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                // This is stored only through the data manager, so it toggles for offline targets
                // as well.
                boolean god = !pdm.isGod(targetUUID);
                pdm.setGod(targetUUID, god);
                admin.sendMessage(cm.getMessage(god ? "actions.god.enable" : "actions.god.disable").replace("{target}", targetName));
                if (target != null && target.isOnline()) target.sendMessage(cm.getMessage(god ? "actions.god.notify-enable" : "actions.god.notify-disable"));
                break;

            case "vanish":
                if (!cm.isAdminActionEnabled("vanish")) { admin.sendMessage(cm.getMessage("general.feature-disabled")); return; }
                if (target != null && target.isOnline()) {
                    // The target is hidden from online players without dordavia.admin, so admins
                    // keep seeing it. Unvanishing shows the target to every online player.
                    boolean vanish = !pdm.isVanished(targetUUID);
                    pdm.setVanished(targetUUID, vanish);
                    // Only players online at this moment are updated by this loop.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (vanish) { if (!p.hasPermission("dordavia.admin")) p.hidePlayer(plugin, target); }
                        else p.showPlayer(plugin, target);
                    }
                    admin.sendMessage(cm.getMessage(vanish ? "actions.vanish.enable" : "actions.vanish.disable").replace("{target}", targetName));
                    target.sendMessage(cm.getMessage(vanish ? "actions.vanish.notify-enable" : "actions.vanish.notify-disable"));
                } else { admin.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", targetName)); return; }
                break;
        }
    }

    /**
     * The caller has already checked the gamemode switch. mode.name() inserts the enum constant,
     * for example "CREATIVE", into the {gamemode} placeholder.
     */
    private void changeGameMode(Player admin, Player target, String targetName, GameMode mode) {
        if (target != null && target.isOnline()) {
            target.setGameMode(mode);
            admin.sendMessage(plugin.getConfigManager().getMessage("actions.gamemode.success").replace("{target}", targetName).replace("{gamemode}", mode.name()));
            target.sendMessage(plugin.getConfigManager().getMessage("actions.gamemode.notify").replace("{gamemode}", mode.name()));
        } else { admin.sendMessage(plugin.getConfigManager().getMessage("general.player-not-online").replace("{player}", targetName)); }
    }

    /**
     * The world comes from the prefix plus "world", with a default world name of "world"; if that
     * world isn't loaded, the first loaded world is used. Coordinates that are missing or not
     * numbers default to x 0, y 64 and z 0. For example, a record holding only join_world and
     * join_x 10, naming an unloaded world, teleports to (10, 64, 0) in the first world. Yaw and
     * pitch are not restored.
     */
    private void tpTo(Player player, Map<String, Object> data, String prefix) {
        World w = Bukkit.getWorld(data.getOrDefault(prefix + "world", "world").toString());
        if (w == null) w = Bukkit.getWorlds().get(0);
        double x = data.get(prefix + "x") instanceof Number ? ((Number) data.get(prefix + "x")).doubleValue() : 0;
        double y = data.get(prefix + "y") instanceof Number ? ((Number) data.get(prefix + "y")).doubleValue() : 64;
        double z = data.get(prefix + "z") instanceof Number ? ((Number) data.get(prefix + "z")).doubleValue() : 0;
        player.teleport(new org.bukkit.Location(w, x, y, z));
    }

    /**
     * Builds a line of the form "[time] AdminName -> TargetName : ACTION (details)". A new
     * formatter is made on every call from the configured pattern and time zone. Console and file
     * output are toggled separately, and each defaults to on.
     */
    private void log(Player admin, String target, String action, String details) {
        ConfigManager cm = plugin.getConfigManager();
        SimpleDateFormat sdf = new SimpleDateFormat(cm.getDateFormat());
        sdf.setTimeZone(TimeZone.getTimeZone(cm.getTimezone()));
        // The line is complete before the async task runs, so the task only writes text.
        String line = "[" + sdf.format(new Date()) + "] " + admin.getName() + " -> " + target + " : " + action + " (" + details + ")";
        if (cm.getConfig().getBoolean("logging.log-to-console", true)) plugin.getLogger().info(line);
        if (cm.getConfig().getBoolean("logging.log-to-file", true)) {
            // The file write runs off the main thread. The FileWriter is opened in append mode in
            // the plugin data folder, under the configured file name, which is read from config
            // inside the task.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try (PrintWriter pw = new PrintWriter(new FileWriter(new File(plugin.getDataFolder(), cm.getConfig().getString("logging.log-file", "admin-actions.log")), true))) {
                    pw.println(line);
                } catch (Exception e) { }
            });
        }
    }
}
