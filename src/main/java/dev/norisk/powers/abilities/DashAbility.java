package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Blink Strike — teleports the player forward up to 15 blocks.
 * Checks the path in half-block steps; if a solid block is hit, stops just before it.
 * Any living entity near the path takes damage and is hurled to the side.
 */
public class DashAbility extends Ability {

    public DashAbility(NoRiskPowers plugin) {
        super(plugin, "dash", "Blink Strike",
                "Teleport 15 blocks in your facing direction. " +
                "Any entity along the path takes 10 damage and is launched sideways.",
                Material.RABBIT_FOOT);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w      = player.getWorld();
        Location start = player.getLocation().clone();
        Vector dir   = player.getEyeLocation().getDirection().normalize();

        // ── Visual: departure burst ────────────────────────────────────
        w.spawnParticle(Particle.PORTAL, start.clone().add(0, 1, 0), 30, 0.3, 0.5, 0.3, 0.2);
        w.playSound(start, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.5f);

        // ── Find the destination (stop before solid blocks) ───────────
        // 30 steps of 0.5 blocks give a maximum reach of 15 blocks.
        int steps     = 30;
        double stepSize = 0.5;
        Location lastSafe = start.clone();

        for (int i = 0; i < steps; i++) {
            // Samples run from 0.5 to 15.0 blocks ahead, never at the start point itself.
            Location check = start.clone().add(dir.clone().multiply(i * stepSize + stepSize));

            // The sampled block and the one above it are tested, so the head never lands in a block.
            if (check.getBlock().getType().isSolid()
                    || check.clone().add(0, 1, 0).getBlock().getType().isSolid()) break;
            // If the first sample is solid, lastSafe stays at start and the player does not move.
            lastSafe = check;

            // Hit any entity crossed along the way
            for (Entity e : w.getNearbyEntities(check, 1.2, 1.8, 1.2)) {
                // Skips the caster and any non-living entity such as items or arrows.
                if (e == player || !(e instanceof LivingEntity le)) continue;
                le.damage(10.0, player);
                // Throw sideways
                Vector perp = dir.clone().crossProduct(new Vector(0, 1, 0)).normalize().multiply(1.8);
                // Set after scaling, so the upward lift is always 0.7.
                perp.setY(0.7);
                e.setVelocity(perp);
                w.spawnParticle(Particle.CRIT, e.getLocation().add(0, 1, 0), 12, 0.3, 0.4, 0.3, 0.2);
            }

            // Trail particles
            w.spawnParticle(Particle.PORTAL, check.clone().add(0, 1, 0), 4, 0.15, 0.3, 0.15, 0.05);
        }

        Location dest = lastSafe;
        // Keeps the original facing, because sampled locations carry the start's yaw and pitch
        // only by cloning.
        dest.setYaw(start.getYaw());
        dest.setPitch(start.getPitch());

        // ── Teleport ──────────────────────────────────────────────────
        player.teleport(dest);

        // ── Arrival burst ─────────────────────────────────────────────
        w.spawnParticle(Particle.SWEEP_ATTACK, dest.clone().add(0, 1, 0), 15, 0.4, 0.4, 0.4, 0.1);
        w.playSound(dest, Sound.ENTITY_BREEZE_WIND_BURST, 1.2f, 1.6f);

        player.sendMessage(NoRiskPowers.colorComponent("&3&lBlink Strike&7: Phased 15 blocks — anything in your path was shredded!"));
        // The cooldown starts even when a block ahead kept the dash short.
        startCooldown(data);
    }
}
