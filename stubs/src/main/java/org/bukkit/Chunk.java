// Stand-in for the server's Chunk: a 16×16 column of a world, identified by its chunk coordinates.
package org.bukkit;

public record Chunk(World world, int getX, int getZ) {

    public void load() {
        world.loadChunk(this);
    }
}
