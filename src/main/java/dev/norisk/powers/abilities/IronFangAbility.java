/*
 * Keeps a ring of sword-holding armour stands circling a player who has this ability equipped, and
 * on activation trades them for a timed obsidian ring that damages nearby living entities. All
 * state is per player, in maps keyed by UUID: the stands, the orbit timer, the orbit angle, the
 * blocks overwritten by the cage and the vortex timer. onEquip and onUnequip start and stop the
 * orbit, while activate stops it, builds the cage and runs a 100-tick timer that restores the
 * blocks and, if the ability is still equipped, spawns the swords again. Stands carry STAND_KEY,
 * which keeps them out of targeting and cancels entity damage to them.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.EulerAngle;

public class IronFangAbility extends Ability {

    /**
     * Stands are tagged with the owner's UUID string under this key; the checks in this class only
     * test that the key is present, not its value.
     */
    public static final NamespacedKey STAND_KEY = new NamespacedKey("noriskpowers", "ironfang_owner");

    private static final int SWORD_COUNT = 12;
    private static final double ORBIT_RADIUS = 1.8;
    /**
     * Radians added per tick, so one full turn takes about 2π / 0.08 ≈ 79 ticks.
     */
    private static final double ORBIT_SPEED = 0.08;

    private final Map<UUID, List<ArmorStand>> orbitalStands = new HashMap<>();
    private final Map<UUID, BukkitTask> orbitTasks = new HashMap<>();
    /**
     * Current orbit angle per player, read and written by both the orbit timer and the vortex
     * timer.
     */
    private final Map<UUID, Double> angles = new HashMap<>();

    /**
     * Original block data for each cage block, keyed by location, so the cage can be undone block
     * for block.
     */
    private final Map<UUID, Map<Location, BlockData>> cageBlocks = new HashMap<>();
    private final Map<UUID, BukkitTask> vortexTasks = new HashMap<>();

    public IronFangAbility(NoRiskPowers plugin) {
        super(plugin, "ironfang", "Iron Fang",
            "Orbit 12 phantom swords. Activate to unleash a deadly obsidian vortex.",
            Material.IRON_SWORD);
        this.craftableOnly = true;
    }

    // ----------------------------------------------------------
    //  Lifecycle
    // ----------------------------------------------------------

    @Override
    public void onEquip(Player player, PlayerData data) {
        spawnOrbitalSwords(player);
    }

    @Override
    public void onUnequip(Player player, PlayerData data) {
        removeOrbitalSwords(player.getUniqueId());
    }

    // ----------------------------------------------------------
    //  Activation — Obsidian Vortex
    // ----------------------------------------------------------

    @Override
    public void activate(Player player, PlayerData data) {
        // Targets are living entities other than the caster in a box reaching 10 blocks out
        // horizontally and 5 vertically.
        List<Entity> nearby = new ArrayList<>();
        for (Entity e : player.getWorld().getNearbyEntities(player.getLocation(), 10, 5, 10)) {
            if (e.equals(player) || !(e instanceof LivingEntity)) continue;
            // Orbital sword stands are not targets
            if (e.getPersistentDataContainer().has(STAND_KEY, PersistentDataType.STRING)) continue;
            nearby.add(e);
        }

        // With no target the method returns before startCooldown, so a failed activation costs no
        // cooldown.
        if (nearby.isEmpty()) {
            plugin.getMessageManager().send(player, "ability-no-target");
            return;
        }

        // Build the obsidian cage around the centre of all nearby entities
        double cx = 0, cy = 0, cz = 0;
        // The cage centres on the mean of the targets' positions: two targets at x = 0 and x = 10
        // give x = 5.
        for (Entity e : nearby) { cx += e.getLocation().getX(); cy += e.getLocation().getY(); cz += e.getLocation().getZ(); }
        cx /= nearby.size(); cy /= nearby.size(); cz /= nearby.size();
        Location center = new Location(player.getWorld(), cx, cy, cz);

        buildCage(player.getUniqueId(), center);

        // Flashy intro
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SHOOT, 1f, 0.7f);
        player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 0.8f, 1.2f);

        // Spin the vortex — 5 seconds of whirlwind
        int[] ticks = {0};
        // A one-element array lets the timer lambda increment the count, which it could not do
        // with a plain local variable.
        int maxTicks = 100;

        BukkitTask vortex = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ticks[0]++;

            // Visual: swirling ink particles
            for (int a = 0; a < 36; a++) {
                // The ring has 36 points 10° apart, turning 8° per tick, on the same 5.5-block
                // radius as the cage; the height steps through 0, 0.25, 0.5 and 0.75 every four
                // ticks.
                double rad = Math.toRadians(a * 10 + ticks[0] * 8);
                double px = center.getX() + Math.cos(rad) * 5.5;
                double pz = center.getZ() + Math.sin(rad) * 5.5;
                double py = center.getY() + (ticks[0] % 4) * 0.25;
                center.getWorld().spawnParticle(Particle.SQUID_INK,
                    new Location(center.getWorld(), px, py, pz), 1, 0, 0, 0, 0);
            }

            // Every second, damage the trapped enemies
            if (ticks[0] % 20 == 0) {
                // Only the entities found at activation are hit, whether or not they are still
                // inside the ring, and dead or removed ones fail isValid. Damage lands on ticks
                // 20, 40, 60, 80 and 100, five hits of 8 each.
                for (Entity e : new ArrayList<>(nearby)) {
                    if (!e.isValid() || !(e instanceof LivingEntity le)) continue;

                    le.damage(8.0, player);
                    le.getWorld().spawnParticle(Particle.CRIT,
                        le.getLocation().add(0, 1, 0), 12, 0.3, 0.3, 0.3, 0.3);
                    le.getWorld().playSound(le.getLocation(),
                        Sound.ENTITY_PLAYER_ATTACK_STRONG, 1f, 0.8f);
                }
            }

            // Spin the orbital swords faster during vortex
            List<ArmorStand> stands = orbitalStands.getOrDefault(player.getUniqueId(), Collections.emptyList());
            double a = angles.getOrDefault(player.getUniqueId(), 0.0) + 0.25;
            angles.put(player.getUniqueId(), a);
            updateStandPositions(player, stands, a, 1.2);

            // The collapse runs in the same tick as the fifth damage pass.
            if (ticks[0] >= maxTicks) {
                // Collapse
                removeCage(player.getUniqueId());
                player.getWorld().spawnParticle(Particle.EXPLOSION,
                    center, 3, 1.0, 0.5, 1.0, 0);
                player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 1.5f);

                // The timer cancels itself through the map entry that activate stored after
                // scheduling it.
                BukkitTask t = vortexTasks.remove(player.getUniqueId());
                if (t != null) t.cancel();

                // Respawn orbit swords after vortex ends, unless Iron Fang was unequipped meanwhile
                if (getId().equals(data.getEquippedAbilityId())) spawnOrbitalSwords(player);
            }

        }, 0L, 1L);

        // Stop the orbit task and remove the swords while the vortex runs
        BukkitTask old = orbitTasks.remove(player.getUniqueId());
        if (old != null) old.cancel();
        // The quiet variant drops only the stands, since the orbit timer was cancelled just above;
        // the angle entry is left in place.
        removeOrbitalSwordsQuiet(player.getUniqueId());

        // Stored so the timer can find and cancel itself and so cleanup can cancel it.
        vortexTasks.put(player.getUniqueId(), vortex);
        startCooldown(data);
    }

    // ----------------------------------------------------------
    //  Orbital Swords
    // ----------------------------------------------------------

    private void spawnOrbitalSwords(Player player) {
        UUID uid = player.getUniqueId();
        // Existing stands and their timer are removed first so a repeat spawn does not stack them;
        // the angle restarts at 0.
        removeOrbitalSwords(uid);

        List<ArmorStand> stands = new ArrayList<>();
        // Twelve stands start 30° apart on a 1.8-block circle, 0.8 blocks above the player's feet.
        for (int i = 0; i < SWORD_COUNT; i++) {
            double angle = 2 * Math.PI * i / SWORD_COUNT;
            double x = Math.cos(angle) * ORBIT_RADIUS;
            double z = Math.sin(angle) * ORBIT_RADIUS;
            Location loc = player.getLocation().clone().add(x, 0.8, z);

            // The stand is configured in the spawn callback, so it enters the world already
            // invisible, invulnerable, without gravity or AI, and tagged.
            ArmorStand stand = player.getWorld().spawn(loc, ArmorStand.class, as -> {
                as.setInvisible(true);
                as.setInvulnerable(true);
                as.setGravity(false);
                as.setSmall(true);
                as.setSilent(true);
                as.setAI(false);
                as.setCollidable(false);
                as.getEquipment().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
                as.setRightArmPose(new EulerAngle(3 * Math.PI / 4, 0, 0));
                as.getPersistentDataContainer().set(STAND_KEY, PersistentDataType.STRING, uid.toString());
            });
            stands.add(stand);
        }
        orbitalStands.put(uid, stands);
        angles.put(uid, 0.0);

        // The lambda holds its own reference to this stands list rather than reading the map each
        // tick.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // When the owner goes offline, the timer tears down the orbit and so cancels itself.
            if (!player.isOnline()) { removeOrbitalSwords(uid); return; }
            double angle = angles.getOrDefault(uid, 0.0) + ORBIT_SPEED;
            angles.put(uid, angle);
            updateStandPositions(player, stands, angle, ORBIT_RADIUS);

            // Trail particles
            if ((int)(angle * 10) % 8 == 0) {
                // angle * 10 rises by 0.8 per tick, so its integer part lands on a multiple of 8
                // on one or two ticks in roughly every ten.
                for (ArmorStand s : stands) {
                    if (!s.isValid()) continue;
                    s.getWorld().spawnParticle(Particle.ENCHANTED_HIT,
                        s.getLocation().add(0, 0.8, 0), 1, 0, 0, 0, 0);
                }
            }
        }, 0L, 1L);

        orbitTasks.put(uid, task);
    }

    private void updateStandPositions(Player player, List<ArmorStand> stands, double baseAngle, double radius) {
        Location playerLoc = player.getLocation();
        for (int i = 0; i < stands.size(); i++) {
            ArmorStand s = stands.get(i);
            if (!s.isValid()) continue;
            // Stands are spread evenly by list index, 30° apart for twelve, and an invalid stand
            // keeps its slot, so the spacing of the rest stays even.
            double a = baseAngle + 2 * Math.PI * i / stands.size();
            double x = Math.cos(a) * radius;
            double z = Math.sin(a) * radius;
            Location newLoc = playerLoc.clone().add(x, 0.8, z);
            // With Bukkit's yaw convention, a yaw of angle + 90° turns each stand to face the
            // player.
            newLoc.setYaw((float) Math.toDegrees(a) + 90.0f);
            s.teleport(newLoc);
        }
    }

    /**
     * Unlike the quiet variant, this also cancels the orbit timer and forgets the angle, so the
     * next spawn starts again from 0.
     */
    private void removeOrbitalSwords(UUID uid) {
        removeOrbitalSwordsQuiet(uid);
        BukkitTask t = orbitTasks.remove(uid);
        if (t != null) t.cancel();
        angles.remove(uid);
    }

    /**
     * Despawns and forgets only the stands; a player with no entry is ignored.
     */
    private void removeOrbitalSwordsQuiet(UUID uid) {
        List<ArmorStand> stands = orbitalStands.remove(uid);
        if (stands != null) for (ArmorStand s : stands) if (s.isValid()) s.remove();
    }

    // ----------------------------------------------------------
    //  Obsidian Cage
    // ----------------------------------------------------------

    private void buildCage(UUID uid, Location center) {
        Map<Location, BlockData> saved = new HashMap<>();
        World world = center.getWorld();
        int cx = center.getBlockX(), cy = center.getBlockY(), cz = center.getBlockZ();

        // Place a ring of obsidian walls, 5 high, 5.5 block radius
        for (int deg = 0; deg < 360; deg += 20) {
            // There are 18 columns at 20° steps around the block-rounded centre, each running from
            // 1 below to 3 above the centre height, which gives up to 90 blocks.
            double rad = Math.toRadians(deg);
            int bx = cx + (int) Math.round(Math.cos(rad) * 5.5);
            int bz = cz + (int) Math.round(Math.sin(rad) * 5.5);
            for (int dy = -1; dy <= 3; dy++) {
                Block b = world.getBlockAt(bx, cy + dy, bz);
                // A container is left standing: block data alone would not bring back its items.
                if (b.getState() instanceof Container) continue;
                // The old data is saved before the overwrite; the false argument skips physics
                // updates, both here and in removeCage, so neighbouring blocks do not react to the
                // swap.
                saved.put(b.getLocation(), b.getBlockData().clone());
                b.setType(Material.OBSIDIAN, false);
            }
        }
        cageBlocks.put(uid, saved);
        world.playSound(center, Sound.BLOCK_STONE_PLACE, 1.5f, 0.5f);
    }

    private void removeCage(UUID uid) {
        Map<Location, BlockData> saved = cageBlocks.remove(uid);
        // A player with no saved cage is ignored.
        if (saved == null) return;
        saved.forEach((loc, data) -> loc.getBlock().setBlockData(data, false));
    }

    // ----------------------------------------------------------
    //  Damage Events — protect the orbital sword stands
    // ----------------------------------------------------------

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof ArmorStand as)) return;
        // Only damage dealt by entities is cancelled here, and only on stands that carry
        // STAND_KEY.
        if (as.getPersistentDataContainer().has(STAND_KEY, PersistentDataType.STRING)) {
            e.setCancelled(true);
        }
    }

    // ----------------------------------------------------------
    //  Cleanup
    // ----------------------------------------------------------

    public void cleanup() {
        // The key set is copied because removeOrbitalSwords removes entries from the map being
        // iterated.
        new ArrayList<>(orbitalStands.keySet()).forEach(this::removeOrbitalSwords);
        // Cages are restored here directly and the vortex timers are cancelled, so no timer later
        // collapses a cage or respawns swords.
        cageBlocks.values().forEach(m -> m.forEach((loc, data) -> loc.getBlock().setBlockData(data, false)));
        cageBlocks.clear();
        vortexTasks.values().forEach(BukkitTask::cancel);
        vortexTasks.clear();
    }
}
