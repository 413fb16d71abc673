// Stand-in for the server's Particle: names only, particles draw nothing here.
package org.bukkit;

public enum Particle {
    BLOCK, CLOUD, CRIT, ENCHANTED_HIT, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FLAME, HEART, LARGE_SMOKE,
    PORTAL, SMOKE, SNOWFLAKE, SOUL, SOUL_FIRE_FLAME, SQUID_INK, SWEEP_ATTACK, TOTEM_OF_UNDYING, WITCH
}
