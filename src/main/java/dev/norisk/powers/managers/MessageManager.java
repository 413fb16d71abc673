package dev.norisk.powers.managers;

import dev.norisk.powers.NoRiskPowers;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Texts from the messages.yml that onEnable saved into the data folder. Chat messages sit under
 * "messages.", so send takes the bare key while getRaw takes the full path.
 */
public class MessageManager {

    private final NoRiskPowers plugin;
    private YamlConfiguration messages;

    public MessageManager(NoRiskPowers plugin) {
        this.plugin = plugin;
        load();
    }

    /** Re-reads the saved file, so a server owner's edits apply on /powers reload. */
    public void load() {
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    /** A missing path comes back as itself, so the gap shows in game instead of failing. */
    public String getRaw(String path) {
        return messages.getString(path, path);
    }

    /**
     * Placeholders come in pairs: each one is replaced by the value after it, e.g.
     * send(player, "ability-equipped", "{ability}", "Blink Strike").
     */
    public void send(Player player, String key, String... placeholders) {
        String msg = getRaw("messages." + key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            msg = msg.replace(placeholders[i], placeholders[i + 1]);
        }
        player.sendMessage(NoRiskPowers.colorComponent(msg));
    }
}
