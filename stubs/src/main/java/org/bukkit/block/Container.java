// Stand-in for the server's Container: the state of a block that holds items, such as a chest.
package org.bukkit.block;

public interface Container {
}
