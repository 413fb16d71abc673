// Stand-in for the server's LivingEntity: health (max 20), potion effects that run out, fire ticks and
// damage that goes through the damage events, with the game's half-second hurt window; a mob at 0 health is removed.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {

    public static final double MAX_HEALTH = 20;

    private double health = MAX_HEALTH;
    private int fireTicks;
    private int noDamageTicks;
    private double lastDamage;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment = new EntityEquipment();

    public double getHealth() { return health; }
    /**
     * Takes any value and never kills here, while the server rejects health below 0 or above the
     * maximum.
     */
    public void setHealth(double health) { this.health = health; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { this.fireTicks = ticks; }
    public EntityEquipment getEquipment() { return equipment; }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute gives a new instance fixed at 20 here, so changes to it are lost, while
        // the server gives the entity's own instance.
        return new AttributeInstance(MAX_HEALTH);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    /** One server tick: effects and fire run down. */
    public void tick() {
        if (fireTicks > 0) fireTicks--;
        if (noDamageTicks > 0) noDamageTicks--;
        effects.replaceAll((type, e) -> new PotionEffect(type, e.getDuration() - 1, e.getAmplifier(),
                e.ambient(), e.particles(), e.icon()));
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }

    // ─── Damage ───────────────────────────────────────────────────────────

    public void damage(double amount) {
        damage(amount, null);
    }

    /** As in the game, a hit within 10 ticks of the last one counts only by what it exceeds that one. */
    public void damage(double amount, Entity source) {
        boolean recent = noDamageTicks > 10;
        if (!isValid() || recent && amount <= lastDamage) return;
        double dealt = recent ? amount - lastDamage : amount;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, dealt)
                : new EntityDamageByEntityEvent(source, this, dealt);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        lastDamage = amount;
        if (!recent) noDamageTicks = 20;
        health = Math.max(0, health - event.getFinalDamage());
        if (health == 0) die();
    }

    protected void die() {
        Bukkit.getServer().print("[death] " + getName());
        remove();
    }

    public void setInvisible(boolean invisible) { props.put("invisible", invisible); }
    public void setAI(boolean ai) { props.put("ai", ai); }
    public void setCollidable(boolean collidable) { props.put("collidable", collidable); }
}
