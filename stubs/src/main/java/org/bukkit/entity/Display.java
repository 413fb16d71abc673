// Stand-in for the server's Display entity: keeps its transformation and interpolation settings.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public class Display extends Entity {

    public enum Billboard { FIXED, CENTER }

    private Transformation transformation;

    /**
     * Null until set here, while the server's display always has one.
     */
    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation t) { this.transformation = t; }
    public void setInterpolationDuration(int ticks) { props.put("interpolationDuration", ticks); }
    public void setInterpolationDelay(int ticks) { props.put("interpolationDelay", ticks); }
    public void setBillboard(Billboard billboard) { props.put("billboard", billboard); }
}
