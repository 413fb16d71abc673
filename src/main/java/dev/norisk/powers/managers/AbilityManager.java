/*
 * Builds the registry of enabled abilities and drives the orb item that players right-click to use
 * the ability they have equipped. The constructor creates each ability and keeps only those
 * reporting enabled, keyed by id in insertion order. The manager and each kept ability are
 * registered as event listeners. Equipping stores the id in PlayerData and puts the ability's orb
 * in the configured orb-slot (default 8). A right-click on an item tagged with ORB_KEY looks up
 * that id, checks the cooldown, activates the ability and rebuilds the orb one tick later.
 */
package dev.norisk.powers.managers;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;
import dev.norisk.powers.abilities.Ability;
import dev.norisk.powers.abilities.DashAbility;
import dev.norisk.powers.abilities.DomainExpansionAbility;
import dev.norisk.powers.abilities.DoubleJumpAbility;
import dev.norisk.powers.abilities.EarthquakeAbility;
import dev.norisk.powers.abilities.FireballAbility;
import dev.norisk.powers.abilities.FrostNovaAbility;
import dev.norisk.powers.abilities.HealingAuraAbility;
import dev.norisk.powers.abilities.InvisibilityAbility;
import dev.norisk.powers.abilities.IronFangAbility;
import dev.norisk.powers.abilities.LevitateAbility;
import dev.norisk.powers.abilities.OrbiterOfDeathAbility;
import dev.norisk.powers.abilities.PhantomStrikeAbility;
import dev.norisk.powers.abilities.ShieldAbility;
import dev.norisk.powers.abilities.SmokeBombAbility;
import dev.norisk.powers.abilities.SoulLeechAbility;
import dev.norisk.powers.abilities.SpeedBoostAbility;
import dev.norisk.powers.abilities.StrengthAbility;
import dev.norisk.powers.abilities.ThorAbility;
import dev.norisk.powers.abilities.VoidShellAbility;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class AbilityManager implements Listener {

    private final NoRiskPowers plugin;
    /**
     * Insertion order is kept, so getAbilities and tab completion list abilities in registration
     * order. Disabled abilities are never added.
     */
    private final Map<String, Ability> abilities = new LinkedHashMap<>();
    /**
     * These typed references are assigned before register runs its enabled check, so they are set
     * even when the ability is disabled, and cleanup still reaches them.
     */
    private IronFangAbility ironFang;
    private DomainExpansionAbility domainExpansion;
    private OrbiterOfDeathAbility orbiterOfDeath;

    public AbilityManager(NoRiskPowers plugin) {
        this.plugin = plugin;

        register(new SpeedBoostAbility(plugin));
        register(new DoubleJumpAbility(plugin));
        register(new StrengthAbility(plugin));
        register(new ShieldAbility(plugin));
        register(new InvisibilityAbility(plugin));
        register(new FrostNovaAbility(plugin));
        register(new FireballAbility(plugin));
        register(new DashAbility(plugin));
        register(new HealingAuraAbility(plugin));
        register(new LevitateAbility(plugin));
        register(new ThorAbility(plugin));
        register(new SmokeBombAbility(plugin));
        register(new PhantomStrikeAbility(plugin));
        register(new SoulLeechAbility(plugin));
        register(new VoidShellAbility(plugin));
        register(new EarthquakeAbility(plugin));
        orbiterOfDeath = new OrbiterOfDeathAbility(plugin);
        register(orbiterOfDeath);
        // IronFang and DomainExpansion are kept as typed references for cleanup,
        // but registered like all other abilities
        ironFang = new IronFangAbility(plugin);
        domainExpansion = new DomainExpansionAbility(plugin);
        register(ironFang);
        register(domainExpansion);

        // The manager's own right-click handler is registered after all the abilities.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    private void register(Ability ability) {
        // A disabled ability is neither mapped nor registered as a listener, so getAbility returns
        // null for it and the command reports it as not found. If an id appears twice, the later
        // ability replaces the earlier one in the map.
        if (!ability.isEnabled()) return;
        abilities.put(ability.getId(), ability);
        Bukkit.getPluginManager().registerEvents(ability, plugin);
    }

    @EventHandler
    public void onRightClick(PlayerInteractEvent event) {
        // Only right-clicks on air or on a block go on; left-clicks and physical actions are
        // ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR &&
            event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The event fires once per hand; only the main hand's fires the orb, so one click fires once.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        // Plain items with no meta can't carry the orb tag.
        if (item == null || !item.hasItemMeta()) return;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();

        // The ORB_KEY value is the ability id used for the lookup below.
        if (!pdc.has(Ability.ORB_KEY, PersistentDataType.STRING)) return;
        // Domain Expansion exit item — leave the event untouched
        if (pdc.has(DomainExpansionAbility.EXIT_KEY, PersistentDataType.STRING)) return;

        // The event is cancelled before the lookup, so an orb whose id is no longer registered
        // still has its normal use blocked and simply does nothing.
        event.setCancelled(true);

        String abilityId = pdc.get(Ability.ORB_KEY, PersistentDataType.STRING);
        Ability ability = abilities.get(abilityId);
        if (ability == null) return;

        PlayerData data = plugin.getPlayerData(player.getUniqueId());

        // While on cooldown the ability is not activated, the orb is not refreshed, and the player
        // is told the remaining time.
        if (ability.isOnCooldown(data)) {
            plugin.getMessageManager().send(player, "ability-on-cooldown",
                    "{ability}", ability.getName(),
                    "{remaining}", String.valueOf(ability.getRemainingCooldown(data)));
            return;
        }

        // Activate ability
        ability.activate(player, data);
        // No activation message for Domain Expansion; all others notify immediately
        if (!abilityId.equals("domainexpansion")) {
            plugin.getMessageManager().send(player, "ability-activated", "{ability}", ability.getName());
        }

        // Refresh the orb one tick later
        Bukkit.getScheduler().runTaskLater(plugin, () -> refreshOrb(player), 1L);
    }

    /**
     * Unknown ids are ignored silently. Access is not checked here, so callers must check
     * canPlayerAccess first. Equipping the ability already equipped skips onUnequip but runs
     * onEquip again and replaces the orb.
     */
    public void equipAbility(Player player, String abilityId) {
        PlayerData data = plugin.getPlayerData(player.getUniqueId());
        Ability ability = abilities.get(abilityId);
        if (ability == null) return;

        // Unequip previous
        String oldId = data.getEquippedAbilityId();
        if (oldId != null && !oldId.equals(abilityId)) {
            Ability old = abilities.get(oldId);
            if (old != null) old.onUnequip(player, data);
        }

        data.setEquippedAbilityId(abilityId);
        ability.onEquip(player, data);

        // Place orb item
        int slot = plugin.getConfig().getInt("orb-slot", 8);
        // Whatever item is in the orb slot is overwritten.
        player.getInventory().setItem(slot, ability.getOrbItem(data));

        plugin.getMessageManager().send(player, "ability-equipped", "{ability}", ability.getName());
    }

    /**
     * If the stored id no longer maps to an ability, the id is still cleared and the message shows
     * the raw id.
     */
    public void unequipAbility(Player player) {
        PlayerData data = plugin.getPlayerData(player.getUniqueId());
        String id = data.getEquippedAbilityId();
        if (id == null) return;

        Ability ability = abilities.get(id);
        if (ability != null) ability.onUnequip(player, data);

        data.setEquippedAbilityId(null);

        // Remove orb from inventory
        removeOrbFromPlayer(player);

        plugin.getMessageManager().send(player, "ability-unequipped",
                "{ability}", ability != null ? ability.getName() : id);
    }

    /**
     * The slot is cleared only if it holds an item tagged with ORB_KEY; an orb the player moved
     * elsewhere stays where it is.
     */
    public void removeOrbFromPlayer(Player player) {
        int slot = plugin.getConfig().getInt("orb-slot", 8);
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null || !item.hasItemMeta()) return;

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        if (pdc.has(Ability.ORB_KEY, PersistentDataType.STRING)) {
            player.getInventory().setItem(slot, null);
        }
    }

    /**
     * Rebuilds the orb from the current PlayerData in the configured slot; it does nothing when
     * nothing is equipped or the id is unknown.
     */
    public void refreshOrb(Player player) {
        PlayerData data = plugin.getPlayerData(player.getUniqueId());
        String id = data.getEquippedAbilityId();
        if (id == null) return;

        Ability ability = abilities.get(id);
        if (ability == null) return;

        int slot = plugin.getConfig().getInt("orb-slot", 8);
        player.getInventory().setItem(slot, ability.getOrbItem(data));
    }

    public boolean canPlayerAccess(Player player, String abilityId) {
        PlayerData data = plugin.getPlayerData(player.getUniqueId());
        // Either the powers.ability.<id> permission or an unlock stored in PlayerData (as set by
        // /powers give) grants access.
        return player.hasPermission("powers.ability." + abilityId) || data.hasAbility(abilityId);
    }

    /**
     * Only the three abilities held as typed fields are cleaned up here; the others get no cleanup
     * call.
     */
    public void cleanup() {
        if (ironFang != null) ironFang.cleanup();
        if (domainExpansion != null) domainExpansion.cleanup();
        if (orbiterOfDeath != null) orbiterOfDeath.cleanup();
    }

    /**
     * Lookup is exact and case-sensitive; PowersCommand lowercases input before calling.
     */
    public Ability getAbility(String id) {
        return abilities.get(id);
    }

    public Collection<Ability> getAbilities() {
        // Returns the map's live values view in registration order.
        return abilities.values();
    }

    public int getAbilityCount() {
        return abilities.size();
    }
}
