/*
 * The shielded set is shared between activation and the damage handler. Activation adds the
 * player's UUID, and onDamage cancels every damage event for a player whose UUID is in the set. A
 * 3-tick particle task runs while the shell is up, and a task delayed by 80 ticks ends it. That
 * task removes the UUID, stops the particle task and sends out a shockwave that damages and knocks
 * back living entities around the player. The cooldown starts at activation, not when the shell
 * collapses.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import java.util.HashSet;
import java.util.Set;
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
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class VoidShellAbility extends Ability {

    /**
     * These are UUIDs of players whose incoming damage is currently cancelled; an entry stays only
     * until the collapse task or the offline check removes it.
     */
    private final Set<UUID> shielded = new HashSet<>();

    public VoidShellAbility(NoRiskPowers plugin) {
        super(plugin, "voidshell", "Void Shell",
                "Phase into the void — 4 seconds of full invulnerability + Speed II. On expiry, a dark shockwave erupts dealing 10 damage in 8 blocks.",
                Material.ECHO_SHARD);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        UUID uid = player.getUniqueId();
        // Because this is a set, activating again while shielded still leaves a single entry.
        shielded.add(uid);

        World w = player.getWorld();
        Location loc = player.getLocation().add(0, 1, 0);

        // Amplifier 4 is Resistance V. Like the other two effects, it lasts 80 ticks, the same as
        // the collapse delay.
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 80, 4, false, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 80, 1, false, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 80, 0, false, false, false));

        w.playSound(loc, Sound.ENTITY_ENDERMAN_STARE, 1f, 0.6f);
        w.playSound(loc, Sound.ENTITY_WARDEN_SONIC_BOOM, 0.5f, 0.5f);
        w.spawnParticle(Particle.END_ROD, loc, 60, 0.5, 0.8, 0.5, 0.12);
        w.spawnParticle(Particle.PORTAL, loc, 80, 0.5, 1.0, 0.5, 0.2);

        // Continuous dark particle shell while active
        int[] taskId = {0};
        taskId[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // If the player goes offline, the UUID is removed here too, so an offline player is
            // not left in the set while the shell is running.
            if (!player.isOnline()) { Bukkit.getScheduler().cancelTask(taskId[0]); shielded.remove(uid); return; }
            Location pl = player.getLocation().add(0, 1, 0);
            w.spawnParticle(Particle.END_ROD, pl, 8, 0.4, 0.6, 0.4, 0.05);
            w.spawnParticle(Particle.PORTAL, pl, 10, 0.4, 0.6, 0.4, 0.08);
        }, 0, 3L).getTaskId();

        // Collapse after 4 seconds
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The UUID is removed and the timer is cancelled before the online check, so this
            // cleanup runs even if the player has left.
            shielded.remove(uid);
            Bukkit.getScheduler().cancelTask(taskId[0]);
            if (!player.isOnline()) return;

            Location expLoc = player.getLocation();
            w.spawnParticle(Particle.EXPLOSION_EMITTER, expLoc.clone().add(0,1,0), 3, 0.4, 0.2, 0.4, 0.0);
            w.spawnParticle(Particle.PORTAL, expLoc.clone().add(0,1,0), 80, 1, 1, 1, 0.3);
            w.playSound(expLoc, Sound.ENTITY_ENDERMAN_DEATH, 0.8f, 0.8f);
            w.playSound(expLoc, Sound.ENTITY_WARDEN_SONIC_BOOM, 1f, 1.4f);

            // The shockwave box is 8 blocks out horizontally and 6 vertically around the player's
            // position at collapse time, not where the shell started.
            for (Entity e : w.getNearbyEntities(expLoc, 8, 6, 8)) {
                if (e == player || !(e instanceof LivingEntity le)) continue;
                le.damage(10, player);
                // The knockback points away from the centre of the blast, scaled to 2.0. Y is then
                // forced to 0.8, so every target is thrown up by the same amount.
                Vector kb = e.getLocation().toVector().subtract(expLoc.toVector()).normalize().multiply(2.0);
                kb.setY(0.8);
                e.setVelocity(kb);
            }

            player.sendMessage(NoRiskPowers.colorComponent("&8&lVoid Shell&7: Collapsed — shockwave unleashed on all nearby enemies!"));
        }, 80L);

        player.sendMessage(NoRiskPowers.colorComponent("&8&lVoid Shell&7: Phasing into the void — &binvulnerable for 4s&7. Shockwave on expiry!"));
        startCooldown(data);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Only players are checked, so non-player entities are never affected by the shield.
        if (!(event.getEntity() instanceof Player p)) return;
        // The check ignores the cause, so fall, fire and void damage are cancelled along with
        // attacks.
        if (shielded.contains(p.getUniqueId())) event.setCancelled(true);
    }
}
