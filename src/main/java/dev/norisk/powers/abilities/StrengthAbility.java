/*
 * Grants the caster Strength II for ten seconds and marks it with crit and flame particles and two
 * sounds at the caster's position. It then sends a chat line and starts the cooldown through the
 * inherited startCooldown, which runs last, after every effect has been applied.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StrengthAbility extends Ability {

    public StrengthAbility(NoRiskPowers plugin) {
        super(plugin, "strength", "Titan's Might",
                "Channel the strength of a titan — Strength II for 10 seconds, every swing hits like a hammer.",
                Material.BLAZE_POWDER);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location loc = player.getLocation();

        // 200 ticks is the 10 s the description promises; amplifier 1 is Strength II.
        player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 200, 1, false, false, true));

        // Each offset is applied to a clone because Location.add changes the object it is called
        // on, and the later particles and sounds would otherwise play from the shifted spot.
        w.spawnParticle(Particle.CRIT, loc.clone().add(0, 1, 0), 30, 0.4, 0.6, 0.4, 0.2);
        w.spawnParticle(Particle.FLAME, loc.clone().add(0, 0.5, 0), 20, 0.5, 0.2, 0.5, 0.05);
        w.playSound(loc, Sound.ENTITY_PLAYER_ATTACK_STRONG, 1.2f, 0.6f);
        w.playSound(loc, Sound.BLOCK_ANVIL_LAND, 0.6f, 0.8f);

        player.sendMessage(NoRiskPowers.colorComponent("&c&lTitan's Might&7: Raw power surges through you — strike hard!"));
        startCooldown(data);
    }
}
