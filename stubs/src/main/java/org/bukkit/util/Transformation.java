// Stand-in for the server's display Transformation, built on the real JOML types.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Transformation(Vector3f getTranslation, Quaternionf getLeftRotation,
                             Vector3f getScale, Quaternionf getRightRotation) {
}
