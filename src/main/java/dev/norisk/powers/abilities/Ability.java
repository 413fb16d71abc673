/*
 * Base type for abilities: it holds the id, display name, description and item material, reads
 * each ability's enabled flag and cooldown length from config under abilities.<id>, and derives
 * cooldown state from the start timestamp stored in PlayerData. Subclasses implement activate and
 * call startCooldown to begin the cooldown. Two kinds of item are built here: the orb carried in
 * the inventory, tagged in its persistent data with the ability id, and the menu icon, whose lore
 * reflects the equipped, cooldown and access state passed in by the caller.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Implements Listener so subclasses can declare event handlers.
 */
public abstract class Ability implements Listener {

    protected final NoRiskPowers plugin;
    private final String id;
    private final String name;
    private final String description;
    private final Material material;

    /** PDC key used to identify ability orb items. */
    public static final NamespacedKey ORB_KEY =
            new NamespacedKey("noriskpowers", "ability_id");

    /**
     * When {@code true}, a player without access is shown that this ability
     * requires an altar craft instead of being simply locked.
     */
    protected boolean craftableOnly = false;

    public Ability(NoRiskPowers plugin, String id, String name, String description, Material material) {
        this.plugin   = plugin;
        this.id       = id;
        this.name     = name;
        this.description = description;
        this.material = material;
    }

    public boolean isCraftableOnly()  { return craftableOnly; }
    public String getId()             { return id; }
    public String getName()           { return name; }
    public String getDescription()    { return description; }
    public Material getMaterial()     { return material; }

    public boolean isEnabled() {
        // For id dash this reads abilities.dash.enabled; a missing key counts as enabled.
        return plugin.getConfig().getBoolean("abilities." + id + ".enabled", true);
    }

    public int getCooldownSeconds() {
        // Falls back to 15 seconds when the key is absent.
        return plugin.getConfig().getInt("abilities." + id + ".cooldown", 15);
    }

    // ─── Cooldown Helpers ─────────────────────────────────────────────────

    public boolean isOnCooldown(PlayerData data) {
        long start = data.getCooldownStart(id);
        if (start == 0) return false;
        // The cooldown length is read on every call, so a config change also affects cooldowns
        // already running. With 15 s, a start 14,000 ms ago is still on cooldown; at 15,000 ms it
        // is over.
        return System.currentTimeMillis() - start < getCooldownSeconds() * 1000L;
    }

    public long getRemainingCooldown(PlayerData data) {
        long start = data.getCooldownStart(id);
        if (start == 0) return 0;
        long remaining = getCooldownSeconds() * 1000L - (System.currentTimeMillis() - start);
        // Adding 999 before dividing rounds up: 14,001 ms left gives 15 and 1 ms gives 1, while
        // the clamp turns a past-due cooldown into 0.
        return Math.max(0, (remaining + 999) / 1000);
    }

    public void startCooldown(PlayerData data) {
        // Overwrites any earlier start for this id.
        data.setCooldown(id, System.currentTimeMillis());
    }

    // ─── Abstract / Optional ──────────────────────────────────────────────

    /** The actual ability effect when activated. */
    public abstract void activate(Player player, PlayerData data);

    /** Optional hooks – override for persistent ability state. */
    public void onEquip(Player player, PlayerData data)   {}
    public void onUnequip(Player player, PlayerData data) {}

    // ─── Orb Item Builder ─────────────────────────────────────────────────

    public ItemStack getOrbItem(PlayerData data) {
        // The lore's cooldown line is fixed when the item is built, so a fresh item is needed to
        // show a new state.
        ItemStack item = new ItemStack(material);
        ItemMeta meta  = item.getItemMeta();

        meta.displayName(NoRiskPowers.colorComponent("&b&l⚡ " + name));

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add("&7" + description);
        lore.add("");
        if (isOnCooldown(data)) {
            lore.add("&c⏱ Cooldown: &e" + getRemainingCooldown(data) + "s");
        } else {
            lore.add("&a● Ready &8— &7Right-click to activate");
        }
        lore.add("&7Cooldown: &b" + getCooldownSeconds() + "s");
        lore.add("");
        lore.add("&8ID: " + id);
        meta.lore(lore.stream().map(NoRiskPowers::colorComponent).toList());

        // The hidden enchantment gives the item its glint without showing an enchantment line.
        meta.addEnchant(Enchantment.AQUA_AFFINITY, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
        // The id stored under ORB_KEY marks the item as an orb for this ability, independent of
        // its name or lore.
        meta.getPersistentDataContainer().set(ORB_KEY, PersistentDataType.STRING, id);

        item.setItemMeta(meta);
        return item;
    }

    // ─── GUI Item Builder ─────────────────────────────────────────────────

    public ItemStack getGuiItem(boolean isEquipped, boolean onCooldown, long remaining, boolean hasAccess) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta  = item.getItemMeta();

        String prefix = isEquipped ? "&a&l► " : "&b&l";
        meta.displayName(NoRiskPowers.colorComponent(prefix + name));

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add("&7" + description);
        lore.add("");
        lore.add("&7Cooldown&8: &b" + getCooldownSeconds() + "s");

        // Missing access takes precedence over cooldown, so a locked ability never shows its
        // cooldown time.
        if (!hasAccess) {
            lore.add("");
            if (craftableOnly) {
                lore.add("&6⚒ Requires Altar Craft");
                lore.add("&8Open the guide for details.");
            } else {
                lore.add("&c✖ Locked");
            }
        } else if (onCooldown) {
            // remaining comes from the caller in seconds; it is not computed here.
            lore.add("&c⏱ On Cooldown: &e" + remaining + "s");
        } else {
            lore.add("&a✔ Available");
        }

        if (isEquipped) {
            lore.add("");
            lore.add("&a► Currently Equipped");
            lore.add("&7Click to unequip");
        } else {
            lore.add("");
            lore.add("&7Click to equip");
        }

        meta.lore(lore.stream().map(NoRiskPowers::colorComponent).toList());
        // Only the equipped icon gets the glint.
        if (isEquipped) {
            meta.addEnchant(Enchantment.AQUA_AFFINITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
        }

        item.setItemMeta(meta);
        return item;
    }
}
