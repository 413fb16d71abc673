/*
 * Velocity Surge gives the player Speed IV and fire resistance for 100 ticks and launches them
 * along their horizontal facing. It knocks away living entities near the starting point and then
 * runs a repeating particle trail. The cooldown starts unconditionally once all of this is set up.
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

public class SpeedBoostAbility extends Ability {

    public SpeedBoostAbility(NoRiskPowers plugin) {
        super(plugin, "speedboost", "Velocity Surge",
                "Explode forward at hypersonic speed — blast enemies away and leave an afterburn trail for 5s.",
                Material.SUGAR);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location loc = player.getLocation();

        // Hypersonic burst + fire resistance
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 3, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 100, 0, false, false, false));

        // Y is zeroed before normalising, so looking up or down does not shorten the horizontal
        // push; the result always has a horizontal length of 1.8, and a fixed upward 0.35 is added
        // next.
        Vector launch = player.getEyeLocation().getDirection().clone().setY(0).normalize().multiply(1.8);
        launch.setY(0.35);
        player.setVelocity(launch);

        w.playSound(loc, Sound.ENTITY_BREEZE_WIND_BURST, 1.2f, 1.5f);
        w.playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 0.8f, 1.8f);
        w.spawnParticle(Particle.SWEEP_ATTACK, loc.clone().add(0, 1, 0), 12, 0.4, 0.3, 0.4, 0.1);
        w.spawnParticle(Particle.CLOUD, loc.clone().add(0, 0.5, 0), 30, 0.5, 0.2, 0.5, 0.15);

        // Repel nearby entities with wind blast
        for (Entity e : w.getNearbyEntities(loc, 5, 3, 5)) {
            if (e == player || !(e instanceof LivingEntity)) continue;
            // The push points from the activation spot to the entity, scaled to 1.8. Its Y is then
            // replaced with 0.6, so every target gets the same lift whatever its height.
            Vector kb = e.getLocation().toVector().subtract(loc.toVector()).normalize().multiply(1.8);
            kb.setY(0.6);
            e.setVelocity(kb);
        }

        // Afterburn trail (5 seconds)
        int[] tick = {0};
        int[] taskId = {0};
        taskId[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            tick[0]++;
            // tick is incremented before this check, so the particles run 20 times at 5-tick
            // intervals (about 100 ticks, matching the Speed duration). The task cancels itself on
            // the 21st run, or earlier if the player leaves.
            if (!player.isOnline() || tick[0] > 20) {
                Bukkit.getScheduler().cancelTask(taskId[0]);
                return;
            }
            Location pl = player.getLocation().add(0, 0.5, 0);
            w.spawnParticle(Particle.CRIT, pl, 6, 0.25, 0.2, 0.25, 0.05);
            w.spawnParticle(Particle.CLOUD, pl, 4, 0.15, 0.1, 0.15, 0.04);
        }, 0, 5L).getTaskId();

        player.sendMessage(NoRiskPowers.colorComponent("&b&lVelocity Surge&7: Hypersonic launch — everything in your path gets blasted away!"));
        startCooldown(data);
    }
}
