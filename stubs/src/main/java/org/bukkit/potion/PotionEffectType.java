// Stand-in for the server's PotionEffectType: the effect types the plug-in gives.
package org.bukkit.potion;

public enum PotionEffectType {
    ABSORPTION, BLINDNESS, FIRE_RESISTANCE, GLOWING, INVISIBILITY, LEVITATION, MINING_FATIGUE, NAUSEA,
    NIGHT_VISION, POISON, REGENERATION, RESISTANCE, SATURATION, SLOWNESS, SLOW_FALLING, SPEED, STRENGTH, WITHER
}
