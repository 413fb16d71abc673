/*
 * Grants a rise-then-glide movement effect and schedules lightning on nearby living entities.
 * activate applies Levitation and Slow Falling, plays a burst of particles and sounds, then takes
 * up to three of the closest living entities in a box around the player and schedules one delayed
 * lightning strike for each. It then reports how many strikes were scheduled and starts the
 * cooldown. Each scheduled strike keeps the world, caster and target captured at activation, so it
 * lands wherever that target stands when the task runs.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LevitateAbility extends Ability {

    public LevitateAbility(NoRiskPowers plugin) {
        super(plugin, "levitate", "Ascension",
            "Rise into the heavens with Levitation II for 4s + Slow Falling for 12s. While ascending, call lightning on the 3 nearest enemies.",
            Material.PHANTOM_MEMBRANE);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location loc = player.getLocation();

        // Levitation II for 4s, without ambient particles
        player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 80, 1, false, false, true));
        // Slow Falling I for 12s
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 240, 0, false, false, true));

        // Vertical burst of particles
        w.spawnParticle(Particle.END_ROD, loc.clone().add(0, 0.5, 0), 30, 0.5, 0.3, 0.5, 0.08);
        w.spawnParticle(Particle.CLOUD, loc.clone().add(0, 0.5, 0), 20, 0.4, 0.2, 0.4, 0.05);
        w.playSound(loc, Sound.ENTITY_PHANTOM_FLAP, 0.9f, 1.2f);
        w.playSound(loc, Sound.ENTITY_WARDEN_SONIC_BOOM, 0.5f, 1.8f);

        // Find the 3 nearest living entities within 25 blocks (horizontal) for lightning strikes
        final List<Entity> nearby = new ArrayList<>(
            w.getNearbyEntities(loc, 25, 20, 25)
                .stream()
                .filter(e -> e != player && e instanceof LivingEntity)
                .sorted(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(loc)))
                .toList());
        // With two nearby entities only two strikes are scheduled, and with none the loop below
        // does nothing.
        final int strikeCount = Math.min(3, nearby.size());

        // The delay is 10 + 8·i ticks, giving 10, 18 and 26 ticks for i = 0, 1 and 2.
        for (int i = 0; i < strikeCount; i++) {
            final Entity target = nearby.get(i);
            // Strikes 0.4s apart, starting after 0.5s
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Only the caster's presence is checked here; the target's validity is not.
                if (!player.isOnline()) return;
                Location tLoc = target.getLocation();
                w.strikeLightning(tLoc);
                w.spawnParticle(Particle.CRIT,
                    tLoc.clone().add(0, 1, 0), 15, 0.3, 0.4, 0.3, 0.2);
            }, 10L + (long) i * 8L);
        }

        // The message reflects how many strikes were scheduled, not whether they hit.
        if (strikeCount > 0) {
            player.sendMessage(NoRiskPowers.colorComponent(
                "&e&lAscension&7: Ascending — called lightning on &e" + strikeCount + "&7 enemies below!"));
        } else {
            player.sendMessage(NoRiskPowers.colorComponent(
                "&e&lAscension&7: Rising into the heavens — Slow Fall active for 12 seconds!"));
        }

        // The cooldown starts even when no entity was found.
        startCooldown(data);
    }
}
