/*
 * Drives the plug-in only through commands, menu clicks, item use, damage and ticks, then checks
 * chat lines, orbs, entities and blocks. Config changes count only after writeConfig is followed
 * by /powers reload. A cooldown is stored as the time of last use, so a test backdates it to skip
 * waiting, or clears the map before a second cast.
 */
package dev.norisk.powers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: cooldowns, access, the menu's slots, hooks and block restore. */
class RulesTest extends PluginTest {

    @Test
    void cooldownRoundsUpAndFollowsTheSettingLive() throws Exception {
        equip("Admin", "dash");
        // Backdated 14,001 ms, dash has under a second left, and the message must round that up to
        // 1s.
        plugin().getPlayerData(admin.getUniqueId()).setCooldown("dash", System.currentTimeMillis() - 14_001);
        s.use("Admin", 8);
        assertTrue(said("[Admin] NoRiskPowers > Blink Strike is on cooldown for 1s."));
        // Same timestamp, cooldown now 14 s: 14,001 ms > 14,000 ms, so a cooldown already running
        // follows the reloaded value.
        writeConfig("abilities:\n  dash:\n    cooldown: 14\n");
        s.cmd("Admin", "powers reload");
        s.use("Admin", 8);
        assertTrue(said("[Admin] NoRiskPowers > Activated Blink Strike!"));
    }

    @Test
    void accessComesFromPermissionOrUnlock() {
        steve.setPermission("powers.ability.thor", true);
        equip("Steve", "thor");
        assertEquals("thor", orbId(steve, 8));
        // Steve has neither permission nor unlock for dash, so the click is refused and thor stays
        // equipped.
        equip("Steve", "dash");
        assertEquals("thor", orbId(steve, 8));
        s.cmd("Admin", "powers give Steve dash");
        equip("Steve", "dash");
        assertEquals("dash", orbId(steve, 8));
    }

    @Test
    void everyMenuSlotEquipsTheAbilityItShows() {
        // IDS and SLOTS must match the plug-in's order index by index, and the orb keeps the
        // icon's name behind a bolt.
        for (int i = 0; i < IDS.size(); i++) {
            s.cmd("Admin", "powers");
            String shown = admin.getOpenInventory().getItem(SLOTS[i]).getItemMeta().getName();
            s.click("Admin", SLOTS[i]);
            assertEquals(IDS.get(i), orbId(admin, 8));
            assertEquals("⚡ " + shown, admin.getInventory().getItem(8).getItemMeta().getName());
        }
    }

    @Test
    void switchingAbilitiesRunsTheOldOnesUnequip() {
        equip("Admin", "ironfang");
        assertEquals(12, all(ArmorStand.class).size());
        // Equipping another ability must remove all twelve armor stands Iron Fang spawned just by
        // being equipped.
        equip("Admin", "dash");
        assertTrue(all(ArmorStand.class).isEmpty());
    }

    @Test
    void orbiterReachFollowsRadiusAndPulseRadius() throws Exception {
        writeConfig("abilities:\n  orbiterofdeath:\n    radius: 2\n    pulse-radius: 4\n");
        s.cmd("Admin", "powers reload");
        s.move("Steve", 500, 65, 500, null, null, true);
        // Admin stands at x 0.5: Outside is 3 blocks off, beyond orbit radius 2 but inside pulse
        // radius 4; Beyond, 5 off, escapes both.
        LivingEntity outside = s.spawn("Outside", 3.5, 65, 0.5), beyond = s.spawn("Beyond", 5.5, 65, 0.5);
        equip("Admin", "orbiterofdeath");
        s.tick(10);
        assertTrue(outside.isValid());
        s.use("Admin", 8);
        s.tick(1);
        assertFalse(outside.isValid());
        assertTrue(beyond.isValid());
    }

    @Test
    void cageAndArenaPutBackWhatWasThereBefore() {
        s.move("Steve", 500, 65, 500, null, null, true);
        // The block must read glowstone again once the cage's 100 ticks have passed.
        s.world.getBlockAt(10, 66, 0).setType(Material.GLOWSTONE, false);
        s.spawn("Zombie", 4.5, 65, 0.5);
        fire("Admin", "ironfang");
        s.tick(100);
        assertEquals(Material.GLOWSTONE, s.block(10, 66, 0));
        int x = AbilityTest.arenaX(admin);
        s.world.getBlockAt(x + 3, 255, 3).setType(Material.GLOWSTONE, false);
        // The arena clears this block while it stands, and using hotbar slot 1 must bring it back.
        fire("Admin", "domainexpansion");
        s.tick(10);
        assertEquals(Material.AIR, s.block(x + 3, 255, 3));
        s.use("Admin", 1);
        assertEquals(Material.GLOWSTONE, s.block(x + 3, 255, 3));
        plugin().getPlayerData(admin.getUniqueId()).getCooldowns().clear();
        s.use("Admin", 8);
        s.tick(10);
        s.join("Op125", true); // its arena would be centred one block from Admin's
        // A second caster's overlapping arena must leave obsidian seven blocks east of Admin's
        // centre.
        fire("Op125", "domainexpansion");
        s.tick(10);
        assertEquals(Material.OBSIDIAN, s.block(x + 7, 255, 0));
    }

    @Test
    void domainEndsWithItsDurationOrTheCastersDeath() throws Exception {
        writeConfig("abilities:\n  domainexpansion:\n    duration: 2\n");
        s.cmd("Admin", "powers reload");
        fire("Admin", "domainexpansion");
        s.tick(49);
        assertFalse(said("[Admin] DOMAIN EXPIRED — The domain has collapsed."));
        // With duration 2 the collapse comes on the 50th tick, not the 49th.
        s.tick(1);
        assertTrue(said("[Admin] DOMAIN EXPIRED — The domain has collapsed."));
        plugin().getPlayerData(admin.getUniqueId()).getCooldowns().clear();
        s.use("Admin", 8);
        s.tick(10);
        int x = AbilityTest.arenaX(admin);
        // Death mid-domain must clear the arena with no tick passing and drop exactly these
        // stacks.
        admin.damage(100);
        assertEquals(Material.AIR, s.block(x, 250, 0));
        assertTrue(said("[Admin drops] ARROW x64, ARROW x64, ENDER_EYE x1"));
        Player op2 = s.join("Op2", true);
        fire("Op2", "domainexpansion");
        s.tick(10);
        // Quitting inside the domain must return the caster to its join spot.
        s.quit("Op2");
        assertEquals("0.50 65.00 0.50", op2.getLocation().toString());
    }
}
