// Stand-in for the server's Block: a view of one position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public record Block(World world, int x, int y, int z) {

    public Material getType() {
        return getBlockData().getMaterial();
    }

    /** applyPhysics is ignored: the stand-in has no physics. */
    public void setType(Material type, boolean applyPhysics) {
        world.setBlockData(x, y, z, type.createBlockData());
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }

    /** No block here holds an inventory or other block-entity data, so every state is a plain one. */
    public BlockState getState() {
        return new BlockState();
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
