/*
 * Drives the admin panel end to end by typing console lines at a test server, then checking the
 * printed text, the SQLite tables in data.db and the staff log file. Each test starts from the
 * base class's fresh server, with the log file renamed to staff.log through settings(). players()
 * then joins an operator and a target player. The admin helper walks from the profile GUI to the
 * panel and clicks slots in order. The asserted messages show which action each slot runs, such as
 * 29 feed, 11 ban, 15 warn and 25 clear inventory.
 */
package com.dordavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminPanelTest extends PluginTestBase {

    /**
     * These values are written into config.yml before the plugin is enabled, so every action in
     * this class is logged to staff.log, which log() reads.
     */
    @Override
    Map<String, Object> settings() {
        return Map.of("logging.log-file", "staff.log");
    }

    /**
     * JUnit runs the base class's startServer first, so the server and plugin already exist when
     * these players join. The two players get distinct IPs, which the IP ban test relies on.
     */
    @BeforeEach
    void players() {
        run("join Admin 127.0.0.2", "op Admin", "join Bob 127.0.0.3");
    }

    /**
     * Opens the target's profile, clicks 49 to reach the panel, then clicks each slot, all in one
     * run so the returned text covers the whole walk. On a confirm screen, slot 11 confirms.
     */
    private String admin(String target, int... slots) {
        List<String> lines = new ArrayList<>(List.of("Admin /dordavia " + target, "Admin click 49"));
        for (int s : slots) lines.add("Admin click " + s);
        return run(lines.toArray(String[]::new));
    }

    /**
     * The failure message carries the missing part followed by the full output.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), p + "\n" + out);
    }

    /**
     * Reads the plugin's SQLite file directly and joins the first three columns of each row with
     * "|". A query must therefore select at least three columns, and a SQL null shows as the word
     * null.
     */
    private List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("plugins/DordaVia/data.db"));
                ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
        }
        return rows;
    }

    /**
     * An empty string stands for a log file that was never written.
     */
    private String log() throws Exception {
        Path f = root.resolve("plugins/DordaVia/staff.log");
        return Files.exists(f) ? Files.readString(f) : "";
    }

    /**
     * Goes through the plugin's setter, which saves config.yml at once, so the change holds for
     * every later read.
     */
    private void set(String key, Object value) {
        plugin.getConfigManager().setConfigValue(key, value);
    }

    @Test
    void feedCreativeClearInventoryAndBanFromThePanel() throws Exception {
        server.player("Bob").setFoodLevel(3);
        // Panel click 29 feeds, 39 sets creative, and 25 asks to clear the inventory, which 11
        // confirms. The second walk bans with 11 and confirms with 11, so the rejoin that follows
        // is refused.
        String out = run("give Bob DIAMOND 0") + admin("Bob", 29, 39, 25, 11) + run("look Bob") + admin("Bob", 11, 11)
                + run("join Bob 127.0.0.3", "bans");
        has(out, "Admin opens \"Admin: Bob\"", "[Bob] You have been fed.", "[Admin] Set the game mode of Bob to CREATIVE.",
                "Admin opens \"Confirm clear_inventory?\"", "Bob: online, at 0.5 64.0 0.5 (world), CREATIVE, health 20.0, food 20",
                "Bob inventory: empty",
                "Admin opens \"Confirm ban?\"", "Bob was kicked: You have been banned from this server.", "[Admin] Banned Bob.",
                "Bob was refused", "NAME bans: Bob (You have been banned from this server., by Admin)");
        // The stored reason keeps its raw &c code, while the kick message shown in play is
        // coloured.
        assertEquals(List.of("Bob|1|&cYou have been banned from this server."),
                query("SELECT name, is_banned, ban_reason FROM up_players WHERE name='Bob'"));
        has(log(), "Admin -> Bob : CLEAR_INV ()", "Admin -> Bob : BAN (&cYou have been banned from this server.)");
    }

    @Test
    void panelLeavesOutItemsWithoutPermissionOrActionAndNavigates() {
        set("admin-actions.kick.enabled", false);
        // The player holds only the feed and kick actions, and kick is switched off, so the panel
        // draws just the feed item and the back door.
        String out = run("join Eve", "perm Eve dordavia.admin", "perm Eve dordavia.others", "perm Eve dordavia.action.feed",
                "perm Eve dordavia.action.kick", "Eve /dordavia Bob", "Eve click 49");
        has(out, "Eve opens \"Admin: Bob\"", "29 BREAD \"Feed\"", "45 OAK_DOOR \"Back to profile\"");
        assertFalse(out.contains("IRON_DOOR") || out.contains("BELL"), out);
        // Slot 15, the warn button in the other tests, still answers a click with a permission
        // message even though no item is drawn there.
        has(run("Eve click 15"), "[Eve] You do not have permission to do that.");
        // Slot 10 is kick: the disabled setting wins over the kick permission.
        has(run("Eve click 10"), "[Eve] This feature is disabled.");
        has(run("Eve click 45"), "Eve opens \"Profile: Bob\"");
        // From the profile, 49 returns to the panel and 53 closes it.
        has(run("Eve click 49", "Eve click 53"), "Eve closes the inventory");
        // Without dordavia.admin, the profile shows no panel item at 49 and a click there is
        // refused.
        out = run("Bob /dordavia", "Bob click 49");
        assertFalse(out.contains("NETHER_STAR"), out);
        has(out, "[Bob] You do not have permission to do that.");
    }

    @Test
    void onlineActionsAndTheirEffects() throws Exception {
        // Slot order: 15 warn, 19 teleport to the target, 20 bring the target here, 21 and 22 go
        // to its join and leave locations, and 28 heals. Then 38, 41 and 42 set survival,
        // adventure and spectator, and 25 then 11 clear the inventory. Finally 23 and 24 open the
        // inventory and ender chest views, 30 then 11 kill, and 10 kicks.
        String out = run("give Bob DIAMOND 0", "give Bob STONE ender:0", "Bob hurt 5", "Admin move 10 64 10")
                + admin("Bob", 15, 19) + run("Admin move 20 64 20") + admin("Bob", 20, 21, 22, 28, 38, 41, 42, 25, 11)
                + run("look Bob") + admin("Bob", 23) + admin("Bob", 24) + admin("Bob", 30, 11) + admin("Bob", 10, 15, 19, 28);
        has(out, "[Bob] Warning: Please follow the server rules.", "[Admin] Warned Bob.",
                "Admin is now at 0.5 64.0 0.5 (world)\n[Admin] Teleported to Bob.",
                "Bob is now at 20.0 64.0 20.0 (world)\n[Admin] Teleported Bob to you.", "[Bob] You were teleported to Admin.",
                "Admin is now at 0.5 64.0 0.5 (world)\n[Admin] Teleported to the join location of Bob.",
                "[Admin] No leave location stored for Bob.", "[Bob] You have been healed.", "[Admin] Healed Bob.",
                "[Admin] Set the game mode of Bob to SURVIVAL.", "[Bob] Your game mode is now ADVENTURE.",
                "Admin opens \"Confirm clear_inventory?\"", "[Bob] Your inventory was cleared by a staff member.",
                "[Admin] Cleared the inventory of Bob.", "Bob: online, at 20.0 64.0 20.0 (world), SPECTATOR, health 20.0",
                "Bob inventory: empty", "Admin opens \"Inventory: Bob\"", "[Admin] Opened the inventory of Bob.",
                "Admin opens \"Ender Chest: Bob\" (36 slots)\n  0 STONE", "[Admin] Opened the ender chest of Bob.",
                "Admin opens \"Confirm kill?\"", "Bob died\n[Admin] Killed Bob.",
                "Bob was kicked: You have been kicked by a staff member.", "[Admin] Kicked Bob.");
        // After the kick, clicks 15, 19 and 28 each report the target offline: three matches, so
        // four pieces. Likewise, exactly one kill message gives two pieces.
        assertEquals(4, out.split("Player Bob is not online.").length, out);
        assertEquals(2, out.split("Killed Bob").length, out);
        // The kill counts as one death for the target and as no kill for anyone.
        assertEquals(List.of("1|0|0"), query("SELECT deaths, kills, is_banned FROM up_players WHERE name='Bob'"));
        has(log(), "Admin -> Bob : KILL ()", "Admin -> Bob : KICK (&cYou have been kicked by a staff member.)");
        // The kick stored where the target left, at 20 64 20, so the leave-location teleport now
        // works.
        has(admin("Bob", 22), "Admin is now at 20.0 64.0 20.0 (world)\n[Admin] Teleported to the leave location of Bob.");
    }

    @Test
    void togglesSwitchOnAndOff() {
        // Captured before the mute so the stored expiry can be bounded from below.
        long now = System.currentTimeMillis();
        // Clicks 14 mute, 16 freeze, 33 god mode, 34 vanish and 32 flight, then the run lines test
        // each effect in turn.
        String on = run("join Carl") + admin("Bob", 14, 16, 33, 34, 32)
                + run("Bob chat hi", "Bob move 5 64 5", "Bob hurt 2", "look Carl", "look Admin", "look Bob");
        has(on, "[Admin] Muted Bob.", "[Bob] You have been muted.", "[Bob] You are muted.", "[Admin] Froze Bob.",
                "[Bob] You have been frozen by a staff member.", "Bob is at 0.5 64.0 0.5", "[Admin] Enabled god mode for Bob.",
                "The damage to Bob was cancelled", "[Admin] Bob is now vanished.", "Carl can't see: Bob\n", "Admin can't see: \n",
                "[Bob] You can now fly.", "allow-flight true, flying true");
        long expiry = (Long) plugin.getPlayerDataManager().getData(server.player("Bob").getUniqueId()).get("mute_expiry");
        // The panel mute lasts about thirty minutes: 1,800,000 ms, with up to 100,000 ms allowed
        // for the test's own run time.
        assertTrue(expiry >= now + 1_800_000 && expiry < now + 1_900_000, "" + expiry);
        // The same five clicks again switch every toggle off.
        String off = admin("Bob", 14, 16, 33, 34, 32) + run("Bob chat hi", "Bob move 5 64 5", "Bob hurt 2", "look Carl", "look Bob");
        has(off, "[Admin] Unmuted Bob.", "[Bob] You are no longer muted.", "[Admin] Unfroze Bob.", "[Admin] Disabled god mode for Bob.",
                "[Bob] You are now visible.", "[Admin] Disabled flight for Bob.", "Bob is at 5.0 64.0 5.0", "Bob takes 2.0 damage",
                "Carl can't see: \n", "allow-flight false, flying false");
        assertFalse(off.contains("You are muted"), off);
    }

    @Test
    void bansAndOfflineTargets() throws Exception {
        // Taken before the ban so its end time can be checked against it.
        long now = System.currentTimeMillis();
        // 12 then 11 tempbans the target, which kicks it. 13 then 11 IP-bans the now offline
        // target by its stored IP, and 16 and 33 freeze it and give it god mode while it is
        // offline. A new player joining from the same IP is refused.
        String out = admin("Bob", 12, 11) + admin("Bob", 13, 11) + admin("Bob", 16, 33) + run("join Dan 127.0.0.3", "bans");
        has(out, "Bob was kicked: You have been temporarily banned.", "[Admin] Banned Bob for 1d.", "[Admin] IP-banned Bob.",
                "[Admin] Froze Bob.", "[Admin] Enabled god mode for Bob.", "Dan was refused", "NAME bans: Bob (You have been temporarily banned., until",
                "IP bans: 127.0.0.3 (Your IP address has been banned., by Admin)");
        String[] row = query("SELECT is_banned, ban_expiry, is_frozen FROM up_players WHERE name='Bob'").get(0).split("\\|");
        assertEquals("1", row[0]);
        // A one-day ban ends 86,400,000 ms after the start, checked within five seconds.
        assertEquals(now + 86_400_000, Long.parseLong(row[1]), 5_000);
        assertEquals("1", row[2]);
        assertEquals(List.of("127.0.0.3|Admin|&cYour IP address has been banned."),
                query("SELECT ip, banned_by, reason FROM up_ipbans"));
        has(log(), "Admin -> Bob : TEMPBAN (1d)", "Admin -> Bob : IPBAN (127.0.0.3)");
        set("features.track-ip", false);
        // With IP tracking off, this player joins without an address, so the IP ban reports the
        // player not found and kicks nobody.
        out = run("join Carl") + admin("Carl", 13, 11);
        has(out, "[Admin] Player Carl was not found.");
        assertFalse(out.contains("Carl was kicked"), out);
        set("features.track-leave-location", false);
        // With leave tracking off, quitting stores no location, so 22 has nothing to teleport to.
        run("quit Carl");
        has(admin("Carl", 22), "[Admin] No leave location stored for Carl.");
    }

    @Test
    void confirmationAsksRunsOnConfirmAndNothingOnCancelOrClose() {
        set("admin-actions.inventory.confirm", true);
        // Ban confirmation is on by default, so 11 opens the confirm screen: lime wool at 11, the
        // target's head at 13 and red wool at 15.
        String out = admin("Bob", 11);
        has(out, "Admin opens \"Confirm ban?\" (27 slots)\n  11 LIME_WOOL \"Confirm ban\" [Target: Bob]\n  13 PLAYER_HEAD \"Bob\"\n  15 RED_WOOL \"Cancel\"");
        // Cancel closes the screen and runs nothing.
        has(run("Admin click 15"), "Admin closes the inventory", "[Admin] Action cancelled.");
        // Closing the kill confirm screen without a choice runs nothing, and the ban list stays
        // empty.
        has(admin("Bob", 30) + run("Admin close", "look Bob", "bans"), "Confirm kill?", "NAME bans: \n");
        // The config key inventory gates the view_inventory confirm screen.
        has(admin("Bob", 23, 11), "Admin opens \"Confirm view_inventory?\"", "Admin opens \"Inventory: Bob\"");
        assertNotNull(server.player("Admin").getOpenInventory());
        // Zero deaths shows the abandoned kill never ran.
        assertEquals(0, plugin.getPlayerDataManager().getData(server.player("Bob").getUniqueId()).get("deaths"));
    }

    @Test
    void actionLogGoesToConsoleAndFileAsSwitched() throws Exception {
        // The log line holds a timestamp in the default yyyy-MM-dd HH:mm:ss format, then the
        // actor, the target, the action name and its argument with the raw colour code.
        String line = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] Admin -> Bob : WARN \\(&cPlease follow the server rules.\\)\n";
        // The console copy gets the logger's INFO and plugin prefix, while the file holds just the
        // line.
        assertTrue(admin("Bob", 15).matches("(?s).*\\[INFO] \\[DordaVia] " + line + ".*"));
        assertTrue(log().matches(line));
        set("logging.log-to-console", false);
        assertFalse(admin("Bob", 15).contains("WARN"));
        set("logging.log-to-console", true);
        set("logging.log-to-file", false);
        has(admin("Bob", 15), "Admin -> Bob : WARN");
        // With file logging off, the third warn reaches the console but not the file, which keeps
        // only the first two lines.
        assertTrue(log().matches(line + line));
        // Only the configured file name is ever written.
        assertFalse(new File(root.toFile(), "plugins/DordaVia/admin-actions.log").exists());
    }
}
