/*
 * Covers shrines end to end: /powers altar spawn and tp, claiming by offerings, generation in new
 * chunks, and what survives s.restart(). A shrine is surface blocks plus an ItemDisplay,
 * TextDisplays and an Interaction, and a claim must remove all three kinds of entity. Progress is
 * read from chat sent to the claimant, and altars.dat is read straight from disk to check the
 * saved chunk keys.
 */
package dev.norisk.powers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import dev.norisk.powers.managers.AltarManager;
import org.bukkit.Material;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.junit.jupiter.api.Test;

class ShrineTest extends PluginTest {

    @Test
    void altarSpawnBuildsTheShrineOnTheSurface() {
        // Admin hovers at y 90, yet the shrine must sit on the ground, its floor replacing the
        // grass at y 64.
        s.move("Admin", 3.5, 90, 3.5, null, null, false);
        s.cmd("Admin", "powers altar spawn ironfang");
        s.cmd("Admin", "powers altar spawn lava");
        assertTrue(said("[Admin] NoRiskPowers > Spawned ironfang shrine at your location."));
        assertTrue(said("[Admin] NoRiskPowers > Unknown altar type. Use: ironfang or domainexpansion"));
        assertEquals(Material.STONE_BRICKS, s.block(3, 64, 3));
        assertEquals(Material.MOSSY_STONE_BRICKS, s.block(4, 64, 3));
        assertEquals(Material.CRACKED_STONE_BRICKS, s.block(5, 64, 5));
        assertEquals(Material.IRON_BARS, s.block(1, 66, 1));
        assertEquals(Material.POLISHED_ANDESITE, s.block(3, 66, 3));
        ItemDisplay display = all(ItemDisplay.class).get(0);
        assertEquals("3.50 67.50 3.50", display.getLocation().toString());
        assertEquals("ironfang", display.getPersistentDataContainer().get(AltarManager.ALTAR_KEY, PersistentDataType.STRING));
        // TextDisplays come back in spawn order: offerings first, title last.
        assertEquals(List.of("1× Iron Sword", "32× Iron Ingot", "— Offerings Required —", "⚔ Iron Fang Shrine"),
                all(TextDisplay.class).stream().map(t -> t.props.get("text")).toList());
    }

    @Test
    void altarTpGoesToTheNearestShrineOfAType() {
        s.cmd("Admin", "powers altar tp");
        assertTrue(said("[Admin] NoRiskPowers > No any shrine found in loaded chunks."));
        s.cmd("Admin", "powers altar spawn ironfang");
        s.move("Admin", 40, 65, 0, null, null, true);
        s.cmd("Admin", "powers altar spawn domainexpansion");
        s.move("Admin", 100, 65, 0, null, null, true);
        // From x 100 the domain shrine at 40 is nearer (60 vs 100 blocks), so naming the type must
        // skip it; Admin lands 1 block over on x and z and 1.5 above the reported block.
        s.cmd("Admin", "powers altar tp ironfang");
        assertTrue(said("[Admin] NoRiskPowers > Teleported to Iron Fang Shrine [0, 67, 0]"));
        assertEquals("1.00 68.50 1.00", admin.getLocation().toString());
        // Without a type the nearest shrine of either kind wins, reported under a generic name.
        s.cmd("Admin", "powers altar tp");
        assertTrue(said("[Admin] NoRiskPowers > Teleported to Ancient Shrine [0, 67, 0]"));
        s.move("Admin", 100, 65, 0, null, null, true);
        s.cmd("Admin", "powers altar tp");
        assertTrue(said("[Admin] NoRiskPowers > Teleported to Ancient Shrine [40, 67, 0]"));
    }

    @Test
    void claimingTakesOfferingsUnlocksAndRemovesTheShrine() {
        s.cmd("Admin", "powers altar spawn ironfang");
        // With 31 of 32 ingots the claim fails, lists progress and takes nothing.
        s.give("Steve", Material.IRON_INGOT, 20);
        s.give("Steve", Material.IRON_INGOT, 11);
        s.interact("Steve", "Interaction");
        assertTrue(said("[Steve]   › 32× Iron Ingot (31/32)"));
        assertTrue(said("[Steve]   › 1× Iron Sword (0/1)"));
        assertEquals(31, count(steve, Material.IRON_INGOT));
        // At 34 ingots plus the sword, exactly 32 ingots and the sword go, leaving 2; the one
        // sword left is the orb.
        s.give("Steve", Material.IRON_INGOT, 3);
        s.give("Steve", Material.IRON_SWORD, 1);
        assertTrue(s.interact("Steve", "Interaction").isCancelled());
        assertEquals(2, count(steve, Material.IRON_INGOT));
        assertEquals(1, count(steve, Material.IRON_SWORD)); // the Iron Fang orb itself
        assertEquals("ironfang", orbId(steve, 8));
        // Lightning at the display, a broadcast, and no shrine entity left.
        assertTrue(said("[lightning] 0.50 67.50 0.50"));
        assertTrue(said("[Admin] NoRiskPowers > ✦ Steve claimed Iron Fang from an ancient shrine!"));
        assertTrue(all(ItemDisplay.class).isEmpty() && all(TextDisplay.class).isEmpty() && all(Interaction.class).isEmpty());
        s.cmd("Admin", "powers altar spawn ironfang");
        // A new shrine in the same spot is refused as already claimed.
        s.interact("Steve", "Interaction");
        assertTrue(said("[Steve] NoRiskPowers > This shrine has already been claimed."));
    }

    @Test
    void domainShrineAsksForItsOwnOfferings() {
        s.cmd("Admin", "powers altar spawn domainexpansion");
        s.give("Steve", Material.OBSIDIAN, 16);
        s.give("Steve", Material.ENDER_EYE, 3);
        // The ItemDisplay takes interactions too; without the Nether Star nothing is taken.
        s.interact("Steve", "ItemDisplay");
        assertTrue(said("[Steve]   › 1× Nether Star (0/1)"));
        s.give("Steve", Material.NETHER_STAR, 1);
        s.interact("Steve", "ItemDisplay");
        assertEquals("domainexpansion", orbId(steve, 8));
        // All 16 obsidian and 3 eyes are taken, so the one item counted is the orb.
        assertEquals(1, count(steve, Material.OBSIDIAN) + count(steve, Material.ENDER_EYE)); // the orb
    }

    @Test
    void newChunksSometimesGetAShrineAndAreSaved() throws Exception {
        // 10,000 first loads, each counted as a new chunk that may get a shrine.
        for (int cx = 0; cx < 100; cx++) for (int cz = 0; cz < 100; cz++) s.chunk(cx, cz);
        s.tick(5);
        List<ItemDisplay> shrines = all(ItemDisplay.class);
        assertTrue(shrines.size() > 0 && shrines.size() < 100, "shrines: " + shrines.size());
        // Each shrine is centred on block 8 of its chunk: x 24.5 doubles to 49, floorMod 32 gives
        // 17, halved 8.5.
        for (ItemDisplay d : shrines) assertEquals(8.5, Math.floorMod((int) (d.getLocation().getX() * 2), 32) / 2.0);
        List<String> saved = Files.readAllLines(dataFile("altars.dat").toPath());
        // One line per chunk checked, shrine or not.
        assertEquals(10000, saved.size());
        assertTrue(saved.contains("C:world:99,99"));
    }

    @Test
    void savedChunkKeysSurviveARestartAndUseFloorDivision() throws Exception {
        // Floor division puts (-1, -17) in chunk (-1, -2), where truncation would give (0, -1);
        // the line must outlive the restart beside (2, 0) from x 47.
        s.move("Admin", -1, 65, -17, null, null, true);
        s.cmd("Admin", "powers altar spawn ironfang");
        s.restart();
        s.move("Admin", 47, 65, 0, null, null, true);
        s.cmd("Admin", "powers altar spawn ironfang");
        List<String> saved = Files.readAllLines(dataFile("altars.dat").toPath());
        assertTrue(saved.containsAll(List.of("C:world:-1,-2", "C:world:2,0")), saved.toString());
    }

    @Test
    void shrinesAreFoundAgainAfterARestartAndKeepSpinning() throws Exception {
        s.cmd("Admin", "powers altar spawn ironfang");
        s.restart();
        // By 60 ticks the post-restart rescan must have found the shrine from its entities.
        s.tick(60);
        assertTrue(said("[NoRiskPowers] [Altars] Re-registered 1 altar(s) from world entities."));
        s.cmd("Admin", "powers altar tp ironfang");
        assertTrue(said("[Admin] NoRiskPowers > Teleported to Iron Fang Shrine [0, 67, 0]"));
        ItemDisplay display = all(ItemDisplay.class).get(0);
        Transformation before = display.getTransformation();
        // The display must still be turning after the restart.
        s.tick(5);
        assertNotEquals(before, display.getTransformation());
        s.give("Steve", Material.IRON_INGOT, 32);
        s.give("Steve", Material.IRON_SWORD, 1);
        s.interact("Steve", "Interaction");
        assertTrue(all(ItemDisplay.class).isEmpty() && all(TextDisplay.class).isEmpty() && all(Interaction.class).isEmpty());
    }

    @Test
    void aShrineClaimedBeforeTheRescanIsStillRemoved() throws Exception {
        s.cmd("Admin", "powers altar spawn ironfang");
        s.restart();
        // Claimed before any tick, so before the rescan, the shrine must still be removed.
        s.give("Steve", Material.IRON_INGOT, 32);
        s.give("Steve", Material.IRON_SWORD, 1);
        s.interact("Steve", "Interaction");
        assertTrue(all(ItemDisplay.class).isEmpty() && all(TextDisplay.class).isEmpty() && all(Interaction.class).isEmpty());
    }
}
