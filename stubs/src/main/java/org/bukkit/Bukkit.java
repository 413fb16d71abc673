// Stand-in for the server's Bukkit facade: static access to the one running stand-in server.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Server;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static void setServer(Server running) { server = running; }
    public static Server getServer() { return server; }
    public static PluginManager getPluginManager() { return server.pluginManager; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static int getCurrentTick() { return server.scheduler.getCurrentTick(); }
    public static List<World> getWorlds() { return List.of(server.world); }
    public static List<Player> getOnlinePlayers() { return new ArrayList<>(server.players.values()); }

    /**
     * Matches only a whole name, ignoring case, whereas the server's getPlayer also falls back to
     * an online name that starts with the given text.
     */
    public static Player getPlayer(String name) {
        for (Player p : server.players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public static Entity getEntity(UUID id) {
        for (Entity e : server.world.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public static Inventory createInventory(Object owner, int size, Component title) {
        return new Inventory(size, title);
    }

    public static boolean addRecipe(ShapedRecipe recipe) {
        server.recipes.put(recipe.getKey(), recipe);
        return true;
    }
}
