/*
 * Stores player records, play sessions and IP bans, either in MongoDB or through a HikariCP pool
 * over one of several SQL databases. initialize() picks the backend once from database.type, so it
 * must run before any other call. Each public method then checks useMongo and goes either to a
 * Mongo helper or to SQL on the pool. Most writes run as asynchronous scheduler tasks and only log
 * failures, while loads, counts and ban checks run on the calling thread and return an empty
 * result, zero or false on error. Player data moves in and out as flat maps keyed by lower-case
 * column names, read through the typed getters at the end.
 */
package com.dordavia;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bson.Document;
import org.bukkit.configuration.file.FileConfiguration;

public class DatabaseManager {

    private final DordaVia plugin;
    /**
     * Set only on the SQL path, by initSQL; it stays null when MongoDB is used, which is why
     * shutdown checks it for null.
     */
    private HikariDataSource dataSource;
    /**
     * Set only on the Mongo path; mongoDatabase is taken from it and used by every Mongo branch
     * below.
     */
    private MongoClient mongoClient;
    private MongoDatabase mongoDatabase;
    /**
     * Upper-cased value of database.type. initSQL replaces any value it does not know with SQLITE,
     * and createTables, saveSession and addIpBan choose their SQL dialect by comparing against it.
     */
    private String type;
    /**
     * Put in front of every SQL table name, for example up_players with the default; the Mongo
     * collections use fixed names without it.
     */
    private String tablePrefix;
    /**
     * Decided once in initialize() and checked first by every public method to pick the backend.
     */
    private boolean useMongo;

    public DatabaseManager(DordaVia plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads the backend settings and opens exactly one backend. Reading "mysql" gives MYSQL, and
     * only the exact value MONGODB after upper-casing selects Mongo. If this runs again without
     * shutdown, the new pool or client replaces the field and the old one is not closed here.
     */
    public void initialize() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        type = config.getString("database.type", "SQLITE").toUpperCase();
        tablePrefix = config.getString("database.table-prefix", "up_");
        useMongo = type.equals("MONGODB");
        if (useMongo) {
            initMongo(config);
        } else {
            initSQL(config);
        }
    }

    /**
     * Connection errors are logged and not rethrown, unlike initSQL, so a failed connect leaves
     * mongoDatabase unassigned and plugin start goes on.
     */
    private void initMongo(FileConfiguration config) {
        try {
            String connStr = config.getString("database.mongodb.connection-string", "mongodb://localhost:27017");
            mongoClient = MongoClients.create(connStr);
            mongoDatabase = mongoClient.getDatabase(config.getString("database.mongodb.database", "dordavia"));
            plugin.getLogger().info("MongoDB connected.");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "MongoDB connection failed", e);
        }
    }

    private void initSQL(FileConfiguration config) {
        HikariConfig hc = new HikariConfig();
        String host = config.getString("database.host", "localhost");
        int port = config.getInt("database.port", 3306);
        String db = config.getString("database.database", "dordavia");
        String user = config.getString("database.username", "root");
        String pass = config.getString("database.password", "");
        boolean ssl = config.getBoolean("database.ssl", false);

        switch (type) {
            case "MYSQL" -> {
                hc.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + db + "?useSSL=" + ssl + "&useUnicode=true&characterEncoding=UTF-8&autoReconnect=true");
                hc.setDriverClassName("com.mysql.cj.jdbc.Driver");
                hc.setUsername(user);
                hc.setPassword(pass);
            }
            case "MARIADB" -> {
                hc.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + db + "?useSSL=" + ssl);
                hc.setDriverClassName("org.mariadb.jdbc.Driver");
                hc.setUsername(user);
                hc.setPassword(pass);
            }
            case "POSTGRESQL" -> {
                hc.setJdbcUrl("jdbc:postgresql://" + host + ":" + port + "/" + db + "?ssl=" + ssl);
                hc.setDriverClassName("org.postgresql.Driver");
                hc.setUsername(user);
                hc.setPassword(pass);
            }
            case "H2" -> {
                hc.setJdbcUrl("jdbc:h2:file:" + new File(plugin.getDataFolder(), config.getString("database.h2-file", "data")).getAbsolutePath());
                hc.setDriverClassName("org.h2.Driver");
            }
            default -> {
                // An unmatched type is SQLite from here on, so the SQLite dialect is used as well
                type = "SQLITE";
                hc.setJdbcUrl("jdbc:sqlite:" + new File(plugin.getDataFolder(), config.getString("database.sqlite-file", "data.db")).getAbsolutePath());
                hc.setDriverClassName("org.sqlite.JDBC");
            }
        }

        // HikariCP reads these times in milliseconds, so the defaults are a 30-minute connection
        // lifetime, a 30-second wait for a free connection and a 10-minute idle timeout.
        hc.setMaximumPoolSize(config.getInt("database.pool.maximum-pool-size", 10));
        hc.setMinimumIdle(config.getInt("database.pool.minimum-idle", 5));
        hc.setMaxLifetime(config.getLong("database.pool.max-lifetime", 1800000));
        hc.setConnectionTimeout(config.getLong("database.pool.connection-timeout", 30000));
        hc.setIdleTimeout(config.getLong("database.pool.idle-timeout", 600000));
        hc.setPoolName("DordaVia-Pool");

        try {
            // Creating the data source opens the pool. createTables needs it, so the two steps
            // must stay in this order.
            dataSource = new HikariDataSource(hc);
            // createTables logs its own SQLException and does not throw, so a failed CREATE TABLE
            // still reaches the "connected" log line below.
            createTables();
            plugin.getLogger().info("Database connected (" + type + ").");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Database connection failed", e);
            // Passed on, so enabling or reloading fails instead of going on with no database.
            throw new IllegalStateException("Database connection failed", e);
        }
    }

    /**
     * Builds each CREATE statement with column types chosen by dialect. IF NOT EXISTS leaves an
     * existing table exactly as it is, so a column added to these statements later does not appear
     * in tables that already exist.
     */
    private void createTables() {
        String autoInc = type.equals("POSTGRESQL") ? "SERIAL" : (type.equals("SQLITE") ? "INTEGER" : "INT AUTO_INCREMENT");
        // The uuid and ip keys use this type too, so on every database but PostgreSQL they are
        // limited to 512 characters.
        String textType = type.equals("POSTGRESQL") ? "TEXT" : "VARCHAR(512)";
        String longTextType = type.equals("POSTGRESQL") ? "TEXT" : "LONGTEXT";
        // PostgreSQL has no DOUBLE type, only DOUBLE PRECISION.
        String doubleType = type.equals("POSTGRESQL") ? "DOUBLE PRECISION" : "DOUBLE";

        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            // The players table's 31 columns are in the same order as the INSERT column lists in
            // both save methods and as the bind indexes in setPlayerParams.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + tablePrefix + "players (" +
                    "uuid " + textType + " PRIMARY KEY, " +
                    "name " + textType + ", " +
                    "ip " + textType + ", " +
                    "first_join BIGINT DEFAULT 0, " +
                    "last_join BIGINT DEFAULT 0, " +
                    "last_leave BIGINT DEFAULT 0, " +
                    "playtime BIGINT DEFAULT 0, " +
                    "total_joins INT DEFAULT 0, " +
                    "kills INT DEFAULT 0, " +
                    "deaths INT DEFAULT 0, " +
                    "join_world " + textType + ", " +
                    "join_x " + doubleType + " DEFAULT 0, " +
                    "join_y " + doubleType + " DEFAULT 0, " +
                    "join_z " + doubleType + " DEFAULT 0, " +
                    "join_yaw FLOAT DEFAULT 0, " +
                    "join_pitch FLOAT DEFAULT 0, " +
                    "leave_world " + textType + ", " +
                    "leave_x " + doubleType + " DEFAULT 0, " +
                    "leave_y " + doubleType + " DEFAULT 0, " +
                    "leave_z " + doubleType + " DEFAULT 0, " +
                    "leave_yaw FLOAT DEFAULT 0, " +
                    "leave_pitch FLOAT DEFAULT 0, " +
                    "is_banned BOOLEAN DEFAULT FALSE, " +
                    "ban_reason " + textType + ", " +
                    "ban_expiry BIGINT DEFAULT 0, " +
                    "is_muted BOOLEAN DEFAULT FALSE, " +
                    "mute_expiry BIGINT DEFAULT 0, " +
                    "is_frozen BOOLEAN DEFAULT FALSE, " +
                    "is_god BOOLEAN DEFAULT FALSE, " +
                    "notes " + longTextType + ", " +
                    "extra_data " + longTextType +
                    ")");

            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + tablePrefix + "sessions (" +
                    (type.equals("SQLITE") ? "id INTEGER PRIMARY KEY AUTOINCREMENT, " : (type.equals("POSTGRESQL") ? "id SERIAL PRIMARY KEY, " : "id INT AUTO_INCREMENT PRIMARY KEY, ")) +
                    "uuid " + textType + ", " +
                    "ip " + textType + ", " +
                    "join_time BIGINT DEFAULT 0, " +
                    "leave_time BIGINT DEFAULT 0, " +
                    "join_world " + textType + ", " +
                    "join_x " + doubleType + " DEFAULT 0, " +
                    "join_y " + doubleType + " DEFAULT 0, " +
                    "join_z " + doubleType + " DEFAULT 0, " +
                    "leave_world " + textType + ", " +
                    "leave_x " + doubleType + " DEFAULT 0, " +
                    "leave_y " + doubleType + " DEFAULT 0, " +
                    "leave_z " + doubleType + " DEFAULT 0" +
                    ")");

            // ip is the primary key, so each address holds at most one ban row, and addIpBan
            // upserts on that key.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + tablePrefix + "ipbans (" +
                    "ip " + textType + " PRIMARY KEY, " +
                    "banned_by " + textType + ", " +
                    "reason " + textType + ", " +
                    "time BIGINT DEFAULT 0" +
                    ")");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create tables", e);
        }
    }

    /**
     * Upserts one player row built from the map. The map must hold the uuid as a String under
     * "uuid", because the cast inside the task throws for any other type. That exception is not an
     * SQLException, so the catch below does not log it.
     */
    public void savePlayerData(Map<String, Object> data) {
        if (useMongo) {
            savePlayerDataMongo(data);
            return;
        }
        // The write runs on a scheduler thread, so this method returns before the row is stored.
        // Failures are only logged. It waits for any other save of a player, this one or the
        // synchronous one, to finish first.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // One save at a time, so two saves of a new player can't both find no row and insert.
            synchronized (this) {
                try (Connection conn = dataSource.getConnection()) {
                    // In the lambda, synchronized(this) locks this DatabaseManager, the same
                    // monitor as the synchronized savePlayerDataSync.
                    String uuid = (String) data.get("uuid");
                    PreparedStatement check = conn.prepareStatement("SELECT uuid FROM " + tablePrefix + "players WHERE uuid=?");
                    check.setString(1, uuid);
                    ResultSet rs = check.executeQuery();
                    // The check decides between UPDATE and INSERT. Both writes set all 30 data
                    // columns, so any key missing from the map overwrites the stored value with an
                    // empty string, 0 or false.
                    boolean exists = rs.next();
                    rs.close();
                    check.close();
                    if (exists) {
                        PreparedStatement ps = conn.prepareStatement("UPDATE " + tablePrefix + "players SET name=?, ip=?, first_join=?, last_join=?, last_leave=?, playtime=?, total_joins=?, kills=?, deaths=?, join_world=?, join_x=?, join_y=?, join_z=?, join_yaw=?, join_pitch=?, leave_world=?, leave_x=?, leave_y=?, leave_z=?, leave_yaw=?, leave_pitch=?, is_banned=?, ban_reason=?, ban_expiry=?, is_muted=?, mute_expiry=?, is_frozen=?, is_god=?, notes=?, extra_data=? WHERE uuid=?");
                        setPlayerParams(ps, data);
                        // setPlayerParams fills indexes 1 to 30 in SET order, and the uuid for the
                        // WHERE clause takes the last index, 31.
                        ps.setString(31, uuid);
                        ps.executeUpdate();
                        ps.close();
                    } else {
                        PreparedStatement ps = conn.prepareStatement("INSERT INTO " + tablePrefix + "players (uuid, name, ip, first_join, last_join, last_leave, playtime, total_joins, kills, deaths, join_world, join_x, join_y, join_z, join_yaw, join_pitch, leave_world, leave_x, leave_y, leave_z, leave_yaw, leave_pitch, is_banned, ban_reason, ban_expiry, is_muted, mute_expiry, is_frozen, is_god, notes, extra_data) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                        // In the INSERT the uuid comes first, so every other field sits one index
                        // higher than in setPlayerParams: name is 2 here and 1 there.
                        ps.setString(1, uuid);
                        ps.setString(2, getString(data, "name"));
                        ps.setString(3, getString(data, "ip"));
                        ps.setLong(4, getLong(data, "first_join"));
                        ps.setLong(5, getLong(data, "last_join"));
                        ps.setLong(6, getLong(data, "last_leave"));
                        ps.setLong(7, getLong(data, "playtime"));
                        ps.setInt(8, getInt(data, "total_joins"));
                        ps.setInt(9, getInt(data, "kills"));
                        ps.setInt(10, getInt(data, "deaths"));
                        ps.setString(11, getString(data, "join_world"));
                        ps.setDouble(12, getDouble(data, "join_x"));
                        ps.setDouble(13, getDouble(data, "join_y"));
                        ps.setDouble(14, getDouble(data, "join_z"));
                        ps.setFloat(15, getFloat(data, "join_yaw"));
                        ps.setFloat(16, getFloat(data, "join_pitch"));
                        ps.setString(17, getString(data, "leave_world"));
                        ps.setDouble(18, getDouble(data, "leave_x"));
                        ps.setDouble(19, getDouble(data, "leave_y"));
                        ps.setDouble(20, getDouble(data, "leave_z"));
                        ps.setFloat(21, getFloat(data, "leave_yaw"));
                        ps.setFloat(22, getFloat(data, "leave_pitch"));
                        ps.setBoolean(23, getBool(data, "is_banned"));
                        ps.setString(24, getString(data, "ban_reason"));
                        ps.setLong(25, getLong(data, "ban_expiry"));
                        ps.setBoolean(26, getBool(data, "is_muted"));
                        ps.setLong(27, getLong(data, "mute_expiry"));
                        ps.setBoolean(28, getBool(data, "is_frozen"));
                        ps.setBoolean(29, getBool(data, "is_god"));
                        ps.setString(30, getString(data, "notes"));
                        ps.setString(31, getString(data, "extra_data"));
                        ps.executeUpdate();
                        ps.close();
                    }
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to save player data", e);
                }
            }
        });
    }

    /**
     * Binds the 30 non-key columns in the order of the UPDATE's SET list. Through the getters, a
     * null or missing string becomes "" and a missing or non-numeric number becomes 0.
     */
    private void setPlayerParams(PreparedStatement ps, Map<String, Object> data) throws SQLException {
        ps.setString(1, getString(data, "name"));
        ps.setString(2, getString(data, "ip"));
        ps.setLong(3, getLong(data, "first_join"));
        ps.setLong(4, getLong(data, "last_join"));
        ps.setLong(5, getLong(data, "last_leave"));
        ps.setLong(6, getLong(data, "playtime"));
        ps.setInt(7, getInt(data, "total_joins"));
        ps.setInt(8, getInt(data, "kills"));
        ps.setInt(9, getInt(data, "deaths"));
        ps.setString(10, getString(data, "join_world"));
        ps.setDouble(11, getDouble(data, "join_x"));
        ps.setDouble(12, getDouble(data, "join_y"));
        ps.setDouble(13, getDouble(data, "join_z"));
        ps.setFloat(14, getFloat(data, "join_yaw"));
        ps.setFloat(15, getFloat(data, "join_pitch"));
        ps.setString(16, getString(data, "leave_world"));
        ps.setDouble(17, getDouble(data, "leave_x"));
        ps.setDouble(18, getDouble(data, "leave_y"));
        ps.setDouble(19, getDouble(data, "leave_z"));
        ps.setFloat(20, getFloat(data, "leave_yaw"));
        ps.setFloat(21, getFloat(data, "leave_pitch"));
        ps.setBoolean(22, getBool(data, "is_banned"));
        ps.setString(23, getString(data, "ban_reason"));
        ps.setLong(24, getLong(data, "ban_expiry"));
        ps.setBoolean(25, getBool(data, "is_muted"));
        ps.setLong(26, getLong(data, "mute_expiry"));
        ps.setBoolean(27, getBool(data, "is_frozen"));
        ps.setBoolean(28, getBool(data, "is_god"));
        ps.setString(29, getString(data, "notes"));
        ps.setString(30, getString(data, "extra_data"));
    }

    /**
     * Runs on the calling thread. It returns an empty map both when no row exists and when the
     * query fails, so callers cannot tell those cases apart.
     */
    public Map<String, Object> loadPlayerData(String uuid) {
        if (useMongo) {
            return loadPlayerDataMongo(uuid);
        }
        Map<String, Object> data = new HashMap<>();
        try (Connection conn = dataSource.getConnection()) {
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tablePrefix + "players WHERE uuid=?");
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Names are lowered because a driver may report unquoted identifiers in upper
                    // case, as H2 does. This keeps the keys equal to the ones the save methods
                    // read. Values are whatever objects the driver returns, and the numeric
                    // getters accept any Number.
                    data.put(meta.getColumnName(i).toLowerCase(), rs.getObject(i));
                }
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load player data", e);
        }
        return data;
    }

    /**
     * Inserts one session row in a scheduler task, then trims that player's history to
     * features.max-sessions. A limit of 0 or less turns trimming off.
     */
    public void saveSession(Map<String, Object> session) {
        if (useMongo) {
            saveSessionMongo(session);
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = dataSource.getConnection()) {
                PreparedStatement ps = conn.prepareStatement("INSERT INTO " + tablePrefix + "sessions (uuid, ip, join_time, leave_time, join_world, join_x, join_y, join_z, leave_world, leave_x, leave_y, leave_z) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
                ps.setString(1, getString(session, "uuid"));
                ps.setString(2, getString(session, "ip"));
                ps.setLong(3, getLong(session, "join_time"));
                ps.setLong(4, getLong(session, "leave_time"));
                ps.setString(5, getString(session, "join_world"));
                ps.setDouble(6, getDouble(session, "join_x"));
                ps.setDouble(7, getDouble(session, "join_y"));
                ps.setDouble(8, getDouble(session, "join_z"));
                ps.setString(9, getString(session, "leave_world"));
                ps.setDouble(10, getDouble(session, "leave_x"));
                ps.setDouble(11, getDouble(session, "leave_y"));
                ps.setDouble(12, getDouble(session, "leave_z"));
                ps.executeUpdate();
                ps.close();
                // Drop the oldest sessions of this player once the configured limit is exceeded
                int max = plugin.getConfigManager().getConfig().getInt("features.max-sessions", 100);
                if (max > 0) {
                    PreparedStatement count = conn.prepareStatement("SELECT COUNT(*) FROM " + tablePrefix + "sessions WHERE uuid=?");
                    count.setString(1, getString(session, "uuid"));
                    ResultSet rs = count.executeQuery();
                    // The count already includes the row just inserted. With max 100 and 103 rows,
                    // excess is 3 and the three rows with the lowest ids are deleted.
                    if (rs.next() && rs.getInt(1) > max) {
                        int excess = rs.getInt(1) - max;
                        PreparedStatement del;
                        // MySQL and MariaDB accept ORDER BY and LIMIT directly on DELETE. The
                        // other dialects select the ids in a subquery and delete by id.
                        if (type.equals("MYSQL") || type.equals("MARIADB")) {
                            del = conn.prepareStatement("DELETE FROM " + tablePrefix + "sessions WHERE uuid=? ORDER BY id ASC LIMIT ?");
                            del.setString(1, getString(session, "uuid"));
                            del.setInt(2, excess);
                        } else {
                            del = conn.prepareStatement("DELETE FROM " + tablePrefix + "sessions WHERE id IN (SELECT id FROM " + tablePrefix + "sessions WHERE uuid=? ORDER BY id ASC LIMIT ?)");
                            del.setString(1, getString(session, "uuid"));
                            del.setInt(2, excess);
                        }
                        del.executeUpdate();
                        del.close();
                    }
                    rs.close();
                    count.close();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save session", e);
            }
        });
    }

    /**
     * Pages start at 1 and are ordered newest join_time first. Page 2 with 10 per page binds LIMIT
     * 10 OFFSET 10, so rows 11 to 20 come back. A page below 1 gives a negative offset.
     */
    public List<Map<String, Object>> loadSessions(String uuid, int page, int perPage) {
        List<Map<String, Object>> sessions = new ArrayList<>();
        if (useMongo) {
            return loadSessionsMongo(uuid, page, perPage);
        }
        try (Connection conn = dataSource.getConnection()) {
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tablePrefix + "sessions WHERE uuid=? ORDER BY join_time DESC LIMIT ? OFFSET ?");
            ps.setString(1, uuid);
            ps.setInt(2, perPage);
            ps.setInt(3, (page - 1) * perPage);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, Object> s = new HashMap<>();
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Keys are lower-cased as in loadPlayerData, so a session map uses the same
                    // names saveSession reads.
                    s.put(meta.getColumnName(i).toLowerCase(), rs.getObject(i));
                }
                sessions.add(s);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load sessions", e);
        }
        return sessions;
    }


    /**
     * Runs on the calling thread and returns 0 both for a player with no sessions and when the
     * query fails.
     */
    public int getSessionCount(String uuid) {
        if (useMongo) {
            return getSessionCountMongo(uuid);
        }
        try (Connection conn = dataSource.getConnection()) {
            PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM " + tablePrefix + "sessions WHERE uuid=?");
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return rs.getInt(1);
            rs.close();
            ps.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to count sessions", e);
        }
        return 0;
    }

    /**
     * Records or overwrites the single ban for an address. On Mongo, an upsert keyed on ip runs on
     * the calling thread. The SQL dialects run in a scheduler task.
     */
    public void addIpBan(String ip, String bannedBy, String reason) {
        if (useMongo) {
            MongoCollection<Document> col = mongoDatabase.getCollection("ipbans");
            col.replaceOne(Filters.eq("ip", ip), new Document("ip", ip).append("banned_by", bannedBy).append("reason", reason).append("time", System.currentTimeMillis()), new ReplaceOptions().upsert(true));
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = dataSource.getConnection()) {
                // On conflict the new banned_by, reason and time are bound a second time, at 5 to
                // 7, for the UPDATE part.
                // H2 refuses ON CONFLICT when it is prepared, so it merges below instead.
                PreparedStatement ps = type.equals("H2") ? null : conn.prepareStatement("INSERT INTO " + tablePrefix + "ipbans (ip, banned_by, reason, time) VALUES (?,?,?,?) ON CONFLICT(ip) DO UPDATE SET banned_by=?, reason=?, time=?");
                // MySQL and MariaDB have no ON CONFLICT clause, so they upsert with REPLACE INTO
                if (type.equals("MYSQL") || type.equals("MARIADB")) {
                    // The ON CONFLICT statement prepared above is closed unused here and replaced.
                    // REPLACE INTO deletes any row with the same ip and inserts the new one.
                    ps.close();
                    ps = conn.prepareStatement("REPLACE INTO " + tablePrefix + "ipbans (ip, banned_by, reason, time) VALUES (?,?,?,?)");
                    ps.setString(1, ip);
                    ps.setString(2, bannedBy);
                    ps.setString(3, reason);
                    ps.setLong(4, System.currentTimeMillis());
                } else if (type.equals("H2")) {
                    // KEY(ip) makes H2 update the row with this ip when one exists and insert
                    // otherwise, the same effect as the other branches.
                    ps = conn.prepareStatement("MERGE INTO " + tablePrefix + "ipbans (ip, banned_by, reason, time) KEY(ip) VALUES (?,?,?,?)");
                    ps.setString(1, ip);
                    ps.setString(2, bannedBy);
                    ps.setString(3, reason);
                    ps.setLong(4, System.currentTimeMillis());
                } else {
                    // PostgreSQL and SQLite reach this branch. The first four values fill the
                    // INSERT, and the same data is bound again at 5 to 7 for the UPDATE part.
                    ps.setString(1, ip);
                    ps.setString(2, bannedBy);
                    ps.setString(3, reason);
                    ps.setLong(4, System.currentTimeMillis());
                    ps.setString(5, bannedBy);
                    ps.setString(6, reason);
                    ps.setLong(7, System.currentTimeMillis());
                }
                ps.executeUpdate();
                ps.close();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to IP ban", e);
            }
        });
    }

    /**
     * Runs on the calling thread. Any row for the exact address counts as banned, whatever its
     * time, and a failed query returns false.
     */
    public boolean isIpBanned(String ip) {
        if (useMongo) {
            MongoCollection<Document> col = mongoDatabase.getCollection("ipbans");
            return col.find(Filters.eq("ip", ip)).first() != null;
        }
        try (Connection conn = dataSource.getConnection()) {
            PreparedStatement ps = conn.prepareStatement("SELECT ip FROM " + tablePrefix + "ipbans WHERE ip=?");
            ps.setString(1, ip);
            ResultSet rs = ps.executeQuery();
            boolean banned = rs.next();
            rs.close();
            ps.close();
            return banned;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to check IP ban", e);
        }
        return false;
    }

    /**
     * The Mongo delete runs at once, while the SQL delete runs later in a task. On SQL, an
     * isIpBanned call made right after may still find the row.
     */
    public void removeIpBan(String ip) {
        if (useMongo) {
            mongoDatabase.getCollection("ipbans").deleteOne(Filters.eq("ip", ip));
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = dataSource.getConnection()) {
                PreparedStatement ps = conn.prepareStatement("DELETE FROM " + tablePrefix + "ipbans WHERE ip=?");
                ps.setString(1, ip);
                ps.executeUpdate();
                ps.close();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to remove IP ban", e);
            }
        });
    }

    /**
     * Runs in a scheduler task. The whole map becomes the document and replaces the stored one
     * matched on uuid, and the upsert option inserts it when none exists. Unlike the SQL path, it
     * does not lock this instance.
     */
    private void savePlayerDataMongo(Map<String, Object> data) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            MongoCollection<Document> col = mongoDatabase.getCollection("players");
            Document doc = new Document(data);
            col.replaceOne(Filters.eq("uuid", data.get("uuid")), doc, new ReplaceOptions().upsert(true));
        });
    }

    private Map<String, Object> loadPlayerDataMongo(String uuid) {
        MongoCollection<Document> col = mongoDatabase.getCollection("players");
        Document doc = col.find(Filters.eq("uuid", uuid)).first();
        if (doc == null) return new HashMap<>();
        // The map is copied from the document and Mongo's _id is removed, so the result has the
        // same keys as the SQL load.
        Map<String, Object> data = new HashMap<>(doc);
        data.remove("_id");
        return data;
    }

    private void saveSessionMongo(Map<String, Object> session) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            mongoDatabase.getCollection("sessions").insertOne(new Document(session));
            // Drop the oldest sessions of this player past the limit, as the SQL path does
            int max = plugin.getConfigManager().getConfig().getInt("features.max-sessions", 100);
            // The count includes the document just inserted. With max 100 and 101 documents,
            // excess is 1 and one document is removed.
            int excess = getSessionCountMongo(getString(session, "uuid")) - max;
            if (max > 0 && excess > 0) {
                MongoCollection<Document> col = mongoDatabase.getCollection("sessions");
                // Finds the excess documents of this player with the lowest _id and deletes them
                // by _id. Ids that the driver generates on insert begin with a timestamp, so
                // ascending order puts the oldest first.
                col.deleteMany(Filters.in("_id", col.find(Filters.eq("uuid", getString(session, "uuid"))).sort(new Document("_id", 1)).limit(excess).map(d -> d.get("_id")).into(new ArrayList<>())));
            }
        });
    }

    /**
     * Uses the same paging as the SQL path: the newest join_time first, skipping (page - 1) *
     * perPage documents. Each map has _id removed.
     */
    private List<Map<String, Object>> loadSessionsMongo(String uuid, int page, int perPage) {
        List<Map<String, Object>> sessions = new ArrayList<>();
        mongoDatabase.getCollection("sessions").find(Filters.eq("uuid", uuid)).sort(new Document("join_time", -1)).skip((page - 1) * perPage).limit(perPage).forEach(doc -> {
            Map<String, Object> s = new HashMap<>(doc);
            s.remove("_id");
            sessions.add(s);
        });
        return sessions;
    }

    private int getSessionCountMongo(String uuid) {
        // countDocuments returns a long, which is narrowed to int here.
        return (int) mongoDatabase.getCollection("sessions").countDocuments(Filters.eq("uuid", uuid));
    }

    /**
     * Does the same upsert as savePlayerData, but on the calling thread, so the row is stored when
     * this returns. Because the method is synchronized on this instance, it cannot overlap a
     * queued asynchronous save that has already taken the lock.
     */
    public synchronized void savePlayerDataSync(Map<String, Object> data) {
        if (useMongo) {
            MongoCollection<Document> col = mongoDatabase.getCollection("players");
            col.replaceOne(Filters.eq("uuid", data.get("uuid")), new Document(data), new ReplaceOptions().upsert(true));
            return;
        }
        // The SQL body matches savePlayerData: check for the uuid, then update with the uuid at
        // index 31 or insert with the uuid at index 1. Errors are only logged.
        try (Connection conn = dataSource.getConnection()) {
            String uuid = (String) data.get("uuid");
            PreparedStatement check = conn.prepareStatement("SELECT uuid FROM " + tablePrefix + "players WHERE uuid=?");
            check.setString(1, uuid);
            ResultSet rs = check.executeQuery();
            boolean exists = rs.next();
            rs.close();
            check.close();
            if (exists) {
                PreparedStatement ps = conn.prepareStatement("UPDATE " + tablePrefix + "players SET name=?, ip=?, first_join=?, last_join=?, last_leave=?, playtime=?, total_joins=?, kills=?, deaths=?, join_world=?, join_x=?, join_y=?, join_z=?, join_yaw=?, join_pitch=?, leave_world=?, leave_x=?, leave_y=?, leave_z=?, leave_yaw=?, leave_pitch=?, is_banned=?, ban_reason=?, ban_expiry=?, is_muted=?, mute_expiry=?, is_frozen=?, is_god=?, notes=?, extra_data=? WHERE uuid=?");
                setPlayerParams(ps, data);
                ps.setString(31, uuid);
                ps.executeUpdate();
                ps.close();
            } else {
                PreparedStatement ps = conn.prepareStatement("INSERT INTO " + tablePrefix + "players (uuid, name, ip, first_join, last_join, last_leave, playtime, total_joins, kills, deaths, join_world, join_x, join_y, join_z, join_yaw, join_pitch, leave_world, leave_x, leave_y, leave_z, leave_yaw, leave_pitch, is_banned, ban_reason, ban_expiry, is_muted, mute_expiry, is_frozen, is_god, notes, extra_data) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                ps.setString(1, uuid);
                ps.setString(2, getString(data, "name"));
                ps.setString(3, getString(data, "ip"));
                ps.setLong(4, getLong(data, "first_join"));
                ps.setLong(5, getLong(data, "last_join"));
                ps.setLong(6, getLong(data, "last_leave"));
                ps.setLong(7, getLong(data, "playtime"));
                ps.setInt(8, getInt(data, "total_joins"));
                ps.setInt(9, getInt(data, "kills"));
                ps.setInt(10, getInt(data, "deaths"));
                ps.setString(11, getString(data, "join_world"));
                ps.setDouble(12, getDouble(data, "join_x"));
                ps.setDouble(13, getDouble(data, "join_y"));
                ps.setDouble(14, getDouble(data, "join_z"));
                ps.setFloat(15, getFloat(data, "join_yaw"));
                ps.setFloat(16, getFloat(data, "join_pitch"));
                ps.setString(17, getString(data, "leave_world"));
                ps.setDouble(18, getDouble(data, "leave_x"));
                ps.setDouble(19, getDouble(data, "leave_y"));
                ps.setDouble(20, getDouble(data, "leave_z"));
                ps.setFloat(21, getFloat(data, "leave_yaw"));
                ps.setFloat(22, getFloat(data, "leave_pitch"));
                ps.setBoolean(23, getBool(data, "is_banned"));
                ps.setString(24, getString(data, "ban_reason"));
                ps.setLong(25, getLong(data, "ban_expiry"));
                ps.setBoolean(26, getBool(data, "is_muted"));
                ps.setLong(27, getLong(data, "mute_expiry"));
                ps.setBoolean(28, getBool(data, "is_frozen"));
                ps.setBoolean(29, getBool(data, "is_god"));
                ps.setString(30, getString(data, "notes"));
                ps.setString(31, getString(data, "extra_data"));
                ps.executeUpdate();
                ps.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save player data sync", e);
        }
    }

    /**
     * Closes whichever backend initialize() opened. The pool is checked with isClosed first, so it
     * is closed at most once.
     */
    public void shutdown() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
        if (mongoClient != null) {
            mongoClient.close();
        }
    }

    /**
     * A missing key or a null value gives an empty string rather than null, so SQL text columns
     * receive "" instead of NULL.
     */
    private String getString(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v != null ? v.toString() : "";
    }

    /**
     * Any Number is accepted, so an Integer read back from a column converts here. A String such
     * as "5" is not a Number and gives 0.
     */
    private long getLong(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        return 0;
    }

    private int getInt(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).intValue();
        return 0;
    }

    private double getDouble(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).doubleValue();
        return 0;
    }

    private float getFloat(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).floatValue();
        return 0;
    }

    /**
     * Integer 1 gives true and 0 gives false. Boolean columns can come back from some drivers as
     * numbers, SQLite stores them as integers, and this method handles both.
     */
    private boolean getBool(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return false;
    }
}
