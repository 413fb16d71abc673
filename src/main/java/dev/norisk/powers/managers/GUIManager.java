/*
 * Shows each player a 45-slot chest menu of abilities and turns clicks in it into equip or unequip
 * actions. openGui lays out border panes, one icon per ability in ABILITY_SLOTS order, and two
 * info items, then records the inventory in openGuis. The click handler acts only on inventories
 * in that set and maps a clicked slot back to a list index, so it relies on getAbilities returning
 * the same order as when the menu was built. Closing a menu drops it from the set.
 */
package dev.norisk.powers.managers;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;
import dev.norisk.powers.abilities.Ability;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GUIManager implements Listener {

    private final NoRiskPowers plugin;
    /**
     * Menus opened by openGui that have not been closed yet; the click handler uses membership
     * here to tell its own menus from any other inventory.
     */
    private final Set<Inventory> openGuis = new HashSet<>();

    // Positions of ability icons in the menu
    // 19 slots in rows two to four of a 9-wide grid; 31 and 33 hold the info items
    private static final int[] ABILITY_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 32, 34
    };

    private static final int INFO_SLOT = 31; // Equipped info
    private static final int ALTAR_INFO_SLOT = 33;

    public GUIManager(NoRiskPowers plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void openGui(Player player) {
        // 45 slots make five rows of nine, and the holder is null.
        Inventory gui = Bukkit.createInventory(null, 45,
                NoRiskPowers.colorComponent(plugin.getMessageManager().getRaw("messages.gui-title")));

        PlayerData data = plugin.getPlayerData(player.getUniqueId());
        List<Ability> abilityList = new ArrayList<>(plugin.getAbilityManager().getAbilities());

        // Fill remaining slots with black (inner) and purple (outer) glass panes
        for (int i = 0; i < 45; i++) {
            // Ability slots left without an icon stay empty rather than getting a pane, because
            // every ability slot is skipped here.
            if (!isAbilitySlot(i) && i != INFO_SLOT && i != ALTAR_INFO_SLOT) {
                // Slots 9 to 35 are rows two to four and get black panes, edge columns included;
                // rows one and five (0–8, 36–44) get purple ones, so slot 17 is black and slot 40
                // is purple.
                gui.setItem(i, makeBorder(i >= 9 && i <= 35 ? Material.BLACK_STAINED_GLASS_PANE : Material.PURPLE_STAINED_GLASS_PANE));
            }
        }

        // Place ability icons
        for (int i = 0; i < Math.min(abilityList.size(), ABILITY_SLOTS.length); i++) {
            // Only as many abilities as ABILITY_SLOTS holds get an icon.
            Ability ability = abilityList.get(i);
            // A null equipped id makes this false, so no icon shows as equipped when nothing is
            // equipped.
            boolean equipped = ability.getId().equals(data.getEquippedAbilityId());
            boolean onCooldown = ability.isOnCooldown(data);
            long remaining = ability.getRemainingCooldown(data);
            boolean hasAccess = plugin.getAbilityManager().canPlayerAccess(player, ability.getId());
            gui.setItem(ABILITY_SLOTS[i], ability.getGuiItem(equipped, onCooldown, remaining, hasAccess));
        }

        // Equipped info item
        gui.setItem(INFO_SLOT, makeInfoItem(data));

        // Altar crafting info
        gui.setItem(ALTAR_INFO_SLOT, makeAltarInfoItem());

        // Registered before opening so that clicks in the new view are already recognised.
        openGuis.add(gui);
        player.openInventory(gui);
    }

    private boolean isAbilitySlot(int slot) {
        for (int s : ABILITY_SLOTS) {
            if (s == slot) return true;
        }
        return false;
    }

    private ItemStack makeBorder(Material mat) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // The name is only a colour code, so hovering a pane shows no item name.
        meta.displayName(NoRiskPowers.colorComponent("&0"));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack makeInfoItem(PlayerData data) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(NoRiskPowers.colorComponent("&b&lEquipped Ability"));
        List<String> lore = new ArrayList<>();
        if (data.getEquippedAbilityId() != null) {
            Ability a = plugin.getAbilityManager().getAbility(data.getEquippedAbilityId());
            lore.add("");
            // If the stored id no longer resolves to an ability, the raw id is shown instead.
            lore.add("&7Current&8: &b" + (a != null ? a.getName() : data.getEquippedAbilityId()));
            lore.add("");
            lore.add("&7Right-click your orb to activate.");
        } else {
            lore.add("");
            lore.add("&7No ability equipped.");
            lore.add("&7Click an ability to equip.");
        }
        meta.lore(lore.stream().map(NoRiskPowers::colorComponent).toList());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack makeAltarInfoItem() {
        ItemStack item = new ItemStack(Material.ENCHANTING_TABLE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(NoRiskPowers.colorComponent("&6&l✦ Altar Crafting"));
        List<String> lore = List.of(
                "",
                "&7Some powers are locked and require",
                "&7a sacred altar to unlock.",
                "",
                "&eIron Fang&8: &7Cross of iron blocks + diamond",
                "  &8center. Hold iron sword.",
                "",
                "&5Domain Expansion&8: &7End portal frame",
                "  &8+ obsidian diagonals. Hold 3 ender eyes.",
                "",
                "&cOrbiter of Death&8: &7Ancient debris +",
                "  &8wither roses. Hold wither skull.",
                "",
                "&bCounter Artifact&8: &7Craft: D G D / G N G / D G D",
                "  &8(Diamond, Gold, Nether Star)"
        );
        meta.lore(lore.stream().map(NoRiskPowers::colorComponent).toList());
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Clicks in any inventory that openGui did not create are left alone.
        if (!openGuis.contains(event.getInventory())) return;

        // Cancelled before the slot checks, so no item moves from any slot, including panes and
        // the player's own inventory below the menu.
        event.setCancelled(true);
        int slot = event.getRawSlot();

        // Raw slots 45 and up belong to the player's inventory and never match an ability slot.
        if (!isAbilitySlot(slot)) return;

        List<Ability> abilityList = new ArrayList<>(plugin.getAbilityManager().getAbilities());
        // Find which ability is at this slot
        int abilityIndex = getAbilityIndexForSlot(slot);
        // Catches slots that have no icon because there are fewer abilities than slots.
        if (abilityIndex < 0 || abilityIndex >= abilityList.size()) return;

        Ability ability = abilityList.get(abilityIndex);

        // Check access before equipping
        if (!plugin.getAbilityManager().canPlayerAccess(player, ability.getId())) {
            // The locked message gets the ability name in place of its {ability} placeholder.
            plugin.getMessageManager().send(player, "ability-locked", "{ability}", ability.getName());
            return;
        }

        PlayerData data = plugin.getPlayerData(player.getUniqueId());
        // Defaults to true when the config has no allow-unequip key.
        boolean allowUnequip = plugin.getConfig().getBoolean("allow-unequip", true);

        // Clicking the equipped ability unequips it only when allowed; otherwise the same id is
        // equipped again through the else branch.
        if (ability.getId().equals(data.getEquippedAbilityId()) && allowUnequip) {
            player.closeInventory();
            plugin.getAbilityManager().unequipAbility(player);
        } else {
            player.closeInventory();
            plugin.getAbilityManager().equipAbility(player, ability.getId());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Removing an inventory that was never tracked does nothing.
        openGuis.remove(event.getInventory());
    }

    /**
     * Returns the position of slot in ABILITY_SLOTS, which is also the index of its ability in the
     * list: slot 28 gives 14. Any other slot gives -1.
     */
    private int getAbilityIndexForSlot(int slot) {
        for (int i = 0; i < ABILITY_SLOTS.length; i++) {
            if (ABILITY_SLOTS[i] == slot) return i;
        }
        return -1;
    }
}
