/*
 * Gives the equipped player up to three air jumps per refill, each stronger than the last, and a
 * delayed area slam after the third. jumpsLeft is set to 3 on equip, spent by activate, and
 * refilled by onMove whenever the player is on the ground and off cooldown. The cooldown starts
 * when the count reaches zero.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public class DoubleJumpAbility extends Ability {

    /**
     * A player missing from this map cannot jump, and onMove refills only players already in it.
     */
    private final Map<UUID, Integer> jumpsLeft = new HashMap<>();

    public DoubleJumpAbility(NoRiskPowers plugin) {
        super(plugin, "doublejump", "Triple Vault",
                "Gain 3 powerful air-jumps. The final vault triggers a ground-shattering shockwave on landing.",
                Material.FEATHER);
    }

    @Override
    public void onEquip(Player player, PlayerData data) {
        jumpsLeft.put(player.getUniqueId(), 3);
    }

    @Override
    public void onUnequip(Player player, PlayerData data) {
        jumpsLeft.remove(player.getUniqueId());
    }

    @Override
    public void activate(Player player, PlayerData data) {
        UUID uid = player.getUniqueId();
        int remaining = jumpsLeft.getOrDefault(uid, 0);

        if (remaining <= 0) return;

        World w = player.getWorld();
        Location loc = player.getLocation();

        // Each successive jump is more powerful
        int jumpNum = 4 - remaining;  // 1, 2, or 3
        // With 3, 2 or 1 jumps left, jumpNum is 1, 2 or 3 and the upward velocity is 1.0, 1.15 or
        // 1.3.
        double upForce = 0.85 + jumpNum * 0.15;

        Vector vel = player.getVelocity();
        // Horizontal speed is kept; only the vertical part is replaced.
        player.setVelocity(new Vector(vel.getX(), upForce, vel.getZ()));

        if (jumpNum == 3) {
            // Final jump — epic burst
            w.spawnParticle(Particle.EXPLOSION, loc.clone().add(0, 0.5, 0), 2, 0.3, 0.1, 0.3, 0);
            w.spawnParticle(Particle.CRIT, loc.clone().add(0, 1, 0), 20, 0.4, 0.4, 0.4, 0.3);
            w.playSound(loc, Sound.ENTITY_WARDEN_SONIC_BOOM, 0.7f, 1.8f);
            w.playSound(loc, Sound.ENTITY_BREEZE_JUMP, 1.0f, 0.7f);
            player.sendMessage(NoRiskPowers.colorComponent(
                    "&6&lTriple Vault&7: FINAL JUMP — brace for landing shockwave!"));

            // Ground slam fires after a fixed delay
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The slam fires 60 ticks after the jump wherever the player is then, whether or
                // not they have landed.
                if (!player.isOnline()) return;
                Location land = player.getLocation();
                w.spawnParticle(Particle.EXPLOSION_EMITTER, land, 2, 0.5, 0, 0.5, 0);
                w.spawnParticle(Particle.BLOCK, land.clone().add(0, 0.1, 0), 60,
                        2.0, 0.1, 2.0, 0.2, Material.DIRT.createBlockData());
                w.playSound(land, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 0.5f);

                for (Entity e : w.getNearbyEntities(land, 5, 4, 5)) {
                    if (e == player || !(e instanceof LivingEntity le)) continue;
                    le.damage(8.0, player);
                    // Targets are pushed 2.2 horizontally away from the slam point, with a fixed
                    // upward 1.0.
                    Vector kb = e.getLocation().toVector()
                            .subtract(land.toVector()).normalize().multiply(2.2);
                    kb.setY(1.0);
                    e.setVelocity(kb);
                }
            }, 60L);
        } else {
            // Jump 1 & 2 — still strong
            w.spawnParticle(Particle.CLOUD, loc, 15, 0.3, 0.1, 0.3, 0.08);
            w.spawnParticle(Particle.CRIT, loc.clone().add(0, 1, 0), 8, 0.3, 0.3, 0.3, 0.1);
            w.playSound(loc, Sound.ENTITY_BREEZE_JUMP, 1.0f, 1.0f + jumpNum * 0.15f);
        }

        int newRemaining = remaining - 1;
        jumpsLeft.put(uid, newRemaining);
        // The cooldown starts only on the jump that empties the counter.
        if (newRemaining <= 0) startCooldown(data);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID uid = player.getUniqueId();
        if (!jumpsLeft.containsKey(uid)) return;

        PlayerData data = plugin.getPlayerData(uid);
        // A refill also requires doublejump to be the equipped ability.
        if (!"doublejump".equals(data.getEquippedAbilityId())) return;

        if (player.isOnGround() && !isOnCooldown(data)) {
            jumpsLeft.put(uid, 3);
        }
    }
}
