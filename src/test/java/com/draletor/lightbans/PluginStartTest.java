/*
 * Starts the plugin from target/classes in a temporary folder. It checks that every command listed
 * in the built plugin.yml has an executor, that the data files and the database were created and
 * that the enabled line was printed. It then checks that closing the console disables the plugin
 * again.
 */
package com.draletor.lightbans;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {
    @TempDir Path root;

    @Test
    void startsWithEveryCommandBoundAndItsFilesWritten() throws Exception {
        StandIn server = new StandIn(root);
        assertTrue(server.console.plugin().isEnabled());
        // Reads the compiled plugin.yml, so this test needs target/classes from a build.
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new java.io.File("target/classes/plugin.yml"));
        for (String name : description.getConfigurationSection("commands").getKeys(false)) {
            assertNotNull(server.console.command(name).getExecutor(), name);
        }
        for (String file : new String[]{"config.yml", "messages.yml", "discord.yml", "lightbans.db"}) {
            assertTrue(Files.exists(root.resolve("plugins/LightBans/" + file)), file);
        }
        server.await("[LightBans] LightBans 2 enabled");
        // close sends "stop" to the console, after which the plugin must report itself disabled.
        server.close();
        assertFalse(server.console.plugin().isEnabled());
    }
}
