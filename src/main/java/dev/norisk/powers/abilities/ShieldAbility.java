/*
 * Gives the caster a timed ward that reflects damage. activate applies Resistance and Absorption,
 * adds the player's UUID to mirrored, and starts a 5-tick repeating task that draws particles.
 * After 32 runs, or once the player is offline, that task removes the UUID and cancels itself.
 * While the UUID is in the set, onDamage returns 60% of each landed hit's final damage to a living
 * attacker. The mirrored set is the only state the timer and the handler share.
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
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ShieldAbility extends Ability {

    /**
     * UUIDs of players whose ward is active; activate adds them and only the timer task removes
     * them.
     */
    private final Set<UUID> mirrored = new HashSet<>();

    public ShieldAbility(NoRiskPowers plugin) {
        super(plugin, "shield", "Mirror Barrier",
            "Erect an 8-second arcane ward: Resistance II + 4 Absorption hearts. Every hit you take is reflected 60% back at the attacker.",
            Material.SHIELD);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location loc = player.getLocation();
        UUID uid = player.getUniqueId();

        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 160, 1, false, false, true));
        // Amplifier 1 gives Absorption II, which is 4 extra hearts, lasting 160 ticks.
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 160, 1, false, false, true));
        // Activating again while warded keeps one set entry but starts a second timer, and
        // whichever timer ends first removes the entry.
        mirrored.add(uid);

        w.playSound(loc, Sound.ITEM_SHIELD_BLOCK, 1.2f, 0.6f);
        w.playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 0.6f, 1.4f);

        // Two rings of particles around the player on activation
        for (int ring = 0; ring < 2; ring++) {
            // This gives rings of radius 1.0 and 1.6 at heights 1.0 and 1.5 above the feet, each
            // with 24 points 15 degrees apart.
            double r = 1.0 + ring * 0.6;
            for (int i = 0; i < 24; i++) {
                double angle = Math.toRadians(i * 15.0);
                Location p = loc.clone().add(Math.cos(angle) * r, 1.0 + ring * 0.5, Math.sin(angle) * r);
                w.spawnParticle(Particle.END_ROD, p, 1, 0, 0, 0, 0);
            }
        }
        w.spawnParticle(Particle.TOTEM_OF_UNDYING, loc.clone().add(0, 1, 0), 30, 0.4, 0.7, 0.4, 0.1);

        // END_ROD field for the duration (32 runs × 5 ticks = 8s)
        int[] tick = {0};
        // The lambda cannot reassign captured locals, so the counter and its own task id live in
        // one-element arrays.
        int[] taskId = {0};
        taskId[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            tick[0]++;
            // tick first exceeds 32 on the 33rd run, 160 ticks after the first, which matches the
            // potion duration.
            if (!player.isOnline() || tick[0] > 32) {
                mirrored.remove(uid);
                Bukkit.getScheduler().cancelTask(taskId[0]);
                if (player.isOnline()) {
                    player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0),
                        20, 0.4, 0.4, 0.4, 0.1);
                    player.sendMessage(NoRiskPowers.colorComponent("&7Mirror Barrier&7 has shattered."));
                }
                return;
            }
            Location pl = player.getLocation().add(0, 1, 0);
            w.spawnParticle(Particle.END_ROD, pl, 2, 0.4, 0.5, 0.4, 0.03);
        }, 0L, 5L).getTaskId();

        player.sendMessage(NoRiskPowers.colorComponent("&b&lMirror Barrier&7: Arcane ward active — attackers will feel their own strike!"));
        startCooldown(data);
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        if (!mirrored.contains(victim.getUniqueId())) return;
        // A hit another handler cancelled never landed, so there is nothing to reflect.
        if (event.isCancelled()) return;
        // Only living damagers pass, so hits from a projectile, whose damager is the projectile
        // itself, are not reflected.
        if (!(event.getDamager() instanceof LivingEntity attacker)) return;

        // Reflect 60% of final damage back at attacker
        double reflected = event.getFinalDamage() * 0.6;
        attacker.damage(reflected, victim);

        // Visual cue on the mirror
        victim.getWorld().spawnParticle(Particle.END_ROD, victim.getLocation().add(0, 1, 0),
            8, 0.3, 0.4, 0.3, 0.08);
        victim.getWorld().playSound(victim.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.8f, 1.6f);

        // Only player attackers get told how much damage came back.
        if (attacker instanceof Player ap) {
            ap.sendMessage(NoRiskPowers.colorComponent("&7Your strike was &b&lreflected&7! You took &c"
                + String.format("%.1f", reflected) + "&7 damage."));
        }
    }
}
