/*
 * Checks the 54-slot inventory view and 36-slot ender chest view that staff open on a target. It
 * covers their layout, that edits reach the target's real inventory, and that buttons and glass
 * refuse clicks. It also checks that missing permission, the allow-edit setting or the target
 * going offline stops every change. start() gives the target items in storage slot 0, the helmet,
 * the offhand and ender slot 4, gives the viewer a stone in its own slot 2, and opens the target's
 * profile. In the inventory view, slots 0 to 35 mirror storage, 45 to 48 the armour from the
 * helmet down, 49 is a book, 50 the offhand and 53 a back arrow.
 */
package com.dordavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class InventoryViewTest extends PluginTestBase {

    /**
     * Null stands for an empty slot.
     */
    private static Material at(Inventory inv, int slot) {
        ItemStack i = inv.getItem(slot);
        return i == null ? null : i.getType();
    }

    private Inventory bob() { return server.player("Bob").getInventory(); }
    private Inventory ender() { return server.player("Bob").getEnderChest(); }
    /**
     * The top half of whatever the viewer has open.
     */
    private Inventory top() { return server.player("Admin").getOpenInventory().getTopInventory(); }

    /**
     * Counts refusals; limit -1 keeps a trailing empty piece, so a match at the very end is
     * counted too.
     */
    private static int refused(String out) { return out.split("was cancelled", -1).length - 1; }

    private void start() {
        run("join Admin 127.0.0.2", "op Admin", "join Bob 127.0.0.3", "give Bob DIAMOND 0", "give Bob IRON_HELMET helmet",
                "give Bob SHIELD offhand", "give Bob EMERALD ender:4", "give Admin STONE 2", "Admin /dordavia Bob");
    }

    @Test
    void viewShowsStorageArmorOffhandAndButtonsFromProfileAndPanel() {
        start();
        // Profile slot 39 opens the view.
        String out = run("Admin click 39");
        assertTrue(out.contains("Admin opens \"Inventory: Bob\" (54 slots)"), out);
        assertTrue(out.contains("49 BOOK \"Bob's inventory\""), out);
        assertEquals(Material.DIAMOND, at(top(), 0));
        // Bottom two rows: helmet at 45, slots 46 to 48 empty for the missing armour, book at 49,
        // shield at 50, arrow at 53, glass elsewhere.
        for (int i = 36; i < 54; i++) {
            Material m = i == 45 ? Material.IRON_HELMET : i == 49 ? Material.BOOK : i == 50 ? Material.SHIELD
                    : i == 53 ? Material.ARROW : i > 45 && i < 49 ? null : Material.GRAY_STAINED_GLASS_PANE;
            assertEquals(m, at(top(), i), "slot " + i);
        }
        // The arrow returns to the profile; from there, 49 and then the panel's 23 reach the same
        // view.
        assertTrue(run("Admin click 53").contains("Admin opens \"Profile: Bob\""));
        assertTrue(run("Admin click 49", "Admin click 23").contains("Admin opens \"Inventory: Bob\""));

        // With the target gone, profile clicks 39 and 41 and panel clicks 23 and 24 each report it
        // offline, while 49 only opens the panel. That gives four reports and no view.
        out = run("Admin close", "quit Bob", "Admin /dordavia Bob", "Admin click 39", "Admin click 41", "Admin click 49",
                "Admin click 23", "Admin click 24");
        assertEquals(4, out.split("is not online", -1).length - 1, out);
        assertFalse(out.contains("Inventory: Bob") || out.contains("Ender Chest: Bob"), out);
    }

    @Test
    void editsReachTheTargetAndButtonsAndGlassAreRefused() {
        start();
        // Clicking 0 picks up the diamond and 7 drops it, which moves it within the target's own
        // inventory.
        run("Admin click 39", "Admin click 0", "Admin click 7");
        assertEquals(null, at(bob(), 0));
        assertEquals(Material.DIAMOND, at(bob(), 7));
        // Slot 56 lies past the 54 view slots, in the viewer's own inventory where start() put the
        // stone. Shift-click sends it to the first free view slot, 0.
        run("Admin click 56 shift");
        assertEquals(Material.STONE, at(bob(), 0));
        // A drag moves the stone to 11. The shield is picked up at 50 and dropped at 46, which
        // maps to target slot 38, leaving offhand slot 40 empty.
        run("Admin click 0", "Admin drag 10 11", "Admin click 50", "Admin click 46");
        assertEquals(null, at(bob(), 0));
        assertEquals(Material.STONE, at(bob(), 11));
        assertEquals(Material.SHIELD, at(bob(), 38));
        assertEquals(null, at(bob(), 40));

        // Picking up the diamond is allowed, but clicking the book at 49, the glass at 40, and a
        // drag touching 40 are each refused.
        String out = run("Admin click 7", "Admin click 49", "Admin click 40", "Admin drag 12 40");
        assertEquals(3, refused(out), out);
        assertEquals(null, at(bob(), 12));
        // Changes written straight into the view are copied to the target on close: slot 20 gains
        // the emerald and helmet slot 39 is emptied.
        top().setItem(20, new ItemStack(Material.EMERALD));
        top().setItem(45, null);
        run("Admin close");
        assertEquals(Material.EMERALD, at(bob(), 20));
        assertEquals(null, at(bob(), 39));
    }

    @Test
    void editsKeepWhatTheTargetGotOrUsedMeanwhile() {
        start();
        // The target gains an emerald at 3 and loses slot 0 while the view is open.
        run("Admin click 39", "give Bob EMERALD 3");
        bob().setItem(0, null);
        run("Admin click 56", "Admin click 8", "Admin close");
        // Closing writes only the viewer's change at 8: slot 0 stays empty and slot 3 keeps the
        // emerald instead of being reset from the view.
        assertEquals(null, at(bob(), 0));
        assertEquals(Material.EMERALD, at(bob(), 3));
        assertEquals(Material.STONE, at(bob(), 8));
        // The ender chest behaves the same way: an item given during viewing survives the close.
        run("Admin /dordavia Bob", "Admin click 41", "give Bob DIAMOND ender:6", "Admin close");
        assertEquals(Material.DIAMOND, at(ender(), 6));
    }

    @Test
    void withoutPermissionSettingOrOnlineTargetNothingReachesIt() {
        start();
        // Without the inventory action permission the view still opens, but every click,
        // shift-click and drag is refused, and direct changes to the view are not written back.
        run("perm Admin dordavia.action.inventory false", "Admin click 39");
        assertEquals(4, refused(run("Admin click 0", "Admin click 56", "Admin click 56 shift", "Admin drag 5")));
        top().setItem(5, new ItemStack(Material.STONE));
        run("Admin close", "perm Admin dordavia.action.inventory true");
        // With allow-edit off, clicks are refused even with the permission.
        plugin.getConfigManager().setConfigValue("admin-actions.inventory.allow-edit", false);
        run("Admin /dordavia Bob", "Admin click 39");
        assertEquals(2, refused(run("Admin click 0", "Admin click 56")));
        plugin.getConfigManager().setConfigValue("admin-actions.inventory.allow-edit", true);
        // Once the target quits, edits in the still open view are refused.
        run("Admin close", "Admin /dordavia Bob", "Admin click 39", "quit Bob");
        assertEquals(3, refused(run("Admin click 0", "Admin click 56 shift", "Admin drag 5")));
        top().setItem(5, new ItemStack(Material.STONE));
        // The viewer opens its own ender chest without the ender chest permission, and the one
        // click is refused.
        run("Admin close", "perm Admin dordavia.action.enderchest false", "Admin /dordavia Admin", "Admin click 41");
        assertEquals(1, refused(run("Admin click 0")));
        // The target's inventory is unchanged from what start() gave it.
        assertEquals(Material.DIAMOND, at(bob(), 0));
        assertEquals(null, at(bob(), 5));
    }

    @Test
    void enderChestViewEditsAndPlacesItsBackButton() {
        start();
        String out = run("Admin click 41");
        assertTrue(out.contains("Admin opens \"Ender Chest: Bob\" (36 slots)"), out);
        // The bottom row, 27 to 35, is glass with the back arrow at 31.
        for (int i = 27; i < 36; i++) assertEquals(i == 31 ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE, at(top(), i));
        run("Admin click 4", "Admin click 5");
        assertEquals(null, at(ender(), 4));
        assertEquals(Material.EMERALD, at(ender(), 5));
        // Slot 38 is the viewer's stone, 36 view slots plus 2; dragging puts it in ender slot 7.
        run("Admin click 38", "Admin drag 6 7");
        assertEquals(Material.STONE, at(ender(), 7));
        assertEquals(1, refused(run("Admin click 30")));
        top().setItem(8, new ItemStack(Material.DIAMOND));
        run("Admin close");
        assertEquals(Material.DIAMOND, at(ender(), 8));
        // A configured back slot of 31 is kept, while 4 (inside the storage rows) and 40 (past the
        // view) both fall back to 35. Slot 35 still returns to the profile.
        for (int slot : new int[] {31, 4, 40}) {
            plugin.getConfigManager().getGuis().set("enderchest-view.back-button.slot", slot);
            run("Admin /dordavia Bob", "Admin click 41");
            assertEquals(Material.ARROW, at(top(), slot == 31 ? 31 : 35));
            assertTrue(run("Admin click " + (slot == 31 ? 31 : 35)).contains("Admin opens \"Profile: Bob\""));
        }
    }
}
