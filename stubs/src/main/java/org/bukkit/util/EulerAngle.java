// Stand-in for the server's EulerAngle: three angles in radians.
package org.bukkit.util;

public record EulerAngle(double x, double y, double z) {
}
