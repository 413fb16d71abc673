/*
 * Handles the /powers command and its tab completion, for players only. onCommand turns away
 * non-players and anyone without powers.use, opens the GUI when no arguments are given, and
 * otherwise dispatches on the lowercased first argument to one handler. The give, revoke, reset,
 * reload and altar handlers each recheck powers.admin themselves. Handlers find targets with
 * Bukkit.getPlayer and abilities by lowercased id through the ability manager, then change the
 * per-player data the plugin holds. onTabComplete applies the same permission gates and argument
 * positions, so suggestions line up with what the handlers accept.
 */
package dev.norisk.powers.commands;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.abilities.Ability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import static dev.norisk.powers.NoRiskPowers.colorComponent;

public class PowersCommand implements CommandExecutor, TabCompleter {

    /**
     * Every handler reaches managers, config and per-player data through this reference.
     */
    private final NoRiskPowers plugin;

    public PowersCommand(NoRiskPowers plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console and command blocks get a plain string reply, because everything after this point
        // needs a Player for permission checks and messages.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        if (!player.hasPermission("powers.use")) {
            plugin.getMessageManager().send(player, "no-permission");
            return true;
        }

        // A bare /powers opens the GUI instead of printing help.
        if (args.length == 0) {
            plugin.getGuiManager().openGui(player);
            return true;
        }

        // The subcommand is lowercased, so "HELP" and "help" behave the same. The method always
        // returns true, so Bukkit never prints the command's usage text, even for unknown
        // subcommands.
        switch (args[0].toLowerCase()) {
            case "help" -> sendHelp(player);
            case "info" -> handleInfo(player, args);
            case "give" -> handleGive(player, args);
            case "revoke" -> handleRevoke(player, args);
            case "reset" -> handleReset(player, args);
            case "reload" -> handleReload(player);
            case "altar" -> handleAltar(player, args);
            default -> plugin.getMessageManager().send(player, "unknown-command");
        }
        return true;
    }

    private void sendHelp(Player player) {
        plugin.getMessageManager().send(player, "help-header");
        plugin.getMessageManager().send(player, "help-powers");
        plugin.getMessageManager().send(player, "help-info");
        // Only admins see the lines for the admin subcommands; the first three lines go to every
        // player with powers.use.
        if (player.hasPermission("powers.admin")) {
            plugin.getMessageManager().send(player, "help-give");
            plugin.getMessageManager().send(player, "help-revoke");
            plugin.getMessageManager().send(player, "help-reset");
            plugin.getMessageManager().send(player, "help-reload");
        }
    }

    private void handleInfo(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(colorComponent("&bNoRiskPowers &8> &cUsage: /powers info <ability>"));
            return;
        }
        // Ability ids are matched in lowercase, while the error message echoes the argument
        // exactly as typed.
        Ability ability = plugin.getAbilityManager().getAbility(args[1].toLowerCase());
        if (ability == null) {
            plugin.getMessageManager().send(player, "ability-not-found", "{ability}", args[1]);
            return;
        }
        player.sendMessage(colorComponent("&bNoRiskPowers &8> &7Info for &b" + ability.getName() + "&8:"));
        player.sendMessage(colorComponent("  &8• &7Description&8: &f" + ability.getDescription()));
        player.sendMessage(colorComponent("  &8• &7Cooldown&8: &b" + ability.getCooldownSeconds() + "s"));
        // The printed node is the same powers.ability.<id> node that
        // AbilityManager.canPlayerAccess accepts as an alternative to an unlock in PlayerData.
        player.sendMessage(colorComponent("  &8• &7Permission&8: &epowers.ability." + ability.getId()));
    }

    private void handleGive(Player player, String[] args) {
        if (!player.hasPermission("powers.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }
        if (args.length < 3) {
            player.sendMessage(colorComponent("&bNoRiskPowers &8> &cUsage: /powers give <player> <ability>"));
            return;
        }
        // Bukkit.getPlayer only finds online players, so an offline name gives null and the
        // player-not-found message.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            plugin.getMessageManager().send(player, "player-not-found", "{player}", args[1]);
            return;
        }
        Ability ability = plugin.getAbilityManager().getAbility(args[2].toLowerCase());
        if (ability == null) {
            plugin.getMessageManager().send(player, "ability-not-found", "{ability}", args[2]);
            return;
        }
        // Unlocks the ability in the target's PlayerData without equipping it or giving an orb.
        // Only the sender gets a confirmation.
        plugin.getPlayerData(target.getUniqueId()).unlockAbility(ability.getId());
        plugin.getMessageManager().send(player, "ability-given", "{ability}", ability.getName(), "{player}", target.getName());
    }

    private void handleRevoke(Player player, String[] args) {
        if (!player.hasPermission("powers.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }
        if (args.length < 3) {
            player.sendMessage(colorComponent("&bNoRiskPowers &8> &cUsage: /powers revoke <player> <ability>"));
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            plugin.getMessageManager().send(player, "player-not-found", "{player}", args[1]);
            return;
        }
        Ability ability = plugin.getAbilityManager().getAbility(args[2].toLowerCase());
        if (ability == null) {
            plugin.getMessageManager().send(player, "ability-not-found", "{ability}", args[2]);
            return;
        }
        // Takes the unlock away from the target's PlayerData. A player who also holds
        // powers.ability.<id> can still reach the ability through canPlayerAccess.
        plugin.getPlayerData(target.getUniqueId()).lockAbility(ability.getId());
        plugin.getMessageManager().send(player, "ability-revoked", "{ability}", ability.getName(), "{player}", target.getName());
    }

    private void handleReset(Player player, String[] args) {
        if (!player.hasPermission("powers.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }
        if (args.length < 2) {
            player.sendMessage(colorComponent("&bNoRiskPowers &8> &cUsage: /powers reset <player>"));
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            plugin.getMessageManager().send(player, "player-not-found", "{player}", args[1]);
            return;
        }
        // unequipAbility calls the ability's onUnequip, clears the equipped id, removes the orb
        // and messages the target; it does nothing if nothing is equipped. Cooldowns are cleared
        // afterwards. Unlocked abilities are left as they are.
        plugin.getAbilityManager().unequipAbility(target);
        plugin.getPlayerData(target.getUniqueId()).getCooldowns().clear();
        plugin.getMessageManager().send(player, "abilities-reset", "{player}", target.getName());
    }

    private void handleAltar(Player player, String[] args) {
        if (!player.hasPermission("powers.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }
        if (args.length < 2) {
            player.sendMessage(colorComponent("&bNoRiskPowers &8> &cUsage: /powers altar <spawn|tp> ..."));
            return;
        }
        // The second argument picks the altar action; anything else falls through to the usage
        // line.
        switch (args[1].toLowerCase()) {
            case "spawn" -> {
                if (args.length < 3) {
                    player.sendMessage(colorComponent("&bNoRiskPowers &8> &cUsage: /powers altar spawn <ironfang|domainexpansion>"));
                    return;
                }
                String type = args[2].toLowerCase();
                // Only these two altar types are accepted; the tp branch checks against the same
                // pair.
                if (!type.equals("ironfang") && !type.equals("domainexpansion")) {
                    player.sendMessage(colorComponent("&bNoRiskPowers &8> &cUnknown altar type. Use: ironfang or domainexpansion"));
                    return;
                }
                // The altar is placed at the sender's own current location.
                plugin.getAltarManager().spawnAltarAt(player.getLocation(), type);
                player.sendMessage(colorComponent("&bNoRiskPowers &8> &aSpawned &b" + type + " &ashrine at your location."));
            }
            case "tp" -> {
                // /powers altar tp           → nearest altar of any type
                // /powers altar tp ironfang  → nearest ironfang altar
                String type = args.length >= 3 ? args[2].toLowerCase() : null;
                // A missing third argument leaves type null, which is passed on to mean "any altar
                // type".
                if (type != null && !type.equals("ironfang") && !type.equals("domainexpansion")) {
                    player.sendMessage(colorComponent("&bNoRiskPowers &8> &cUnknown altar type. Use: ironfang or domainexpansion"));
                    return;
                }
                // A null result means no matching altar was found; the reply says it searched
                // loaded chunks.
                Location target = plugin.getAltarManager().getNearestAltar(player.getLocation(), type);
                if (target == null) {
                    String label = type != null ? "&b" + type + " &7shrine" : "any shrine";
                    player.sendMessage(colorComponent("&bNoRiskPowers &8> &cNo " + label + " &cfound in loaded chunks."));
                    return;
                }
                // The location is cloned because Location.add changes the object in place. The
                // offset centres the player on the block, one block above it. For example, an
                // altar at (10, 64, -3) sends the player to (10.5, 65, -2.5).
                player.teleport(target.clone().add(0.5, 1, 0.5));
                // When no type was given, "shrine" is passed as the key for the display name.
                String name = plugin.getAltarManager().getAltarName(type != null ? type : "shrine");
                // The printed coordinates are the altar block's, not the raised point the player
                // landed on.
                player.sendMessage(colorComponent("&bNoRiskPowers &8> &aTeleported to &b" + name + " &8[&7"
                        + target.getBlockX() + ", " + target.getBlockY() + ", " + target.getBlockZ() + "&8]"));
            }
            default -> player.sendMessage(colorComponent("&bNoRiskPowers &8> &cUsage: /powers altar <spawn|tp> ..."));
        }
    }

    private void handleReload(Player player) {
        if (!player.hasPermission("powers.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }
        // The config is re-read first, then the message manager reloads. AbilityManager reads
        // orb-slot from the config on each use, so a changed slot applies straight away.
        plugin.reloadConfig();
        plugin.getMessageManager().load();
        plugin.getMessageManager().send(player, "reload-success");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // These are the same gates as onCommand, so players who can't run the command get no
        // suggestions.
        if (!(sender instanceof Player player)) return Collections.emptyList();
        if (!player.hasPermission("powers.use")) return Collections.emptyList();

        // Lists are returned whole and are not narrowed by what has been typed. Admin subcommands
        // appear only for holders of powers.admin.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(Arrays.asList("help", "info"));
            if (player.hasPermission("powers.admin")) {
                subs.addAll(Arrays.asList("give", "revoke", "reset", "reload", "altar"));
            }
            return subs;
        }
        // The altar branches are checked before the player-name branch; at position 3 they suggest
        // the two types for both spawn and tp.
        if (args.length == 2 && args[0].equalsIgnoreCase("altar")) {
            return List.of("spawn", "tp");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("altar")) {
            return List.of("ironfang", "domainexpansion");
        }
        // At position 2, give, revoke and reset take a player, so the names of online players are
        // suggested.
        if (args.length == 2 && List.of("give", "revoke", "reset").contains(args[0].toLowerCase())) {
            List<String> names = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(p -> names.add(p.getName()));
            return names;
        }
        // info takes the ability as its first argument, give/revoke as their second
        if ((args.length == 3 && List.of("give", "revoke").contains(args[0].toLowerCase()))
                || (args.length == 2 && args[0].equalsIgnoreCase("info"))) {
            // Ids are suggested, not display names, because the handlers look abilities up by id.
            List<String> ids = new ArrayList<>();
            plugin.getAbilityManager().getAbilities().forEach(a -> ids.add(a.getId()));
            return ids;
        }

        // An empty list, rather than null, keeps Bukkit from falling back to its default
        // player-name completion.
        return Collections.emptyList();
    }
}
