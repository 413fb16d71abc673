// Stand-in for the server's EntityDamageByEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    /**
     * No damage cause is kept here.
     */
    public EntityDamageByEntityEvent(Entity damager, Entity victim, double damage) {
        super(victim, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
