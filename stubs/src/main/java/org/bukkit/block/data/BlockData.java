// Stand-in for the server's BlockData: the material of one block.
package org.bukkit.block.data;

import org.bukkit.Material;

public record BlockData(Material getMaterial) {

    @Override
    public BlockData clone() {
        return new BlockData(getMaterial);
    }
}
