/*
 * Turns the caster invisible and debuffs living entities around them. activate applies
 * Invisibility, plays sounds and schedules eight smoke waves that follow the player's current
 * position. Only the first wave, which has zero delay, applies the debuffs and sends the message.
 * The cooldown starts right away, before any wave runs.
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

public class SmokeBombAbility extends Ability {

    public SmokeBombAbility(NoRiskPowers plugin) {
        super(plugin, "smokebomb", "Venom Shroud",
            "Deploy a toxic smoke cloud: Poison II + Blindness + Nausea + Wither on all enemies in 8 blocks. You vanish invisible for 5 seconds.",
            Material.GRAY_DYE);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location loc = player.getLocation();

        // Invisibility for 5s
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 100, 0, false, false, false));

        w.playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.5f);
        w.playSound(loc, Sound.ENTITY_WITHER_AMBIENT, 0.7f, 1.6f);

        // Eight smoke waves, 5 ticks apart, following the player
        for (int wave = 0; wave < 8; wave++) {
            // Copied into a final local for the lambda; the waves run at 0, 5, 10 and so on up to
            // 35 ticks.
            final int wv = wave;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                Location pl = player.getLocation().add(0, 0.5, 0);
                w.spawnParticle(Particle.LARGE_SMOKE, pl, 40, 2.0, 1.2, 2.0, 0.04);
                w.spawnParticle(Particle.SMOKE, pl, 20, 1.5, 1.0, 1.5, 0.06);

                if (wv == 0) {
                    // Apply debuffs once, on the first wave
                    for (Entity e : w.getNearbyEntities(pl, 8, 6, 8)) {
                        if (e == player || !(e instanceof LivingEntity le)) continue;
                        le.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 120, 1, false, true, true));
                        le.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0, false, true, true));
                        le.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 120, 0, false, true, true));
                        le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 80, 0, false, true, true));
                        // Amplifier 2 gives Slowness III, lasting 100 ticks.
                        le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2, false, true, true));
                        w.spawnParticle(Particle.LARGE_SMOKE, e.getLocation().add(0, 1, 0), 8, 0.3, 0.4, 0.3, 0.05);
                    }
                    player.sendMessage(NoRiskPowers.colorComponent(
                        "&8&lVenom Shroud&7: Toxic cloud deployed — enemies choke while you vanish!"));
                }
            }, wv * 5L);
        }

        startCooldown(data);
    }
}
