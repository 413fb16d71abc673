/*
 * Drives the /powers command, its menu and the orb through the simulated server and checks the
 * chat lines each step produces. It covers subcommand permissions and argument checks, menu slots
 * and click handling, the off-hand case, tab completion, and reloading config.yml and
 * messages.yml. Steve has only player rights, while Admin also sees and may run give, revoke,
 * reset, reload and altar.
 */
package dev.norisk.powers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

class CommandTest extends PluginTest {

    @Test
    void powersOpensTheMenuWithEveryAbility() {
        // The console is refused, because the menu needs a player.
        s.cmd("console", "powers");
        assertTrue(said("[console] Only players can use this command."));
        // Unlocking dash for Steve turns its icon at slot 19 to Available, while slot 10 stays
        // Locked.
        s.cmd("Admin", "powers give Steve dash");
        s.cmd("Steve", "powers");
        assertEquals("NoRiskPowers » Abilities",
                PlainTextComponentSerializer.plainText().serialize(steve.getOpenInventory().getTitle()));
        assertTrue(menuText(steve, 19).contains("✔ Available"));
        assertTrue(menuText(steve, 10).contains("✖ Locked"));
        for (int slot : new int[] {30, 32, 34}) assertTrue(menuText(steve, slot).contains("⚒ Requires Altar Craft"));
        assertTrue(menuText(steve, 33).contains("Counter Artifact: Craft: D G D / G N G / D G D"));
        s.click("Steve", 19);
        // One use starts the cooldown, so the reopened menu marks dash with ► and shows 15 seconds
        // left.
        s.use("Steve", 8);
        s.cmd("Steve", "powers");
        assertEquals("► Blink Strike", steve.getOpenInventory().getItem(19).getItemMeta().getName());
        assertTrue(menuText(steve, 19).contains("⏱ On Cooldown: 15s"));
        assertTrue(menuText(steve, 31).contains("Current: Blink Strike"));
        // Without powers.use, even opening the menu is refused.
        steve.setPermission("powers.use", false);
        s.cmd("Steve", "powers");
        assertTrue(said("[Steve] NoRiskPowers > You don't have permission to do that."));
    }

    @Test
    void menuClicksEquipUnequipAndRefuseLocked() {
        s.cmd("Steve", "powers");
        // Clicks on a locked icon, the empty slot 0 and slot 50 are all cancelled, so nothing can
        // be taken out of the menu.
        assertTrue(s.click("Steve", 10).isCancelled());
        assertTrue(said("[Steve] NoRiskPowers > Velocity Surge is locked."));
        assertTrue(s.click("Steve", 0).isCancelled());
        assertTrue(s.click("Steve", 50).isCancelled());
        s.cmd("Admin", "powers give Steve dash");
        s.click("Steve", 19);
        // Equipping closes the menu and puts an orb tagged dash in slot 8.
        assertNull(steve.getOpenInventory());
        assertEquals("dash", orbId(steve, 8));
        assertTrue(said("[Steve] NoRiskPowers > Equipped Blink Strike. Right-click your orb to use it."));
        // Equipping the same ability again takes it off and empties slot 8.
        equip("Steve", "dash");
        assertNull(steve.getInventory().getItem(8));
        assertTrue(said("[Steve] NoRiskPowers > Unequipped Blink Strike."));
    }

    @Test
    void orbActivatesThenRefreshesAndReportsCooldown() {
        fire("Admin", "dash");
        assertTrue(said("[Admin] NoRiskPowers > Activated Blink Strike!"));
        // Right after firing, the lore still reads Ready. The cooldown shows only after the next
        // tick.
        assertTrue(orbLore(8).contains("Ready"));
        s.tick(1);
        assertTrue(orbLore(8).contains("⏱ Cooldown: 15s"));
        s.use("Admin", 8);
        assertTrue(said("[Admin] NoRiskPowers > Blink Strike is on cooldown for 15s."));
        // An off-hand right click is left alone: the event is not cancelled, and the cooldown line
        // still appears once, so one click acts only once.
        PlayerInteractEvent offHand = new PlayerInteractEvent(admin, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.OFF_HAND);
        Bukkit.getPluginManager().callEvent(offHand);
        assertFalse(offHand.isCancelled());
        assertEquals(1, count("[Admin] NoRiskPowers > Blink Strike is on cooldown for 15s."));
    }

    private String orbLore(int slot) {
        return admin.getInventory().getItem(slot).getItemMeta().lore().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList().toString();
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        s.cmd("Steve", "powers help");
        s.cmd("Admin", "powers help");
        assertTrue(said("[Steve]   • /powers info <ability> - Show an ability's details"));
        assertFalse(said("[Steve]   • /powers give <player> <ability> - Unlock an ability"));
        assertTrue(said("[Admin]   • /powers give <player> <ability> - Unlock an ability"));
        assertTrue(said("[Admin]   • /powers reload - Reload config.yml and messages.yml"));
    }

    @Test
    void infoDescribesAnAbility() {
        // "Strength" finds the ability strength, so ids match regardless of case. The give test's
        // "steve DASH" shows the same for player names.
        s.cmd("Steve", "powers info Strength");
        s.cmd("Steve", "powers info");
        s.cmd("Steve", "powers info nothing");
        assertTrue(said("[Steve] NoRiskPowers > Info for Titan's Might:"));
        assertTrue(said("[Steve]   • Cooldown: 15s"));
        assertTrue(said("[Steve]   • Permission: powers.ability.strength"));
        assertTrue(said("[Steve] NoRiskPowers > Usage: /powers info <ability>"));
        assertTrue(said("[Steve] NoRiskPowers > Unknown ability nothing."));
    }

    @Test
    void giveUnlocksAndChecksItsArguments() {
        // The permission check comes first, so Steve is refused before his arguments are looked
        // at.
        s.cmd("Steve", "powers give Steve dash");
        s.cmd("Admin", "powers give Steve");
        s.cmd("Admin", "powers give Nobody dash");
        s.cmd("Admin", "powers give Steve nothing");
        assertTrue(said("[Steve] NoRiskPowers > You don't have permission to do that."));
        assertTrue(said("[Admin] NoRiskPowers > Usage: /powers give <player> <ability>"));
        assertTrue(said("[Admin] NoRiskPowers > Player Nobody is not online."));
        assertTrue(said("[Admin] NoRiskPowers > Unknown ability nothing."));
        s.cmd("Admin", "powers give steve DASH");
        assertTrue(said("[Admin] NoRiskPowers > Unlocked Blink Strike for Steve."));
        equip("Steve", "dash");
        assertEquals("dash", orbId(steve, 8));
    }

    @Test
    void revokeLocksAgain() {
        s.cmd("Admin", "powers give Steve dash");
        s.cmd("Admin", "powers revoke Steve dash");
        s.cmd("Steve", "powers revoke Steve dash");
        assertTrue(said("[Admin] NoRiskPowers > Locked Blink Strike for Steve."));
        assertTrue(said("[Steve] NoRiskPowers > You don't have permission to do that."));
        equip("Steve", "dash");
        assertTrue(said("[Steve] NoRiskPowers > Blink Strike is locked."));
    }

    @Test
    void resetUnequipsAndClearsCooldownsButKeepsUnlocks() {
        s.cmd("Admin", "powers give Steve dash");
        fire("Steve", "dash");
        s.cmd("Admin", "powers reset Steve");
        assertTrue(said("[Admin] NoRiskPowers > Reset the abilities of Steve."));
        assertTrue(said("[Steve] NoRiskPowers > Unequipped Blink Strike."));
        assertNull(steve.getInventory().getItem(8));
        fire("Steve", "dash");
        assertEquals(2, count("[Steve] NoRiskPowers > Activated Blink Strike!"));
    }

    @Test
    void reloadRereadsConfigAndMessages() throws Exception {
        // The config is overwritten with a 7-second dash cooldown, and the activation text is
        // replaced with a shorter one that keeps the {ability} placeholder. A single reload picks
        // up both files.
        writeConfig("abilities:\n  dash:\n    cooldown: 7\n");
        Files.writeString(dataFile("messages.yml").toPath(), Files.readString(dataFile("messages.yml").toPath())
                .replace("&aActivated &b{ability}&a!", "Go {ability}"));
        s.cmd("Admin", "powers reload");
        assertTrue(said("[Admin] NoRiskPowers > Configuration and messages reloaded."));
        fire("Admin", "dash");
        assertTrue(said("[Admin] NoRiskPowers > Go Blink Strike"));
        s.use("Admin", 8);
        assertTrue(said("[Admin] NoRiskPowers > Blink Strike is on cooldown for 7s."));
    }

    @Test
    void tabCompletesSubcommandsNamesAndIds() {
        // Players see only help and info. Admins see every subcommand in the order listed.
        assertEquals(List.of("help", "info"), s.tab("Steve", "powers "));
        assertEquals(List.of("help", "info", "give", "revoke", "reset", "reload", "altar"), s.tab("Admin", "powers "));
        assertEquals(List.of("spawn", "tp"), s.tab("Admin", "powers altar "));
        assertEquals(List.of("ironfang", "domainexpansion"), s.tab("Admin", "powers altar tp "));
        // Player names complete for reset, and IDS lists every ability id for give and info.
        assertEquals(List.of("Admin", "Steve"), s.tab("Admin", "powers reset "));
        assertEquals(IDS, s.tab("Admin", "powers give Steve "));
        assertEquals(IDS, s.tab("Steve", "powers info "));
    }

    @Test
    void unknownSubcommandIsReported() {
        s.cmd("Steve", "powers dance");
        assertTrue(said("[Steve] NoRiskPowers > Unknown subcommand. Use /powers help."));
    }
}
