/*
 * Hides the caster and marks other players. activate gives the caster Invisibility, Speed II and
 * Night Vision for 200 ticks, and gives every other player in a 20-block box Glowing for the same
 * time. It keeps those players in a list, and a task 200 ticks later uses that list to take
 * Glowing off each of them who is still online.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class InvisibilityAbility extends Ability {

    public InvisibilityAbility(NoRiskPowers plugin) {
        super(plugin, "invisibility", "Shadow Veil",
            "Vanish for 10 seconds with Speed II and Night Vision. All enemy players within 20 blocks are revealed with a Glowing aura.",
            Material.GLASS_BOTTLE);
    }

    @Override
    public void activate(Player player, PlayerData data) {
        World w = player.getWorld();
        Location loc = player.getLocation().add(0, 1, 0);

        // All flags are false on these three effects, so they show no particles or icon on the
        // hidden player.
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 200, 0, false, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1, false, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 200, 0, false, false, false));

        w.spawnParticle(Particle.SMOKE, loc, 30, 0.3, 0.5, 0.3, 0.03);
        w.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.5f);
        w.playSound(player.getLocation(), Sound.BLOCK_SOUL_SAND_STEP, 1.0f, 0.5f);

        // Reveal nearby enemy players with Glowing
        List<Player> tagged = new ArrayList<>();
        // No team check is made: every player in the box other than the caster is tagged, and the
        // tagged list is the only record the removal task has.
        for (Entity e : w.getNearbyEntities(player.getLocation(), 20, 20, 20)) {
            if (e == player || !(e instanceof Player target)) continue;
            target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 200, 0, false, false, false));
            tagged.add(target);
        }

        // The count message is sent only when at least one player was tagged.
        if (!tagged.isEmpty()) {
            player.sendMessage(NoRiskPowers.colorComponent(
                "&8Shadow Veil&7: Revealed &c" + tagged.size() + "&7 enemy player(s) nearby."));
        }

        // Remove Glowing after 10 seconds
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player t : tagged)
                if (t.isOnline()) t.removePotionEffect(PotionEffectType.GLOWING);
        }, 200L);

        player.sendMessage(NoRiskPowers.colorComponent("&8&lShadow Veil&7: You fade into darkness — unseen, but ever-watching."));
        startCooldown(data);
    }
}
