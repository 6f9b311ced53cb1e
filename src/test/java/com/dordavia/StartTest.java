/*
 * Checks a fresh start of the plugin and its stop: the data folder holds the three config files
 * and data.db, SQLite has the three up_ tables, each command has an executor, and players still
 * online at stop get stored. query opens its own JDBC connection to data.db and returns the first
 * column of each row as text.
 */
package com.dordavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTestBase {

    private List<String> query(String sql) throws Exception {
        File db = root.resolve("plugins/DordaVia/data.db").toFile();
        List<String> rows = new ArrayList<>();
        // A separate connection sees only what the plugin has written to the file.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) rows.add(rs.getString(1));
        }
        return rows;
    }

    @Test
    void enablesWithItsFilesTablesAndCommands() throws Exception {
        File folder = root.resolve("plugins/DordaVia").toFile();
        for (String name : new String[] {"config.yml", "messages.yml", "guis.yml", "data.db"}) {
            assertTrue(new File(folder, name).isFile(), name);
        }
        // In LIKE the underscore matches any single character, so this pattern also admits names
        // such as upX; the exact list still pins the three names.
        assertEquals(List.of("up_ipbans", "up_players", "up_sessions"),
                query("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'up_%' ORDER BY name"));
        for (String command : new String[] {"dordavia", "upadmin", "upreload"}) {
            assertNotNull(plugin.getCommand(command).getExecutor(), command);
        }
    }

    @Test
    void opensTheProfileShowsTheUsageAndStoresOnlinePlayersAtStop() throws Exception {
        // Alice never quits, so her row in up_players can only come from the stop step.
        String out = run("join Alice", "Alice /dordavia", "Alice /dordavia a b", "stop");
        assertTrue(out.contains("Alice opens \"Profile: Alice\""), out);
        assertTrue(out.contains("PLAYER_HEAD \"Alice\""), out);
        assertTrue(out.contains("[Alice] /dordavia [player]"), out);
        assertTrue(out.contains("[INFO] [DordaVia] DordaVia disabled."), out);
        assertEquals(List.of("Alice"), query("SELECT name FROM up_players"));
    }
}
