// Stand-in for the server's Player: what the player sees is printed as "[Name] text"; permissions follow
// plugin.yml's defaults unless set on the player; at 0 health the player dies, drops the inventory and
// respawns at full health.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender {

    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private Inventory openInventory;
    private boolean online = true;
    private boolean onGround = true;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
        // Offline-mode servers derive the UUID from the name, so it stays the same across joins.
        setUniqueId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isOnGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    /** No bed or anchor exists here, so a player never has a respawn point of their own. */
    public Location getRespawnLocation() { return null; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getOpenInventory() { return openInventory; }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    // ─── Permissions ──────────────────────────────────────────────────────

    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        String def = Bukkit.getServer().permissionDefault(permission);
        if (def == null) return op;
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    // ─── What the player sees ─────────────────────────────────────────────

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void sendActionBar(Component message) {
        Bukkit.getServer().print("[" + name + " action bar] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
    }

    public void closeInventory() {
        if (openInventory == null) return;
        Inventory closed = openInventory;
        openInventory = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closed));
    }

    // ─── Death ────────────────────────────────────────────────────────────

    @Override
    protected void die() {
        Bukkit.getServer().print("[death] " + name);
        // The whole inventory drops; no item entities exist here, so what drops is printed.
        List<ItemStack> drops = new ArrayList<>(Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toList());
        Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(this, drops));
        inventory.setContents(new ItemStack[inventory.getSize()]);
        if (!drops.isEmpty()) Bukkit.getServer().print("[" + name + " drops] "
                + String.join(", ", drops.stream().map(i -> i.getType() + " x" + i.getAmount()).toList()));
        setHealth(MAX_HEALTH);
        setFireTicks(0);
        getActivePotionEffects().forEach(e -> removePotionEffect(e.getType()));
        teleport(getWorld().getSpawnLocation());
    }
}
