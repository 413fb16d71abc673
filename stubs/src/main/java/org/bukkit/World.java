// Stand-in for the server's World: a flat world (stone to y 63, grass at 64, air above) that remembers every
// block changed in it, holds its entities and loads chunks; particles and sounds do nothing.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkLoadEvent;

public class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    public static final int FLOOR_Y = 64;

    private record Pos(int x, int y, int z) {}

    private final String name;
    private final Map<Pos, BlockData> changed = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return Environment.NORMAL; }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, FLOOR_Y + 1, 0.5);
    }

    // ─── Blocks ───────────────────────────────────────────────────────────

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = changed.get(new Pos(x, y, z));
        if (data != null) return data;
        return new BlockData(y < FLOOR_Y ? Material.STONE : y == FLOOR_Y ? Material.GRASS_BLOCK : Material.AIR);
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        changed.put(new Pos(x, y, z), data);
    }

    public int getHighestBlockYAt(int x, int z) {
        int y = FLOOR_Y;
        for (Pos p : changed.keySet()) if (p.x() == x && p.z() == z) y = Math.max(y, p.y());
        while (getBlockData(x, y, z).getMaterial() == Material.AIR) y--;
        return y;
    }

    // ─── Chunks ───────────────────────────────────────────────────────────

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    /** The first load of a chunk generates it, so its ChunkLoadEvent says it is new. */
    void loadChunk(Chunk chunk) {
        if (loadedChunks.add(((long) chunk.getX() << 32) ^ (chunk.getZ() & 0xFFFFFFFFL))) {
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk, true));
        }
    }

    // ─── Entities ─────────────────────────────────────────────────────────

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /**
     * Compares entity positions only, edges included, whereas the server tests each entity's
     * bounding box against the box, so a large entity whose position lies just outside would count
     * there.
     */
    public List<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - loc.getX()) <= dx && Math.abs(l.getY() - loc.getY()) <= dy
                    && Math.abs(l.getZ() - loc.getZ()) <= dz) found.add(e);
        }
        return found;
    }

    public <T extends Entity> T spawn(Location loc, Class<T> type) {
        return spawn(loc, type, e -> {});
    }

    /** The consumer runs before the entity joins the world. */
    public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        entity.teleport(loc);
        setup.accept(entity);
        addEntity(entity);
        return entity;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    // ─── Effects ──────────────────────────────────────────────────────────

    public void strikeLightning(Location loc) {
        // Only prints the position, where the server spawns a lightning strike that can damage and
        // ignite and returns it; the effect variant, harmless on the server, prints the same line.
        Bukkit.getServer().print("[lightning] " + loc);
    }

    public void strikeLightningEffect(Location loc) {
        strikeLightning(loc);
    }

    public void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz,
                              double extra) {
    }

    public <T> void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz,
                                  double extra, T data) {
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {
    }
}
