/*
 * Casts each ability on the simulated server held in s and checks the potion effects, velocities,
 * health, chat and log lines and block changes it leaves. Timed effects are checked by ticking one
 * short of the scheduled moment, asserting nothing happened yet, then ticking once more. Abilities
 * are started with fire or equip and used again from orb slot 8 with s.use. Cooldowns are cleared
 * by hand through the player data where a test needs a second cast at once.
 */
package dev.norisk.powers;

import static org.bukkit.potion.PotionEffectType.ABSORPTION;
import static org.bukkit.potion.PotionEffectType.BLINDNESS;
import static org.bukkit.potion.PotionEffectType.FIRE_RESISTANCE;
import static org.bukkit.potion.PotionEffectType.GLOWING;
import static org.bukkit.potion.PotionEffectType.INVISIBILITY;
import static org.bukkit.potion.PotionEffectType.LEVITATION;
import static org.bukkit.potion.PotionEffectType.MINING_FATIGUE;
import static org.bukkit.potion.PotionEffectType.NAUSEA;
import static org.bukkit.potion.PotionEffectType.NIGHT_VISION;
import static org.bukkit.potion.PotionEffectType.POISON;
import static org.bukkit.potion.PotionEffectType.REGENERATION;
import static org.bukkit.potion.PotionEffectType.RESISTANCE;
import static org.bukkit.potion.PotionEffectType.SATURATION;
import static org.bukkit.potion.PotionEffectType.SLOWNESS;
import static org.bukkit.potion.PotionEffectType.SLOW_FALLING;
import static org.bukkit.potion.PotionEffectType.SPEED;
import static org.bukkit.potion.PotionEffectType.STRENGTH;
import static org.bukkit.potion.PotionEffectType.WITHER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.norisk.powers.abilities.IronFangAbility;
import dev.norisk.powers.abilities.OrbiterOfDeathAbility;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Admin, an operator with every ability, casts at the spawn facing +z; Steve waits far away. */
class AbilityTest extends PluginTest {

    @BeforeEach
    void steveAway() {
        // Runs before every test. It parks Steve at 500, 65, 500 so that area abilities reach only
        // what a test places; tests that need him move him back in. The final true marks him as on
        // the ground, as the Triple Vault test shows by passing false for a mid-air move.
        s.move("Steve", 500, 65, 500, null, null, true);
    }

    /**
     * Throws a NullPointerException when the effect is absent, so it also checks presence.
     * Amplifiers count from zero, so 1 means level II.
     */
    private static int amplifier(LivingEntity e, PotionEffectType type) {
        return e.getPotionEffect(type).getAmplifier();
    }

    /**
     * Each component is compared within 1e-6 because the velocities come out of double arithmetic.
     */
    private static void assertVelocity(double x, double y, double z, Vector v) {
        assertEquals(x, v.getX(), 1e-6);
        assertEquals(y, v.getY(), 1e-6);
        assertEquals(z, v.getZ(), 1e-6);
    }

    /**
     * Masking with 0xFFFF keeps the low 16 bits of the UUID's upper half, 0 to 65535, and never a
     * negative value, so the modulo gives 0 to 2999 and the arena x lies between 15000 and 17999.
     */
    static int arenaX(Player p) {
        return 15000 + (int) ((p.getUniqueId().getMostSignificantBits() & 0xFFFF) % 3000);
    }

    @Test
    void velocitySurgeSpeedsLaunchesAndPushesAway() {
        // The zombie stands three blocks toward +x, so its push away from the caster is pure +x.
        // The caster's own launch follows its +z facing.
        LivingEntity zombie = s.spawn("Zombie", 3.5, 65, 0.5);
        fire("Admin", "speedboost");
        assertEquals(3, amplifier(admin, SPEED));
        // 100 ticks is five seconds of fire resistance.
        assertEquals(100, admin.getPotionEffect(FIRE_RESISTANCE).getDuration());
        assertVelocity(0, 0.35, 1.8, admin.getVelocity());
        assertVelocity(1.8, 0.6, 0, zombie.getVelocity());
    }

    @Test
    void tripleVaultJumpsThreeTimesThenSlams() {
        LivingEntity zombie = s.spawn("Zombie", 3.5, 65, 0.5);
        equip("Admin", "doublejump");
        // Each use in the air lifts harder than the last, by 0.15: 1.0, then 1.15, then 1.3 on the
        // third and final jump.
        for (double up : new double[] {1.0, 1.15, 1.3}) {
            s.use("Admin", 8);
            assertEquals(up, admin.getVelocity().getY(), 1e-9);
        }
        assertTrue(said("[Admin] Triple Vault: FINAL JUMP — brace for landing shockwave!"));
        // A fourth use finds the ability already on cooldown.
        s.use("Admin", 8);
        assertTrue(said("[Admin] NoRiskPowers > Triple Vault is on cooldown for 15s."));
        // The landing shockwave comes 60 ticks after the final jump. At 59 ticks the zombie is
        // untouched; at 60 it drops from 20 to 12 health and is thrown upward at 1.0.
        s.tick(59);
        assertEquals(20, zombie.getHealth());
        s.tick(1);
        assertEquals(12, zombie.getHealth());
        assertEquals(1.0, zombie.getVelocity().getY(), 1e-9);
    }

    @Test
    void tripleVaultRefillsOnlyOnTheGround() {
        equip("Admin", "doublejump");
        s.use("Admin", 8);
        // Moving up to y 70 with on-ground false keeps the jump count, so the next use is the
        // second jump at 1.15. Landing back at y 65 resets it to the first jump at 1.0.
        s.move("Admin", 0.5, 70, 0.5, null, null, false);
        s.use("Admin", 8);
        assertEquals(1.15, admin.getVelocity().getY(), 1e-9);
        s.move("Admin", 0.5, 65, 0.5, null, null, true);
        s.use("Admin", 8);
        assertEquals(1.0, admin.getVelocity().getY(), 1e-9);
    }

    @Test
    void titansMightGivesStrength() {
        fire("Admin", "strength");
        assertEquals(1, amplifier(admin, STRENGTH));
        assertEquals(200, admin.getPotionEffect(STRENGTH).getDuration());
        assertTrue(said("[Admin] Titan's Might: Raw power surges through you — strike hard!"));
        // An immediate second use is refused because activate ends with startCooldown.
        s.use("Admin", 8);
        assertTrue(said("[Admin] NoRiskPowers > Titan's Might is on cooldown for 15s."));
    }

    @Test
    void mirrorBarrierReflectsHitsForEightSeconds() {
        // Steve stands 1.5 blocks from Admin, close enough to strike.
        s.move("Steve", 2, 65, 0.5, null, null, true);
        fire("Admin", "shield");
        assertEquals(1, amplifier(admin, RESISTANCE));
        assertEquals(160, admin.getPotionEffect(ABSORPTION).getDuration());
        // A 5-damage hit comes back as 3, so Steve drops from 20 to 17, the same number the chat
        // line reports.
        s.attack("Steve", "Admin", 5);
        assertEquals(17, steve.getHealth());
        assertTrue(said("[Steve] Your strike was reflected! You took 3.0 damage."));
        // Ticking 161 passes the 160-tick barrier. Steve's second hit is no longer reflected, and
        // his health stays at 17.
        s.tick(161);
        assertTrue(said("[Admin] Mirror Barrier has shattered."));
        s.attack("Steve", "Admin", 5);
        assertEquals(17, steve.getHealth());
    }

    @Test
    void shadowVeilHidesAndRevealsPlayersNearby() {
        // Steve at ten blocks is inside the reveal range and counts as the one enemy in the
        // message.
        s.move("Steve", 10, 65, 0.5, null, null, true);
        fire("Admin", "invisibility");
        assertEquals(200, admin.getPotionEffect(INVISIBILITY).getDuration());
        assertEquals(1, amplifier(admin, SPEED));
        assertNotNull(admin.getPotionEffect(NIGHT_VISION));
        assertTrue(said("[Admin] Shadow Veil: Revealed 1 enemy player(s) nearby."));
        // The glow lasts exactly 200 ticks, like the invisibility: it is present after 199 ticks
        // and gone after 200.
        s.tick(199);
        assertNotNull(steve.getPotionEffect(GLOWING));
        s.tick(1);
        assertNull(steve.getPotionEffect(GLOWING));
    }

    @Test
    void absoluteZeroFreezesWhatIsInRange() {
        // Near at five blocks is frozen and loses 8 health. Far at eleven blocks is untouched, so
        // the freeze radius lies between these distances.
        LivingEntity near = s.spawn("Near", 5.5, 65, 0.5), far = s.spawn("Far", 11.5, 65, 0.5);
        fire("Admin", "frostnova");
        assertEquals(4, amplifier(near, SLOWNESS));
        assertEquals(3, amplifier(near, MINING_FATIGUE));
        assertNotNull(near.getPotionEffect(WITHER));
        assertEquals(12, near.getHealth());
        assertEquals(20, far.getHealth());
        assertTrue(far.getActivePotionEffects().isEmpty());
        assertTrue(said("[Admin] Absolute Zero: Froze 1 enemies in solid ice!"));
    }

    @Test
    void meteorBarrageFiresSevenFannedFireballs() {
        fire("Admin", "fireball");
        // The barrage is staggered: six fireballs exist after 17 ticks, and the seventh appears on
        // the 18th.
        s.tick(17);
        assertEquals(6, all(Fireball.class).size());
        s.tick(1);
        List<Fireball> balls = all(Fireball.class);
        assertEquals(7, balls.size());
        for (Fireball fb : balls) {
            assertEquals(1.8f, fb.props.get("yield"));
            assertEquals(true, fb.props.get("incendiary"));
            assertEquals("Admin", fb.props.get("shooter"));
        }
        // The balls are listed in spawn order and fan across the +z facing from the -x side to the
        // +x side. The first leans more than 0.3 toward -x, the last more than 0.2 toward +x.
        assertTrue(((Vector) balls.get(0).props.get("direction")).getX() < -0.3);
        assertTrue(((Vector) balls.get(6).props.get("direction")).getX() > 0.2);
    }

    @Test
    void blinkStrikeDashesHitsAndStopsAtWalls() {
        // The zombie stands eight blocks ahead on the dash path.
        LivingEntity zombie = s.spawn("Zombie", 0.5, 65, 8);
        fire("Admin", "dash");
        // The dash carries Admin from z 0.5 to 15.5, fifteen blocks. The zombie passed on the way
        // loses 10 health and is knocked toward -x.
        assertEquals(15.5, admin.getLocation().getZ(), 1e-9);
        assertEquals(10, zombie.getHealth());
        assertVelocity(-1.8, 0.7, 0, zombie.getVelocity());
        Player op2 = s.join("Op2", true);
        s.move("Op2", 10.5, 65, 0.5, null, null, true);
        // Obsidian at z 5, at Op2's foot level, ends the dash at z 4.5, half a block before the
        // block.
        s.world.getBlockAt(10, 65, 5).setType(Material.OBSIDIAN, false);
        fire("Op2", "dash");
        assertEquals(4.5, op2.getLocation().getZ(), 1e-9);
        // Obsidian one block higher at z 3 ends the dash at z 2.5, so a wall at head height stops
        // the dash too.
        s.world.getBlockAt(20, 66, 3).setType(Material.OBSIDIAN, false);
        s.move("Op2", 20.5, 65, 0.5, null, null, true);
        // Clearing the cooldown map lets the second dash fire without waiting.
        plugin().getPlayerData(op2.getUniqueId()).getCooldowns().clear();
        s.use("Op2", 8);
        assertEquals(2.5, op2.getLocation().getZ(), 1e-9);
    }

    @Test
    void radiantPulseHealsTwiceAndBuffsAllies() {
        s.move("Steve", 3, 65, 0.5, null, null, true);
        // From 2 health the first heal brings Admin to 18. Steve, three blocks away, gets
        // Regeneration II and Absorption as an ally.
        admin.setHealth(2);
        fire("Admin", "healingaura");
        assertEquals(18, admin.getHealth());
        assertEquals(1, amplifier(admin, REGENERATION));
        assertNotNull(admin.getPotionEffect(SATURATION));
        assertEquals(1, amplifier(steve, REGENERATION));
        assertNotNull(steve.getPotionEffect(ABSORPTION));
        assertTrue(said("[Steve] Radiant Pulse: Admin's healing aura restored your health!"));
        // Admin's health is reset to 5 and reaches 13 over the next 60 ticks, which covers the
        // second heal.
        admin.setHealth(5);
        s.tick(60);
        assertEquals(13, admin.getHealth());
    }

    @Test
    void ascensionLiftsAndStrikesTheThreeNearest() {
        // Mobs M2 to M5 stand at x 2.5, 3.5, 4.5 and 5.5, so their distance order is their number
        // order.
        for (int i = 2; i <= 5; i++) s.spawn("M" + i, 0.5 + i, 65, 0.5);
        fire("Admin", "levitate");
        assertEquals(1, amplifier(admin, LEVITATION));
        assertEquals(240, admin.getPotionEffect(SLOW_FALLING).getDuration());
        s.tick(9);
        // No strike is logged in the first nine ticks.
        assertFalse(s.output.stream().anyMatch(l -> l.startsWith("[lightning]")));
        // Strikes land at ticks 10, 18 and 26, nearest first; the fourth one is never struck.
        for (int i = 2; i <= 4; i++) {
            s.tick(i == 2 ? 1 : 8);
            // Appending "0" to 2.5, 3.5 and so on builds the two-decimal form of the lightning
            // log, such as 2.50 65.00 0.50. The next mob's line must still be missing at that
            // point.
            assertTrue(said("[lightning] " + (0.5 + i) + "0 65.00 0.50"));
            assertFalse(said("[lightning] " + (1.5 + i) + "0 65.00 0.50"));
        }
        // Forty more ticks, well past tick 26, still leave M5 at 5.50 unstruck.
        s.tick(40);
        assertFalse(said("[lightning] 5.50 65.00 0.50"));
    }

    @Test
    void stormLordStrikesAndIgnitesTheSixNearest() {
        // Seven mobs stand at x 2.5, 4.5, up to 14.5, so M7 is the farthest and the only one the
        // six strikes skip.
        for (int i = 1; i <= 7; i++) s.spawn("M" + i, 0.5 + 2 * i, 65, 0.5);
        fire("Admin", "thor");
        assertEquals(1, amplifier(admin, SPEED));
        assertNotNull(admin.getPotionEffect(RESISTANCE));
        assertTrue(said("[Admin] Storm Lord: Summoned storm — 6 lightning chains unleashed!"));
        s.tick(30);
        for (int i = 1; i <= 6; i++) {
            assertTrue(said("[lightning] " + (0.5 + 2 * i) + "0 65.00 0.50"));
            // Each struck mob keeps burning past 40 ticks, while M7 has no fire at all.
            assertTrue(((LivingEntity) s.find("M" + i)).getFireTicks() > 40);
        }
        assertEquals(0, ((LivingEntity) s.find("M7")).getFireTicks());
    }

    @Test
    void venomShroudPoisonsWhatIsNear() {
        // Near at six blocks is inside the cloud and far at nine is outside it. The effects are
        // checked one tick after the cast.
        LivingEntity near = s.spawn("Near", 6.5, 65, 0.5), far = s.spawn("Far", 9.5, 65, 0.5);
        fire("Admin", "smokebomb");
        assertEquals(100, admin.getPotionEffect(INVISIBILITY).getDuration());
        s.tick(1);
        assertEquals(1, amplifier(near, POISON));
        assertEquals(2, amplifier(near, SLOWNESS));
        for (PotionEffectType t : List.of(BLINDNESS, NAUSEA, WITHER)) assertNotNull(near.getPotionEffect(t));
        assertTrue(far.getActivePotionEffects().isEmpty());
        assertTrue(said("[Admin] Venom Shroud: Toxic cloud deployed — enemies choke while you vanish!"));
    }

    @Test
    void phantomStrikeHitsFromBehindOnlyWithinRange() {
        // Corner is about 21 blocks away, out of range.
        s.spawn("Corner", 15.5, 65, 15.5);
        fire("Admin", "phantomstrike");
        s.use("Admin", 8);
        // Both the cast and the use right after report no target, so a miss starts no cooldown.
        assertEquals(2, count("[Admin] Phantom Strike: No target in range!"));
        // The zombie stands ten blocks ahead.
        LivingEntity zombie = s.spawn("Zombie", 0.5, 65, 10.5);
        s.use("Admin", 8);
        // Admin lands at z 8.5 with yaw 180. The zombie drops from 20 to 6 and gets Wither II.
        assertEquals("0.50 65.00 8.50", admin.getLocation().toString());
        assertEquals(180, admin.getLocation().getYaw(), 1e-6);
        assertEquals(6, zombie.getHealth());
        assertEquals(1, amplifier(zombie, WITHER));
        s.tick(19);
        // The zombie is still alive after 19 ticks, and its death is logged on the 20th.
        assertTrue(zombie.isValid());
        s.tick(1);
        assertTrue(said("[death] Zombie"));
    }

    @Test
    void soulLeechDrainsEveryoneNearOrCostsNothing() {
        fire("Admin", "soullech");
        // With nothing near, the drain costs no cooldown, so the use below it works at once.
        assertTrue(said("[Admin] Soul Leech: No souls to devour nearby!"));
        // A stands three blocks to the side and B seven blocks ahead. Both are inside the drain.
        LivingEntity a = s.spawn("A", 3.5, 65, 0.5), b = s.spawn("B", 0.5, 65, 7.5);
        admin.setHealth(2);
        s.use("Admin", 8);
        assertEquals(12, a.getHealth());
        assertEquals(12, b.getHealth());
        assertNotNull(b.getPotionEffect(WITHER));
        // Each soul loses 8 health, 20 to 12. The 16 gained take Admin from 2 to 18, which the
        // message shows as +8 hearts, two health per heart.
        assertEquals(18, admin.getHealth());
        assertEquals(100, admin.getPotionEffect(STRENGTH).getDuration());
        assertTrue(said("[Admin] Soul Leech: Devoured 2 souls! Healed +8 hearts. Strength gained!"));
    }

    @Test
    void voidShellBlocksDamageThenCollapses() {
        // Steve stands close enough to strike, and the zombie waits five blocks off for the
        // collapse.
        s.move("Steve", 2, 65, 0.5, null, null, true);
        LivingEntity zombie = s.spawn("Zombie", 5.5, 65, 0.5);
        fire("Admin", "voidshell");
        assertEquals(4, amplifier(admin, RESISTANCE));
        assertEquals(1, amplifier(admin, SPEED));
        assertNotNull(admin.getPotionEffect(INVISIBILITY));
        s.attack("Steve", "Admin", 10);
        // A 10-damage hit is blocked completely while the shell holds.
        assertEquals(20, admin.getHealth());
        // The shell collapses at 80 ticks. The zombie loses 10 and is pushed away along +x and up.
        s.tick(79);
        assertEquals(20, zombie.getHealth());
        s.tick(1);
        assertEquals(10, zombie.getHealth());
        assertVelocity(2, 0.8, 0, zombie.getVelocity());
        // After the collapse hits land again: 20 minus 5 leaves 15.
        s.attack("Steve", "Admin", 5);
        assertEquals(15, admin.getHealth());
    }

    @Test
    void earthquakeLaunchesAndSlowsAfterEighteenTicks() {
        // The zombie stands about 14 blocks off on the diagonal, since the square root of 200 is
        // about 14.1.
        LivingEntity zombie = s.spawn("Zombie", 10.5, 65, 10.5);
        fire("Admin", "earthquake");
        s.tick(17);
        assertEquals(20, zombie.getHealth());
        // At 18 ticks the zombie loses 7 health, is launched upward at 2 or more and gets Slowness
        // IV.
        s.tick(1);
        assertEquals(13, zombie.getHealth());
        assertTrue(zombie.getVelocity().getY() >= 2);
        assertEquals(3, amplifier(zombie, SLOWNESS));
        assertTrue(said("[Admin] Earthquake: Launched 1 enemies skyward! Slowness applied to survivors!"));
    }

    @Test
    void orbiterOfDeathKillsAroundItsOwnerButSparesTheArtifact() {
        Player alex = s.join("Alex", false);
        s.give("Alex", Material.DIAMOND, 4);
        s.give("Alex", Material.GOLD_INGOT, 4);
        s.give("Alex", Material.NETHER_STAR, 1);
        Material d = Material.DIAMOND, g = Material.GOLD_INGOT, n = Material.NETHER_STAR;
        // Alex crafts the Counter Artifact from the D G D / G N G / D G D grid that the last test
        // also uses.
        s.craft("Alex", d, g, d, g, n, g, d, g, d);
        // Admin is moved to x 30.5. Steve is 2.5 blocks away, Alex about 2.7 blocks away and the
        // zombie 3.5 blocks away, all inside the orbit.
        s.move("Admin", 30.5, 65, 0.5, null, null, true);
        s.move("Steve", 33, 65, 0.5, null, null, true);
        s.move("Alex", 33, 65, 1.5, null, null, true);
        s.spawn("Zombie", 27, 65, 0.5);
        equip("Admin", "orbiterofdeath");
        s.tick(2);
        assertTrue(said("[death] Steve") && said("[death] Zombie"));
        assertTrue(said("[Steve] ☠ You were consumed by the Orbiter of Death."));
        // Steve is killed and returns at 0.50 65.00 0.50, while Alex, who holds the artifact,
        // keeps full health.
        assertEquals("0.50 65.00 0.50", steve.getLocation().toString());
        // Far is nine blocks away and is hit only by the pulse, which logs its death one tick
        // later.
        s.spawn("Far", 39.5, 65, 0.5);
        s.use("Admin", 8);
        assertTrue(said("[Admin] ☠ DEATH PULSE — Erased 1 target."));
        s.tick(1);
        assertTrue(said("[death] Far"));
        assertFalse(said("[death] Alex"));
        assertEquals(20, alex.getHealth());
        // Equipping the same ability again takes it off, so Late, spawned 1.5 blocks away,
        // survives the next 10 ticks.
        equip("Admin", "orbiterofdeath");
        LivingEntity late = s.spawn("Late", 32, 65, 0.5);
        s.tick(10);
        assertTrue(late.isValid());
    }

    @Test
    void ironFangOrbitsSwordsAndCagesTargets() throws Exception {
        equip("Admin", "ironfang");
        List<ArmorStand> stands = all(ArmorStand.class);
        // Equipping spawns twelve armor stands, each tagged with STAND_KEY. Hitting one leaves it
        // at 20 health.
        assertEquals(12, stands.size());
        assertTrue(stands.get(0).getPersistentDataContainer().has(IronFangAbility.STAND_KEY, PersistentDataType.STRING));
        s.attack("Admin", stands.get(0).getName(), 5);
        assertEquals(20, stands.get(0).getHealth());
        s.use("Admin", 8);
        s.use("Admin", 8);
        // Two uses with nothing in range both report it, so a miss costs no cooldown.
        assertEquals(2, count("[Admin] NoRiskPowers > No target in range."));
        LivingEntity zombie = s.spawn("Zombie", 4.5, 65, 0.5);
        s.use("Admin", 8);
        // With the zombie four blocks away, the use places obsidian and removes every stand while
        // the vortex runs.
        assertEquals(Material.OBSIDIAN, s.block(10, 66, 0));
        assertEquals(Material.OBSIDIAN, s.block(-1, 64, 0));
        assertTrue(all(ArmorStand.class).isEmpty());
        // After 20 ticks the zombie has lost 8 health. After 100 ticks the obsidian is gone, the
        // grass under it is back, and all twelve stands have returned.
        s.tick(20);
        assertEquals(12, zombie.getHealth());
        s.tick(80);
        assertEquals(Material.AIR, s.block(10, 66, 0));
        assertEquals(Material.GRASS_BLOCK, s.block(-1, 64, 0));
        assertEquals(12, all(ArmorStand.class).size());
        plugin().getPlayerData(admin.getUniqueId()).getCooldowns().clear();
        s.spawn("Zombie2", 4.5, 65, 0.5);
        s.use("Admin", 8);
        equip("Admin", "ironfang"); // unequips it during the vortex
        s.tick(100);
        assertTrue(all(ArmorStand.class).isEmpty());
        // Unequip is then switched off and the config reloaded.
        writeConfig("allow-unequip: false\n");
        s.cmd("Admin", "powers reload");
        equip("Admin", "ironfang");
        equip("Admin", "ironfang"); // equips it again
        s.tick(5);
        Location first = all(ArmorStand.class).get(0).getLocation();
        // After 5 ticks the first stand sits at 0.4 radians around the player at x 0.5, z 0.5.
        // That is 5 times 0.08, so the orbit starts at angle 0 and turns 0.08 radians per tick.
        assertEquals(5 * 0.08, Math.atan2(first.getZ() - 0.5, first.getX() - 0.5), 1e-6);
    }

    @Test
    void domainExpansionPullsIntoTheArenaUntilTheExitPortal() {
        LivingEntity zombie = s.spawn("Zombie", 5.5, 65, 0.5);
        fire("Admin", "domainexpansion");
        // The domain sends no general Activated line.
        assertFalse(said("[Admin] NoRiskPowers > Activated Domain Expansion!"));
        // After 10 ticks Admin stands in the arena at arenaX, y 252.5, z 3. Its floor is obsidian
        // at y 250, the zombie has been pulled to y 252, and Admin holds a bow and 64 arrows.
        s.tick(10);
        int x = arenaX(admin);
        assertEquals(x + ".00 252.50 3.00", admin.getLocation().toString());
        assertEquals(Material.OBSIDIAN, s.block(x, 250, 0));
        assertEquals(252, zombie.getLocation().getY());
        assertEquals(1, count(admin, Material.BOW));
        assertEquals(64, count(admin, Material.ARROW));
        plugin().getPlayerData(admin.getUniqueId()).getCooldowns().clear();
        // Slot 8 finds no target, and using slot 1 instead ends the domain.
        s.use("Admin", 8);
        assertTrue(said("[Admin] NoRiskPowers > No target in range."));
        s.use("Admin", 1);
        assertTrue(said("[Admin] DOMAIN COLLAPSED — You escaped. Enemies erased."));
        // Admin returns to spawn, the arena blocks are cleared, the zombie is removed, and both
        // the bow and the nether star are taken away.
        assertEquals("0.50 65.00 0.50", admin.getLocation().toString());
        assertEquals(Material.AIR, s.block(x, 250, 0));
        assertEquals(Material.AIR, s.block(x, 251, 0));
        assertEquals(Material.AIR, s.block(x + 6, 251, 6));
        assertFalse(zombie.isValid());
        assertEquals(0, count(admin, Material.BOW) + count(admin, Material.NETHER_STAR));
    }

    @Test
    void counterArtifactIsCraftedFromTheGuidesGrid() {
        s.give("Steve", Material.DIAMOND, 4);
        s.give("Steve", Material.GOLD_INGOT, 4);
        // Steve holds two stars, and the craft takes one, so one remains. All the diamonds and
        // gold are used up.
        s.give("Steve", Material.NETHER_STAR, 2);
        Material d = Material.DIAMOND, g = Material.GOLD_INGOT, n = Material.NETHER_STAR;
        ItemStack artifact = s.craft("Steve", d, g, d, g, n, g, d, g, d);
        assertEquals("✦ Counter Artifact", artifact.getItemMeta().getName());
        assertTrue(artifact.getItemMeta().getPersistentDataContainer().has(OrbiterOfDeathAbility.COUNTER_KEY, PersistentDataType.STRING));
        assertEquals(0, count(steve, d) + count(steve, g));
        assertEquals(2, count(steve, n));
    }
}
