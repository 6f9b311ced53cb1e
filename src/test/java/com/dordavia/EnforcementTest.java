/*
 * Checks that freeze, mute, god mode, vanish and IP bans keep acting on a player after being set,
 * through chat, movement, commands, damage and rejoins typed at the test server. Most tests switch
 * a state on through the admin panel, whose slots here are 16 freeze, 14 mute, 33 god and 34
 * vanish. A few set the state straight through PlayerDataManager. Settings changed with set()
 * touch only the loaded configuration and take effect without a save.
 */
package com.dordavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class EnforcementTest extends PluginTestBase {

    private UUID id(String name) {
        return server.player(name).getUniqueId();
    }

    private void start() {
        // Three players on distinct IPs: an operator, the target, and a bystander whose chat view
        // and hits are checked.
        run("join Admin 127.0.0.2", "op Admin", "join Bob 127.0.0.3", "join Carol 127.0.0.4");
    }

    /** Clicks the admin panel's slots for Bob. */
    private String panel(String... slots) {
        // Each call reopens the profile and panel from the start and closes the GUI afterwards.
        String out = run("Admin /dordavia Bob", "Admin click 49");
        for (String s : slots) out += run("Admin click " + s);
        return out + run("Admin close");
    }

    private void set(String key, Object value) {
        // Changes only the loaded configuration, without saving config.yml.
        plugin.getConfigManager().getConfig().set(key, value);
    }

    private void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), p + " in " + out);
    }

    private void hasNot(String out, String... parts) {
        for (String p : parts) assertFalse(out.contains(p), p + " in " + out);
    }

    @Test
    void panelFreezesMutesGodsAndVanishesBob() {
        start();
        panel("16", "14", "33", "34");
        // Movement, chat, /spawn and the bystander's hit are stopped, while /msg gets through: no
        // frozen refusal follows it.
        String out = run("Bob move 5 64 5", "Bob chat hello", "Bob /spawn", "Bob /msg Admin hi", "Carol hit Bob 5");
        has(out, "Bob is at 0.5 64.0 0.5", "[Bob] You are muted.", "[Bob] You cannot use that command while frozen.",
                "The damage to Bob was cancelled");
        hasNot(out, "<Bob> hello", "/msg Admin hi\n[Bob] You cannot");
        // The vanished target is hidden from the non-operator but stays visible to the operator.
        assertFalse(server.player("Carol").canSee(server.player("Bob")));
        assertTrue(server.player("Admin").canSee(server.player("Bob")));
        // Mute and freeze both survive a rejoin.
        out = run("quit Bob", "join Bob 127.0.0.3", "Bob chat again", "Bob move 5 64 5");
        has(out, "[Bob] You are muted.", "Bob is at 0.5 64.0 0.5");
    }

    @Test
    void freezeHoldsTheBlockCommandsBuildingAndHitsUntilUnfrozen() {
        start();
        panel("16");
        // The first move stays inside the block the target was frozen in and is allowed. The
        // second crosses into the next block and is set back to 0.9 64.5 0.1.
        String out = run("Bob move 0.9 64.5 0.1", "Bob move 1.5 64 0.5", "Bob /spawn", "Bob /TELL x",
                "Bob break", "Bob place", "Bob hit Carol 5");
        has(out, "Bob is at 0.9 64.5 0.1 (world)\n> Bob move 1.5 64 0.5\nBob is at 0.9 64.5 0.1",
                "could not break", "could not place", "The damage to Carol was cancelled");
        // Upper-case /TELL draws no frozen refusal.
        hasNot(out, "/TELL x\n[Bob] You cannot");
        // After rejoining, the freeze still holds the saved spot and blocks breaking.
        out = run("quit Bob", "join Bob 127.0.0.3", "Bob move 9 64 9", "Bob break");
        has(out, "Bob is at 0.9 64.5 0.1", "could not break");
        // A second click on 16 unfreezes, and every blocked act works again.
        out = panel("16") + run("Bob move 9 64 9", "Bob /spawn", "Bob break", "Bob place", "Bob hit Carol 5", "Bob chat hi");
        has(out, "Unfroze Bob", "Bob is at 9.0 64.0 9.0", "Bob broke", "Bob placed", "Carol takes 5.0 damage", "[Carol] <Bob> hi");
        hasNot(out, "while frozen");
    }

    @Test
    void freezeChatAndMovementFollowTheirSettings() {
        start();
        // Frozen straight through the data manager. With the shipped settings, the frozen player's
        // chat still reaches others.
        plugin.getPlayerDataManager().setFrozen(id("Bob"), true);
        has(run("Bob chat one"), "[Carol] <Bob> one");
        set("freeze.prevent-chat", true);
        set("freeze.prevent-movement", false);
        // prevent-chat now blocks chat, while prevent-movement off lets the move through.
        String out = run("Bob chat two", "Bob move 9 70 9");
        has(out, "[Bob] You cannot chat while frozen.", "Bob is at 9.0 70.0 9.0");
        hasNot(out, "<Bob> two");
    }

    @Test
    void muteBlocksChatKeepsCommandsAndComesBack() {
        start();
        has(panel("14"), "Muted Bob.");
        String out = run("Bob chat hello", "Bob /me waves", "quit Bob", "join Bob 127.0.0.3", "Bob chat again");
        // Commands pass through a mute (the server answers /me as unknown), and the mute holds
        // after a rejoin.
        has(out, "[Bob] You are muted.\n> Bob /me waves\n[Bob] Unknown command", "again\n[Bob] You are muted.");
        hasNot(out, "<Bob>");
        // A second click on 14 unmutes.
        has(panel("14") + run("Bob chat free"), "Unmuted Bob", "[Carol] <Bob> free");
    }

    @Test
    void muteBlocksListedCommandsOnlyWhenSetAndTimedMutesEnd() {
        start();
        PlayerDataManager pdm = plugin.getPlayerDataManager();
        // An expiry of 0 still blocks, as the /say refusal below shows.
        pdm.setMuted(id("Bob"), true, 0);
        set("mute.prevent-commands", true);
        String out = run("Bob /say hi", "Bob /spawn");
        // With prevent-commands on, /say is refused as muted while /spawn passes on to the server.
        has(out, "/say hi\n[Bob] You are muted.", "/spawn\n[Bob] Unknown command");
        // An expiry already in the past lets chat through and clears is_muted in the database.
        pdm.setMuted(id("Bob"), true, System.currentTimeMillis() - 1);
        has(run("Bob chat late"), "[Carol] <Bob> late");
        assertEquals("0", String.valueOf(plugin.getDatabaseManager().loadPlayerData(id("Bob").toString()).get("is_muted")));
        pdm.setMuted(id("Bob"), true, System.currentTimeMillis() - 1);
        // An expired mute is also dropped on rejoin.
        has(run("quit Bob", "join Bob 127.0.0.3", "Bob chat back"), "[Carol] <Bob> back");
        assertEquals("0", String.valueOf(plugin.getDatabaseManager().loadPlayerData(id("Bob").toString()).get("is_muted")));
        run("quit Bob");
        // Muting while the target is offline, then expiring the mute, frees chat on the next join.
        has(panel("14"), "Muted Bob.");
        pdm.setMuted(id("Bob"), true, System.currentTimeMillis() - 1);
        has(run("join Bob 127.0.0.3", "Bob chat away"), "[Carol] <Bob> away");
    }

    @Test
    void godModeCancelsAllDamageAndComesBack() {
        start();
        panel("33");
        String out = run("Carol hit Bob 5", "Bob hurt 3", "quit Bob", "join Bob 127.0.0.3", "Bob hurt 3");
        // Three cancellations (the hit, the self-hurt and the hurt after the rejoin) show god mode
        // survives a rejoin.
        assertEquals(3, out.split("The damage to Bob was cancelled").length - 1, out);
        has(panel("33") + run("Bob hurt 3"), "Bob takes 3.0 damage");
    }

    @Test
    void vanishHidesFromNonAdminsAndLaterJoinersUntilUnvanishedOrQuit() {
        start();
        // Made operator before joining, so this player can see the vanished target on joining
        // later.
        run("op Eve");
        panel("34");
        run("join Dave 127.0.0.5", "join Eve 127.0.0.6");
        // Players joining after the vanish are hidden from the target unless they are operators.
        for (String p : new String[] {"Carol", "Dave"}) assertFalse(server.player(p).canSee(server.player("Bob")), p);
        for (String p : new String[] {"Admin", "Eve"}) assertTrue(server.player(p).canSee(server.player("Bob")), p);
        panel("34");
        assertTrue(server.player("Carol").canSee(server.player("Bob")));
        assertTrue(server.player("Dave").canSee(server.player("Bob")));
        // Vanished again; a quit and rejoin then clears the vanish, and the target is seen.
        panel("34");
        run("quit Bob", "join Bob 127.0.0.3");
        assertFalse(plugin.getPlayerDataManager().isVanished(id("Bob")));
        assertTrue(server.player("Carol").canSee(server.player("Bob")));
    }

    @Test
    void ipBansRefuseTheLoginOnlyWhileTrackIpIsOn() {
        // The ban is added straight to the database before anyone joins, and flush is called
        // before the joins.
        plugin.getDatabaseManager().addIpBan("127.0.0.3", "Admin", "x");
        server.flush();
        String out = run("join Bob 127.0.0.3", "join Carl 127.0.0.9");
        // Only the banned address is refused.
        has(out, "Bob was refused: Your IP address has been banned.", "Carl joined");
        set("features.track-ip", false);
        // With IP tracking off, the banned address joins.
        has(run("join Bob 127.0.0.3"), "Bob joined the game");
    }
}
