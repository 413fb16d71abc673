/*
 * Fires a delayed shockwave from where the caster stood. Twelve particle rings spread outward over
 * 18 ticks. At tick 18 every other living entity in a 12-by-6-by-12 box around that spot takes 7
 * damage, is thrown upward and slowed. The cooldown starts at cast.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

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
import org.bukkit.util.Vector;

public class EarthquakeAbility extends Ability {

    public EarthquakeAbility(NoRiskPowers plugin) {
        super(plugin, "earthquake", "Earthquake",
                "Slam the earth: every enemy in 12 blocks is launched skyward for 7 damage. Survivors get Slowness IV for 5 seconds.",
                Material.MAGMA_BLOCK);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location origin = player.getLocation();

        // Sounds — two-stage: shockwave + rumble
        w.playSound(origin, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 0.5f);
        w.playSound(origin, Sound.BLOCK_ANVIL_LAND, 1.2f, 0.6f);

        // Expanding particle rings — 12 radii at 1.5-tick intervals
        for (int ring = 1; ring <= 12; ring++) {
            final int r = ring;
            // The delay is ring × 1.5 truncated, so rings appear at ticks 1, 3, 4, 6 and so on up
            // to 18.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                for (int angle = 0; angle < 36; angle++) {
                    double rad = Math.toRadians(angle * 10);
                    Location pos = origin.clone().add(Math.cos(rad) * r, 0.1, Math.sin(rad) * r);
                    w.spawnParticle(Particle.BLOCK, pos, 2, 0.1, 0.1, 0.1, 0.05,
                            Material.DIRT.createBlockData());
                    w.spawnParticle(Particle.SMOKE, pos, 1, 0.05, 0.05, 0.05, 0.03);
                }
                // Every third ring (3, 6, 9, 12) adds a gravel sound whose pitch rises from 0.65
                // to 1.1.
                if (r % 3 == 0) {
                    w.playSound(origin, Sound.BLOCK_GRAVEL_BREAK, 0.6f, 0.5f + r * 0.05f);
                }
            }, (long)(ring * 1.5));
        }

        // Apply effects once the shockwave reaches them (~18 ticks)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            int hits = 0;
            // The search area is a box, so its corners reach about 17 blocks horizontally from the
            // origin.
            for (Entity e : w.getNearbyEntities(origin, 12, 6, 12)) {
                if (e == player || !(e instanceof LivingEntity le)) continue;
                le.damage(7.0, player);
                // Horizontal push is random within ±0.45 and upward between 2.0 and 2.6.
                le.setVelocity(new Vector(
                        (Math.random() - 0.5) * 0.9,
                        2.0 + Math.random() * 0.6,
                        (Math.random() - 0.5) * 0.9
                ));
                // Amplifier 3 is Slowness IV, and 100 ticks is 5 seconds.
                le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 3, false, true, true));
                w.spawnParticle(Particle.EXPLOSION, e.getLocation().add(0, 0.5, 0), 3, 0.2, 0.2, 0.2, 0);
                hits++;
            }
            // No message is sent when nothing was hit.
            if (hits > 0) {
                player.sendMessage(NoRiskPowers.colorComponent(
                        "&6&lEarthquake&7: Launched &6" + hits + "&7 enemies skyward! Slowness applied to survivors!"));
            }
        }, 18L);

        // Immediate explosion burst at the origin
        w.spawnParticle(Particle.EXPLOSION_EMITTER, origin, 2, 0.2, 0, 0.2, 0);
        startCooldown(data);
    }
}
