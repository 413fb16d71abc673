// Stand-in for the server's ArmorStand: a living entity that keeps its pose settings.
package org.bukkit.entity;

import org.bukkit.util.EulerAngle;

public class ArmorStand extends LivingEntity {

    public void setSmall(boolean small) { props.put("small", small); }
    public void setRightArmPose(EulerAngle pose) { props.put("rightArmPose", pose); }
}
