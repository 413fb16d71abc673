// Stand-in for the server's Fireball: keeps its direction, yield, fire and shooter; it does not fly.
package org.bukkit.entity;

import org.bukkit.util.Vector;

public class Fireball extends Entity {

    public void setDirection(Vector direction) { props.put("direction", direction.clone()); }
    public void setYield(float yield) { props.put("yield", yield); }
    public void setIsIncendiary(boolean incendiary) { props.put("incendiary", incendiary); }
    public void setShooter(LivingEntity shooter) { props.put("shooter", shooter.getName()); }
}
