// Stand-in for the server's Interaction: an invisible box that takes players' clicks.
package org.bukkit.entity;

public class Interaction extends Entity {
}
