/*
 * Applies the per-player moderation states kept by PlayerDataManager (frozen, muted, god,
 * vanished) and an IP ban check to Bukkit events. It also forwards inventory events to GUIManager
 * for players that GUIManager reports as in a GUI. Most handlers run at HIGHEST priority, so their
 * cancellations come after lower-priority listeners have acted. The inventory handlers run at LOW
 * or default priority. Most restrictions are toggled by config booleans, each read with its own
 * default at event time.
 */
package com.dordavia;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ListenerHandler implements Listener {

    private final DordaVia plugin;

    public ListenerHandler(DordaVia plugin) {
        this.plugin = plugin;
    }

    /**
     * The check runs only when track-ip is enabled. A disallowed login never fires
     * PlayerJoinEvent, so handleJoin never starts for that player.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerLogin(PlayerLoginEvent e) {
        if (plugin.getConfigManager().isFeatureEnabled("track-ip")) {
            String ip = e.getAddress().getHostAddress();
            if (plugin.getDatabaseManager().isIpBanned(ip)) {
                e.disallow(PlayerLoginEvent.Result.KICK_BANNED, Utils.color("&cYour IP address has been banned."));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // handleJoin only schedules the record load and returns. Stored frozen, god and mute flags
        // reach the sets once that load finishes, so events fired just after joining see the
        // player as unrestricted.
        plugin.getPlayerDataManager().handleJoin(p);
        
        // The joining player stops seeing every vanished player already online, unless they hold
        // dordavia.admin. What the vanished players themselves can see is not changed here.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (plugin.getPlayerDataManager().isVanished(online.getUniqueId())) {
                if (!p.hasPermission("dordavia.admin")) {
                    p.hidePlayer(plugin, online);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent e) {
        // The record is saved synchronously on the main thread inside handleQuit.
        plugin.getPlayerDataManager().handleQuit(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent e) {
        // Both counters change only the cached record. They reach the database when that record is
        // next saved, for example at quit or by clearCache.
        if (plugin.getConfigManager().isFeatureEnabled("track-deaths")) {
            plugin.getPlayerDataManager().addDeath(e.getEntity().getUniqueId());
        }
        if (plugin.getConfigManager().isFeatureEnabled("track-kills")) {
            // getKiller is null for deaths not caused by a player, so no kill is counted then.
            if (e.getEntity().getKiller() != null) {
                plugin.getPlayerDataManager().addKill(e.getEntity().getKiller().getUniqueId());
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent e) {
        // prevent-movement defaults to true.
        if (!plugin.getConfigManager().getConfig().getBoolean("freeze.prevent-movement", true)) {
            return;
        }
        if (plugin.getPlayerDataManager().isFrozen(e.getPlayer().getUniqueId())) {
            // Only block coordinates are compared, so turning the head or moving within one block
            // passes. For example, x 10.2 to 10.8 stays in block 10 and is allowed, while 10.8 to
            // 11.1 is undone by resetting the destination to the start.
            if (e.getTo() != null && (e.getFrom().getBlockX() != e.getTo().getBlockX()
                    || e.getFrom().getBlockZ() != e.getTo().getBlockZ()
                    || e.getFrom().getBlockY() != e.getTo().getBlockY())) {
                e.setTo(e.getFrom());
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();

        // The freeze check comes first, so a player who is both frozen and muted gets the freeze
        // message. Freeze defaults to letting chat through, while mute defaults to blocking it.
        // This event can fire off the main thread, which the concurrent sets tolerate.
        if (plugin.getPlayerDataManager().isFrozen(p.getUniqueId()) &&
                plugin.getConfigManager().getConfig().getBoolean("freeze.prevent-chat", false)) {
            e.setCancelled(true);
            p.sendMessage(plugin.getConfigManager().getMessage("actions.freeze.blocked-chat"));
            return;
        }

        if (plugin.getPlayerDataManager().isMuted(p.getUniqueId()) &&
                plugin.getConfigManager().getConfig().getBoolean("mute.prevent-chat", true)) {
            e.setCancelled(true);
            p.sendMessage(plugin.getConfigManager().getMessage("actions.mute.blocked"));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        // The token keeps its leading slash, so "/msg bob hi" becomes "/msg". Config entries must
        // include the slash to match.
        String cmd = e.getMessage().split(" ")[0].toLowerCase();

        // Frozen players face an allow-list: an empty allowed-commands list blocks every command.
        if (plugin.getPlayerDataManager().isFrozen(p.getUniqueId()) &&
                plugin.getConfigManager().getConfig().getBoolean("freeze.prevent-commands", true)) {
            List<String> allowed = plugin.getConfigManager().getStringList("freeze.allowed-commands");
            boolean ok = false;
            for (String a : allowed) {
                if (cmd.equalsIgnoreCase(a)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                e.setCancelled(true);
                p.sendMessage(plugin.getConfigManager().getMessage("actions.freeze.blocked-command"));
                return;
            }
        }

        // Muted players face a block-list instead, and it is off unless mute.prevent-commands is
        // set.
        if (plugin.getPlayerDataManager().isMuted(p.getUniqueId()) &&
                plugin.getConfigManager().getConfig().getBoolean("mute.prevent-commands", false)) {
            List<String> blocked = plugin.getConfigManager().getStringList("mute.blocked-commands");
            for (String b : blocked) {
                if (cmd.equalsIgnoreCase(b)) {
                    e.setCancelled(true);
                    p.sendMessage(plugin.getConfigManager().getMessage("actions.mute.blocked"));
                    return;
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockBreakEvent e) {
        // Block breaking and placing are both blocked by default while frozen.
        if (plugin.getPlayerDataManager().isFrozen(e.getPlayer().getUniqueId()) &&
                plugin.getConfigManager().getConfig().getBoolean("freeze.prevent-block-break", true)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockPlace(BlockPlaceEvent e) {
        if (plugin.getPlayerDataManager().isFrozen(e.getPlayer().getUniqueId()) &&
                plugin.getConfigManager().getConfig().getBoolean("freeze.prevent-block-place", true)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageEvent e) {
        // Every damage to a god player is cancelled, whatever the cause. This includes entity
        // attacks, since EntityDamageByEntityEvent is a subtype of this event.
        if (e.getEntity() instanceof Player) {
            if (plugin.getPlayerDataManager().isGod(((Player) e.getEntity()).getUniqueId())) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        // Only the attacker's freeze is checked. A frozen victim can still be hurt unless they are
        // also in god mode.
        if (e.getDamager() instanceof Player) {
            if (plugin.getPlayerDataManager().isFrozen(((Player) e.getDamager()).getUniqueId())) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * LOW priority lets the GUI act on the click before listeners at higher priorities see it.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) {
            return;
        }
        Player v = (Player) e.getWhoClicked();
        if (plugin.getGuiManager().isInGUI(v.getUniqueId())) {
            plugin.getGuiManager().handleClick(e);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInventoryDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) {
            return;
        }
        Player v = (Player) e.getWhoClicked();
        if (!plugin.getGuiManager().isInGUI(v.getUniqueId())) {
            return;
        }
        plugin.getGuiManager().handleDrag(e, v);
    }

    /**
     * Default priority. handleClose runs only while GUIManager still tracks the player.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player)) {
            return;
        }
        Player p = (Player) e.getPlayer();
        if (plugin.getGuiManager().isInGUI(p.getUniqueId())) {
            plugin.getGuiManager().handleClose(p);
        }
    }
}
