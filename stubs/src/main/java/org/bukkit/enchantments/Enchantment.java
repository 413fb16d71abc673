// Stand-in for the server's Enchantment: names only.
package org.bukkit.enchantments;

public enum Enchantment {
    AQUA_AFFINITY, INFINITY, POWER
}
