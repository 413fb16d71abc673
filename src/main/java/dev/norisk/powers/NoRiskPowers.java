/*
 * Runs the plugin lifecycle. On enable it writes the default config and messages files, builds the
 * four managers, wires the powers command and registers itself for join and quit events. It then
 * adds the Counter Artifact recipe and starts a once-per-second action-bar task. Per-player state
 * lives in a UUID-keyed map that getPlayerData fills lazily. On quit or disable, an equipped orb
 * is removed from the inventory before the map entry is dropped.
 */
package dev.norisk.powers;

import dev.norisk.powers.abilities.Ability;
import dev.norisk.powers.abilities.OrbiterOfDeathAbility;
import dev.norisk.powers.commands.PowersCommand;
import dev.norisk.powers.managers.AbilityManager;
import dev.norisk.powers.managers.AltarManager;
import dev.norisk.powers.managers.GUIManager;
import dev.norisk.powers.managers.MessageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public class NoRiskPowers extends JavaPlugin implements Listener {

    /**
     * Set at the start of onEnable, so getInstance returns null before that.
     */
    private static NoRiskPowers instance;
    private AbilityManager abilityManager;
    private GUIManager guiManager;
    private MessageManager messageManager;
    private AltarManager altarManager;
    /**
     * Holds entries only for players seen since enable; an entry is removed on quit and all are
     * cleared on disable.
     */
    private final Map<UUID, PlayerData> playerDataMap = new HashMap<>();

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        copyResource("messages.yml");

        // All four managers exist before the command, listener and timer below reach them through
        // the getters.
        messageManager = new MessageManager(this);
        abilityManager = new AbilityManager(this);
        guiManager     = new GUIManager(this);
        altarManager   = new AltarManager(this);

        getCommand("powers").setExecutor(new PowersCommand(this));
        getCommand("powers").setTabCompleter(new PowersCommand(this));

        Bukkit.getPluginManager().registerEvents(this, this);
        // The Counter Artifact recipe that the menu's altar guide describes.
        Bukkit.addRecipe(new ShapedRecipe(new NamespacedKey("noriskpowers", "counter_artifact"),
                OrbiterOfDeathAbility.makeCounterArtifact())
                .shape("DGD", "GNG", "DGD")
                .setIngredient('D', Material.DIAMOND)
                .setIngredient('G', Material.GOLD_INGOT)
                .setIngredient('N', Material.NETHER_STAR));
        // Started after the managers exist, because the task reads abilityManager and
        // messageManager on every run.
        startCooldownDisplayTask();

        getLogger().info("NoRiskPowers v" + getDescription().getVersion()
                + " enabled — " + abilityManager.getAbilityCount() + " abilities loaded.");
    }

    @Override
    public void onDisable() {
        // Clean up any equipped orbs from player inventories
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Uses get rather than getPlayerData so shutdown creates no entries for players
            // without one.
            PlayerData data = playerDataMap.get(p.getUniqueId());
            if (data != null && data.getEquippedAbilityId() != null) {
                abilityManager.removeOrbFromPlayer(p);
            }
        }
        abilityManager.cleanup();
        altarManager.cleanup();
        playerDataMap.clear();
        getLogger().info("NoRiskPowers disabled.");
    }

    // ─── File Copy ────────────────────────────────────────────────────────

    private void copyResource(String name) {
        File file = new File(getDataFolder(), name);
        // saveResource is only reached for a missing file, so a server's edited messages.yml is
        // kept across restarts.
        if (!file.exists()) saveResource(name, false);
    }

    // ─── Action Bar Cooldown Display ──────────────────────────────────────

    private void startCooldownDisplayTask() {
        // Runs every 20 ticks, roughly once per second, starting right away.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Checked on each run, so switching show-action-bar off stops the bars from the
                // next run on; a missing key counts as true.
                if (!getConfig().getBoolean("show-action-bar", true)) break;
                PlayerData data = getPlayerData(player.getUniqueId());
                String equippedId = data.getEquippedAbilityId();
                // Players with nothing equipped, or whose equipped id has no registered ability,
                // get no action bar.
                if (equippedId == null) continue;
                Ability ability = abilityManager.getAbility(equippedId);
                if (ability == null) continue;

                String msg;
                // The active state outranks the cooldown, and isAbilityActive also clears an
                // expired flag as a side effect.
                if (data.isAbilityActive()) {
                    // Show remaining active time
                    long remaining = (data.getAbilityActiveUntil() - System.currentTimeMillis()) / 1000;
                    // The division above truncates, so 2,900 ms left shows 2, unlike the
                    // rounded-up cooldown below.
                    remaining = Math.max(0, remaining);
                    msg = messageManager.getRaw("actionbar.active")
                            .replace("{ability}", ability.getName())
                            .replace("{remaining}", String.valueOf(remaining));
                } else if (ability.isOnCooldown(data)) {
                    // Already rounded up to whole seconds by Ability, so 1 ms left still shows 1.
                    long remaining = ability.getRemainingCooldown(data);
                    msg = messageManager.getRaw("actionbar.cooldown")
                            .replace("{ability}", ability.getName())
                            .replace("{remaining}", String.valueOf(remaining));
                } else {
                    msg = messageManager.getRaw("actionbar.ready")
                            .replace("{ability}", ability.getName());
                }

                player.sendActionBar(colorComponent(msg));
            }
        }, 0L, 20L);
    }

    /** Convert a legacy &amp;-colored string to an Adventure Component. */
    public static Component colorComponent(String s) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(s);
    }

    // ─── Events ───────────────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Creates the player's entry up front; the return value is not needed.
        getPlayerData(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // Remove the orb item from the inventory
        PlayerData data = playerDataMap.get(p.getUniqueId());
        if (data != null && data.getEquippedAbilityId() != null) {
            abilityManager.removeOrbFromPlayer(p);
        }
        // After removal, a later getPlayerData call for this UUID builds a fresh PlayerData with
        // no unlocks or cooldowns.
        playerDataMap.remove(p.getUniqueId());
    }

    // ─── Getters ──────────────────────────────────────────────────────────

    public PlayerData getPlayerData(UUID uuid) {
        // Never returns null: the first call for a UUID constructs a PlayerData through its UUID
        // constructor and stores it.
        return playerDataMap.computeIfAbsent(uuid, PlayerData::new);
    }

    public Map<UUID, PlayerData> getPlayerDataMap() { return playerDataMap; }
    public AbilityManager getAbilityManager()        { return abilityManager; }
    public GUIManager getGuiManager()                { return guiManager; }
    public MessageManager getMessageManager()        { return messageManager; }
    public AltarManager getAltarManager()            { return altarManager; }
    public static NoRiskPowers getInstance()         { return instance; }
}
