/*
 * Drives the plugin through scripted player and console actions on the test server, then checks
 * the transcript text that run returns and the records stored through the database manager. The
 * helpers turn a player name into its stored UUID key and record, read numeric columns, change
 * config values and assert that fragments appear. Each test builds its state with earlier run
 * calls in the same method, so the order of the script lines matters: a later assertion depends on
 * who has joined, quit, died or been given a permission before it.
 */
package com.dordavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.junit.jupiter.api.Test;

/**
 * server, plugin and root are inherited from PluginTestBase.
 */
class ProfileTest extends PluginTestBase {

    /**
     * The string form of the UUID is the key that loadPlayerData, getSessionCount and loadSessions
     * take.
     */
    private String uuid(String name) {
        return server.player(name).getUniqueId().toString();
    }

    /**
     * Reads what has been stored rather than any live state, so the tests that use it quit the
     * players first to get the quit-time fields written.
     */
    private Map<String, Object> rec(String name) {
        return plugin.getDatabaseManager().loadPlayerData(uuid(name));
    }

    /**
     * Casting to Number before widening lets one helper read counters and timestamps whatever
     * numeric type the store hands back.
     */
    private long n(Map<String, Object> r, String key) {
        return ((Number) r.get(key)).longValue();
    }

    /**
     * Changes the running plugin's config, so it affects only the run calls that come after it.
     */
    private void set(String key, Object value) {
        plugin.getConfigManager().setConfigValue(key, value);
    }

    /**
     * Each fragment is checked on its own, and the failure message names the missing fragment
     * followed by the whole transcript.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), p + " in\n" + out);
    }

    /**
     * Used after teleport clicks to see where Alice was moved.
     */
    private double x(String name) {
        return server.player(name).getLocation().getX();
    }

    @Test
    void profileShowsTrackedJoinsDeathsLocationsAndSessions() {
        // Bob moves only once, before his first quit, so the join location of his second visit and
        // his last leave location are both 10, 70, -5; two joins give a total of 2, and Alice is
        // op so she may view his profile.
        String out = run("join Alice 127.0.0.2", "op Alice", "join Bob 127.0.0.3", "Bob move 10 70 -5", "Bob die Alice",
                "quit Bob", "join Bob 127.0.0.3", "quit Bob", "Alice /dordavia Bob");
        has(out, "IP: 127.0.0.3", "Deaths: 1", "Total joins: 2", "Join location\" [Location: 10.0, 70.0, -5.0", "Leave location\" [Location: 10.0, 70.0, -5.0");
        // Slot 31 opens the session list; Bob has two sessions, so there is one page and no third
        // entry, and a right click on slot 0 teleports to that session's leave location.
        out = run("Alice click 31", "Alice click 0 right");
        has(out, "Session #2", "Page 1/1");
        assertFalse(out.contains("Session #3"), out);
        // The right click put Alice at Bob's leave location, whose z is -5.
        assertEquals(-5.0, server.player("Alice").getLocation().getZ());
        has(run("Alice /dordavia Nobody", "console /upreload", "Alice /upadmin"), "[Alice] Player Nobody was not found.",
                "[CONSOLE] DordaVia has been reloaded.", "Alice opens \"DordaVia Settings\"");
    }

    @Test
    void ownProfileAndItsRefusals() {
        has(run("join Alice", "Alice /dordavia"), "[Alice] Opening your profile.", "Alice opens \"Profile: Alice\"");
        has(run("console /dordavia"), "[CONSOLE] Only players can use this command.");
        set("permissions.self-profile", false);
        // Alice still has permission here, so only the disabled switch refuses her.
        has(run("Alice /dordavia"), "[Alice] This feature is disabled.");
        // The switch is still off, yet the permission message wins, so the permission check comes
        // before the feature check.
        has(run("perm Alice dordavia.use false", "Alice /dordavia"), "[Alice] You do not have permission to do that.");
    }

    @Test
    void otherProfilesOnlineOfflineUnknownAndRefusals() {
        // Without dordavia.others even a known offline player is refused before any lookup
        // message.
        has(run("join Alice", "join Bob", "quit Bob", "Alice /dordavia Bob"), "[Alice] You do not have permission");
        run("perm Alice dordavia.others");
        // The lowercase argument still finds Bob, and the title uses his stored name.
        has(run("Alice /dordavia bob"), "Alice opens \"Profile: Bob\"", "● Offline");
        has(run("join Carol", "Alice /dordavia Carol"), "[Alice] Viewing the profile of Carol.", "● Online");
        has(run("Alice /dordavia Nobody"), "[Alice] Player Nobody was not found.");
        // Two arguments are too many and give the usage line.
        has(run("Alice /dordavia a b"), "[Alice] /dordavia [player]");
        set("permissions.others-profile", false);
        // The others switch refuses even an online target and a viewer who holds the permission.
        has(run("Alice /dordavia Carol"), "[Alice] Viewing other players' profiles is disabled.");
    }

    @Test
    void tabCompletesOnlineNamesInAnyCase() {
        run("join Alice", "join bob", "join Bert", "join Bea", "quit Bea", "op Alice");
        // The prefix B matches bob and Bert regardless of case, while Bea has quit and is left
        // out.
        String out = run("Alice tab /dordavia B");
        has(out, "bob", "Bert");
        assertFalse(out.contains("Bea"), out);
        // Bob, who is neither op nor holds dordavia.others, gets an empty list, so the line ends
        // right after the colon.
        assertTrue(run("bob tab /dordavia b").endsWith("bob may complete: \n"));
    }

    @Test
    void reloadReadsChangedFilesFromConsoleOrPermittedPlayer() throws Exception {
        Path messages = root.resolve("plugins/DordaVia/messages.yml");
        Files.writeString(messages, Files.readString(messages).replace("Opening your profile.", "Here you are."));
        // The refused reload leaves the old message in use, although the file already holds the
        // new text.
        has(run("join Alice", "Alice /upreload", "Alice /dordavia"), "[Alice] You do not have permission", "Opening your profile.");
        // The console reload reads the edited file, so the new text appears.
        has(run("console /upreload", "Alice /dordavia"), "[Alice] Here you are.");
        has(run("op Alice", "Alice /upreload"), "[Alice] DordaVia has been reloaded.");
    }

    @Test
    void reloadKeepsTheRecordsOfOnlinePlayers() {
        // The reload happens while all three are online, and Bob dies once before and once after
        // it, so kills and deaths reach 2 only if the counts survive the reload.
        run("join Alice 127.0.0.2", "join Bob", "join Carol 127.0.0.4", "Bob die Alice", "console /upreload", "Bob die Alice",
                "quit Alice", "quit Bob", "quit Carol");
        Map<String, Object> a = rec("Alice"), c = rec("Carol");
        assertEquals(2, n(a, "kills"));
        assertEquals(2, n(rec("Bob"), "deaths"));
        assertEquals(1, n(c, "total_joins"));
        assertEquals("127.0.0.4", c.get("ip"));
        assertTrue(n(c, "first_join") > 0 && n(c, "last_leave") > 0);
    }

    @Test
    void adminConfigTogglesSavesReloadsAndCloses() {
        // The console cannot open a GUI, and a non-op player lacks permission.
        has(run("join Alice", "console /upadmin", "Alice /upadmin"), "[CONSOLE] Only players", "[Alice] You do not have permission");
        // Slot 10 flips Track IP from its default to disabled.
        String out = run("op Alice", "Alice /upadmin", "Alice click 10");
        has(out, "10 GRAY_DYE \"Track IP\" [Status: Disabled");
        File config = root.resolve("plugins/DordaVia/config.yml").toFile();
        // A default of true makes this check fail unless false was really written to the file.
        assertFalse(YamlConfiguration.loadConfiguration(config).getBoolean("features.track-ip", true));
        // Slot 49 saves and reloads, then closes the menu.
        has(run("Alice click 49"), "[Alice] DordaVia has been reloaded.", "Alice closes the inventory");
        assertFalse(plugin.getConfigManager().isFeatureEnabled("track-ip"));
        has(run("Alice /upadmin", "Alice click 53"), "Alice closes the inventory");
    }

    @Test
    void joinAndQuitAreStored() {
        run("join Bob 10.1.2.3", "Bob move 5 65 7", "quit Bob", "join Bob 10.1.2.3", "Bob move 1 2 3", "quit Bob");
        Map<String, Object> r = rec("Bob");
        assertEquals("Bob", r.get("name"));
        assertEquals("10.1.2.3", r.get("ip"));
        assertEquals(2, n(r, "total_joins"));
        // The strict first_join < last_join check needs the second join to be stamped later than
        // the first.
        assertTrue(n(r, "first_join") > 0 && n(r, "first_join") < n(r, "last_join") && n(r, "last_join") <= n(r, "last_leave"));
        // Bob stood at x = 5 when he rejoined, so the second join location has x 5.0, and the last
        // quit at x 1 gives leave_x 1.0.
        assertEquals(5.0, r.get("join_x"));
        assertEquals(1.0, r.get("leave_x"));
        assertTrue(n(r, "playtime") > 0);
    }

    @Test
    void aQuitBeforeTheJoinHasLoadedLeavesNoLateJoinBehind() {
        run("join Bob");
        // With Bob frozen, his quit is followed by a join and a quit fired straight as events,
        // bypassing the script.
        plugin.getPlayerDataManager().setFrozen(server.player("Bob").getUniqueId(), true);
        run("quit Bob");
        server.callEvent(new PlayerJoinEvent(server.player("Bob")));
        server.callEvent(new PlayerQuitEvent(server.player("Bob")));
        server.flush();
        Map<String, Object> r = rec("Bob");
        // After flush, no join may be stored as later than the leave that followed it, and the
        // frozen mark must be gone.
        assertTrue(n(r, "last_join") <= n(r, "last_leave"));
        assertFalse(plugin.getPlayerDataManager().isFrozen(server.player("Bob").getUniqueId()));
    }

    @Test
    void deathsAndKillsAreCounted() {
        // Alice dying with no killer adds to her deaths but gives nobody a kill.
        run("join Alice", "join Bob", "Bob die Alice", "Bob die Alice", "Alice die", "quit Bob", "quit Alice");
        assertEquals(2, n(rec("Alice"), "kills"));
        assertEquals(1, n(rec("Alice"), "deaths"));
        assertEquals(2, n(rec("Bob"), "deaths"));
    }

    @Test
    void trackingSwitchesTurnTheirPartOff() {
        for (String f : new String[] {"ip", "last-join", "join-location", "leave-location", "leave-time", "playtime", "kills", "deaths"}) {
            set("features.track-" + f, false);
        }
        // With every switch off, only total_joins still counts.
        run("join Alice", "join Bob 10.0.0.5", "Bob die Alice", "quit Bob", "quit Alice");
        Map<String, Object> r = rec("Bob");
        assertEquals(1, n(r, "total_joins"));
        assertEquals("", r.get("ip"));
        assertEquals("", r.get("join_world"));
        assertEquals("", r.get("leave_world"));
        // All five values must be zero, so their sum must be 0.
        assertEquals(0, n(r, "last_join") + n(r, "last_leave") + n(r, "playtime") + n(r, "deaths") + n(rec("Alice"), "kills"));
    }

    @Test
    void sessionLogIsTrimmedAndCanBeTurnedOff() {
        set("features.max-sessions", 2);
        // Three sessions with a limit of 2 leave those at x 2 and x 3.
        run("join Bob", "Bob move 1 0 0", "quit Bob", "join Bob", "Bob move 2 0 0", "quit Bob", "join Bob", "Bob move 3 0 0", "quit Bob");
        assertEquals(2, plugin.getDatabaseManager().getSessionCount(uuid("Bob")));
        // With newest first, index 1 on the first page of 45 is the older kept session, which left
        // at x 2.
        assertEquals(2.0, plugin.getDatabaseManager().loadSessions(uuid("Bob"), 1, 45).get(1).get("leave_x"));
        set("features.log-sessions", false);
        run("join Bob", "quit Bob");
        // With logging off, the join and quit add no session.
        assertEquals(2, plugin.getDatabaseManager().getSessionCount(uuid("Bob")));
    }

    @Test
    void profileGuiFillsPlaceholdersHidesItemsAndHandlesClicks() {
        String out = run("join Alice", "perm Alice dordavia.others", "join Bob 127.0.0.9", "Bob move 3 4 5", "Bob die Alice", "Alice /dordavia Bob");
        // Bob has 0 kills and 1 death, which shows as a K/D of 0.00.
        has(out, "● Online", "IP: 127.0.0.9", "Kills: 0 | Deaths: 1 | K/D: 0.00 | Total joins: 1", "Game mode: SURVIVAL", "Food: 20");
        // Alice holds dordavia.others but is not op, and for her the items named NETHER_STAR and
        // CHEST are absent.
        assertFalse(out.contains("NETHER_STAR") || out.contains("CHEST"), out);
        out = run("Alice click 39");
        has(out, "[Alice] You do not have permission");
        assertFalse(out.contains("Inventory: Bob"), out);
        // Bob is online and has not quit yet, so no leave location exists.
        has(run("Alice click 33"), "[Alice] No leave location stored");
        out = run("quit Bob", "Alice /dordavia Bob");
        // Offline, the live stats read N/A, while the leave location from his quit is now stored.
        has(out, "● Offline", "Game mode: N/A | Health: N/A | Food: N/A | Level: N/A (N/A)", "Leave location\" [Location: 3.0, 4.0, 5.0 (world)");
        has(run("Alice click 33"), "[Alice] Teleported to the leave location of Bob.");
        assertEquals(3.0, x("Alice"));
        has(run("Alice click 29"), "[Alice] Teleported to the join location of Bob.");
        // Bob joined before moving, so his join location has x 0.5.
        assertEquals(0.5, x("Alice"));
        has(run("Alice click 49"), "[Alice] You do not have permission");
        has(run("Alice click 31"), "Alice opens \"Sessions: Bob\"");
        // Once Alice is op, the same slot 49 that refused her opens the admin menu.
        has(run("op Alice", "Alice /dordavia Bob", "Alice click 49"), "Alice opens \"Admin: Bob\"");
        has(run("Alice /dordavia Bob", "Alice click 53"), "Alice closes the inventory");
        set("features.track-health", false);
        // Turning off track-health removes the GOLDEN_APPLE item.
        assertFalse(run("Alice /dordavia Bob").contains("GOLDEN_APPLE"));
        // Alice opens her own profile; she has never quit, so her leave location is N/A.
        has(run("console /upreload", "Alice /dordavia", "Alice click 33"), "Leave location\" [Location: N/A", "[Alice] No leave location stored");
    }

    @Test
    void sessionHistoryPagesNewestFirstAndTeleports() {
        run("join Alice", "op Alice", "join Bob");
        // Each pass leaves at x = i and rejoins there, which gives 46 sessions, the newest leaving
        // at 46 and the oldest at 1.
        for (int i = 1; i <= 46; i++) run("Bob move " + i + " 64 0", "quit Bob", "join Bob");
        String out = run("Alice /dordavia Bob", "Alice click 31");
        // A page shows 45 sessions in slots 0 to 44, so the 46th goes onto page 2.
        has(out, "0 PAPER \"Session #1\" [", "Leave location: 46.0", "44 PAPER \"Session #45\"", "Page 1/2");
        assertFalse(out.contains("#46"), out);
        // Slot 45 goes back a page and does nothing on page 1, and slot 53 does nothing on the
        // last page.
        assertFalse(run("Alice click 45").contains("opens"));
        has(run("Alice click 53"), "0 PAPER \"Session #46\"", "Leave location: 1.0", "Page 2/2");
        assertFalse(run("Alice click 53").contains("opens"));
        has(run("Alice click 0 right"), "Teleported to the leave location");
        assertEquals(1.0, x("Alice"));
        run("Alice click 0 left");
        // A left click goes to the join location; the oldest session began at spawn, x 0.5.
        assertEquals(0.5, x("Alice"));
        has(run("Alice click 45"), "Page 1/2");
        run("Alice click 0 left");
        // Session #1 began after the move to x 45, so its join location has x 45.
        assertEquals(45.0, x("Alice"));
        has(run("Alice click 48"), "Alice opens \"Profile: Bob\"");
    }
}
