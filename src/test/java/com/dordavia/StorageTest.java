/*
 * Runs one test body against every database type: each nested subclass of Backend turns its own
 * class name, upper-cased, into database.type, along with a table prefix of its own. A single
 * in-memory MongoDB server, bound once to a free local port, serves every Mongo test. Before each
 * test the Mongo database or the remote tables are dropped and the plugin is then started on the
 * emptied store. rows reads one column back from outside the plugin, over JDBC or the Mongo
 * client, so the assertions check what was really stored.
 */
package com.dordavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** The same body against each database.type; MariaDB and PostgreSQL are the servers that .ci/run starts. */
class StorageTest {
    static final String MONGO_URI;
    static final MongoClient MONGO;

    static {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system choose a free port, and the URI is built from the port actually
        // bound.
        server.bind("127.0.0.1", 0);
        MONGO_URI = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
        MONGO = MongoClients.create(MONGO_URI);
    }

    abstract class Backend extends PluginTestBase {
        /**
         * getClass() is the runtime nested class, so MariaDB yields MARIADB and MySQL yields
         * MYSQL.
         */
        final String type = getClass().getSimpleName().toUpperCase();
        final boolean remote = type.matches("MYSQL|MARIADB|POSTGRESQL");
        /**
         * For example st_postgresql_, which keeps each backend's tables apart inside the shared
         * test database.
         */
        final String prefix = "st_" + type.toLowerCase() + "_";

        @Override
        @BeforeEach
        void startServer() throws Exception {
            // The store is emptied before super.startServer, so the plugin starts on nothing left
            // over from an earlier test.
            if (type.equals("MONGODB")) mongo().drop();
            if (remote) try (Connection c = connect()) {
                // The three tables are dropped in a single statement, as a comma list.
                c.createStatement().execute("DROP TABLE IF EXISTS " + prefix + "players, " + prefix + "sessions, " + prefix + "ipbans");
            }
            super.startServer();
        }

        @Override
        Map<String, Object> settings() {
            // A limit of two sessions is what lets the trimming be checked after the third cycle;
            // PostgreSQL uses port 5432, the MySQL family 3306.
            return Map.of("database.type", type, "database.table-prefix", prefix, "features.max-sessions", 2,
                    "database.host", "127.0.0.1", "database.port", type.equals("POSTGRESQL") ? 5432 : 3306,
                    "database.database", "dordavia_test", "database.username", "dordavia", "database.password", "dordavia",
                    "database.mongodb.connection-string", MONGO_URI);
        }

        MongoDatabase mongo() {
            return MONGO.getDatabase("dordavia");
        }

        Connection connect() throws SQLException {
            String url = switch (type) {
                case "SQLITE" -> "jdbc:sqlite:" + root + "/plugins/DordaVia/data.db";
                case "H2" -> "jdbc:h2:file:" + root + "/plugins/DordaVia/data";
                case "POSTGRESQL" -> "jdbc:postgresql://127.0.0.1:5432/dordavia_test";
                // MYSQL and MARIADB both land here and use the MariaDB driver.
                default -> "jdbc:mariadb://127.0.0.1:3306/dordavia_test";
            };
            // The file databases are opened without a user name or password.
            return DriverManager.getConnection(url, remote ? "dordavia" : "", remote ? "dordavia" : "");
        }

        /** One column of every row of a table (or field of every document of a collection). */
        List<Object> rows(String table, String column) throws SQLException {
            List<Object> rows = new ArrayList<>();
            if (type.equals("MONGODB")) {
                // The collection is looked up by its bare name, without the prefix that the SQL
                // branch adds.
                mongo().getCollection(table).find().forEach(d -> rows.add(d.get(column)));
            } else try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery("SELECT " + column + " FROM " + prefix + table)) {
                while (rs.next()) rows.add(rs.getObject(1));
            }
            return rows;
        }

        long num(Map<String, Object> m, String key) {
            return ((Number) m.get(key)).longValue();
        }

        void cycle() throws InterruptedException {
            run("join Bob 127.0.0.3", "quit Bob");
            // The 3 ms pause makes each cycle's join_time strictly later than the one before,
            // which the ordering check needs.
            Thread.sleep(3);
        }

        @Test
        void keepsRecordsSessionsAndIpBans() throws Exception {
            // All three stores start empty, which shows the drop before the start worked.
            for (String t : new String[] {"players", "sessions", "ipbans"}) assertEquals(List.of(), rows(t, "ip"), t);
            DatabaseManager db = plugin.getDatabaseManager();
            String bob = server.player("Bob").getUniqueId().toString();

            cycle();
            Map<String, Object> data = db.loadPlayerData(bob);
            assertEquals(1, num(data, "total_joins"));
            long first = num(db.loadSessions(bob, 1, 10).get(0), "join_time");
            data.put("playtime", 3_600_000L);
            // Saving synchronously makes the injected hour visible to the profile opened next.
            db.savePlayerDataSync(data);
            cycle();
            String out = run("join Admin 127.0.0.2", "op Admin", "Admin /dordavia Bob");
            assertTrue(out.contains("Total joins: 2 | Playtime: 1h"), out);
            Map<String, Object> last = db.loadSessions(bob, 1, 1).get(0);
            long played = num(db.loadPlayerData(bob), "playtime") - 3_600_000L;
            // The playtime added by the second cycle may not be negative or longer than that
            // session lasted.
            assertTrue(played >= 0 && played <= num(last, "leave_time") - num(last, "join_time"), "" + played);

            cycle();
            assertEquals(2, db.getSessionCount(bob));
            long newest = num(db.loadSessions(bob, 1, 1).get(0), "join_time");
            long older = num(db.loadSessions(bob, 2, 1).get(0), "join_time");
            // Three cycles with a limit of 2 drop the first session, so both kept sessions began
            // after first, and one-per-page loads return the newest first.
            assertTrue(newest > older && older > first, first + " " + older + " " + newest);
            // Page 3 of size 1 lies past the two stored sessions and comes back empty.
            assertEquals(List.of(), db.loadSessions(bob, 3, 1));

            db.addIpBan("10.0.0.9", "Admin", "first");
            server.flush();
            // The flush comes before the join, so the ban is in place when Eve arrives.
            assertTrue(run("join Eve 10.0.0.9").contains("Eve was refused"));
            db.addIpBan("10.0.0.9", "Console", "second");
            server.flush();
            // Banning the same IP again replaces the entry, leaving only the second reason.
            assertEquals(List.of("second"), rows("ipbans", "reason"));
            db.removeIpBan("10.0.0.9");
            server.flush();
            assertEquals(List.of(), rows("ipbans", "reason"));
            assertTrue(run("join Eve 10.0.0.9").contains("Eve joined"));
        }
    }

    @Nested
    class UnknownType extends PluginTestBase {
        @Override
        Map<String, Object> settings() {
            // An unknown type with a limit of one session.
            return Map.of("database.type", "foo", "features.max-sessions", 1);
        }

        @Test
        void fallsBackToSqliteAndItsDialect() {
            run("join Bob", "quit Bob", "join Bob", "quit Bob");
            assertTrue(root.resolve("plugins/DordaVia/data.db").toFile().isFile());
            // Two sessions trimmed to one and a data.db file show that the fallback is SQLite.
            assertEquals(1, plugin.getDatabaseManager().getSessionCount(server.player("Bob").getUniqueId().toString()));
        }
    }

    @Nested class Sqlite extends Backend { }
    @Nested class H2 extends Backend { }
    @Nested class MySQL extends Backend { }
    @Nested class MariaDB extends Backend { }
    @Nested class PostgreSQL extends Backend { }
    @Nested class MongoDB extends Backend { }
}
