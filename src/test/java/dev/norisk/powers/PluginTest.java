package dev.norisk.powers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

/**
 * Starts the stand-in server in a fresh folder and loads the plug-in from its classes through
 * plugin.yml, as the server loads a jar. Admin is an operator, Steve a plain player.
 */
abstract class PluginTest {

    /** Registration order, and the menu slot each ability's icon sits in. */
    static final List<String> IDS = List.of("speedboost", "doublejump", "strength", "shield", "invisibility",
            "frostnova", "fireball", "dash", "healingaura", "levitate", "thor", "smokebomb", "phantomstrike",
            "soullech", "voidshell", "earthquake", "orbiterofdeath", "ironfang", "domainexpansion");
    static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 32, 34};

    @TempDir
    File root;
    Server s;
    Player admin, steve;

    @BeforeEach
    void start() throws Exception {
        s = new Server(root, null);
        s.load(new File("target/classes"));
        admin = s.join("Admin", true);
        steve = s.join("Steve", false);
    }

    @AfterEach
    void stop() {
        s.stop();
    }

    NoRiskPowers plugin() {
        return NoRiskPowers.getInstance();
    }

    File dataFile(String name) {
        return new File(root, "plugins/NoRiskPowers/" + name);
    }

    /** Replaces the saved config.yml; keys it leaves out fall back to the jar's defaults. */
    void writeConfig(String yaml) throws IOException {
        Files.writeString(dataFile("config.yml").toPath(), yaml);
    }

    /** Opens /powers and clicks the ability's icon, as a player equips it. */
    void equip(String who, String id) {
        s.cmd(who, "powers");
        s.click(who, SLOTS[IDS.indexOf(id)]);
    }

    /** Equips the ability and right-clicks its orb in hotbar slot 8. */
    void fire(String who, String id) {
        equip(who, id);
        s.use(who, 8);
    }

    boolean said(String line) {
        return s.output.contains(line);
    }

    long count(String line) {
        return s.output.stream().filter(line::equals).count();
    }

    String orbId(Player p, int slot) {
        ItemStack item = p.getInventory().getItem(slot);
        return item == null ? null : item.getItemMeta().getPersistentDataContainer()
                .get(dev.norisk.powers.abilities.Ability.ORB_KEY, org.bukkit.persistence.PersistentDataType.STRING);
    }

    /** Name and lore of the item in the player's open menu, as plain text lines. */
    String menuText(Player p, int slot) {
        ItemMeta meta = p.getOpenInventory().getItem(slot).getItemMeta();
        return meta.getName() + "\n" + meta.lore().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).collect(Collectors.joining("\n"));
    }

    <T extends Entity> List<T> all(Class<T> type) {
        return s.world.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    int count(Player p, Material type) {
        int n = 0;
        for (ItemStack item : p.getInventory().getContents()) if (item != null && item.getType() == type) n += item.getAmount();
        return n;
    }
}
