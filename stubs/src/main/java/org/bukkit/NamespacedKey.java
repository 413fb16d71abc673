// Stand-in for the server's NamespacedKey: a namespace and a key, equal by value.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
}
