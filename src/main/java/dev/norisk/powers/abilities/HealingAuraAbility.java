/*
 * Heals the caster in two pulses and buffs nearby players. activate adds 16 health at once, capped
 * at maximum health, along with Regeneration II and Saturation. It then gives every other player
 * within a 6-block box Regeneration II, Absorption and a chat notice, and schedules an 8-health
 * top-up 60 ticks later. The cooldown starts inside activate, not after the second pulse.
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
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class HealingAuraAbility extends Ability {

    public HealingAuraAbility(NoRiskPowers plugin) {
        super(plugin, "healingaura", "Radiant Pulse",
            "Instantly restore 8 hearts. Allies within 6 blocks get Regeneration II + Absorption. A second pulse heals 4 more hearts after 3 seconds.",
            Material.GLISTERING_MELON_SLICE);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location loc = player.getLocation().add(0, 1, 0);

        // Instant + delayed self-heal (16 hp = 8 hearts, then 8 hp = 4 hearts after 3s)
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
        // Capping at maximum keeps the value in the range setHealth accepts: at 12 of 20 health
        // the sum 28 is cut to 20.
        player.setHealth(Math.min(player.getHealth() + 16.0, maxHealth));
        // Amplifier 1 is Regeneration II for 100 ticks; the false flags hide the particles of both
        // self effects, and Saturation also shows no icon.
        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 1, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SATURATION, 60, 0, false, false, false));

        w.spawnParticle(Particle.HEART, loc, 25, 0.7, 0.6, 0.7, 0.06);
        w.spawnParticle(Particle.TOTEM_OF_UNDYING, loc, 20, 0.5, 0.5, 0.5, 0.08);
        w.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.9f, 1.8f);
        w.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.6f, 1.4f);

        // Buff nearby allies
        for (Entity e : w.getNearbyEntities(player.getLocation(), 6, 6, 6)) {
            // Only Player entities qualify, so mobs are skipped, and no team or party check is
            // made: every other player in range counts as an ally.
            if (e == player || !(e instanceof Player ally)) continue;
            ally.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 1, false, true, true));
            ally.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 120, 0, false, true, true));
            w.spawnParticle(Particle.HEART, ally.getLocation().add(0, 1.5, 0), 8, 0.3, 0.3, 0.3, 0.04);
            ally.sendMessage(NoRiskPowers.colorComponent(
                "&a&lRadiant Pulse&7: " + player.getName() + "'s healing aura restored your health!"));
        }

        // Second pulse after 3 seconds
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The second pulse, 60 ticks (3 s) later, is skipped if the player has left or lies dead.
            if (!player.isOnline() || player.isDead()) return;
            // Maximum health is read again rather than reused, because it may have changed during
            // the 60-tick wait.
            double mh = player.getAttribute(Attribute.MAX_HEALTH).getValue();
            player.setHealth(Math.min(player.getHealth() + 8.0, mh));
            w.spawnParticle(Particle.HEART, player.getLocation().add(0, 1.5, 0), 15, 0.5, 0.5, 0.5, 0.05);
            w.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 2.0f);
            player.sendMessage(NoRiskPowers.colorComponent("&a&lRadiant Pulse&7: Second wave — 4 more hearts restored!"));
        }, 60L);

        player.sendMessage(NoRiskPowers.colorComponent(
            "&a&lRadiant Pulse&7: Healing aura radiates — 8 hearts now, 4 more in 3 seconds!"));
        startCooldown(data);
    }
}
