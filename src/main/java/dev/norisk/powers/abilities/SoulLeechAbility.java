/*
 * Drains every living entity near the player except the player. Each one takes damage and Wither,
 * and a particle beam is drawn from it back to the caster. The number of entities hit decides the
 * healing, how long Strength lasts and the feedback message. The cooldown starts only if at least
 * one entity was hit, so using it with nobody around costs nothing.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class SoulLeechAbility extends Ability {

    public SoulLeechAbility(NoRiskPowers plugin) {
        super(plugin, "soullech", "Soul Leech",
                "Drain 8 damage from every enemy in 8 blocks, healing 4 hearts per target. Gain Strength I per enemy drained.",
                Material.SOUL_LANTERN);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location origin = player.getLocation().add(0, 1, 0);
        int hits = 0;

        w.playSound(origin, Sound.ENTITY_WITHER_AMBIENT, 1f, 1.2f);
        w.spawnParticle(Particle.SOUL, origin, 30, 0.5, 0.5, 0.5, 0.1);

        // The 8, 8, 8 values are half-extents of a box, so this covers a 16-block cube, not a
        // sphere, and it also catches other players and passive mobs.
        for (Entity e : w.getNearbyEntities(player.getLocation(), 8, 8, 8)) {
            if (e == player || !(e instanceof LivingEntity le)) continue;
            // The damage is credited to the player, so the hit counts as coming from them rather
            // than from an unknown source.
            le.damage(8, player);
            le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 60, 0, false, true, true));
            // soul beam from enemy to player
            for (int i = 0; i < 16; i++) {
                // t runs from 0 to 15/16 and never reaches 1, so the beam starts at the target and
                // stops just short of the caster; for example i = 8 gives t = 0.5, the midpoint.
                double t = i / 16.0;
                double ix = le.getLocation().getX() + (origin.getX() - le.getLocation().getX()) * t;
                double iy = le.getLocation().getY() + 1 + (origin.getY() - le.getLocation().getY()) * t;
                double iz = le.getLocation().getZ() + (origin.getZ() - le.getLocation().getZ()) * t;
                w.spawnParticle(Particle.SOUL, new Location(w, ix, iy, iz), 2, 0.05, 0.05, 0.05, 0.02);
            }
            hits++;
        }

        if (hits > 0) {
            // The heal is in health points, where 2 points make one heart: 3 hits give 24 points,
            // shown in the message as 12 hearts.
            double heal = hits * 8;
            // The new health is capped at the max-health attribute, because setting health above
            // the maximum is not allowed.
            player.setHealth(Math.min(player.getHealth() + heal,
                    player.getAttribute(Attribute.MAX_HEALTH).getValue()));
            // The amplifier stays 0 (Strength I), and only the duration grows: 3 hits give 60 + 60
            // = 120 ticks.
            player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 60 + hits * 20, 0, false, false, true));
            w.spawnParticle(Particle.HEART, origin, hits * 5, 0.6, 0.6, 0.6, 0.1);
            w.playSound(origin, Sound.ENTITY_WITHER_AMBIENT, 0.8f, 1.8f);
            w.playSound(origin, Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.4f);
            player.sendMessage(NoRiskPowers.colorComponent("&5&lSoul Leech&7: Devoured &5" + hits + "&7 souls! Healed &a+" + (int)(heal/2) + " hearts&7. Strength gained!"));
            startCooldown(data);
        } else {
            player.sendMessage(NoRiskPowers.colorComponent("&cSoul Leech&7: No souls to devour nearby!"));
        }
    }
}
