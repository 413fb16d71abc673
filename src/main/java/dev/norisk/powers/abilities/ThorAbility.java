/*
 * Storm Lord buffs the player and collects living entities within a large box around them. It
 * sorts them nearest-first and schedules lightning on up to six of them, one after another. A
 * separate repeating task keeps a particle aura on the player for about five seconds. The message
 * reports how many strikes were scheduled, and the cooldown starts even when none were.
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

public class ThorAbility extends Ability {

    public ThorAbility(NoRiskPowers plugin) {
        super(plugin, "thor", "Storm Lord",
                "Unleash a storm — 6 chain-lightning strikes on the nearest enemies within 30 blocks. Player gets Speed II + electric particle aura.",
                Material.LIGHTNING_ROD);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location origin = player.getLocation();

        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 0, false, false, true));

        w.playSound(origin, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.4f, 0.6f);
        w.playSound(origin, Sound.ENTITY_WARDEN_SONIC_BOOM, 0.7f, 0.8f);
        // Thunder dome above
        w.spawnParticle(Particle.CRIT, origin.clone().add(0, 2, 0), 30, 0.5, 0.5, 0.5, 0.3);

        // Find 6 nearest entities and strike them with staggered lightning
        List<Entity> nearby = new ArrayList<>(w.getNearbyEntities(origin, 30, 20, 30));
        nearby.removeIf(e -> e == player || !(e instanceof LivingEntity));
        // Squared distance gives the same order as real distance without a square root.
        nearby.sort(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(origin)));

        // If fewer than six entities were found, there are fewer strikes; an empty list gives zero
        // strikes and no scheduled tasks.
        int strikeCount = Math.min(6, nearby.size());
        for (int i = 0; i < strikeCount; i++) {
            final Entity target = nearby.get(i);
            // Strikes are spaced 6 ticks apart: targets 0 to 5 are hit at ticks 0, 6, 12, 18, 24
            // and 30.
            final int delay = i * 6;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                // The location is read when the task runs, not when it is scheduled, so the bolt
                // lands wherever the target has moved to.
                Location tLoc = target.getLocation();
                w.strikeLightning(tLoc);
                // Electric aura at lightning point
                w.spawnParticle(Particle.CRIT, tLoc.clone().add(0,1,0), 12, 0.3, 0.4, 0.3, 0.3);
                // 80 fire ticks set burning to 4 seconds on top of the lightning strike.
                if (target instanceof LivingEntity le) le.setFireTicks(80);
            }, delay);
        }

        // Keep electric particle aura on player for about 5 seconds
        int[] tick = {0};
        int[] taskId = {0};
        taskId[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            tick[0]++;
            // The aura runs 24 times every 4 ticks, about 96 ticks, close to the 100-tick Speed
            // effect, and stops early if the player goes offline.
            if (!player.isOnline() || tick[0] > 24) {
                Bukkit.getScheduler().cancelTask(taskId[0]);
                return;
            }
            Location pl = player.getLocation().add(0, 1, 0);
            w.spawnParticle(Particle.CRIT, pl, 4, 0.3, 0.5, 0.3, 0.15);
        }, 0, 4L).getTaskId();

        player.sendMessage(NoRiskPowers.colorComponent("&e&lStorm Lord&7: Summoned storm — &e" + strikeCount + "&7 lightning chains unleashed!"));
        startCooldown(data);
    }
}
