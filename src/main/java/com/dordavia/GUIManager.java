/*
 * Builds chest-style menus from the GUI configuration and routes what viewers do in them: a player
 * profile, paged session history, live copies of an online player's inventory and ender chest, an
 * admin panel, a confirmation screen and a config toggle screen. Per-viewer maps record which menu
 * is open, which player it concerns, and which top-inventory slots are buttons or editable
 * mirrors. Every open method puts the viewer in switching while it replaces the open inventory, so
 * the close event that the replacement fires makes handleClose return without clearing state. The
 * inventory and ender chest views snapshot what they show, then copy only changed slots back to
 * the target one tick after a click or drag, and again on close. Clicks on the profile and admin
 * panel lead to actions, confirmations, other menus or the admin action manager.
 */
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

    /**
     * Source of the config manager, player data, database, scheduler and admin action manager used
     * by every menu.
     */
    private final DordaVia plugin;

    // Per-viewer state
    private final Map<UUID, UUID> viewingProfile = new ConcurrentHashMap<>();
    /**
     * Key of the menu the viewer has open: "profile", "sessions", "inventory", "enderchest",
     * "confirm", "admin" or "admin-config". A viewer counts as in a GUI exactly while a key is
     * present, and handleClick ignores viewers without one.
     */
    private final Map<UUID, String> openGUI = new ConcurrentHashMap<>();
    /**
     * Page number, starting at 1, of the session history the viewer last opened. The click handler
     * reloads this page to map a clicked slot to a session.
     */
    private final Map<UUID, Integer> sessionPage = new ConcurrentHashMap<>();
    /**
     * Action name waiting for the viewer to confirm. It is removed on confirm, on cancel and on a
     * real close, so a second confirm click finds nothing.
     */
    private final Map<UUID, String> pendingAction = new ConcurrentHashMap<>();

    // Per-viewer slot tracking
    private final Map<UUID, Set<Integer>> uiSlots = new ConcurrentHashMap<>();      // Protected slots
    /**
     * Raw slot indexes of the top inventory whose items stand for the target's own slots. Only
     * these are copied back, and drags may land only on them.
     */
    private final Map<UUID, Set<Integer>> contentSlots = new ConcurrentHashMap<>(); // Editable slots
    /**
     * Set only for the ender chest view, because its back button slot depends on the ender chest
     * size. The other views store -1, which removes the entry.
     */
    private final Map<UUID, Integer> ecBackSlot = new ConcurrentHashMap<>();        // EC back button slot per viewer
    /**
     * What each slot of an inventory or ender chest view held when it was opened or last copied
     * back, so only the slots the viewer changed are written into the target.
     */
    private final Map<UUID, ItemStack[]> shownItems = new ConcurrentHashMap<>();

    // Track viewers who are switching GUIs (prevents save on close during transition)
    private final Set<UUID> switching = ConcurrentHashMap.newKeySet();

    /**
     * The plugin is kept for the lifetime of the manager. No state is loaded here. Every
     * per-viewer map fills as menus open.
     */
    public GUIManager(DordaVia plugin) {
        this.plugin = plugin;
    }

    // ==================== Feature Visibility Helpers ====================

    private boolean isActionAllowed(String action) {
        // An item with no action is only decoration, so it is always shown.
        if (action == null || action.isEmpty()) return true;
        // Navigation actions depend on no feature flag or admin-action flag.
        if (action.equals("close") || action.equals("back_profile") || action.equals("open_admin")) return true;

        // Most actions need an admin-action flag. Those tied to tracked data also need the
        // matching feature flag, so "tp_join", for example, is allowed only when both
        // "tp-to-join-location" and "tp-join" are enabled.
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
            // The four gamemode actions share the single "gamemode" flag.
            case "gamemode_survival": case "gamemode_creative":
            case "gamemode_adventure": case "gamemode_spectator":
                return cm.isAdminActionEnabled("gamemode");
            case "fly": return cm.isAdminActionEnabled("fly");
            case "god": return cm.isAdminActionEnabled("god");
            case "vanish": return cm.isAdminActionEnabled("vanish");
            // Names not listed here, such as page navigation, are allowed.
            default: return true;
        }
    }

    /**
     * Keyed on the item's config key, not on its action. It hides profile items whose data the
     * server does not collect, so "stats" stays visible while either kills or deaths are tracked.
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
            // Item keys not listed here are always visible.
            default: return true;
        }
    }

    /**
     * Editing needs both the config switch, which defaults to true, and the viewer's permission
     * for that view. Any other view type is never editable.
     */
    private boolean canEdit(Player viewer, String type) {
        ConfigManager cm = plugin.getConfigManager();
        if (type.equals("inventory")) {
            // With the switch on but without "dordavia.action.inventory", the view still opens,
            // but every top-inventory click is cancelled.
            return cm.getConfig().getBoolean("admin-actions.inventory.allow-edit", true)
                    && viewer.hasPermission("dordavia.action.inventory");
        } else if (type.equals("enderchest")) {
            return cm.getConfig().getBoolean("admin-actions.enderchest.allow-edit", true)
                    && viewer.hasPermission("dordavia.action.enderchest");
        }
        // Used only for "inventory" and "enderchest". Any other type ends here.
        return false;
    }

    // ==================== Open GUIs ====================

    public void openProfile(Player viewer, UUID targetUUID) {
        // The viewer stays in switching for the whole data fetch. Any close event during that
        // time, including one the viewer causes, leaves the stored state untouched.
        switching.add(viewer.getUniqueId());

        // The menu is built and opened inside the data callback, so the previous screen stays open
        // until the data arrives.
        plugin.getPlayerDataManager().getDataAsync(targetUUID, data -> {
            // With no stored data there is no name to show, so the message shows the raw UUID, and
            // switching is cleared because no inventory will open.
            if (data == null || data.isEmpty()) {
                switching.remove(viewer.getUniqueId());
                viewer.sendMessage(plugin.getConfigManager().getMessage("profile.no-data")
                        .replace("{player}", targetUUID.toString()));
                return;
            }

            FileConfiguration g = plugin.getConfigManager().getGuis();
            // The title goes through the same placeholder replacement as the item text, so it can
            // show, for example, the target's name.
            String title = Utils.color(replacePlaceholders(g.getString("profile.title", "&0Profile"), data));
            int size = g.getInt("profile.size", 54);
            Inventory inv = Bukkit.createInventory(null, size, title);

            // The filler covers every slot first, and configured items then overwrite their own
            // slots.
            if (g.getBoolean("profile.fill.enabled", true)) {
                ItemStack fill = buildItem(parseMaterial(g.getString("profile.fill.material", "BLACK_STAINED_GLASS_PANE")),
                        g.getString("profile.fill.name", " "), null);
                for (int i = 0; i < size; i++) inv.setItem(i, fill);
            }

            ConfigurationSection items = g.getConfigurationSection("profile.items");
            if (items != null) {
                // Items are placed in key order, so a later key with the same slot replaces an
                // earlier one.
                for (String key : items.getKeys(false)) {
                    ConfigurationSection s = items.getConfigurationSection(key);
                    if (s == null) continue;

                    // An item is skipped when the viewer lacks its permission, when its feature is
                    // off, or when its action is disabled. The click handler repeats the
                    // permission and action checks, because it matches by slot alone.
                    String perm = s.getString("permission", null);
                    if (perm != null && !viewer.hasPermission(perm)) continue;
                    if (!isProfileItemVisible(key)) continue;
                    String action = s.getString("action", "");
                    if (!action.isEmpty() && !isActionAllowed(action)) continue;

                    // A missing slot defaults to 0, which the click handler matches the same way.
                    int slot = s.getInt("slot", 0);
                    Material mat = parseMaterial(s.getString("material", "STONE"));
                    String name = replacePlaceholders(s.getString("name", ""), data);
                    List<String> lore = new ArrayList<>();
                    if (s.contains("lore")) {
                        for (String l : s.getStringList("lore")) lore.add(replacePlaceholders(l, data));
                    }

                    // A head shows the target's skin only when the item has a "player" key. It
                    // uses the stored name, or "Steve" when none is stored.
                    if (mat == Material.PLAYER_HEAD && s.contains("player")) {
                        inv.setItem(slot, buildSkull(data.getOrDefault("name", "Steve").toString(), name, lore));
                    } else {
                        inv.setItem(slot, buildItem(mat, name, lore));
                    }
                }
            }

            // Passing null slot sets and -1 clears any button and content tracking left over from
            // an editable view.
            setState(viewer.getUniqueId(), targetUUID, "profile", null, null, -1);
            // The viewer leaves switching only after the new inventory is open, so the close of
            // the previous menu is ignored.
            viewer.openInventory(inv);
            switching.remove(viewer.getUniqueId());
        });
    }

    public void openSessionHistory(Player viewer, UUID targetUUID, int page) {
        // The viewer is marked before the async load, because the previous menu stays open until
        // the main-thread task replaces it.
        switching.add(viewer.getUniqueId());

        // The session queries run off the main thread. Only the inventory work returns to it
        // below.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Slots 0 to 44 hold sessions, which leaves the last row for navigation. The click
            // handler assumes the same 45 per page. For example, 100 sessions give ceil(100 / 45)
            // = 3 pages, and with no sessions the count is still 1 page.
            int perPage = 45;
            List<Map<String, Object>> sessions = plugin.getDatabaseManager().loadSessions(targetUUID.toString(), page, perPage);
            int total = plugin.getDatabaseManager().getSessionCount(targetUUID.toString());
            int totalPages = Math.max(1, (int) Math.ceil((double) total / perPage));
            // This data may be null. replacePlaceholders then returns the title unchanged.
            Map<String, Object> data = plugin.getPlayerDataManager().getData(targetUUID);

            // Bukkit inventories must be created and opened on the main thread, so the building
            // happens in this scheduled task.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                FileConfiguration g = plugin.getConfigManager().getGuis();
                String title = Utils.color(replacePlaceholders(g.getString("session-history.title", "&0Sessions"), data));
                int size = g.getInt("session-history.size", 54);
                Inventory inv = Bukkit.createInventory(null, size, title);

                if (g.getBoolean("session-history.fill.enabled", true)) {
                    ItemStack fill = buildItem(parseMaterial(g.getString("session-history.fill.material", "GRAY_STAINED_GLASS_PANE")),
                            g.getString("session-history.fill.name", " "), null);
                    for (int i = 0; i < size; i++) inv.setItem(i, fill);
                }

                ConfigurationSection sessionItem = g.getConfigurationSection("session-history.session-item");
                int slot = 0;
                // Sessions are numbered across pages. On page 3 the first item shows number (3 -
                // 1) * 45 + 1 = 91.
                int num = (page - 1) * perPage + 1;
                for (Map<String, Object> s : sessions) {
                    // Stops at 45 even if the query returned more, so sessions never overwrite the
                    // navigation row.
                    if (slot >= perPage) break;
                    Material mat = parseMaterial(sessionItem.getString("material", "PAPER"));
                    String name = replaceSessionPlaceholders(sessionItem.getString("name", "Session"), s, num);
                    List<String> lore = new ArrayList<>();
                    for (String l : sessionItem.getStringList("lore")) lore.add(replaceSessionPlaceholders(l, s, num));
                    inv.setItem(slot, buildItem(mat, name, lore));
                    slot++;
                    num++;
                }

                // Navigation items get only the page placeholders, not the player placeholders.
                ConfigurationSection navItems = g.getConfigurationSection("session-history.items");
                if (navItems != null) {
                    for (String key : navItems.getKeys(false)) {
                        ConfigurationSection sec = navItems.getConfigurationSection(key);
                        if (sec == null) continue;
                        int navSlot = sec.getInt("slot", 0);
                        String navName = sec.getString("name", "").replace("{current_page}", String.valueOf(page)).replace("{total_pages}", String.valueOf(totalPages));
                        List<String> navLore = new ArrayList<>();
                        for (String l : sec.getStringList("lore")) navLore.add(l.replace("{current_page}", String.valueOf(page)).replace("{total_pages}", String.valueOf(totalPages)));
                        inv.setItem(navSlot, buildItem(parseMaterial(sec.getString("material", "ARROW")), navName, navLore));
                    }
                }

                setState(viewer.getUniqueId(), targetUUID, "sessions", null, null, -1);
                // Stored after setState. The click handler and the page buttons read it to know
                // which page is shown.
                sessionPage.put(viewer.getUniqueId(), page);
                viewer.openInventory(inv);
                switching.remove(viewer.getUniqueId());
            });
        });
    }

    public void openInventoryView(Player viewer, Player target) {
        // Unlike profile loading, this view is built synchronously from the online target, so
        // switching is set and cleared within this call.
        switching.add(viewer.getUniqueId());

        FileConfiguration g = plugin.getConfigManager().getGuis();
        Map<String, Object> data = new HashMap<>();
        data.put("name", target.getName());

        String title = Utils.color(replacePlaceholders(g.getString("inventory-view.title", "&0Inventory"), data));
        int size = g.getInt("inventory-view.size", 54);
        Inventory inv = Bukkit.createInventory(null, size, title);

        Set<Integer> ui = new HashSet<>();
        Set<Integer> content = new HashSet<>();

        // Armor/offhand slots — read from config
        int helmetSlot = g.getInt("inventory-view.armor-slots.helmet", 45);
        int chestplateSlot = g.getInt("inventory-view.armor-slots.chestplate", 46);
        int leggingsSlot = g.getInt("inventory-view.armor-slots.leggings", 47);
        int bootsSlot = g.getInt("inventory-view.armor-slots.boots", 48);
        // With the defaults, armor takes slots 45 to 48 and the offhand slot 50 of a 54-slot view.
        // These keys are read again with the same defaults when items are copied back, so both
        // places must agree.
        int offhandSlot = g.getInt("inventory-view.offhand-slot", 50);

        // Editable slots: main inventory
        for (int i = 0; i < 36; i++) content.add(i);
        // Editable: armor slots + offhand (read from config)
        content.add(helmetSlot); content.add(chestplateSlot); content.add(leggingsSlot); content.add(bootsSlot); content.add(offhandSlot);

        // Fill main inventory (0-35)
        ItemStack[] contents = target.getInventory().getStorageContents();
        // Storage contents index i is the same index that PlayerInventory.setItem uses, so view
        // slot i maps back to target slot i. Items are cloned, so editing the view never touches
        // the target's stacks directly.
        for (int i = 0; i < Math.min(36, contents.length); i++) {
            inv.setItem(i, contents[i] != null ? contents[i].clone() : null);
        }
        // Fill armor
        ItemStack[] armor = target.getInventory().getArmorContents();
        // Bukkit orders armor contents boots, leggings, chestplate, helmet, so index 3 is the
        // helmet and index 0 the boots.
        if (armor.length > 3 && armor[3] != null) inv.setItem(helmetSlot, armor[3].clone());
        if (armor.length > 2 && armor[2] != null) inv.setItem(chestplateSlot, armor[2].clone());
        if (armor.length > 1 && armor[1] != null) inv.setItem(leggingsSlot, armor[1].clone());
        if (armor.length > 0 && armor[0] != null) inv.setItem(bootsSlot, armor[0].clone());
        ItemStack offhand = target.getInventory().getItemInOffHand();
        // An empty offhand is left as an empty view slot instead of holding an AIR stack.
        if (offhand.getType() != Material.AIR) inv.setItem(offhandSlot, offhand.clone());

        // Back button — read from config
        ConfigurationSection backButton = g.getConfigurationSection("inventory-view.back-button");
        // The back button wins over any content slot it overlaps: that slot leaves the content set
        // and is no longer copied back.
        if (backButton != null) {
            int backSlot = backButton.getInt("slot", 53);
            content.remove(backSlot); // Protect this slot
            inv.setItem(backSlot, buildItem(parseMaterial(backButton.getString("material", "ARROW")), backButton.getString("name", "&7Back"), backButton.getStringList("lore")));
            ui.add(backSlot);
        }

        // Info button — read from config
        ConfigurationSection infoButton = g.getConfigurationSection("inventory-view.info-button");
        // Lines are added to the lore only when this section exists. The info item is protected
        // like the back button and removed from content.
        if (infoButton != null) {
            int infoSlot = infoButton.getInt("slot", 49);
            content.remove(infoSlot); // Protect
            List<String> infoLore = new ArrayList<>();
            for (String l : infoButton.getStringList("lore")) infoLore.add(l.replace("{player}", target.getName()));
            inv.setItem(infoSlot, buildItem(parseMaterial(infoButton.getString("material", "BOOK")), infoButton.getString("name", "Info").replace("{player}", target.getName()), infoLore));
            ui.add(infoSlot);
        }

        // Protect all remaining slots from 36 on with UI barriers
        for (int i = 36; i < size; i++) {
            // Every slot from 36 up that is neither an armor, offhand or button slot becomes a
            // filler pane in ui. Slots below 36 that a button took are already in ui.
            if (!content.contains(i) && !ui.contains(i)) {
                inv.setItem(i, buildItem(Material.GRAY_STAINED_GLASS_PANE, " ", null));
                ui.add(i);
            }
        }

        // The ui and content sets are stored per viewer and used by the click, drag, copy-back and
        // close code.
        setState(viewer.getUniqueId(), target.getUniqueId(), "inventory", ui, content, -1);
        // The snapshot is taken after every item and button is in place, and each stack is cloned,
        // so later clicks that change the view are detected as differences.
        shownItems.put(viewer.getUniqueId(), Arrays.stream(inv.getContents()).map(i -> i != null ? i.clone() : null).toArray(ItemStack[]::new));
        viewer.openInventory(inv);
        switching.remove(viewer.getUniqueId());
    }

    public void openEnderchestView(Player viewer, Player target) {
        // Built synchronously from the online target, like the inventory view.
        switching.add(viewer.getUniqueId());

        FileConfiguration g = plugin.getConfigManager().getGuis();
        Map<String, Object> data = new HashMap<>();
        data.put("name", target.getName());

        String title = Utils.color(replacePlaceholders(g.getString("enderchest-view.title", "&0Ender Chest"), data));
        int ecSize = target.getEnderChest().getSize();

        // Calculate GUI size: enough to fit EC contents + 1 row for UI
        int rows = (int) Math.ceil(ecSize / 9.0);
        // One row more than the ender chest needs, kept between 18 and 54 slots. A 27-slot ender
        // chest gives 3 rows, so (3 + 1) * 9 = 36 slots. A 54-slot one gives 63, limited to 54, so
        // no spare row is left.
        int size = Math.min(54, Math.max(18, (rows + 1) * 9)); // At least 2 rows

        Inventory inv = Bukkit.createInventory(null, size, title);

        Set<Integer> ui = new HashSet<>();
        Set<Integer> content = new HashSet<>();

        // Fill ALL EC slots (0 to ecSize-1)
        ItemStack[] ec = target.getEnderChest().getContents();
        // View slot i mirrors ender chest slot i, which copying back relies on. The loop stops at
        // the view size when the ender chest is larger.
        for (int i = 0; i < ecSize && i < size; i++) {
            content.add(i);
            inv.setItem(i, i < ec.length && ec[i] != null ? ec[i].clone() : null);
        }

        // Back button defaults to the last slot of the GUI
        int backSlot = size - 1;

        // backSlot already holds the last slot. With no back-button section it stays there, is
        // filled with a pane below, and is still stored for the click handler, which then leads
        // back to the profile from that pane.
        ConfigurationSection backButton = g.getConfigurationSection("enderchest-view.back-button");
        if (backButton != null) {
            // Use the configured slot if it fits and is not an EC slot
            int preferred = backButton.getInt("slot", size - 1);
            // A configured slot is used only if it lies inside the view and is not an ender chest
            // slot. Otherwise the last slot is used. With a 54-slot ender chest that last slot is
            // an ender chest slot, so it is removed from content and shows the button instead.
            if (preferred < size && !content.contains(preferred)) {
                backSlot = preferred;
            }
            // Otherwise keep the last slot
            content.remove(backSlot); // Protect — back button is NOT editable
            // The button overwrites whatever item the loop above put in this slot.
            inv.setItem(backSlot, buildItem(parseMaterial(backButton.getString("material", "ARROW")), backButton.getString("name", "&7Back"), backButton.getStringList("lore")));
            ui.add(backSlot);
        }

        // Fill any remaining empty slots that are NOT content or UI
        for (int i = ecSize; i < size; i++) {
            // Only slots past the ender chest are filled, so empty ender chest slots stay empty
            // and can take items.
            if (!ui.contains(i) && !content.contains(i)) {
                inv.setItem(i, buildItem(Material.GRAY_STAINED_GLASS_PANE, " ", null));
                ui.add(i);
            }
        }

        // The back slot is stored because it can vary between viewers, whereas the inventory view
        // reads it from config on each click.
        setState(viewer.getUniqueId(), target.getUniqueId(), "enderchest", ui, content, backSlot);
        // Same cloned snapshot as in the inventory view. It is the baseline for the changed-slot
        // checks.
        shownItems.put(viewer.getUniqueId(), Arrays.stream(inv.getContents()).map(i -> i != null ? i.clone() : null).toArray(ItemStack[]::new));
        viewer.openInventory(inv);
        switching.remove(viewer.getUniqueId());
    }

    public void openConfirmation(Player viewer, UUID targetUUID, String action) {
        switching.add(viewer.getUniqueId());

        FileConfiguration g = plugin.getConfigManager().getGuis();
        // Read synchronously, and unlike the panels this view opens even without data, naming the
        // target "Unknown".
        Map<String, Object> data = plugin.getPlayerDataManager().getData(targetUUID);
        String playerName = data != null ? data.getOrDefault("name", "Unknown").toString() : "Unknown";

        // The raw action key, with its underscores, appears in {action}.
        String title = Utils.color(g.getString("confirmation.title", "&4Confirm")
                .replace("{action}", action).replace("{player}", playerName));
        int size = g.getInt("confirmation.size", 27);
        Inventory inv = Bukkit.createInventory(null, size, title);

        // Filler first, then the configured confirm and cancel items overwrite their slots.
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
                String name = sec.getString("name", "").replace("{action}", action).replace("{player}", playerName);
                List<String> lore = new ArrayList<>();
                for (String l : sec.getStringList("lore")) lore.add(l.replace("{action}", action).replace("{player}", playerName));
                // Any head item here shows the target's skin. Unlike the profile and admin panel,
                // no "player" key is needed.
                if (mat == Material.PLAYER_HEAD) {
                    inv.setItem(slot, buildSkull(playerName, name, lore));
                } else {
                    inv.setItem(slot, buildItem(mat, name, lore));
                }
            }
        }

        // setState leaves pendingAction alone, so the action is stored right after it. The confirm
        // click reads it from there.
        setState(viewer.getUniqueId(), targetUUID, "confirm", null, null, -1);
        pendingAction.put(viewer.getUniqueId(), action);
        viewer.openInventory(inv);
        switching.remove(viewer.getUniqueId());
    }

    public void openAdminPanel(Player viewer, UUID targetUUID) {
        switching.add(viewer.getUniqueId());

        // Loaded synchronously, unlike the async load in openProfile.
        Map<String, Object> data = plugin.getPlayerDataManager().getData(targetUUID);
        // Without data no panel opens, and switching is cleared so the next close is handled
        // normally.
        if (data == null || data.isEmpty()) {
            switching.remove(viewer.getUniqueId());
            viewer.sendMessage(plugin.getConfigManager().getMessage("profile.no-data"));
            return;
        }

        FileConfiguration g = plugin.getConfigManager().getGuis();
        String title = Utils.color(replacePlaceholders(g.getString("admin-panel.title", "&4Admin"), data));
        int size = g.getInt("admin-panel.size", 54);
        Inventory inv = Bukkit.createInventory(null, size, title);

        // The admin panel follows the profile layout rules, with a red filler by default.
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
                // Same filters as the profile except feature visibility: only the item permission
                // and the action flags can hide an item.
                String perm = sec.getString("permission", null);
                if (perm != null && !viewer.hasPermission(perm)) continue;
                String action = sec.getString("action", "");
                if (!action.isEmpty() && !isActionAllowed(action)) continue;
                int slot = sec.getInt("slot", 0);
                Material mat = parseMaterial(sec.getString("material", "STONE"));
                String name = replacePlaceholders(sec.getString("name", ""), data);
                List<String> lore = new ArrayList<>();
                for (String l : sec.getStringList("lore")) lore.add(replacePlaceholders(l, data));
                // A head shows the target only when a "player" key is present, falling back to
                // "Steve".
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
        // This screen has no target player, so only the menu key is recorded. viewingProfile is
        // left as it was.
        switching.add(viewer.getUniqueId());

        FileConfiguration g = plugin.getConfigManager().getGuis();
        // The title gets no placeholders, since there is no player data here.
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
                String configKey = sec.getString("config-key", null);

                if (configKey != null) {
                    // Missing keys count as enabled, matching the default the toggle click reads
                    // before flipping.
                    boolean enabled = plugin.getConfigManager().getConfig().getBoolean(configKey, true);
                    // The icon shows the current state: "material-enabled" when on,
                    // "material-disabled" when off, falling back to STONE.
                    Material mat = parseMaterial(sec.getString(enabled ? "material-enabled" : "material-disabled", "STONE"));
                    List<String> lore = new ArrayList<>();
                    // {status} carries colour codes, which buildItem translates with the rest of
                    // the lore.
                    for (String l : sec.getStringList("lore")) lore.add(l.replace("{status}", enabled ? "&aEnabled" : "&cDisabled"));
                    inv.setItem(slot, buildItem(mat, sec.getString("name", "Toggle"), lore));
                } else {
                    String act = sec.getString("action", null);
                    if (act != null) {
                        inv.setItem(slot, buildItem(parseMaterial(sec.getString("material", "STONE")), sec.getString("name", ""), sec.getStringList("lore")));
                    }
                }
            }
        }

        // setState is not used here because there is no target. The slot maps are cleared directly
        // so that no editable-view tracking survives.
        openGUI.put(viewer.getUniqueId(), "admin-config");
        uiSlots.remove(viewer.getUniqueId());
        contentSlots.remove(viewer.getUniqueId());
        ecBackSlot.remove(viewer.getUniqueId());
        viewer.openInventory(inv);
        switching.remove(viewer.getUniqueId());
    }

    // ==================== State Management ====================

    private void setState(UUID viewer, UUID target, String gui, Set<Integer> ui, Set<Integer> content, int ecBack) {
        // A null target leaves the previous target in place.
        if (target != null) viewingProfile.put(viewer, target);
        openGUI.put(viewer, gui);
        if (ui != null) uiSlots.put(viewer, ui); else uiSlots.remove(viewer);
        if (content != null) contentSlots.put(viewer, content); else contentSlots.remove(viewer);
        // Any negative back slot, as every non-ender-chest view passes -1, removes the entry.
        if (ecBack >= 0) ecBackSlot.put(viewer, ecBack); else ecBackSlot.remove(viewer);
    }

    // ==================== Click Handler ====================

    public void handleClick(InventoryClickEvent e) {
        // Clicks in an inventory can only come from players, so the cast holds for the events this
        // is given.
        Player viewer = (Player) e.getWhoClicked();
        UUID viewerUUID = viewer.getUniqueId();
        String gui = openGUI.get(viewerUUID);
        // Inventories this manager did not open are left to other listeners.
        if (gui == null) return;

        UUID targetUUID = viewingProfile.get(viewerUUID);
        // Raw slots below the top inventory size are in the menu. Larger ones are in the viewer's
        // own inventory, and a negative value is a click outside the window.
        int slot = e.getRawSlot();
        int topSize = e.getView().getTopInventory().getSize();

        FileConfiguration g = plugin.getConfigManager().getGuis();

        switch (gui) {
            case "profile": {
                // The event is cancelled before any lookup, so nothing can be taken from the
                // profile even when the slot has no item.
                e.setCancelled(true);
                if (slot < 0 || slot >= topSize) return;
                ConfigurationSection items = g.getConfigurationSection("profile.items");
                if (items == null) return;
                for (String key : items.getKeys(false)) {
                    ConfigurationSection sec = items.getConfigurationSection(key);
                    // getInt without a default returns 0 for an item without a slot, so such items
                    // answer clicks on slot 0, the same slot they were drawn in.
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
                        // Items without an action ignore the click.
                        if (!act.isEmpty()) doProfileAction(viewer, targetUUID, act);
                        return;
                    }
                }
                break;
            }
            case "admin": {
                // Everything in the admin panel is a button, so the event is always cancelled.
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
                        // Decoration items do nothing when clicked.
                        if (act.isEmpty()) return;
                        // Re-checked here because the slot lookup also finds items that were
                        // hidden when the panel was built.
                        if (!isActionAllowed(act)) {
                            viewer.sendMessage(plugin.getConfigManager().getMessage("general.feature-disabled"));
                            return;
                        }
                        // Navigation actions are handled here and never ask for confirmation.
                        if (act.equals("back_profile")) { openProfile(viewer, targetUUID); return; }
                        if (act.equals("close")) { viewer.closeInventory(); return; }

                        String configKey = act.replace("_", "-");
                        if (act.startsWith("gamemode_")) configKey = "gamemode";
                        if (act.startsWith("view_")) configKey = act.substring(5);

                        // The original action name (with underscores) is passed on. Only the
                        // config lookup uses the dashed key, e.g. "tp_join" becomes "tp-join",
                        // every gamemode_* becomes "gamemode" and view_inventory "inventory".
                        if (plugin.getConfigManager().isConfirmRequired(configKey)) {
                            openConfirmation(viewer, targetUUID, act);
                        } else {
                            // Without a required confirmation the action runs at once with the
                            // underscored name.
                            plugin.getAdminGUIManager().executeAction(viewer, targetUUID, act);
                        }
                        return;
                    }
                }
                break;
            }
            case "admin-config": {
                // The config screen holds only buttons, so all clicks are cancelled.
                e.setCancelled(true);
                if (slot < 0 || slot >= topSize) return;
                ConfigurationSection items = g.getConfigurationSection("admin-config.items");
                if (items == null) return;
                for (String key : items.getKeys(false)) {
                    ConfigurationSection sec = items.getConfigurationSection(key);
                    // The first item configured on the clicked slot wins. The others are ignored.
                    if (sec == null || sec.getInt("slot") != slot) continue;
                    String configKey = sec.getString("config-key", null);
                    String act = sec.getString("action", null);
                    if (configKey != null) {
                        boolean cur = plugin.getConfigManager().getConfig().getBoolean(configKey, true);
                        // Flips the stored boolean, reading a missing key as true, so the first
                        // click on a missing key writes false.
                        plugin.getConfigManager().setConfigValue(configKey, !cur);
                        // Reopened to redraw the icons. openConfigGUI puts the viewer in
                        // switching, so the close of the old screen is ignored.
                        openConfigGUI(viewer);
                    } else if (act != null) {
                        if (act.equals("reload")) {
                            // The message is sent after the reload, so it comes from the reloaded
                            // messages.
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
                // Session items only react to clicks, so the event is always cancelled.
                e.setCancelled(true);
                if (slot < 0 || slot >= topSize) return;
                // Slots 0 to 44 are session items.
                if (slot < 45) {
                    int page = sessionPage.getOrDefault(viewerUUID, 1);
                    // The page is queried again on the main thread, so slot n picks the nth
                    // session of the page as it is now. It may differ from what was drawn if
                    // sessions were added meanwhile.
                    List<Map<String, Object>> sessions = plugin.getDatabaseManager().loadSessions(targetUUID.toString(), page, 45);
                    if (slot < sessions.size()) {
                        Map<String, Object> session = sessions.get(slot);
                        // Left click goes to where the session began, right click to where it
                        // ended. Other click types do nothing.
                        if (e.getClick() == ClickType.LEFT) tpSessionJoin(viewer, session);
                        else if (e.getClick() == ClickType.RIGHT) tpSessionLeave(viewer, session);
                    }
                    return;
                }
                ConfigurationSection navItems = g.getConfigurationSection("session-history.items");
                if (navItems != null) {
                    for (String key : navItems.getKeys(false)) {
                        ConfigurationSection sec = navItems.getConfigurationSection(key);
                        if (sec != null && sec.getInt("slot") == slot) {
                            String act = sec.getString("action", "");
                            int page = sessionPage.getOrDefault(viewerUUID, 1);
                            int total = plugin.getDatabaseManager().getSessionCount(targetUUID.toString());
                            // The page count is recomputed from the current session total. With 91
                            // sessions that is 3, so "next_page" does nothing on page 3.
                            int totalPages = Math.max(1, (int) Math.ceil((double) total / 45));
                            // Page changes stay within 1 and the last page. Each opens a fresh
                            // view, and switching keeps the state while it loads.
                            if (act.equals("prev_page") && page > 1) openSessionHistory(viewer, targetUUID, page - 1);
                            else if (act.equals("next_page") && page < totalPages) openSessionHistory(viewer, targetUUID, page + 1);
                            else if (act.equals("back_profile")) openProfile(viewer, targetUUID);
                            return;
                        }
                    }
                }
                break;
            }
            case "inventory":
                // The view type string is what canEdit and the copy-back code compare against.
                handleEditableClick(e, viewer, targetUUID, "inventory", g);
                break;
            case "enderchest":
                handleEditableClick(e, viewer, targetUUID, "enderchest", g);
                break;
            case "confirm": {
                // The event is cancelled first, so the buttons cannot be taken.
                e.setCancelled(true);
                if (slot < 0 || slot >= topSize) return;
                ConfigurationSection items = g.getConfigurationSection("confirmation.items");
                if (items != null) {
                    for (String key : items.getKeys(false)) {
                        ConfigurationSection sec = items.getConfigurationSection(key);
                        if (sec == null || sec.getInt("slot") != slot) continue;
                        String act = sec.getString("action", "");
                        if (act.equals("confirm")) {
                            // Removing it before acting makes a second confirm click find nothing
                            // to run.
                            String pending = pendingAction.remove(viewerUUID);
                            // Closed first, so an action that opens a view is not closed with it.
                            viewer.closeInventory();
                            // Nothing runs if the pending action or the target is gone, for
                            // example after a real close cleared them.
                            if (pending != null && targetUUID != null) plugin.getAdminGUIManager().executeAction(viewer, targetUUID, pending);
                        } else if (act.equals("cancel")) {
                            // The pending action is dropped, and the cancel message goes to the
                            // viewer.
                            pendingAction.remove(viewerUUID);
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

    private void handleEditableClick(InventoryClickEvent e, Player viewer, UUID targetUUID, String type, FileConfiguration g) {
        UUID viewerUUID = viewer.getUniqueId();
        int slot = e.getRawSlot();
        int topSize = e.getView().getTopInventory().getSize();

        // Empty sets act as "nothing protected, nothing editable" if the maps were cleared.
        Set<Integer> ui = uiSlots.getOrDefault(viewerUUID, Collections.emptySet());
        Set<Integer> content = contentSlots.getOrDefault(viewerUUID, Collections.emptySet());

        // Checked on every click, so a config or permission change takes effect without reopening
        // the view.
        boolean editable = canEdit(viewer, type);

        // ===== Clicks in TOP INVENTORY =====
        if (slot >= 0 && slot < topSize) {
            // UI slots are always protected; the back button navigates
            if (ui.contains(slot)) {
                // Button and filler slots are never editable, even for viewers who may edit.
                e.setCancelled(true);
                if (type.equals("inventory")) {
                    ConfigurationSection backButton = g.getConfigurationSection("inventory-view.back-button");
                    // The inventory view takes its back slot from config again, so that setting
                    // must not change while the view is open.
                    if (backButton != null && slot == backButton.getInt("slot", 53)) {
                        openProfile(viewer, targetUUID);
                    }
                } else {
                    // The ender chest view uses the back slot stored when the view was built.
                    Integer backSlot = ecBackSlot.get(viewerUUID);
                    if (backSlot != null && slot == backSlot) {
                        openProfile(viewer, targetUUID);
                    }
                }
                return;
            }

            // If editing is not allowed, cancel ALL top inventory clicks
            if (!editable) {
                // Without edit rights the view is read-only: every top-inventory click is
                // cancelled.
                e.setCancelled(true);
                return;
            }

            // Editing allowed — check if this slot is a whitelisted content slot
            Player target = targetUUID != null ? Bukkit.getPlayer(targetUUID) : null;
            // Edits are refused once the target is offline, since there is no live inventory to
            // copy them into.
            if (target == null || !target.isOnline()) {
                e.setCancelled(true);
                return;
            }

            // Any top slot missing from both sets is refused.
            if (!content.contains(slot) && !ui.contains(slot)) {
                // Slot is neither content nor UI — deny it (safe default)
                e.setCancelled(true);
                return;
            }

            // The click is not cancelled, so the server applies it after this handler returns. The
            // copy therefore runs a tick later, when the view already shows the result.
            if (content.contains(slot)) {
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
            // Clicks on a content slot always return here. Bottom-inventory handling comes after
            // the top-inventory branch.
            return;
        }

        // ===== Clicks outside the top inventory =====

        // If editing not allowed, cancel everything
        if (!editable) {
            // Viewers without edit rights cannot even move items within their own inventory while
            // the view is open.
            e.setCancelled(true);
            return;
        }

        Player target = targetUUID != null ? Bukkit.getPlayer(targetUUID) : null;
        // Bottom-inventory clicks are also refused once the target is offline, because a
        // shift-click would otherwise move items into a view that can no longer be copied back.
        if (target == null || !target.isOnline()) {
            e.setCancelled(true);
            return;
        }

        // Only shift-clicks from the viewer's own inventory trigger a copy, since they are the
        // only bottom clicks that move items into the view.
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
        // Drags are judged by the menu stored for this viewer, not by the inventory's title.
        UUID viewerUUID = viewer.getUniqueId();
        String gui = openGUI.get(viewerUUID);

        if (gui == null) {
            // Without a menu key the drag is cancelled outright.
            e.setCancelled(true);
            return;
        }

        // Only allow drag in editable GUIs
        if (!gui.equals("inventory") && !gui.equals("enderchest")) {
            // Every non-editable menu blocks all drags.
            e.setCancelled(true);
            return;
        }

        // Without edit rights the whole drag is refused, including slots in the viewer's own
        // inventory.
        if (!canEdit(viewer, gui)) {
            e.setCancelled(true);
            return;
        }

        int topSize = e.getView().getTopInventory().getSize();
        Set<Integer> ui = uiSlots.getOrDefault(viewerUUID, Collections.emptySet());
        Set<Integer> content = contentSlots.getOrDefault(viewerUUID, Collections.emptySet());

        // Check if ANY dragged slot in top inventory is a UI slot → cancel
        for (int slot : e.getRawSlots()) {
            // Raw slots below the top size are in the view. Each of them must be a content slot,
            // so one button or filler slot among them cancels the whole drag.
            if (slot >= 0 && slot < topSize) {
                // This is a top inventory slot — only allow if it's a content slot
                if (ui.contains(slot) || !content.contains(slot)) {
                    e.setCancelled(true);
                    return;
                }
            }
        }

        // All dragged slots are in content slots — allow, but sync
        UUID targetUUID = viewingProfile.get(viewerUUID);
        // The target is looked up from the stored profile. An offline target cancels the drag, as
        // it does for clicks.
        Player target = targetUUID != null ? Bukkit.getPlayer(targetUUID) : null;
        if (target == null || !target.isOnline()) {
            e.setCancelled(true);
            return;
        }

        // The copy waits one tick, so it sees the view after the drag is applied.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (gui.equals("inventory")) {
                syncInv(viewer, target);
            } else {
                syncEc(viewer, target);
            }
        }, 1L);
    }

    private void syncInv(Player viewer, Player target) {
        // The task runs one tick after the click, and by then the viewer may have closed the view.
        // handleClose has copied the changes and cleared the state in that case.
        if (!isInGUI(viewer.getUniqueId())) return; // GUI already closed
        // Reads the inventory open at the time the task runs. isInGUI above is the only check that
        // it is still the view.
        Inventory top = viewer.getOpenInventory().getTopInventory();
        Set<Integer> content = contentSlots.getOrDefault(viewer.getUniqueId(), Collections.emptySet());
        FileConfiguration g = plugin.getConfigManager().getGuis();

        // Same keys and defaults as openInventoryView, so slots map to the same armor pieces.
        int helmetSlot = g.getInt("inventory-view.armor-slots.helmet", 45);
        int chestplateSlot = g.getInt("inventory-view.armor-slots.chestplate", 46);
        int leggingsSlot = g.getInt("inventory-view.armor-slots.leggings", 47);
        int bootsSlot = g.getInt("inventory-view.armor-slots.boots", 48);
        int offhandSlot = g.getInt("inventory-view.offhand-slot", 50);

        UUID viewerUUID = viewer.getUniqueId();

        // Sync main inventory (0-35). Only slots the viewer changed are written, so what the
        // target got or used meanwhile in the other slots is kept.
        for (int i = 0; i < 36; i++) {
            // changed() marks a slot as copied even when the target's slot was written in the
            // meantime, so each difference is written once.
            if (content.contains(i) && changed(viewerUUID, top, i)) {
                // Content slots 0 to 35 map to the same index in the target's inventory.
                target.getInventory().setItem(i, top.getItem(i));
            }
        }

        // Sync armor + offhand (read from config)
        if (content.contains(helmetSlot) && changed(viewerUUID, top, helmetSlot)) target.getInventory().setHelmet(top.getItem(helmetSlot));
        if (content.contains(chestplateSlot) && changed(viewerUUID, top, chestplateSlot)) target.getInventory().setChestplate(top.getItem(chestplateSlot));
        if (content.contains(leggingsSlot) && changed(viewerUUID, top, leggingsSlot)) target.getInventory().setLeggings(top.getItem(leggingsSlot));
        if (content.contains(bootsSlot) && changed(viewerUUID, top, bootsSlot)) target.getInventory().setBoots(top.getItem(bootsSlot));
        // A null view slot becomes an AIR stack when written to the offhand.
        if (content.contains(offhandSlot) && changed(viewerUUID, top, offhandSlot)) target.getInventory().setItemInOffHand(top.getItem(offhandSlot) != null ? top.getItem(offhandSlot) : new ItemStack(Material.AIR));
    }

    private void syncEc(Player viewer, Player target) {
        // Same closed-view guard as syncInv.
        if (!isInGUI(viewer.getUniqueId())) return; // GUI already closed
        Inventory top = viewer.getOpenInventory().getTopInventory();
        Set<Integer> content = contentSlots.getOrDefault(viewer.getUniqueId(), Collections.emptySet());

        // The loop runs over the target's ender chest size. Slots beyond the view are not in
        // content, so they are skipped.
        for (int i = 0; i < target.getEnderChest().getSize(); i++) {
            if (content.contains(i) && changed(viewer.getUniqueId(), top, i)) {
                target.getEnderChest().setItem(i, top.getItem(i));
            }
        }
    }

    /**
     * Whether the viewer changed this view slot since it was opened or last copied back. A
     * changed slot counts as copied from then on.
     */
    private boolean changed(UUID viewer, Inventory top, int slot) {
        // Expects the snapshot taken when the view opened. The slot index is a top-inventory
        // index, within the snapshot's length.
        ItemStack[] shown = shownItems.get(viewer);
        ItemStack now = top.getItem(slot);
        // ItemStack.equals compares type, amount and meta. Taking 8 from a stack of 16 dirt leaves
        // 8 dirt, which is not equal, so the slot counts as changed.
        if (Objects.equals(now, shown[slot])) return false;
        // A clone is stored, so later changes to the view stack do not alter the baseline. A
        // second copy-back of the same slot then finds no difference.
        shown[slot] = now != null ? now.clone() : null;
        return true;
    }

    // ==================== Actions ====================

    private void doProfileAction(Player viewer, UUID targetUUID, String action) {
        // Called from the profile click handler, which has already checked the item's own
        // permission.
        ConfigManager cm = plugin.getConfigManager();
        // Re-checked because the click lookup matches items that were hidden when the profile was
        // drawn.
        if (!isActionAllowed(action)) {
            viewer.sendMessage(cm.getMessage("general.feature-disabled"));
            return;
        }
        // Stays null for an offline target. Only the live views need it, and they report the
        // player as not online.
        Player target = targetUUID != null ? Bukkit.getPlayer(targetUUID) : null;
        switch (action) {
            case "tp_join": tpJoin(viewer, targetUUID); break;
            case "tp_leave": tpLeave(viewer, targetUUID); break;
            case "view_inventory":
                // Only an online player's live inventory can be shown, so offline targets just get
                // the message.
                if (target != null && target.isOnline()) openInventoryView(viewer, target);
                else viewer.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", ""));
                break;
            case "view_enderchest":
                if (target != null && target.isOnline()) openEnderchestView(viewer, target);
                else viewer.sendMessage(cm.getMessage("general.player-not-online").replace("{player}", ""));
                break;
            // Session history always starts on the first page.
            case "view_sessions": openSessionHistory(viewer, targetUUID, 1); break;
            case "open_admin":
                // The admin panel needs "dordavia.admin" in addition to the item's own permission.
                if (!viewer.hasPermission("dordavia.admin")) {
                    viewer.sendMessage(cm.getMessage("general.no-permission")); return;
                }
                openAdminPanel(viewer, targetUUID); break;
            // Unknown actions fall through and do nothing.
            case "close": viewer.closeInventory(); break;
        }
    }

    private void tpJoin(Player viewer, UUID targetUUID) {
        Map<String, Object> data = plugin.getPlayerDataManager().getData(targetUUID);
        // An empty stored world counts as no location, as in formatLocation.
        if (data != null && data.get("join_world") != null && !"".equals(data.get("join_world"))) {
            // tpTo reads the prefixed coordinates, so "join_" uses join_x, join_y and so on.
            tpTo(viewer, data, "join_");
            viewer.sendMessage(plugin.getConfigManager().getMessage("actions.tp-join.success")
                    .replace("{target}", data.getOrDefault("name", "Unknown").toString()));
        } else {
            viewer.sendMessage(plugin.getConfigManager().getMessage("actions.tp-join.no-data")
                    .replace("{target}", ""));
        }
    }

    private void tpLeave(Player viewer, UUID targetUUID) {
        Map<String, Object> data = plugin.getPlayerDataManager().getData(targetUUID);
        // Same check for the leave location.
        if (data != null && data.get("leave_world") != null && !"".equals(data.get("leave_world"))) {
            tpTo(viewer, data, "leave_");
            viewer.sendMessage(plugin.getConfigManager().getMessage("actions.tp-leave.success")
                    .replace("{target}", data.getOrDefault("name", "Unknown").toString()));
        } else {
            viewer.sendMessage(plugin.getConfigManager().getMessage("actions.tp-leave.no-data")
                    .replace("{target}", ""));
        }
    }

    private void tpTo(Player viewer, Map<String, Object> data, String prefix) {
        // A missing world key means "world", and a world that is not loaded means the server's
        // first world, so the teleport always has a world.
        World w = Bukkit.getWorld(data.getOrDefault(prefix + "world", "world").toString());
        if (w == null) w = Bukkit.getWorlds().get(0);
        // Missing or non-numeric coordinates become 0. Yaw and pitch are kept so the viewer faces
        // where the target did.
        viewer.teleport(new Location(w, toDouble(data.get(prefix + "x")), toDouble(data.get(prefix + "y")), toDouble(data.get(prefix + "z")),
                toFloat(data.get(prefix + "yaw")), toFloat(data.get(prefix + "pitch"))));
    }

    private void tpSessionJoin(Player viewer, Map<String, Object> session) {
        // Session rows are read with the same world fallbacks as tpTo, but without yaw and pitch,
        // so the viewer arrives facing the default direction.
        World w = Bukkit.getWorld(session.getOrDefault("join_world", "world").toString());
        if (w == null) w = Bukkit.getWorlds().get(0);
        viewer.teleport(new Location(w, toDouble(session.get("join_x")), toDouble(session.get("join_y")), toDouble(session.get("join_z"))));
        // The message names "session" in place of a player.
        viewer.sendMessage(plugin.getConfigManager().getMessage("actions.tp-join.success").replace("{target}", "session"));
    }

    private void tpSessionLeave(Player viewer, Map<String, Object> session) {
        // Same as tpSessionJoin, using the session's leave fields.
        World w = Bukkit.getWorld(session.getOrDefault("leave_world", "world").toString());
        if (w == null) w = Bukkit.getWorlds().get(0);
        viewer.teleport(new Location(w, toDouble(session.get("leave_x")), toDouble(session.get("leave_y")), toDouble(session.get("leave_z"))));
        // The leave message is also filled with "session".
        viewer.sendMessage(plugin.getConfigManager().getMessage("actions.tp-leave.success").replace("{target}", "session"));
    }

    // ==================== Close Handler ====================

    /**
     * Handle inventory close. If an editable inventory (inventory/enderchest) is being closed,
     * sync all content slots to the target player.
     */
    public void handleClose(Player player) {
        // Called for every inventory close, including those fired when one menu replaces another.
        UUID viewerUUID = player.getUniqueId();

        // If player is switching between GUIs, don't clean up or save
        if (switching.contains(viewerUUID)) {
            // While switching, all state is kept, because the open method has already stored the
            // new menu's state.
            return;
        }

        String gui = openGUI.get(viewerUUID);

        // A player without a recorded menu skips the copy-back but still falls through to the
        // cleanup below.
        if (gui != null) {
            UUID targetUUID = viewingProfile.get(viewerUUID);

            // Sync content slots for editable GUIs on close
            if (targetUUID != null && (gui.equals("inventory") || gui.equals("enderchest"))) {
                // An offline target gets nothing written. The view's changes are dropped along
                // with the state.
                Player target = Bukkit.getPlayer(targetUUID);
                if (target != null && target.isOnline()) {
                    // Only sync if editing was allowed
                    if (canEdit(player, gui)) {
                        // Copies the same way as syncInv and syncEc, but without the isInGUI
                        // guard, since the state is cleared only after this.
                        Set<Integer> content = contentSlots.getOrDefault(viewerUUID, Collections.emptySet());
                        // During the close event the view is still the open top inventory.
                        Inventory top = player.getOpenInventory().getTopInventory();

                        if (gui.equals("inventory")) {
                            FileConfiguration g = plugin.getConfigManager().getGuis();
                            int helmetSlot = g.getInt("inventory-view.armor-slots.helmet", 45);
                            int chestplateSlot = g.getInt("inventory-view.armor-slots.chestplate", 46);
                            int leggingsSlot = g.getInt("inventory-view.armor-slots.leggings", 47);
                            int bootsSlot = g.getInt("inventory-view.armor-slots.boots", 48);
                            int offhandSlot = g.getInt("inventory-view.offhand-slot", 50);

                            // Sync main inventory (only the slots the viewer changed)
                            for (int i = 0; i < 36; i++) {
                                // Slots already copied by a one-tick task match the snapshot and
                                // are skipped here.
                                if (content.contains(i) && changed(viewerUUID, top, i)) target.getInventory().setItem(i, top.getItem(i));
                            }
                            // Sync armor + offhand (read from config)
                            if (content.contains(helmetSlot) && changed(viewerUUID, top, helmetSlot)) target.getInventory().setHelmet(top.getItem(helmetSlot));
                            if (content.contains(chestplateSlot) && changed(viewerUUID, top, chestplateSlot)) target.getInventory().setChestplate(top.getItem(chestplateSlot));
                            if (content.contains(leggingsSlot) && changed(viewerUUID, top, leggingsSlot)) target.getInventory().setLeggings(top.getItem(leggingsSlot));
                            if (content.contains(bootsSlot) && changed(viewerUUID, top, bootsSlot)) target.getInventory().setBoots(top.getItem(bootsSlot));
                            // Only a changed offhand slot is written, and an empty one as an AIR
                            // stack.
                            if (content.contains(offhandSlot) && changed(viewerUUID, top, offhandSlot)) target.getInventory().setItemInOffHand(top.getItem(offhandSlot) != null ? top.getItem(offhandSlot) : new ItemStack(Material.AIR));
                        } else {
                            // Sync enderchest
                            for (int i = 0; i < target.getEnderChest().getSize(); i++) {
                                // The same changed-slot rule applies to the ender chest.
                                if (content.contains(i) && changed(viewerUUID, top, i)) target.getEnderChest().setItem(i, top.getItem(i));
                            }
                        }
                    }
                }
            }
        }

        // Clean up state (only when truly closing, not transitioning)
        viewingProfile.remove(viewerUUID);
        openGUI.remove(viewerUUID);
        sessionPage.remove(viewerUUID);
        pendingAction.remove(viewerUUID);
        uiSlots.remove(viewerUUID);
        contentSlots.remove(viewerUUID);
        ecBackSlot.remove(viewerUUID);
        // The snapshot goes with the rest of the state, so a reopened view takes a fresh one.
        shownItems.remove(viewerUUID);
    }

    // ==================== Replacements ====================

    public String replacePlaceholders(String text, Map<String, Object> data) {
        // Null text gives "". Null data returns the text unchanged, so every placeholder in it
        // stays as written.
        if (text == null || data == null) return text != null ? text : "";
        // A new formatter is made per call from the configured pattern and time zone, so none is
        // shared between the threads that call this.
        SimpleDateFormat sdf = new SimpleDateFormat(plugin.getConfigManager().getDateFormat());
        sdf.setTimeZone(TimeZone.getTimeZone(plugin.getConfigManager().getTimezone()));
        String r = text;
        r = r.replace("{player}", data.getOrDefault("name", "Unknown").toString());
        r = r.replace("{ip}", data.getOrDefault("ip", "N/A").toString());
        // Non-numeric or missing times become 0, and 0 is shown as "N/A".
        long joinTime = toLong(data.get("last_join")), leaveTime = toLong(data.get("last_leave")), firstJoin = toLong(data.get("first_join"));
        r = r.replace("{join_time}", joinTime > 0 ? sdf.format(new Date(joinTime)) : "N/A");
        r = r.replace("{leave_time}", leaveTime > 0 ? sdf.format(new Date(leaveTime)) : "N/A");
        r = r.replace("{first_join}", firstJoin > 0 ? sdf.format(new Date(firstJoin)) : "N/A");
        // {last_join} is another name for {join_time} and uses the same value.
        r = r.replace("{last_join}", joinTime > 0 ? sdf.format(new Date(joinTime)) : "N/A");
        r = r.replace("{join_location}", formatLocation(data, "join_"));
        r = r.replace("{leave_location}", formatLocation(data, "leave_"));
        // {world} is the world of the join location, not the current one.
        r = r.replace("{world}", data.getOrDefault("join_world", "N/A").toString());
        int kills = toInt(data.get("kills")), deaths = toInt(data.get("deaths"));
        r = r.replace("{kills}", String.valueOf(kills));
        r = r.replace("{deaths}", String.valueOf(deaths));
        // With no deaths the ratio is the kill count itself. For example, 7 kills and 2 deaths
        // give "3.50", while 7 kills and 0 deaths give "7.00".
        r = r.replace("{kdr}", String.format("%.2f", deaths > 0 ? (double) kills / deaths : kills));
        r = r.replace("{total_joins}", String.valueOf(toInt(data.get("total_joins"))));
        r = r.replace("{playtime}", Utils.formatDuration(toLong(data.get("playtime"))));
        // Live placeholders come from the player whose name is exactly the stored one. When that
        // player is not online, they all become "N/A".
        Player player = Bukkit.getPlayerExact(data.getOrDefault("name", "").toString());
        boolean online = player != null && player.isOnline();
        // The status text keeps its colour codes. They are translated when the text reaches
        // Utils.color in the title or in buildItem.
        r = r.replace("{online_status}", online ? "&a● Online" : "&c● Offline");
        if (online) {
            r = r.replace("{gamemode}", player.getGameMode().name());
            r = r.replace("{health}", String.format("%.1f", player.getHealth()));
            r = r.replace("{food}", String.valueOf(player.getFoodLevel()));
            r = r.replace("{level}", String.valueOf(player.getLevel()));
            // getExp is the progress to the next level as a fraction, so 0.456 shows as "46%".
            r = r.replace("{exp}", String.format("%.0f%%", player.getExp() * 100));
        } else {
            r = r.replace("{gamemode}", "N/A").replace("{health}", "N/A").replace("{food}", "N/A").replace("{level}", "N/A").replace("{exp}", "N/A");
        }
        return r;
    }

    private String replaceSessionPlaceholders(String text, Map<String, Object> session, int num) {
        // Null text gives "". The session map itself must not be null.
        if (text == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat(plugin.getConfigManager().getDateFormat());
        sdf.setTimeZone(TimeZone.getTimeZone(plugin.getConfigManager().getTimezone()));
        // {number} is the running number across pages worked out by openSessionHistory.
        String r = text.replace("{number}", String.valueOf(num));
        long joinTime = toLong(session.get("join_time")), leaveTime = toLong(session.get("leave_time"));
        r = r.replace("{join_time}", joinTime > 0 ? sdf.format(new Date(joinTime)) : "N/A");
        r = r.replace("{leave_time}", leaveTime > 0 ? sdf.format(new Date(leaveTime)) : "N/A");
        // A duration needs a join time and a later leave time, so a session with no leave time,
        // stored as 0, shows "N/A". A join at 1000 and a leave at 61000 pass 60000 ms to
        // formatDuration.
        r = r.replace("{duration}", (leaveTime > joinTime && joinTime > 0) ? Utils.formatDuration(leaveTime - joinTime) : "N/A");
        r = r.replace("{join_location}", formatLocation(session, "join_"));
        r = r.replace("{leave_location}", formatLocation(session, "leave_"));
        // Like the profile, {world} here means the join world.
        r = r.replace("{world}", session.getOrDefault("join_world", "N/A").toString());
        r = r.replace("{ip}", session.getOrDefault("ip", "N/A").toString());
        return r;
    }

    private String formatLocation(Map<String, Object> data, String prefix) {
        // With no stored x or an empty stored world (the database's form of none) the location is
        // "N/A". Otherwise it reads like "12.0, 64.0, -30.5 (world)".
        if (data.get(prefix + "x") == null || "".equals(data.get(prefix + "world"))) return "N/A";
        // Each coordinate is rounded to one decimal, so 12.34 shows as 12.3. A missing world key
        // shows as "world".
        return String.format("%.1f, %.1f, %.1f (%s)", toDouble(data.get(prefix + "x")), toDouble(data.get(prefix + "y")), toDouble(data.get(prefix + "z")),
                data.getOrDefault(prefix + "world", "world"));
    }

    // ==================== Public Accessors ====================

    public boolean isInGUI(UUID u) { return openGUI.containsKey(u); }
    /**
     * Returns null when the viewer has no menu open.
     */
    public String getGUIType(UUID u) { return openGUI.get(u); }

    /**
     * Used for fillers, buttons and session items. Names and lore go through Utils.color.
     */
    public ItemStack buildItem(Material m, String name, List<String> lore) {
        ItemStack item = new ItemStack(m);
        ItemMeta meta = item.getItemMeta();
        // A material without item meta, such as AIR, returns a bare stack with no name or lore.
        if (meta != null) {
            meta.setDisplayName(Utils.color(name));
            // Lore is set only when there are lines, so an empty list leaves the item without
            // lore.
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>();
                for (String l : lore) coloredLore.add(Utils.color(l));
                meta.setLore(coloredLore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Shows the named player's head with a coloured name and lore, as buildItem does.
     */
    public ItemStack buildSkull(String playerName, String name, List<String> lore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (meta != null) {
            // The owner is looked up by name, so the head follows whatever account now has that
            // name.
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(playerName));
            meta.setDisplayName(Utils.color(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>();
                for (String l : lore) coloredLore.add(Utils.color(l));
                meta.setLore(coloredLore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private Material parseMaterial(String s) {
        // Names are matched in upper case, so "paper" works. A null or unknown name becomes STONE.
        try { return Material.valueOf(s.toUpperCase()); } catch (Exception e) { return Material.STONE; }
    }

    /**
     * Stored values of any Number type are accepted. Null, strings and other types all become 0.
     */
    private double toDouble(Object v) { return v instanceof Number ? ((Number) v).doubleValue() : 0; }
    private float toFloat(Object v) { return v instanceof Number ? ((Number) v).floatValue() : 0; }
    private long toLong(Object v) { return v instanceof Number ? ((Number) v).longValue() : 0; }
    private int toInt(Object v) { return v instanceof Number ? ((Number) v).intValue() : 0; }
}
