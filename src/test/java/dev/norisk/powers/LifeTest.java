/*
 * Checks the plugin's life on the simulated server. Enabling writes the config and message files
 * and keeps later edits; disabling takes back orbs and undoes blocks that running abilities
 * placed. Joins and quits create and drop per-player state, and settings change the ability set,
 * cooldowns, the orb slot, unequipping and the action bar.
 */
package dev.norisk.powers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;

class LifeTest extends PluginTest {

    @Test
    void enableWritesFilesKeepsEditsAndLogs() throws Exception {
        assertTrue(said("[NoRiskPowers] NoRiskPowers v1.0.0 enabled — 19 abilities loaded."));
        assertTrue(dataFile("config.yml").exists());
        // A restart keeps the edited messages.yml as it is, and its text is what players then see.
        Files.writeString(dataFile("messages.yml").toPath(), "messages:\n  unknown-command: edited\n");
        s.restart();
        assertEquals("messages:\n  unknown-command: edited\n", Files.readString(dataFile("messages.yml").toPath()));
        s.cmd("Admin", "powers nonsense");
        assertTrue(said("[Admin] edited"));
    }

    @Test
    void disableTakesOrbsAndCleansUpAbilities() {
        s.move("Steve", 100, 65, 100, null, null, true);
        s.spawn("Zombie", 4, 65, 0.5);
        // Iron Fang is started next to a zombie and Domain Expansion in Op2's arena, so both have
        // placed blocks when the server stops.
        fire("Admin", "ironfang");
        s.tick(1);
        s.join("Op2", true);
        s.move("Op2", 200, 65, 0.5, null, null, true);
        fire("Op2", "domainexpansion");
        s.tick(11);
        assertEquals(Material.OBSIDIAN, s.block(10, 66, 0));
        // Stopping removes the orb and the obsidian, leaves the grass under it untouched and
        // clears the arena floor. Even after 200 more ticks no stands come back.
        s.stop();
        assertTrue(said("[NoRiskPowers] NoRiskPowers disabled."));
        assertNull(admin.getInventory().getItem(8));
        assertEquals(Material.AIR, s.block(10, 66, 0));
        assertEquals(Material.GRASS_BLOCK, s.block(10, 64, 0));
        int arenaX = 15000 + (int) ((s.player("Op2").getUniqueId().getMostSignificantBits() & 0xFFFF) % 3000);
        assertEquals(Material.AIR, s.block(arenaX, 250, 0));
        s.tick(200);
        assertTrue(all(ArmorStand.class).isEmpty());
    }

    @Test
    void joinCreatesStateAndQuitDropsOrbAndState() {
        assertTrue(plugin().getPlayerDataMap().containsKey(steve.getUniqueId()));
        equip("Admin", "dash");
        assertEquals("dash", orbId(admin, 8));
        // Quitting takes the orb from slot 8 and drops the player's state from the map.
        s.quit("Admin");
        assertNull(admin.getInventory().getItem(8));
        assertFalse(plugin().getPlayerDataMap().containsKey(admin.getUniqueId()));
    }

    @Test
    void actionBarShowsReadyThenCooldownAndCanBeTurnedOff() throws Exception {
        equip("Admin", "dash");
        s.tick(20);
        assertTrue(said("[Admin action bar] Blink Strike | ● Ready"));
        s.use("Admin", 8);
        s.tick(20);
        assertTrue(said("[Admin action bar] Blink Strike | Cooldown 15s"));
        writeConfig("show-action-bar: false\n");
        s.cmd("Admin", "powers reload");
        // Only output written after the reload is searched, and 40 ticks add no action bar line.
        int before = s.output.size();
        s.tick(40);
        assertTrue(s.output.subList(before, s.output.size()).stream().noneMatch(l -> l.contains("action bar")));
    }

    @Test
    void settingsChangeAbilitiesCooldownOrbSlotAndUnequip() throws Exception {
        writeConfig("orb-slot: 3\nallow-unequip: false\nabilities:\n  speedboost:\n    enabled: false\n"
                + "  dash:\n    cooldown: 42\n");
        s.restart();
        assertTrue(said("[NoRiskPowers] NoRiskPowers v1.0.0 enabled — 18 abilities loaded."));
        s.cmd("Admin", "powers info speedboost");
        assertTrue(said("[Admin] NoRiskPowers > Unknown ability speedboost."));
        s.cmd("Admin", "powers info dash");
        assertTrue(said("[Admin]   • Cooldown: 42s"));
        // Without speedboost every icon moves up one slot: dash is now the seventh.
        s.cmd("Admin", "powers");
        s.click("Admin", 16);
        assertEquals("dash", orbId(admin, 3));
        // With allow-unequip off, a second click on dash keeps it equipped in slot 3 and repeats
        // the Equipped message, so it appears twice.
        s.cmd("Admin", "powers");
        s.click("Admin", 16);
        assertEquals("dash", orbId(admin, 3));
        assertEquals(2, count("[Admin] NoRiskPowers > Equipped Blink Strike. Right-click your orb to use it."));
    }
}
