// Stand-in for the server's Attribute: the one attribute the plug-in reads.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
