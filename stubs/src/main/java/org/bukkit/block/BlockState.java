// Stand-in for the server's BlockState: a snapshot of a block with no block-entity data.
package org.bukkit.block;

public class BlockState {
}
