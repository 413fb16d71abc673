// Stand-in for the server's AttributeInstance: a fixed value.
package org.bukkit.attribute;

public record AttributeInstance(double getValue) {
}
