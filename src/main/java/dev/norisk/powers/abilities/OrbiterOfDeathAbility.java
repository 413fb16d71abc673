/*
 * Implements a passive death aura plus an active death pulse. Equipping starts one repeating task
 * per player, stored in auraTasks by UUID, that draws a rotating ring and hits living entities
 * inside its radius. Unequipping, the owner going offline, or cleanup cancels these tasks. Both
 * the aura and activate send hits through applyDeathEffect, which defers a teleport and heavy
 * damage to a later tick. Both paths skip players who carry any item tagged with COUNTER_KEY, such
 * as the one makeCounterArtifact builds.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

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
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class OrbiterOfDeathAbility extends Ability {

    /**
     * hasCounterArtifact only checks that this key is present with the string type; the stored
     * value is never read.
     */
    public static final NamespacedKey COUNTER_KEY = new NamespacedKey("noriskpowers", "orbiter_counter");

    /**
     * At most one task per player: startAura cancels any existing entry before storing the new
     * one.
     */
    private final Map<UUID, BukkitTask> auraTasks = new HashMap<>();
    /**
     * Maps an entity UUID to the epoch millisecond until which auras ignore it. The map is shared
     * by every aura of this instance, so an entity hit by one player's aura is also skipped by the
     * others for that window.
     */
    private final Map<UUID, Long> recentlyAffected = new HashMap<>();

    public OrbiterOfDeathAbility(NoRiskPowers plugin) {
        super(plugin, "orbiterofdeath", "Orbiter of Death",
            "A death aura surrounds you — anything in range is sent to their spawn and killed.",
            Material.WITHER_ROSE);
        this.craftableOnly = true;
    }

    @Override
    public void onEquip(Player player, PlayerData data) {
        startAura(player);
    }

    @Override
    public void onUnequip(Player player, PlayerData data) {
        stopAura(player.getUniqueId());
    }

    @Override
    public void activate(Player player, PlayerData data) {
        // The radius comes from config and defaults to 10; the vertical half-extent is half of it,
        // so the default gives a 20×10×20 query box.
        double radius = plugin.getConfig().getDouble("abilities.orbiterofdeath.pulse-radius", 10.0);
        int killed = 0;
        player.getWorld().spawnParticle(Particle.SOUL, player.getLocation().add(0, 1, 0), 80, 2.0, 1.0, 2.0, 0.1);
        player.getWorld().spawnParticle(Particle.WITCH, player.getLocation(), 60, 2.0, 1.0, 2.0, 0.2);
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 1.0f, 0.5f);
        player.playSound(player.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.8f, 0.7f);
        // Unlike the aura, the pulse ignores recentlyAffected, so entities still in their aura
        // window are hit anyway.
        for (Entity e : player.getWorld().getNearbyEntities(player.getLocation(), radius, radius / 2, radius)) {
            if (e.equals(player)) continue;
            if (!(e instanceof LivingEntity le)) continue;
            if (hasCounterArtifact(e)) continue;
            applyDeathEffect(player, le);
            // This counts hits that were scheduled, not confirmed deaths, because the damage is
            // applied on a later tick.
            killed++;
        }
        if (killed > 0) {
            player.sendMessage(NoRiskPowers.colorComponent("&4&l☠ DEATH PULSE &8— &7Erased &c" + killed + " &7target" + (killed > 1 ? "s" : "") + "."));
        }
        startCooldown(data);
    }

    private void startAura(Player player) {
        UUID uid = player.getUniqueId();
        stopAura(uid);
        double radius = plugin.getConfig().getDouble("abilities.orbiterofdeath.radius", 5.0);
        // Runs immediately and then every 5 ticks, four times a second.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // stopAura both cancels this task and removes its map entry.
            if (!player.isOnline()) { stopAura(uid); return; }
            // The phase comes from wall-clock time: t grows by 5 per second, so t·30 advances 150
            // degrees per second, and the eight points 45 degrees apart rotate even when ticks
            // lag.
            double t = System.currentTimeMillis() / 200.0;
            for (int i = 0; i < 8; i++) {
                double a = Math.toRadians(i * 45 + t * 30);
                double px = player.getLocation().getX() + Math.cos(a) * radius;
                double pz = player.getLocation().getZ() + Math.sin(a) * radius;
                player.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME,
                    new Location(player.getWorld(), px, player.getLocation().getY() + 0.3, pz), 1, 0, 0.1, 0, 0.01);
                player.getWorld().spawnParticle(Particle.WITCH,
                    new Location(player.getWorld(), px, player.getLocation().getY() + 1.2, pz), 1, 0, 0, 0, 0.02);
            }
            // Unlike the pulse, the aura queries a cube whose vertical half-extent equals the
            // radius.
            for (Entity e : player.getWorld().getNearbyEntities(player.getLocation(), radius, radius, radius)) {
                if (e.equals(player)) continue;
                if (!(e instanceof LivingEntity le)) continue;
                if (hasCounterArtifact(e)) continue;
                UUID eid = e.getUniqueId();
                Long expiry = recentlyAffected.get(eid);
                // Skips entities whose 3000 ms window, set just below, has not yet passed.
                if (expiry != null && System.currentTimeMillis() < expiry) continue;
                applyDeathEffect(player, le);
                recentlyAffected.put(eid, System.currentTimeMillis() + 3000);
            }
            // Entries whose time has passed are removed on every run, so the map only holds
            // entities hit in the last three seconds.
            recentlyAffected.entrySet().removeIf(entry -> System.currentTimeMillis() > entry.getValue());
        }, 0L, 5L);
        auraTasks.put(uid, task);
    }

    private void stopAura(UUID uid) {
        BukkitTask task = auraTasks.remove(uid);
        if (task != null) task.cancel();
    }

    /**
     * Particles and sound play at once, but the teleport and damage run on a later tick through
     * runTask, each guarded by an online or valid check made at that time. A player is sent to
     * their respawn location, or to their current world's spawn if there is none, and only then
     * takes 1000 damage attributed to the owner. Other living entities just take the damage where
     * they stand.
     */
    private void applyDeathEffect(Player owner, LivingEntity target) {
        target.getWorld().spawnParticle(Particle.SOUL, target.getLocation().add(0, 1, 0), 20, 0.4, 0.5, 0.4, 0.05);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_DEATH, 0.6f, 1.5f);
        if (target instanceof Player p) {
            Location spawn = p.getRespawnLocation();
            if (spawn == null) spawn = p.getWorld().getSpawnLocation();
            final Location finalSpawn = spawn;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!p.isOnline()) return;
                p.teleport(finalSpawn);
                p.damage(1000, owner);
                p.sendMessage(NoRiskPowers.colorComponent("&4☠ &cYou were consumed by the Orbiter of Death."));
            });
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (target.isValid()) target.damage(1000, owner);
            });
        }
    }

    /**
     * Scans the full inventory contents, skipping empty slots, and returns true at the first
     * tagged item.
     */
    private boolean hasCounterArtifact(Entity entity) {
        if (entity instanceof Player p) {
            for (ItemStack item : p.getInventory().getContents()) {
                if (item != null && item.hasItemMeta()
                        && item.getItemMeta().getPersistentDataContainer()
                            .has(COUNTER_KEY, PersistentDataType.STRING)) return true;
            }
            return false;
        }
        // Non-players (mobs) can never hold artifacts
        return false;
    }

    /**
     * Builds a new nether star on each call. The hidden enchant only adds a glint; the persistent
     * tag is what hasCounterArtifact detects, so the name and lore can change without affecting
     * protection.
     */
    public static ItemStack makeCounterArtifact() {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(NoRiskPowers.colorComponent("&b&l✦ Counter Artifact"));
        meta.lore(List.of(
            NoRiskPowers.colorComponent(""),
            NoRiskPowers.colorComponent("&7Shields the holder from the"),
            NoRiskPowers.colorComponent("&7&oOrbiter of Death&7 aura."),
            NoRiskPowers.colorComponent(""),
            NoRiskPowers.colorComponent("&8Keep in inventory to activate.")
        ));
        meta.addEnchant(Enchantment.AQUA_AFFINITY, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
        meta.getPersistentDataContainer().set(COUNTER_KEY, PersistentDataType.STRING, "counter");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Cancels every stored aura task and empties auraTasks, so later stopAura calls find nothing
     * to cancel.
     */
    public void cleanup() {
        auraTasks.values().forEach(BukkitTask::cancel);
        auraTasks.clear();
    }
}
