// Stand-in for the server's Entity: position, velocity, identity and persistent data; no physics.
// Settings without behaviour here (gravity, silence, ...) are kept in props, so `show` can print them.
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public final Map<String, Object> props = new LinkedHashMap<>();
    /**
     * Each entity gets a name with a counter here, while on the server an unnamed entity's getName
     * gives its type's name.
     */
    protected String name = getClass().getSimpleName() + "#" + NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean valid = true;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    protected void setUniqueId(UUID uuid) { this.uuid = uuid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public boolean isValid() { return valid; }
    /** A player respawns at once here, so only a removed entity counts as dead. */
    public boolean isDead() { return !valid; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean teleport(Location to) {
        if (location != null && location.getWorld() != to.getWorld() && valid) {
            location.getWorld().removeEntity(this);
            to.getWorld().addEntity(this);
        }
        location = to.clone();
        // Always true here, while the server's teleport can return false, such as when the
        // teleport event is cancelled.
        return true;
    }

    public void remove() {
        valid = false;
        getWorld().removeEntity(this);
    }

    public void setPersistent(boolean persistent) { props.put("persistent", persistent); }
    public void setCustomNameVisible(boolean visible) { props.put("customNameVisible", visible); }
    public void setInvulnerable(boolean invulnerable) { props.put("invulnerable", invulnerable); }
    public void setGravity(boolean gravity) { props.put("gravity", gravity); }
    public void setSilent(boolean silent) { props.put("silent", silent); }
}
