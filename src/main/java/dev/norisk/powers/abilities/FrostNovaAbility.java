/*
 * Freezes the area around the caster. activate plays the freeze sounds and schedules a purely
 * visual ring of snowflakes that grows outward over roughly a dozen ticks. In the same call it
 * applies slowness, mining fatigue, wither and 8 damage to each living entity near the caster
 * other than the caster, with a short rising particle column at each. The hit count is reported
 * only when something was hit; the cooldown starts either way.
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

public class FrostNovaAbility extends Ability {

    public FrostNovaAbility(NoRiskPowers plugin) {
        super(plugin, "frostnova", "Absolute Zero",
            "A catastrophic ice nova freezes everything in a 10-block radius — Wither, Slowness V, and 8 damage. Ice pillars erupt under each victim.",
            Material.PACKED_ICE);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        Location origin = player.getLocation();
        World w = origin.getWorld();

        // Activation sound
        w.playSound(origin, Sound.BLOCK_POWDER_SNOW_BREAK, 1.5f, 0.4f);
        w.playSound(origin, Sound.ENTITY_PLAYER_HURT_FREEZE, 1.2f, 0.5f);
        w.playSound(origin, Sound.BLOCK_GLASS_BREAK, 1.0f, 0.3f);

        // Expanding ring visual
        for (int ring = 2; ring <= 10; ring++) {
            // Rings run at radius 2 to 10 and the delay (long)(ring * 1.2) truncates, so radii 2,
            // 3, 4 and 9 show at ticks 2, 3, 4 and 10.
            final int r = ring;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // 48 points at 7.5° steps make a full circle; radii 3, 6 and 9 also get END_ROD
                // sparks.
                for (int i = 0; i < 48; i++) {
                    double angle = Math.toRadians(i * 7.5);
                    Location p = origin.clone().add(
                        Math.cos(angle) * r, 0.5, Math.sin(angle) * r);
                    w.spawnParticle(Particle.SNOWFLAKE, p, 3, 0.1, 0.3, 0.1, 0.02);
                    if (r % 3 == 0)
                        w.spawnParticle(Particle.END_ROD, p, 1, 0.05, 0.2, 0.05, 0.01);
                }
            }, (long)(ring * 1.2));
        }

        // Freeze all nearby enemies
        int hits = 0;
        // The search is a box reaching 10 blocks out on each horizontal axis and 8 up and down,
        // and it takes in any LivingEntity, players included, not just hostile mobs.
        for (Entity e : player.getWorld().getNearbyEntities(origin, 10, 8, 10)) {
            if (e == player || !(e instanceof LivingEntity le)) continue;
            le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 4, false, true, true));
            le.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 100, 3, false, true, true));
            le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 60, 0, false, true, true));
            le.damage(8.0, player);

            // Ice pillar under each entity
            Location eLoc = le.getLocation();
            // The pillar stays where the entity stood when hit, rising one block every 2 ticks
            // from the feet to 3 blocks up.
            for (int up = 0; up <= 3; up++) {
                final int fu = up;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    w.spawnParticle(Particle.SNOWFLAKE,
                        eLoc.clone().add(0, fu, 0), 8, 0.3, 0.1, 0.3, 0.02);
                    w.spawnParticle(Particle.END_ROD,
                        eLoc.clone().add(0, fu, 0), 3, 0.2, 0.05, 0.2, 0.01);
                }, (long) up * 2);
            }
            hits++;
        }

        if (hits > 0) {
            player.sendMessage(NoRiskPowers.colorComponent(
                "&b&lAbsolute Zero&7: Froze &b" + hits + "&7 enemies in solid ice!"));
        }
        startCooldown(data);
    }
}
