/*
 * Fires a fan of incendiary fireballs from the caster's eyes. activate plays the launch effects
 * once, then schedules BARRAGE_COUNT delayed tasks three ticks apart, and each task spawns one
 * fireball turned sideways by an amount set by its index. The chat message and cooldown follow at
 * once, before any shot has fired.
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
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class FireballAbility extends Ability {

    private static final int BARRAGE_COUNT = 7;

    public FireballAbility(NoRiskPowers plugin) {
        super(plugin, "fireball", "Meteor Barrage",
            "Unleash a 7-fireball spread that explodes in a wide cone. Each meteor ignites the ground.",
            Material.FIRE_CHARGE);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location eye = player.getEyeLocation();
        // Aim is taken once here, so every shot follows the direction at activation even if the
        // player turns, while each spawn point uses the eye location at the moment of firing.
        Vector baseDir = eye.getDirection().normalize();

        // Launch sound
        w.playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.2f, 0.6f);
        w.playSound(player.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 0.5f, 1.8f);
        w.spawnParticle(Particle.FLAME, eye, 20, 0.3, 0.3, 0.3, 0.1);

        for (int i = 0; i < BARRAGE_COUNT; i++) {
            final int idx = i;
            // Shot idx runs idx * 3 ticks later, so the seventh fires 18 ticks after the first;
            // its sound pitch climbs 0.06 per shot, from 0.8 on the first to 1.16 on the seventh.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // A player who leaves during the barrage fires no further shots.
                if (!player.isOnline()) return;
                // Spread in a cone
                double spread = 0.35;
                // Yaw offset in radians is (idx - 3.5) * 0.35 / 6 * 2, about 0.117 per step: idx 0
                // gives -0.41, idx 3 gives -0.06 and idx 6 gives 0.29.
                double angleOffset = (idx - (BARRAGE_COUNT / 2.0)) * spread / 6.0 * 2.0;
                // Each axis gets up to ±0.04 of random jitter before the vector is normalised and
                // scaled to length 1.4.
                Vector dir = baseDir.clone()
                    .rotateAroundY(angleOffset)
                    .add(new Vector(
                        (Math.random() - 0.5) * 0.08,
                        (Math.random() - 0.5) * 0.08,
                        (Math.random() - 0.5) * 0.08))
                    .normalize()
                    .multiply(1.4);

                // The spawn point sits half a block along the shot direction from the eyes rather
                // than at them.
                Fireball fb = player.getWorld().spawn(
                    player.getEyeLocation().add(dir.clone().normalize().multiply(0.5)),
                    Fireball.class);
                fb.setDirection(dir);
                // Yield 1.8 sets the explosion power, setIsIncendiary makes it start fires, and
                // setShooter credits the caster with the hit.
                fb.setYield(1.8f);
                fb.setIsIncendiary(true);
                fb.setShooter(player);

                // Per-shot sound
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT,
                    0.7f, 0.8f + idx * 0.06f);
            }, (long) idx * 3);  // stagger by 3 ticks
        }

        player.sendMessage(NoRiskPowers.colorComponent("&6&lMeteor Barrage&7: 7 fireballs incoming — run!"));
        startCooldown(data);
    }
}
