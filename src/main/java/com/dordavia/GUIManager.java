package com.dordavia;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Manages all GUI screens and interactions.
 */
public class GUIManager {

    private final DordaVia plugin;

    // Per-viewer state
    private final Map<UUID, UUID> viewingProfile = new ConcurrentHashMap<>();
    /**
     * A viewer is in a plugin GUI exactly while a key is present here. The values are profile,
     * sessions, inventory, enderchest, confirm, admin and admin-config.
     */
    private final Map<UUID, String> openGUI = new ConcurrentHashMap<>();
    /**
     * This is the 1-based page the viewer is on in the session history.
     */
    private final Map<UUID, Integer> sessionPage = new ConcurrentHashMap<>();
    /**
     * This is the raw action name waiting for confirmation, removed on confirm, cancel or close.
     */
    private final Map<UUID, String> pendingAction = new ConcurrentHashMap<>();

    // Per-viewer slot tracking
    private final Map<UUID, Set<Integer>> uiSlots = new ConcurrentHashMap<>();      // Protected slots
    /**
     * Slots whose items are copied back into the target. Every other top slot is refused for
     * edits.
     */
    private final Map<UUID, Set<Integer>> contentSlots = new ConcurrentHashMap<>(); // Editable slots
    private final Map<UUID, Integer> ecBackSlot = new ConcurrentHashMap<>();        // EC back button slot per viewer
    /**
     * What each slot of an inventory or ender chest view held when it was opened or last copied
     * back, so only the slots the viewer changed are written into the target.
     */
    private final Map<UUID, ItemStack[]> shownItems = new ConcurrentHashMap<>();

    // Track viewers who are switching GUIs (prevents save on close during transition)
    private final Set<UUID> switching = ConcurrentHashMap.newKeySet();

    public GUIManager(DordaVia plugin) {
        this.plugin = plugin;
    }

    // ==================== Feature Visibility Helpers ====================

    private boolean isActionAllowed(String action) {
        // Empty actions and navigation actions are always allowed, as is any action not listed
        // below. The view actions need both the feature and the matching admin action to be
        // enabled.
        if (action == null || action.isEmpty()) return true;
        if (action.equals("close") || action.equals("back_profile") || action.equals("open_admin")) return true;

        ConfigManager cm = plugin.getConfigManager();

        switch (action) {
            case "tp_join": return cm.isFeatureEnabled("tp-to-join-location") && cm.isAdminActionEnabled("tp-join");
            case "tp_leave": return cm.isFeatureEnabled("tp-to-leave-location") && cm.isAdminActionEnabled("tp-leave");
            case "view_inventory": return cm.isFeatureEnabled("view-inventory") && cm.isAdminActionEnabled("inventory");
            case "view_enderchest": return cm.isFeatureEnabled("view-enderchest") && cm.isAdminActionEnabled("enderchest");
            case "view_sessions": return cm.isFeatureEnabled("log-sessions");
            case "kick": return cm.isAdminActionEnabled("kick");
            case "ban": return cm.isAdminActionEnabled("ban");
            case "tempban": return cm.isAdminActionEnabled("tempban");
            case "ipban": return cm.isAdminActionEnabled("ipban");
            case "mute": return cm.isAdminActionEnabled("mute");
            case "warn": return cm.isAdminActionEnabled("warn");
            case "freeze": return cm.isAdminActionEnabled("freeze");
            case "tp": return cm.isAdminActionEnabled("tp");
            case "tphere": return cm.isAdminActionEnabled("tphere");
            case "clear_inventory": return cm.isAdminActionEnabled("clear-inventory");
            case "heal": return cm.isAdminActionEnabled("heal");
            case "feed": return cm.isAdminActionEnabled("feed");
            case "kill": return cm.isAdminActionEnabled("kill");
            case "gamemode_survival": case "gamemode_creative":
            case "gamemode_adventure": case "gamemode_spectator":
                return cm.isAdminActionEnabled("gamemode");
            case "fly": return cm.isAdminActionEnabled("fly");
            case "god": return cm.isAdminActionEnabled("god");
            case "vanish": return cm.isAdminActionEnabled("vanish");
            default: return true;
        }
    }

    /**
     * Visibility is keyed by the item's config key, so renaming a key drops its feature gate. The
     * stats item shows if either kills or deaths are tracked.
     */
    private boolean isProfileItemVisible(String itemKey) {
        ConfigManager cm = plugin.getConfigManager();
        switch (itemKey) {
            case "connection-info": return cm.isFeatureEnabled("track-ip");
            case "join-location": return cm.isFeatureEnabled("tp-to-join-location");
            case "leave-location": return cm.isFeatureEnabled("tp-to-leave-location");
            case "inventory-view": return cm.isFeatureEnabled("view-inventory");
            case "enderchest-view": return cm.isFeatureEnabled("view-enderchest");
            case "session-history": return cm.isFeatureEnabled("log-sessions");
            case "stats": return cm.isFeatureEnabled("track-kills") || cm.isFeatureEnabled("track-deaths");
            case "health-info": return cm.isFeatureEnabled("track-health");
            case "player-head": return cm.isFeatureEnabled("show-player-head");
            default: return true;
        }
    }

    /**
     * Editing needs both the allow-edit setting (default true) and the per-type permission. Any
     * other type is never editable.
     */
    private boolean canEdit(Player viewer, String type) {
        ConfigManager cm = plugin.getConfigManager();
        if (type.equals("inventory")) {
            return cm.getConfig().getBoolean("admin-actions.inventory.allow-edit", true)
                    && viewer.hasPermission("dordavia.action.inventory");
        } else if (type.equals("enderchest")) {
            return cm.getConfig().getBoolean("admin-actions.enderchest.allow-edit", true)
                    && viewer.hasPermission("dordavia.action.enderchest");
        }
        return false;
    }

    // ==================== Open GUIs ====================

    public void openProfile(Player viewer, UUID targetUUID) {
        // The viewer stays marked as switching until the new inventory is open. Any close fired in
        // between is ignored by handleClose, which neither syncs nor clears state for it.
        switching.add(viewer.getUniqueId());

        plugin.getPlayerDataManager().getDataAsync(targetUUID, data -> {
            if (data == null || data.isEmpty()) {
                // The no-data path must clear the flag too. Otherwise every later close by this
                // viewer would be ignored and the per-viewer maps would never be cleared.
                switching.remove(viewer.getUniqueId());
                viewer.sendMessage(plugin.getConfigManager().getMessage("profile.no-data")
                        .replace("{player}", targetUUID.toString()));
                return;
            }

            FileConfiguration g = plugin.getConfigManager().getGuis();
            String title = Utils.color(replacePlaceholders(g.getString("profile.title", "&0Profile"), data));
            int size = g.getInt("profile.size", 54);
            Inventory inv = Bukkit.createInventory(null, size, title);

            if (g.getBoolean("profile.fill.enabled", true)) {
                ItemStack fill = buildItem(parseMaterial(g.getString("profile.fill.material", "BLACK_STAINED_GLASS_PANE")),
                        g.getString("profile.fill.name", " "), null);
                // The filler goes in first so that configured items placed afterwards overwrite
                // it.
                for (int i = 0; i < size; i++) inv.setItem(i, fill);
            }

            ConfigurationSection items = g.getConfigurationSection("profile.items");
            if (items != null) {
                for (String key : items.getKeys(false)) {
                    ConfigurationSection s = items.getConfigurationSection(key);
                    if (s == null) continue;

                    String perm = s.getString("permission", null);
                    // Items the viewer has no permission for, or whose feature or action is
                    // disabled, are left out of the profile.
                    if (perm != null && !viewer.hasPermission(perm)) continue;
                    if (!isProfileItemVisible(key)) continue;
                    String action = s.getString("action", "");
                    if (!action.isEmpty() && !isActionAllowed(action)) continue;

                    int slot = s.getInt("slot", 0);
                    Material mat = parseMaterial(s.getString("material", "STONE"));
                    String name = replacePlaceholders(s.getString("name", ""), data);
                    List<String> lore = new ArrayList<>();
                    if (s.contains("lore")) {
                        for (String l : s.getStringList("lore")) lore.add(replacePlaceholders(l, data));
                    }

                    // A head is only given a skin when the item has a "player" key. The skin comes
                    // from the stored name, with "Steve" as the fallback.
                    if (mat == Material.PLAYER_HEAD && s.contains("player")) {
                        inv.setItem(slot, buildSkull(data.getOrDefault("name", "Steve").toString(), name, lore));
                    } else {
                        inv.setItem(slot, buildItem(mat, name, lore));
                    }
                }
            }

            // State is recorded before openInventory because opening replaces the current view and
            // fires a close for it. The switching flag makes handleClose skip that close, so the
            // state just set survives. The flag must only be cleared after openInventory returns.
            setState(viewer.getUniqueId(), targetUUID, "profile", null, null, -1);
            viewer.openInventory(inv);
            switching.remove(viewer.getUniqueId());
        });
    }

    public void openSessionHistory(Player viewer, UUID targetUUID, int page) {
        switching.add(viewer.getUniqueId());

        // Database reads run off the main thread. Building and opening the inventory is sent back
        // to the main thread, as the Bukkit API requires.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            int pp = 45;
            List<Map<String, Object>> sessions = plugin.getDatabaseManager().loadSessions(targetUUID.toString(), page, pp);
            int total = plugin.getDatabaseManager().getSessionCount(targetUUID.toString());
            // Same page count as in the click handler: 46 sessions give 2 pages and 0 give 1.
            int tp = Math.max(1, (int) Math.ceil((double) total / pp));
            Map<String, Object> pd = plugin.getPlayerDataManager().getData(targetUUID);

            plugin.getServer().getScheduler().runTask(plugin, () -> {
                FileConfiguration g = plugin.getConfigManager().getGuis();
                String title = Utils.color(replacePlaceholders(g.getString("session-history.title", "&0Sessions"), pd));
                int size = g.getInt("session-history.size", 54);
                Inventory inv = Bukkit.createInventory(null, size, title);

                if (g.getBoolean("session-history.fill.enabled", true)) {
                    ItemStack fill = buildItem(parseMaterial(g.getString("session-history.fill.material", "GRAY_STAINED_GLASS_PANE")),
                            g.getString("session-history.fill.name", " "), null);
                    for (int i = 0; i < size; i++) inv.setItem(i, fill);
                }

                ConfigurationSection si = g.getConfigurationSection("session-history.session-item");
                int slot = 0;
                // Numbering is 1-based and continues across pages; page 2 starts at 46.
                int num = (page - 1) * pp + 1;
                for (Map<String, Object> s : sessions) {
                    // Only slots 0-44 hold sessions, which leaves the bottom row free for the
                    // navigation items.
                    if (slot >= 45) break;
                    Material mat = parseMaterial(si.getString("material", "PAPER"));
                    String name = replaceSessionPlaceholders(si.getString("name", "Session"), s, num);
                    List<String> lore = new ArrayList<>();
                    for (String l : si.getStringList("lore")) lore.add(replaceSessionPlaceholders(l, s, num));
                    inv.setItem(slot, buildItem(mat, name, lore));
                    slot++;
                    num++;
                }

                ConfigurationSection ni = g.getConfigurationSection("session-history.items");
                if (ni != null) {
                    for (String key : ni.getKeys(false)) {
                        ConfigurationSection sec = ni.getConfigurationSection(key);
                        if (sec == null) continue;
                        int ns = sec.getInt("slot", 0);
                        String nn = sec.getString("name", "").replace("{current_page}", String.valueOf(page)).replace("{total_pages}", String.valueOf(tp));
                        List<String> nl = new ArrayList<>();
                        for (String l : sec.getStringList("lore")) nl.add(l.replace("{current_page}", String.valueOf(page)).replace("{total_pages}", String.valueOf(tp)));
                        inv.setItem(ns, buildItem(parseMaterial(sec.getString("material", "ARROW")), nn, nl));
                    }
                }

                setState(viewer.getUniqueId(), targetUUID, "sessions", null, null, -1);
                sessionPage.put(viewer.getUniqueId(), page);
                viewer.openInventory(inv);
                switching.remove(viewer.getUniqueId());
            });
        });
    }

    public void openInventoryView(Player viewer, Player target) {
        switching.add(viewer.getUniqueId());

        FileConfiguration g = plugin.getConfigManager().getGuis();
        Map<String, Object> pd = new HashMap<>();
        pd.put("name", target.getName());

        String title = Utils.color(replacePlaceholders(g.getString("inventory-view.title", "&0Inventory"), pd));
        int size = g.getInt("inventory-view.size", 54);
        Inventory inv = Bukkit.createInventory(null, size, title);

        Set<Integer> ui = new HashSet<>();
        Set<Integer> cs = new HashSet<>();

        // Armor/offhand slots — read from config
        int hs = g.getInt("inventory-view.armor-slots.helmet", 45);
        int chs = g.getInt("inventory-view.armor-slots.chestplate", 46);
        int ls = g.getInt("inventory-view.armor-slots.leggings", 47);
        int bts = g.getInt("inventory-view.armor-slots.boots", 48);
        int os = g.getInt("inventory-view.offhand-slot", 50);

        // Editable slots: main inventory
        for (int i = 0; i < 36; i++) cs.add(i);
        // Editable: armor slots + offhand (read from config)
        cs.add(hs); cs.add(chs); cs.add(ls); cs.add(bts); cs.add(os);

        // Fill main inventory (0-35)
        ItemStack[] contents = target.getInventory().getStorageContents();
        // Storage contents hold the hotbar (0-8) and main inventory (9-35). GUI slot i therefore
        // matches target slot i, which is what the setItem(i) calls during syncing depend on.
        for (int i = 0; i < Math.min(36, contents.length); i++) {
            inv.setItem(i, contents[i] != null ? contents[i].clone() : null);
        }
        // Fill armor
        ItemStack[] armor = target.getInventory().getArmorContents();
        // getArmorContents is ordered boots, leggings, chestplate, helmet. That is why index 3
        // goes to the helmet slot and index 0 to the boots slot.
        if (armor.length > 3 && armor[3] != null) inv.setItem(hs, armor[3].clone());
        if (armor.length > 2 && armor[2] != null) inv.setItem(chs, armor[2].clone());
        if (armor.length > 1 && armor[1] != null) inv.setItem(ls, armor[1].clone());
        if (armor.length > 0 && armor[0] != null) inv.setItem(bts, armor[0].clone());
        ItemStack offhand = target.getInventory().getItemInOffHand();
        if (offhand.getType() != Material.AIR) inv.setItem(os, offhand.clone());

        // Back button — read from config
        ConfigurationSection bb = g.getConfigurationSection("inventory-view.back-button");
        if (bb != null) {
            int bbs = bb.getInt("slot", 53);
            // A back button placed on slot 0-35 or on an armor or offhand slot takes that slot out
            // of the content set. That target slot is then neither editable nor copied back.
            cs.remove(bbs); // Protect this slot
            inv.setItem(bbs, buildItem(parseMaterial(bb.getString("material", "ARROW")), bb.getString("name", "&7Back"), bb.getStringList("lore")));
            ui.add(bbs);
        }

        // Info button — read from config
        ConfigurationSection ib = g.getConfigurationSection("inventory-view.info-button");
        if (ib != null) {
            int ibs = ib.getInt("slot", 49);
            cs.remove(ibs); // Protect
            List<String> il = new ArrayList<>();
            for (String l : ib.getStringList("lore")) il.add(l.replace("{player}", target.getName()));
            inv.setItem(ibs, buildItem(parseMaterial(ib.getString("material", "BOOK")), ib.getString("name", "Info").replace("{player}", target.getName()), il));
            ui.add(ibs);
        }

        // Protect all remaining slots from 36 on with UI barriers
        for (int i = 36; i < size; i++) {
            if (!cs.contains(i) && !ui.contains(i)) {
                inv.setItem(i, buildItem(Material.GRAY_STAINED_GLASS_PANE, " ", null));
                ui.add(i);
            }
        }

        setState(viewer.getUniqueId(), target.getUniqueId(), "inventory", ui, cs, -1);
        shownItems.put(viewer.getUniqueId(), Arrays.stream(inv.getContents()).map(i -> i != null ? i.clone() : null).toArray(ItemStack[]::new));
        viewer.openInventory(inv);
        switching.remove(viewer.getUniqueId());
    }

    public void openEnderchestView(Player viewer, Player target) {
        switching.add(viewer.getUniqueId());

        FileConfiguration g = plugin.getConfigManager().getGuis();
        Map<String, Object> pd = new HashMap<>();
        pd.put("name", target.getName());

        String title = Utils.color(replacePlaceholders(g.getString("enderchest-view.title", "&0Ender Chest"), pd));
        int ecSize = target.getEnderChest().getSize();

        // Calculate GUI size: enough to fit EC contents + 1 row for UI
        int rows = (int) Math.ceil(ecSize / 9.0);
        // The GUI keeps one spare row for UI beyond the ender chest rows, but is never below 2
        // rows or above 6. For example, 27 slots gives 3 rows, so 36 slots; 9 slots gives 18; 54
        // slots would give 63 but is capped at 54, leaving no spare row.
        int size = Math.min(54, Math.max(18, (rows + 1) * 9)); // At least 2 rows

        Inventory inv = Bukkit.createInventory(null, size, title);

        Set<Integer> ui = new HashSet<>();
        Set<Integer> cs = new HashSet<>();

        // Fill ALL EC slots (0 to ecSize-1)
        ItemStack[] ec = target.getEnderChest().getContents();
        // Ender chest slots beyond the GUI size are neither shown nor made editable.
        for (int i = 0; i < ecSize && i < size; i++) {
            cs.add(i);
            inv.setItem(i, i < ec.length && ec[i] != null ? ec[i].clone() : null);
        }

        // Back button defaults to the last slot of the GUI
        int bSlot = size - 1;

        ConfigurationSection bb = g.getConfigurationSection("enderchest-view.back-button");
        if (bb != null) {
            // Use the configured slot if it fits and is not an EC slot
            int preferred = bb.getInt("slot", size - 1);
            // A configured slot is used only if it lies inside the GUI and is not ender chest
            // content. Otherwise the back button takes the last slot.
            if (preferred < size && !cs.contains(preferred)) {
                bSlot = preferred;
            }
            // Otherwise keep the last slot
            cs.remove(bSlot); // Protect — back button is NOT editable
            inv.setItem(bSlot, buildItem(parseMaterial(bb.getString("material", "ARROW")), bb.getString("name", "&7Back"), bb.getStringList("lore")));
            ui.add(bSlot);
        }

        // Fill any remaining empty slots that are NOT content or UI
        for (int i = ecSize; i < size; i++) {
            if (!ui.contains(i) && !cs.contains(i)) {
                inv.setItem(i, buildItem(Material.GRAY_STAINED_GLASS_PANE, " ", null));
                ui.add(i);
            }
        }

        setState(viewer.getUniqueId(), target.getUniqueId(), "enderchest", ui, cs, bSlot);
        shownItems.put(viewer.getUniqueId(), Arrays.stream(inv.getContents()).map(i -> i != null ? i.clone() : null).toArray(ItemStack[]::new));
        viewer.openInventory(inv);
        switching.remove(viewer.getUniqueId());
    }

    public void openConfirmation(Player viewer, UUID targetUUID, String action) {
        switching.add(viewer.getUniqueId());

        FileConfiguration g = plugin.getConfigManager().getGuis();
        Map<String, Object> data = plugin.getPlayerDataManager().getData(targetUUID);
        String pn = data != null ? data.getOrDefault("name", "Unknown").toString() : "Unknown";

        String title = Utils.color(g.getString("confirmation.title", "&4Confirm")
                .replace("{action}", action).replace("{player}", pn));
        int size = g.getInt("confirmation.size", 27);
        Inventory inv = Bukkit.createInventory(null, size, title);

        if (g.getBoolean("confirmation.fill.enabled", true)) {
            ItemStack fill = buildItem(parseMaterial(g.getString("confirmation.fill.material", "GRAY_STAINED_GLASS_PANE")),
                    g.getString("confirmation.fill.name", " "), null);
            for (int i = 0; i < size; i++) inv.setItem(i, fill);
        }

        ConfigurationSection items = g.getConfigurationSection("confirmation.items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection sec = items.getConfigurationSection(key);
                if (sec == null) continue;
                int slot = sec.getInt("slot", 0);
                Material mat = parseMaterial(sec.getString("material", "STONE"));
                String name = sec.getString("name", "").replace("{action}", action).replace("{player}", pn);
                List<String> lore = new ArrayList<>();
                for (String l : sec.getStringList("lore")) lore.add(l.replace("{action}", action).replace("{player}", pn));
                if (mat == Material.PLAYER_HEAD) {
                    inv.setItem(slot, buildSkull(pn, name, lore));
                } else {
                    inv.setItem(slot, buildItem(mat, name, lore));
                }
            }
        }

        setState(viewer.getUniqueId(), targetUUID, "confirm", null, null, -1);
        pendingAction.put(viewer.getUniqueId(), action);
        viewer.openInventory(inv);
        switching.remove(viewer.getUniqueId());
    }

    public void openAdminPanel(Player viewer, UUID targetUUID) {
        switching.add(viewer.getUniqueId());

        Map<String, Object> data = plugin.getPlayerDataManager().getData(targetUUID);
        if (data == null || data.isEmpty()) {
            switching.remove(viewer.getUniqueId());
            viewer.sendMessage(plugin.getConfigManager().getMessage("profile.no-data"));
            return;
        }

        FileConfiguration g = plugin.getConfigManager().getGuis();
        String title = Utils.color(replacePlaceholders(g.getString("admin-panel.title", "&4Admin"), data));
        int size = g.getInt("admin-panel.size", 54);
        Inventory inv = Bukkit.createInventory(null, size, title);

        if (g.getBoolean("admin-panel.fill.enabled", true)) {
            ItemStack fill = buildItem(parseMaterial(g.getString("admin-panel.fill.material", "RED_STAINED_GLASS_PANE")),
                    g.getString("admin-panel.fill.name", " "), null);
            for (int i = 0; i < size; i++) inv.setItem(i, fill);
        }

        ConfigurationSection items = g.getConfigurationSection("admin-panel.items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection sec = items.getConfigurationSection(key);
                if (sec == null) continue;
                String perm = sec.getString("permission", null);
                if (perm != null && !viewer.hasPermission(perm)) continue;
                String action = sec.getString("action", "");
                if (!action.isEmpty() && !isActionAllowed(action)) continue;
                int slot = sec.getInt("slot", 0);
                Material mat = parseMaterial(sec.getString("material", "STONE"));
                String name = replacePlaceholders(sec.getString("name", ""), data);
                List<String> lore = new ArrayList<>();
                for (String l : sec.getStringList("lore")) lore.add(replacePlaceholders(l, data));
                if (mat == Material.PLAYER_HEAD && sec.contains("player")) {
                    inv.setItem(slot, buildSkull(data.getOrDefault("name", "Steve").toString(), name, lore));
                } else {
                    inv.setItem(slot, buildItem(mat, name, lore));
                }
            }
        }

        setState(viewer.getUniqueId(), targetUUID, "admin", null, null, -1);
        viewer.openInventory(inv);
        switching.remove(viewer.getUniqueId());
    }

    public void openConfigGUI(Player viewer) {
        switching.add(viewer.getUniqueId());

        FileConfiguration g = plugin.getConfigManager().getGuis();
        String title = Utils.color(g.getString("admin-config.title", "&4Config"));
        int size = g.getInt("admin-config.size", 54);
        Inventory inv = Bukkit.createInventory(null, size, title);

        if (g.getBoolean("admin-config.fill.enabled", true)) {
            ItemStack fill = buildItem(parseMaterial(g.getString("admin-config.fill.material", "BLACK_STAINED_GLASS_PANE")),
                    g.getString("admin-config.fill.name", " "), null);
            for (int i = 0; i < size; i++) inv.setItem(i, fill);
        }

        ConfigurationSection items = g.getConfigurationSection("admin-config.items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection sec = items.getConfigurationSection(key);
                if (sec == null) continue;
                int slot = sec.getInt("slot", 0);
                String ck = sec.getString("config-key", null);

                if (ck != null) {
                    boolean en = plugin.getConfigManager().getConfig().getBoolean(ck, true);
                    Material mat = parseMaterial(sec.getString(en ? "material-enabled" : "material-disabled", "STONE"));
                    List<String> lore = new ArrayList<>();
                    for (String l : sec.getStringList("lore")) lore.add(l.replace("{status}", en ? "&aEnabled" : "&cDisabled"));
                    inv.setItem(slot, buildItem(mat, sec.getString("name", "Toggle"), lore));
                } else {
                    String act = sec.getString("action", null);
                    if (act != null) {
                        inv.setItem(slot, buildItem(parseMaterial(sec.getString("material", "STONE")), sec.getString("name", ""), sec.getStringList("lore")));
                    }
                }
            }
        }

        // No target is involved here, so only the GUI type is set directly, the slot maps are
        // cleared, and viewingProfile is left as it was.
        openGUI.put(viewer.getUniqueId(), "admin-config");
        uiSlots.remove(viewer.getUniqueId());
        contentSlots.remove(viewer.getUniqueId());
        ecBackSlot.remove(viewer.getUniqueId());
        viewer.openInventory(inv);
        switching.remove(viewer.getUniqueId());
    }

    // ==================== State Management ====================

    private void setState(UUID viewer, UUID target, String gui, Set<Integer> ui, Set<Integer> cs, int ecBack) {
        // A null target leaves the earlier target in place. Null slot sets or a negative ecBack
        // clear the stale entries from the previous GUI.
        if (target != null) viewingProfile.put(viewer, target);
        openGUI.put(viewer, gui);
        if (ui != null) uiSlots.put(viewer, ui); else uiSlots.remove(viewer);
        if (cs != null) contentSlots.put(viewer, cs); else contentSlots.remove(viewer);
        if (ecBack >= 0) ecBackSlot.put(viewer, ecBack); else ecBackSlot.remove(viewer);
    }

    // ==================== Click Handler ====================

    public void handleClick(InventoryClickEvent e) {
        Player viewer = (Player) e.getWhoClicked();
        UUID vu = viewer.getUniqueId();
        String gui = openGUI.get(vu);
        if (gui == null) return;

        UUID tu = viewingProfile.get(vu);
        int slot = e.getRawSlot();
        int topSize = e.getView().getTopInventory().getSize();

        FileConfiguration g = plugin.getConfigManager().getGuis();

        switch (gui) {
            case "profile": {
                e.setCancelled(true);
                if (slot < 0 || slot >= topSize) return;
                ConfigurationSection items = g.getConfigurationSection("profile.items");
                if (items == null) return;
                for (String key : items.getKeys(false)) {
                    ConfigurationSection sec = items.getConfigurationSection(key);
                    // Config items are matched by slot with a default of 0, the same default used
                    // when rendering. The first key whose slot matches wins.
                    if (sec != null && sec.getInt("slot") == slot) {
                        // This lookup matches any configured item on the slot, whether or not it
                        // was shown, so the item's permission is checked here and doProfileAction
                        // checks isActionAllowed again.
                        String perm = sec.getString("permission", null);
                        if (perm != null && !viewer.hasPermission(perm)) {
                            viewer.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
                            return;
                        }
                        String act = sec.getString("action", "");
                        if (!act.isEmpty()) doProfileAction(viewer, tu, act);
                        return;
                    }
                }
                break;
            }
            case "admin": {
                e.setCancelled(true);
                if (slot < 0 || slot >= topSize) return;
                ConfigurationSection items = g.getConfigurationSection("admin-panel.items");
                if (items == null) return;
                for (String key : items.getKeys(false)) {
                    ConfigurationSection sec = items.getConfigurationSection(key);
                    if (sec != null && sec.getInt("slot") == slot) {
                        String perm = sec.getString("permission", null);
                        if (perm != null && !viewer.hasPermission(perm)) {
                            viewer.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
                            return;
                        }
                        String act = sec.getString("action", "");
                        if (act.isEmpty()) return;
                        if (!isActionAllowed(act)) {
                            viewer.sendMessage(plugin.getConfigManager().getMessage("general.feature-disabled"));
                            return;
                        }
                        if (act.equals("back_profile")) { openProfile(viewer, tu); return; }
                        if (act.equals("close")) { viewer.closeInventory(); return; }

                        String ak = act.replace("_", "-");
                        if (act.startsWith("gamemode_")) ak = "gamemode";
                        if (act.startsWith("view_")) ak = act.substring(5);

                        // The original action name (with underscores) is passed on. Only the
                        // config lookup uses the dashed key, e.g. "tp_join" becomes "tp-join",
                        // every gamemode_* becomes "gamemode" and view_inventory "inventory".
                        if (plugin.getConfigManager().isConfirmRequired(ak)) {
                            openConfirmation(viewer, tu, act);
                        } else {
                            plugin.getAdminGUIManager().executeAction(viewer, tu, act);
                        }
                        return;
                    }
                }
                break;
            }
            case "admin-config": {
                e.setCancelled(true);
                if (slot < 0 || slot >= topSize) return;
                ConfigurationSection items = g.getConfigurationSection("admin-config.items");
                if (items == null) return;
                for (String key : items.getKeys(false)) {
                    ConfigurationSection sec = items.getConfigurationSection(key);
                    if (sec == null || sec.getInt("slot") != slot) continue;
                    String ck = sec.getString("config-key", null);
                    String act = sec.getString("action", null);
                    if (ck != null) {
                        boolean cur = plugin.getConfigManager().getConfig().getBoolean(ck, true);
                        // A missing key reads as true both here and when rendering, so the first
                        // click on it writes false.
                        plugin.getConfigManager().setConfigValue(ck, !cur);
                        // Reopening redraws the toggle with its new state. openConfigGUI sets the
                        // switching flag, so the close of the old view is ignored.
                        openConfigGUI(viewer);
                    } else if (act != null) {
                        if (act.equals("reload")) {
                            plugin.reload();
                            viewer.sendMessage(plugin.getConfigManager().getMessage("general.reload-success"));
                            viewer.closeInventory();
                        } else if (act.equals("close")) {
                            viewer.closeInventory();
                        }
                    }
                    return;
                }
                break;
            }
            case "sessions": {
                e.setCancelled(true);
                if (slot < 0 || slot >= topSize) return;
                if (slot < 45) {
                    int page = sessionPage.getOrDefault(vu, 1);
                    // The current page is loaded again to map the clicked slot to a session by
                    // index. The page defaults to 1 if none is stored.
                    List<Map<String, Object>> sessions = plugin.getDatabaseManager().loadSessions(tu.toString(), page, 45);
                    if (slot < sessions.size()) {
                        Map<String, Object> sess = sessions.get(slot);
                        // Left click goes to the join location and right click to the leave
                        // location. Shift and other click types do nothing.
                        if (e.getClick() == ClickType.LEFT) tpSessionJoin(viewer, sess);
                        else if (e.getClick() == ClickType.RIGHT) tpSessionLeave(viewer, sess);
                    }
                    return;
                }
                ConfigurationSection ni = g.getConfigurationSection("session-history.items");
                if (ni != null) {
                    for (String key : ni.getKeys(false)) {
                        ConfigurationSection sec = ni.getConfigurationSection(key);
                        if (sec != null && sec.getInt("slot") == slot) {
                            String act = sec.getString("action", "");
                            int page = sessionPage.getOrDefault(vu, 1);
                            int total = plugin.getDatabaseManager().getSessionCount(tu.toString());
                            // With 45 entries per page, 90 sessions give 2 pages and 91 give 3.
                            // With zero sessions there is still 1 page, so next_page never goes
                            // past it.
                            int tp = Math.max(1, (int) Math.ceil((double) total / 45));
                            if (act.equals("prev_page") && page > 1) openSessionHistory(viewer, tu, page - 1);
                            else if (act.equals("next_page") && page < tp) openSessionHistory(viewer, tu, page + 1);
                            else if (act.equals("back_profile")) openProfile(viewer, tu);
                            return;
                        }
                    }
                }
                break;
            }
            case "inventory":
                handleEditableClick(e, viewer, tu, "inventory", g);
                break;
            case "enderchest":
                handleEditableClick(e, viewer, tu, "enderchest", g);
                break;
            case "confirm": {
                e.setCancelled(true);
                if (slot < 0 || slot >= topSize) return;
                ConfigurationSection ci = g.getConfigurationSection("confirmation.items");
                if (ci != null) {
                    for (String key : ci.getKeys(false)) {
                        ConfigurationSection sec = ci.getConfigurationSection(key);
                        if (sec == null || sec.getInt("slot") != slot) continue;
                        String act = sec.getString("action", "");
                        if (act.equals("confirm")) {
                            // remove() both reads and clears the pending action, so a second click
                            // on confirm finds null and runs nothing.
                            String pa = pendingAction.remove(vu);
                            // Closed first, so an action that opens a view is not closed with it.
                            viewer.closeInventory();
                            if (pa != null && tu != null) plugin.getAdminGUIManager().executeAction(viewer, tu, pa);
                        } else if (act.equals("cancel")) {
                            pendingAction.remove(vu);
                            viewer.closeInventory();
                            viewer.sendMessage(plugin.getConfigManager().getMessage("confirm.cancelled"));
                        }
                        return;
                    }
                }
                break;
            }
        }
    }

    // ==================== Editable Click Handling ====================

    private void handleEditableClick(InventoryClickEvent e, Player viewer, UUID tu, String type, FileConfiguration g) {
        UUID vu = viewer.getUniqueId();
        int slot = e.getRawSlot();
        int topSize = e.getView().getTopInventory().getSize();

        Set<Integer> ui = uiSlots.getOrDefault(vu, Collections.emptySet());
        Set<Integer> cs = contentSlots.getOrDefault(vu, Collections.emptySet());

        boolean ae = canEdit(viewer, type);

        // ===== Clicks in TOP INVENTORY =====
        if (slot >= 0 && slot < topSize) {
            // UI slots are always protected; the back button navigates
            if (ui.contains(slot)) {
                e.setCancelled(true);
                if (type.equals("inventory")) {
                    ConfigurationSection bb = g.getConfigurationSection("inventory-view.back-button");
                    if (bb != null && slot == bb.getInt("slot", 53)) {
                        openProfile(viewer, tu);
                    }
                } else {
                    // The ender chest back button is found through the stored slot, not the
                    // config, because openEnderchestView may have moved it to the last slot.
                    Integer bs = ecBackSlot.get(vu);
                    if (bs != null && slot == bs) {
                        openProfile(viewer, tu);
                    }
                }
                return;
            }

            // If editing is not allowed, cancel ALL top inventory clicks
            if (!ae) {
                e.setCancelled(true);
                return;
            }

            // Editing allowed — check if this slot is a whitelisted content slot
            Player target = tu != null ? Bukkit.getPlayer(tu) : null;
            // Edits are only allowed while the target is online, because syncing writes into the
            // live player's inventory.
            if (target == null || !target.isOnline()) {
                e.setCancelled(true);
                return;
            }

            // Only whitelisted content slots get past this point. UI slots have already returned
            // above.
            if (!cs.contains(slot) && !ui.contains(slot)) {
                // Slot is neither content nor UI — deny it (safe default)
                e.setCancelled(true);
                return;
            }

            // The click is left uncancelled so the server applies it. Copying waits one tick
            // because, while the click event runs, the top inventory does not yet hold the result
            // of the click.
            if (cs.contains(slot)) {
                // DON'T cancel — allow the item to be placed/taken
                // Sync to target player on next tick
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (type.equals("inventory")) {
                        syncInv(viewer, target);
                    } else {
                        syncEc(viewer, target);
                    }
                }, 1L);
            }
            return;
        }

        // ===== Clicks outside the top inventory =====

        // If editing not allowed, cancel everything
        if (!ae) {
            e.setCancelled(true);
            return;
        }

        Player target = tu != null ? Bukkit.getPlayer(tu) : null;
        if (target == null || !target.isOnline()) {
            e.setCancelled(true);
            return;
        }

        // Shift-clicks from the viewer's own inventory move items into the top inventory, so they
        // are synced a tick later. Other clicks in the bottom inventory only touch the viewer's
        // items and are not synced.
        if (slot >= topSize && e.isShiftClick()) {
            // Shift-click from the viewer's own inventory moves items into the top inventory.
            // Allow it and sync after.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (type.equals("inventory")) {
                    syncInv(viewer, target);
                } else {
                    syncEc(viewer, target);
                }
            }, 1L);
        }
        // Normal clicks in bottom inventory are allowed (picking up/placing)
    }

    /**
     * Handle inventory drag events for editable GUIs.
     * Prevents dragging items across UI/barrier slots.
     */
    public void handleDrag(InventoryDragEvent e, Player viewer) {
        UUID vu = viewer.getUniqueId();
        String gui = openGUI.get(vu);

        // A drag with no tracked GUI state is cancelled outright.
        if (gui == null) {
            e.setCancelled(true);
            return;
        }

        // Only allow drag in editable GUIs
        if (!gui.equals("inventory") && !gui.equals("enderchest")) {
            e.setCancelled(true);
            return;
        }

        boolean ae = canEdit(viewer, gui);
        if (!ae) {
            e.setCancelled(true);
            return;
        }

        int topSize = e.getView().getTopInventory().getSize();
        Set<Integer> ui = uiSlots.getOrDefault(vu, Collections.emptySet());
        Set<Integer> cs = contentSlots.getOrDefault(vu, Collections.emptySet());

        // Check if ANY dragged slot in top inventory is a UI slot → cancel
        for (int slot : e.getRawSlots()) {
            if (slot >= 0 && slot < topSize) {
                // This is a top inventory slot — only allow if it's a content slot
                if (ui.contains(slot) || !cs.contains(slot)) {
                    e.setCancelled(true);
                    return;
                }
            }
        }

        // All dragged slots are in content slots — allow, but sync
        UUID tu = viewingProfile.get(vu);
        Player target = tu != null ? Bukkit.getPlayer(tu) : null;
        if (target == null || !target.isOnline()) {
            e.setCancelled(true);
            return;
        }

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (gui.equals("inventory")) {
                syncInv(viewer, target);
            } else {
                syncEc(viewer, target);
            }
        }, 1L);
    }

    private void syncInv(Player viewer, Player target) {
        // The viewer may have closed the GUI during the one-tick delay. By then handleClose has
        // already done the final sync and cleared the state.
        if (!isInGUI(viewer.getUniqueId())) return; // GUI already closed
        Inventory vi = viewer.getOpenInventory().getTopInventory();
        Set<Integer> cs = contentSlots.getOrDefault(viewer.getUniqueId(), Collections.emptySet());
        FileConfiguration g = plugin.getConfigManager().getGuis();

        int hs = g.getInt("inventory-view.armor-slots.helmet", 45);
        int chs = g.getInt("inventory-view.armor-slots.chestplate", 46);
        int ls = g.getInt("inventory-view.armor-slots.leggings", 47);
        int bts = g.getInt("inventory-view.armor-slots.boots", 48);
        int os = g.getInt("inventory-view.offhand-slot", 50);

        UUID vu = viewer.getUniqueId();

        // Sync main inventory (0-35). Only slots the viewer changed are written, so what the
        // target got or used meanwhile in the other slots is kept.
        for (int i = 0; i < 36; i++) {
            if (cs.contains(i) && changed(vu, vi, i)) {
                // A null item clears that slot on the target, so items taken out of the view are
                // removed from the target as well.
                target.getInventory().setItem(i, vi.getItem(i));
            }
        }

        // Sync armor + offhand (read from config)
        if (cs.contains(hs) && changed(vu, vi, hs)) target.getInventory().setHelmet(vi.getItem(hs));
        if (cs.contains(chs) && changed(vu, vi, chs)) target.getInventory().setChestplate(vi.getItem(chs));
        if (cs.contains(ls) && changed(vu, vi, ls)) target.getInventory().setLeggings(vi.getItem(ls));
        if (cs.contains(bts) && changed(vu, vi, bts)) target.getInventory().setBoots(vi.getItem(bts));
        // The offhand is given explicit AIR when the GUI slot is empty.
        if (cs.contains(os) && changed(vu, vi, os)) target.getInventory().setItemInOffHand(vi.getItem(os) != null ? vi.getItem(os) : new ItemStack(Material.AIR));
    }

    private void syncEc(Player viewer, Player target) {
        if (!isInGUI(viewer.getUniqueId())) return; // GUI already closed
        Inventory vi = viewer.getOpenInventory().getTopInventory();
        Set<Integer> cs = contentSlots.getOrDefault(viewer.getUniqueId(), Collections.emptySet());

        for (int i = 0; i < target.getEnderChest().getSize(); i++) {
            if (cs.contains(i) && changed(viewer.getUniqueId(), vi, i)) {
                target.getEnderChest().setItem(i, vi.getItem(i));
            }
        }
    }

    /**
     * Whether the viewer changed this view slot since it was opened or last copied back. A
     * changed slot counts as copied from then on.
     */
    private boolean changed(UUID viewer, Inventory vi, int slot) {
        ItemStack[] shown = shownItems.get(viewer);
        ItemStack now = vi.getItem(slot);
        if (Objects.equals(now, shown[slot])) return false;
        shown[slot] = now != null ? now.clone() : null;
        return true;
    }

    // ==================== Actions ====================

    private void doProfileAction(Player viewer, UUID tu, String action) {
        ConfigManager cm = plugin.getConfigManager();
        if (!isActionAllowed(action)) {
            viewer.sendMessage(cm.getMessage("general.feature-disabled"));
            return;
        }
        Player target = tu != null ? Bukkit.getPlayer(tu) : null;
        switch (action) {
            case "tp_join": tpJoin(viewer, tu); break;
            case "tp_leave": tpLeave(viewer, tu); break;
            case "view_inventory":
                if (target != null && target.isOnline()) openInventoryView(viewer, target);
                else viewer.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", ""));
                break;
            case "view_enderchest":
                if (target != null && target.isOnline()) openEnderchestView(viewer, target);
                else viewer.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", ""));
                break;
            case "view_sessions": openSessionHistory(viewer, tu, 1); break;
            case "open_admin":
                if (!viewer.hasPermission("dordavia.admin")) {
                    viewer.sendMessage(cm.getMessage("general.no-permission")); return;
                }
                openAdminPanel(viewer, tu); break;
            case "close": viewer.closeInventory(); break;
        }
    }

    private void tpJoin(Player v, UUID tu) {
        Map<String, Object> d = plugin.getPlayerDataManager().getData(tu);
        if (d != null && d.get("join_world") != null && !"".equals(d.get("join_world"))) {
            tpTo(v, d, "join_");
            v.sendMessage(plugin.getConfigManager().getMessage("actions.tp-join.success")
                    .replace("{target}", d.getOrDefault("name", "Unknown").toString()));
        } else {
            v.sendMessage(plugin.getConfigManager().getMessage("actions.tp-join.no-data")
                    .replace("{target}", ""));
        }
    }

    private void tpLeave(Player v, UUID tu) {
        Map<String, Object> d = plugin.getPlayerDataManager().getData(tu);
        if (d != null && d.get("leave_world") != null && !"".equals(d.get("leave_world"))) {
            tpTo(v, d, "leave_");
            v.sendMessage(plugin.getConfigManager().getMessage("actions.tp-leave.success")
                    .replace("{target}", d.getOrDefault("name", "Unknown").toString()));
        } else {
            v.sendMessage(plugin.getConfigManager().getMessage("actions.tp-leave.no-data")
                    .replace("{target}", ""));
        }
    }

    private void tpTo(Player v, Map<String, Object> d, String p) {
        World w = Bukkit.getWorld(d.getOrDefault(p + "world", "world").toString());
        // If the stored world is not loaded, the first loaded world is used instead.
        if (w == null) w = Bukkit.getWorlds().get(0);
        v.teleport(new Location(w, toDouble(d.get(p + "x")), toDouble(d.get(p + "y")), toDouble(d.get(p + "z")),
                toFloat(d.get(p + "yaw")), toFloat(d.get(p + "pitch"))));
    }

    private void tpSessionJoin(Player v, Map<String, Object> s) {
        World w = Bukkit.getWorld(s.getOrDefault("join_world", "world").toString());
        if (w == null) w = Bukkit.getWorlds().get(0);
        // Session records carry no yaw or pitch, so the viewer arrives facing yaw 0 and pitch 0.
        v.teleport(new Location(w, toDouble(s.get("join_x")), toDouble(s.get("join_y")), toDouble(s.get("join_z"))));
        v.sendMessage(plugin.getConfigManager().getMessage("actions.tp-join.success").replace("{target}", "session"));
    }

    private void tpSessionLeave(Player v, Map<String, Object> s) {
        World w = Bukkit.getWorld(s.getOrDefault("leave_world", "world").toString());
        if (w == null) w = Bukkit.getWorlds().get(0);
        v.teleport(new Location(w, toDouble(s.get("leave_x")), toDouble(s.get("leave_y")), toDouble(s.get("leave_z"))));
        v.sendMessage(plugin.getConfigManager().getMessage("actions.tp-leave.success").replace("{target}", "session"));
    }

    // ==================== Close Handler ====================

    /**
     * Handle inventory close. If an editable inventory (inventory/enderchest) is being closed,
     * sync all content slots to the target player.
     */
    public void handleClose(Player player) {
        UUID u = player.getUniqueId();

        // If player is switching between GUIs, don't clean up or save
        if (switching.contains(u)) {
            return;
        }

        String gui = openGUI.get(u);

        if (gui != null) {
            UUID tu = viewingProfile.get(u);

            // Sync content slots for editable GUIs on close
            if (tu != null && (gui.equals("inventory") || gui.equals("enderchest"))) {
                Player target = Bukkit.getPlayer(tu);
                if (target != null && target.isOnline()) {
                    // Only sync if editing was allowed
                    if (canEdit(player, gui)) {
                        Set<Integer> cs = contentSlots.getOrDefault(u, Collections.emptySet());
                        // This reads the viewer's current top inventory, so it must run while the
                        // closing view is still the open one. Edits are only written back if the
                        // target is online and the viewer may still edit.
                        Inventory vi = player.getOpenInventory().getTopInventory();

                        if (gui.equals("inventory")) {
                            FileConfiguration g = plugin.getConfigManager().getGuis();
                            int hs = g.getInt("inventory-view.armor-slots.helmet", 45);
                            int chs = g.getInt("inventory-view.armor-slots.chestplate", 46);
                            int ls = g.getInt("inventory-view.armor-slots.leggings", 47);
                            int bts = g.getInt("inventory-view.armor-slots.boots", 48);
                            int os = g.getInt("inventory-view.offhand-slot", 50);

                            // Sync main inventory (only the slots the viewer changed)
                            for (int i = 0; i < 36; i++) {
                                if (cs.contains(i) && changed(u, vi, i)) target.getInventory().setItem(i, vi.getItem(i));
                            }
                            // Sync armor + offhand (read from config)
                            if (cs.contains(hs) && changed(u, vi, hs)) target.getInventory().setHelmet(vi.getItem(hs));
                            if (cs.contains(chs) && changed(u, vi, chs)) target.getInventory().setChestplate(vi.getItem(chs));
                            if (cs.contains(ls) && changed(u, vi, ls)) target.getInventory().setLeggings(vi.getItem(ls));
                            if (cs.contains(bts) && changed(u, vi, bts)) target.getInventory().setBoots(vi.getItem(bts));
                            if (cs.contains(os) && changed(u, vi, os)) target.getInventory().setItemInOffHand(vi.getItem(os) != null ? vi.getItem(os) : new ItemStack(Material.AIR));
                        } else {
                            // Sync enderchest
                            for (int i = 0; i < target.getEnderChest().getSize(); i++) {
                                if (cs.contains(i) && changed(u, vi, i)) target.getEnderChest().setItem(i, vi.getItem(i));
                            }
                        }
                    }
                }
            }
        }

        // Clean up state (only when truly closing, not transitioning)
        viewingProfile.remove(u);
        openGUI.remove(u);
        sessionPage.remove(u);
        pendingAction.remove(u);
        uiSlots.remove(u);
        contentSlots.remove(u);
        ecBackSlot.remove(u);
        shownItems.remove(u);
    }

    // ==================== Replacements ====================

    public String replacePlaceholders(String text, Map<String, Object> data) {
        // A null text yields an empty string. Null data returns the text with no placeholders
        // replaced.
        if (text == null || data == null) return text != null ? text : "";
        // A new formatter is built for each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat(plugin.getConfigManager().getDateFormat());
        sdf.setTimeZone(TimeZone.getTimeZone(plugin.getConfigManager().getTimezone()));
        String r = text;
        r = r.replace("{player}", data.getOrDefault("name", "Unknown").toString());
        r = r.replace("{ip}", data.getOrDefault("ip", "N/A").toString());
        long jt = toLong(data.get("last_join")), lt = toLong(data.get("last_leave")), fj = toLong(data.get("first_join"));
        r = r.replace("{join_time}", jt > 0 ? sdf.format(new Date(jt)) : "N/A");
        r = r.replace("{leave_time}", lt > 0 ? sdf.format(new Date(lt)) : "N/A");
        r = r.replace("{first_join}", fj > 0 ? sdf.format(new Date(fj)) : "N/A");
        // {last_join} resolves to the same value as {join_time}.
        r = r.replace("{last_join}", jt > 0 ? sdf.format(new Date(jt)) : "N/A");
        r = r.replace("{join_location}", formatLocation(data, "join_"));
        r = r.replace("{leave_location}", formatLocation(data, "leave_"));
        r = r.replace("{world}", data.getOrDefault("join_world", "N/A").toString());
        int k = toInt(data.get("kills")), d = toInt(data.get("deaths"));
        r = r.replace("{kills}", String.valueOf(k));
        r = r.replace("{deaths}", String.valueOf(d));
        // Worked values: 10 kills and 4 deaths give "2.50"; with 0 deaths the kill count is shown
        // as is, so 7 gives "7.00". The decimal separator follows the JVM default locale.
        r = r.replace("{kdr}", String.format("%.2f", d > 0 ? (double) k / d : (double) k));
        r = r.replace("{total_joins}", String.valueOf(toInt(data.get("total_joins"))));
        r = r.replace("{playtime}", Utils.formatDuration(toLong(data.get("playtime"))));
        // Live placeholders come from the player whose name is exactly the stored one. When that
        // player is not online, they all become "N/A".
        Player op = Bukkit.getPlayerExact(data.getOrDefault("name", "").toString());
        boolean on = op != null && op.isOnline();
        r = r.replace("{online_status}", on ? "&a● Online" : "&c● Offline");
        if (on) {
            r = r.replace("{gamemode}", op.getGameMode().name());
            r = r.replace("{health}", String.format("%.1f", op.getHealth()));
            r = r.replace("{food}", String.valueOf(op.getFoodLevel()));
            r = r.replace("{level}", String.valueOf(op.getLevel()));
            // getExp is progress toward the next level, from 0 to 1. For example, 0.45 is shown as
            // "45%".
            r = r.replace("{exp}", String.format("%.0f%%", op.getExp() * 100));
        } else {
            r = r.replace("{gamemode}", "N/A").replace("{health}", "N/A").replace("{food}", "N/A").replace("{level}", "N/A").replace("{exp}", "N/A");
        }
        return r;
    }

    private String replaceSessionPlaceholders(String text, Map<String, Object> s, int num) {
        if (text == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat(plugin.getConfigManager().getDateFormat());
        sdf.setTimeZone(TimeZone.getTimeZone(plugin.getConfigManager().getTimezone()));
        String r = text.replace("{number}", String.valueOf(num));
        long jt = toLong(s.get("join_time")), lt = toLong(s.get("leave_time"));
        r = r.replace("{join_time}", jt > 0 ? sdf.format(new Date(jt)) : "N/A");
        r = r.replace("{leave_time}", lt > 0 ? sdf.format(new Date(lt)) : "N/A");
        // A duration is shown only if the join is set and the leave comes after it. A session with
        // no leave time shows "N/A".
        r = r.replace("{duration}", (lt > jt && jt > 0) ? Utils.formatDuration(lt - jt) : "N/A");
        r = r.replace("{join_location}", formatLocation(s, "join_"));
        r = r.replace("{leave_location}", formatLocation(s, "leave_"));
        r = r.replace("{world}", s.getOrDefault("join_world", "N/A").toString());
        r = r.replace("{ip}", s.getOrDefault("ip", "N/A").toString());
        return r;
    }

    private String formatLocation(Map<String, Object> d, String p) {
        // With no stored x or an empty stored world (the database's form of none) the location is
        // "N/A". Otherwise it reads like "12.0, 64.0, -30.5 (world)".
        if (d.get(p + "x") == null || "".equals(d.get(p + "world"))) return "N/A";
        return String.format("%.1f, %.1f, %.1f (%s)", toDouble(d.get(p + "x")), toDouble(d.get(p + "y")), toDouble(d.get(p + "z")),
                d.getOrDefault(p + "world", "world"));
    }

    // ==================== Public Accessors ====================

    public boolean isInGUI(UUID u) { return openGUI.containsKey(u); }
    public String getGUIType(UUID u) { return openGUI.get(u); }

    public ItemStack buildItem(Material m, String name, List<String> lore) {
        ItemStack i = new ItemStack(m);
        ItemMeta meta = i.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Utils.color(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> cl = new ArrayList<>();
                for (String l : lore) cl.add(Utils.color(l));
                meta.setLore(cl);
            }
            i.setItemMeta(meta);
        }
        return i;
    }

    public ItemStack buildSkull(String pn, String name, List<String> lore) {
        ItemStack i = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) i.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(pn));
            meta.setDisplayName(Utils.color(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> cl = new ArrayList<>();
                for (String l : lore) cl.add(Utils.color(l));
                meta.setLore(cl);
            }
            i.setItemMeta(meta);
        }
        return i;
    }

    private Material parseMaterial(String s) {
        // Names are upper-cased before lookup. An unknown or null name falls back to STONE instead
        // of throwing.
        try { return Material.valueOf(s.toUpperCase()); } catch (Exception e) { return Material.STONE; }
    }

    /**
     * Missing or non-numeric values become 0, so a location with no stored coordinates teleports
     * to 0.
     */
    private double toDouble(Object v) { return v instanceof Number ? ((Number) v).doubleValue() : 0; }
    private float toFloat(Object v) { return v instanceof Number ? ((Number) v).floatValue() : 0; }
    private long toLong(Object v) { return v instanceof Number ? ((Number) v).longValue() : 0; }
    private int toInt(Object v) { return v instanceof Number ? ((Number) v).intValue() : 0; }
}
