/*
 * Teleports the caster behind the closest living entity in range and hits it twice. activate uses
 * findNearest to pick the target, moves the player two blocks against the target's facing, and
 * applies the first hit with Wither. It then schedules a second, weaker hit 20 ticks later. When
 * no target is found it only sends a message and returns without starting the cooldown.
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

public class PhantomStrikeAbility extends Ability {

    public PhantomStrikeAbility(NoRiskPowers plugin) {
        super(plugin, "phantomstrike", "Phantom Strike",
            "Phase behind the nearest enemy (20 blocks), deal 14 damage + Wither II, then strike again after 1 second for 8 more.",
            Material.PHANTOM_MEMBRANE);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        LivingEntity target = findNearest(player, 20);
        if (target == null) {
            player.sendMessage(NoRiskPowers.colorComponent("&5Phantom Strike&7: No target in range!"));
            return;
        }

        // Phase to just behind the target
        Location here = player.getLocation().add(0, 1, 0);
        World w = player.getWorld();
        w.spawnParticle(Particle.PORTAL, here, 50, 0.3, 0.5, 0.3, 0.2);
        w.playSound(here, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.4f);

        Location teleportTarget = target.getLocation().clone();
        // getDirection includes pitch, so only the X and Z of the reversed vector are used. For
        // example, a target looking straight down gives (0, 2, 0), and the player lands on the
        // target's own position.
        Vector back = target.getLocation().getDirection().normalize().multiply(-2);
        teleportTarget.add(back.getX(), 0, back.getZ());
        // Adding 180 to the yaw turns the caster to face the target's back; the pitch is whatever
        // the target's location carried.
        teleportTarget.setYaw(target.getLocation().getYaw() + 180f);
        player.teleport(teleportTarget);

        // First strike
        target.damage(14, player);
        // Amplifier 1 is Wither II, and 80 ticks is 4 seconds.
        target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 80, 1, false, true, true));
        w.spawnParticle(Particle.CRIT, target.getLocation().add(0, 1.2, 0), 30, 0.4, 0.6, 0.4, 0.4);
        w.spawnParticle(Particle.PORTAL, teleportTarget.clone().add(0, 1, 0), 50, 0.3, 0.5, 0.3, 0.2);
        w.playSound(teleportTarget, Sound.ENTITY_PLAYER_ATTACK_CRIT, 1f, 0.7f);
        w.playSound(teleportTarget, Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 1.8f);
        player.sendMessage(NoRiskPowers.colorComponent("&5&lPhantom Strike&7: Phased behind and struck for 14 — second strike incoming!"));

        // Second strike after 1 second
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The target is checked again because the first hit or the 20-tick wait may have
            // killed it or removed it.
            if (!player.isOnline() || !target.isValid()) return;
            target.damage(8, player);
            target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 60, 1, false, true, true));
            w.spawnParticle(Particle.CRIT, target.getLocation().add(0, 1.2, 0), 20, 0.4, 0.5, 0.4, 0.3);
            w.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.8f, 1.4f);
            player.sendMessage(NoRiskPowers.colorComponent("&5&lPhantom Strike&7: Second hit — 8 more damage!"));
        }, 20L);

        startCooldown(data);
    }

    /**
     * best starts at range squared, so an entity in the corners of the query box but farther than
     * range is rejected. With range 20, only a squared distance under 400 qualifies. Returns null
     * when nothing qualifies.
     */
    private LivingEntity findNearest(Player player, double range) {
        LivingEntity nearest = null;
        double best = range * range;
        for (Entity e : player.getWorld().getNearbyEntities(player.getLocation(), range, range, range)) {
            if (e == player || !(e instanceof LivingEntity le)) continue;
            double d = e.getLocation().distanceSquared(player.getLocation());
            if (d < best) { best = d; nearest = le; }
        }
        return nearest;
    }
}
