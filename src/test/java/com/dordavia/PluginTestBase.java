package com.dordavia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in a temporary working folder and loads the plugin from its own
 * plugin.yml and shipped files, as the README's start command does.
 */
abstract class PluginTestBase {
    @TempDir
    Path root;
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    StandInServer server;
    DordaVia plugin;

    /** config.yml values that differ from the shipped file, set before the plugin is enabled. */
    Map<String, Object> settings() {
        return Map.of();
    }

    @BeforeEach
    void startServer() throws Exception {
        File folder = root.resolve("plugins/DordaVia").toFile();
        folder.mkdirs();
        if (!settings().isEmpty()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
            settings().forEach(config::set);
            config.save(new File(folder, "config.yml"));
        }
        server = new StandInServer(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (DordaVia) server.load(new File("target/classes"));
    }

    @AfterEach
    void stopServer() {
        server.stop();
        assertEquals(List.of(), server.errors(), output.toString(StandardCharsets.UTF_8));
    }

    /** Carries out the lines, as typed at the console, and returns what they printed. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) server.run(line);
        return output.toString(StandardCharsets.UTF_8);
    }
}
