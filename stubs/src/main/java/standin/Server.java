// Stand-in for the game server: holds the world, the players and the loaded plug-ins, and has one method per
// console verb. main loads the plug-in jars named as arguments, then reads the verbs from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    /** A mob made by the spawn verb: a living thing with a name. */
    public static class Mob extends LivingEntity {
        public Mob(String name) {
            this.name = name;
        }
    }

    public final World world = new World("world");
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<NamespacedKey, ShapedRecipe> recipes = new LinkedHashMap<>();
    /** Every line printed so far. */
    public final List<String> output = new ArrayList<>();

    private final File root;
    private final PrintStream out;
    private final List<File> sources = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = message -> print("[console] " + message);

    /** root is the working directory that holds plugins/; out may be null to print nowhere. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    public void print(String line) {
        output.add(line);
        if (out != null) out.println(line);
    }

    // ─── Plug-ins ─────────────────────────────────────────────────────────

    /** Loads a plug-in jar or classes folder through its plugin.yml and enables it. */
    public JavaPlugin load(File jarOrFolder) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrFolder.toURI().toURL()}, Server.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml in " + jarOrFolder);
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(new Yaml().load(in));
        }
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(root, "plugins/" + description.getName()), loader);
        sources.add(jarOrFolder);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    private void disableAll() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
            scheduler.cancelTasks(plugin);
            pluginManager.unregister(plugin);
        }
        plugins.clear();
    }

    /** The default a plug-in declares for a permission, or null when none declares it. */
    public String permissionDefault(String permission) {
        for (JavaPlugin p : plugins) {
            String def = p.getDescription().getPermissionDefaults().get(permission);
            if (def != null) return def;
        }
        return null;
    }

    private PluginCommand command(String label) {
        for (JavaPlugin p : plugins) {
            PluginCommand c = p.getCommand(label.toLowerCase());
            if (c != null) return c;
        }
        return null;
    }

    public Player player(String name) {
        Player p = Bukkit.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name);
        return p;
    }

    /** A player, or else the entity with that name. */
    public Entity find(String name) {
        Player p = Bukkit.getPlayer(name);
        if (p != null) return p;
        for (Entity e : world.getEntities()) if (e.getName().equalsIgnoreCase(name)) return e;
        throw new IllegalArgumentException("No entity named " + name);
    }

    // ─── Verbs ────────────────────────────────────────────────────────────

    public Player join(String name, boolean op) {
        Player p = new Player(name, op);
        p.teleport(world.getSpawnLocation());
        world.addEntity(p);
        players.put(name, p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        Player p = player(name);
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getName());
        p.setOnline(false);
        p.remove();
    }

    /** who is a player's name or "console"; line is the command without its slash. */
    public void cmd(String who, String line) {
        CommandSender sender = who.equals("console") ? console : player(who);
        String[] words = line.trim().split(" +");
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // No permission check runs before the executor; Bukkit's PluginCommand first refuses a
        // sender lacking the command's permission.
        if (!command.getExecutor().onCommand(sender, command, words[0], args) && command.getUsage() != null) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /** The completions for the line's last word; a trailing space starts a new, empty word. */
    public List<String> tab(String who, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        // A command without a tab completer gives no completions here; Bukkit's PluginCommand
        // falls back to the names of online players matching the last word.
        List<String> completions = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(player(who), command, words[0],
                        Arrays.copyOfRange(words, 1, words.length));
        print("[" + who + " tab] " + String.join(", ", completions));
        return completions;
    }

    public InventoryClickEvent click(String who, int rawSlot) {
        Player p = player(who);
        if (p.getOpenInventory() == null) throw new IllegalStateException(who + " has no menu open");
        InventoryClickEvent event = new InventoryClickEvent(p, p.getOpenInventory(), rawSlot);
        pluginManager.callEvent(event);
        return event;
    }

    /** Selects the hotbar slot if one is given, then right-clicks the air with what is in hand. */
    public PlayerInteractEvent use(String who, Integer slot) {
        Player p = player(who);
        if (slot != null) p.getInventory().setHeldItemSlot(slot);
        // The event fires once, for the main hand, even with nothing held; a real server also
        // fires it for the off hand, and fires nothing for clicking air with an empty hand.
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        return event;
    }

    /** Right-clicks with the main hand the nearest entity whose type has that name. */
    public PlayerInteractEntityEvent interact(String who, String type) {
        Player p = player(who);
        Entity target = world.getEntities().stream()
                .filter(e -> e != p && e.getClass().getSimpleName().equalsIgnoreCase(type))
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(p.getLocation())))
                .orElseThrow(() -> new IllegalArgumentException("No " + type + " in the world"));
        // Fired once, for the main hand only; a real server fires this event for each hand.
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        return event;
    }

    /** Puts the items into the first free slots, in stacks of up to 64. */
    public void give(String who, Material type, int amount) {
        PlayerInventory inv = player(who).getInventory();
        // Stacks are always up to 64, whatever the material; the real game caps stacks at each
        // material's own maximum, such as 16 for ender pearls.
        for (int left = amount; left > 0; left -= 64) inv.addItem(new ItemStack(type, Math.min(64, left)));
    }

    /** A 3×3 grid, row by row; takes one item per filled cell and gives the matched recipe's result. */
    public ItemStack craft(String who, Material... grid) {
        PlayerInventory inv = player(who).getInventory();
        ShapedRecipe recipe = recipes.values().stream().filter(r -> {
            for (int i = 0; i < 9; i++) if (r.at(i / 3, i % 3) != grid[i]) return false;
            return true;
        }).findFirst().orElse(null);
        Map<Material, Integer> needed = new EnumMap<>(Material.class);
        for (Material m : grid) if (m != Material.AIR) needed.merge(m, 1, Integer::sum);
        boolean has = needed.entrySet().stream().allMatch(n -> Arrays.stream(inv.getContents())
                .filter(i -> i != null && i.getType() == n.getKey()).mapToInt(ItemStack::getAmount).sum() >= n.getValue());
        if (recipe == null || !has) {
            print("[craft] " + who + ": " + (recipe == null ? "no recipe matches" : "missing ingredients"));
            return null;
        }
        needed.forEach((type, count) -> {
            for (int slot = 0; slot < inv.getSize() && count > 0; slot++) {
                ItemStack item = inv.getItem(slot);
                if (item == null || item.getType() != type) continue;
                int taken = Math.min(count, item.getAmount());
                count -= taken;
                item.setAmount(item.getAmount() - taken);
                if (item.getAmount() == 0) inv.setItem(slot, null);
            }
        });
        ItemStack result = recipe.getResult();
        inv.addItem(result);
        print("[craft] " + who + ": " + result);
        return result;
    }

    public LivingEntity spawn(String name, double x, double y, double z) {
        Mob mob = new Mob(name);
        mob.teleport(new Location(world, x, y, z));
        world.addEntity(mob);
        return mob;
    }

    /** yaw and pitch may be null to keep the current ones; a player's move fires PlayerMoveEvent. */
    public void move(String who, double x, double y, double z, Float yaw, Float pitch, boolean ground) {
        Entity e = find(who);
        Location from = e.getLocation();
        e.teleport(new Location(world, x, y, z, yaw != null ? yaw : from.getYaw(), pitch != null ? pitch : from.getPitch()));
        if (e instanceof Player p) {
            p.setOnGround(ground);
            pluginManager.callEvent(new PlayerMoveEvent(p));
        }
    }

    public void attack(String attacker, String victim, double damage) {
        ((LivingEntity) find(victim)).damage(damage, find(attacker));
    }

    public void chunk(int cx, int cz) {
        world.getChunkAt(cx, cz).load();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
            for (Entity e : world.getEntities()) if (e instanceof LivingEntity le) le.tick();
        }
    }

    public String show(String who) {
        Entity e = find(who);
        StringBuilder sb = new StringBuilder(describe(e));
        sb.append("\n  velocity ").append(e.getVelocity()).append(", yaw ").append(e.getLocation().getYaw())
                .append(", pitch ").append(e.getLocation().getPitch());
        if (e instanceof LivingEntity le) {
            sb.append(", fire ticks ").append(le.getFireTicks()).append("\n  effects: ").append(le.getActivePotionEffects());
        }
        if (!e.props.isEmpty()) sb.append("\n  settings: ").append(e.props);
        if (e instanceof Display d && d.getTransformation() != null) {
            sb.append("\n  transformation: ").append(d.getTransformation());
        }
        if (e instanceof Player p) {
            sb.append("\n  inventory:").append(items(p.getInventory(), false));
            Inventory menu = p.getOpenInventory();
            if (menu != null) {
                sb.append("\n  menu \"").append(PlainTextComponentSerializer.plainText().serialize(menu.getTitle()))
                        .append("\":").append(items(menu, true));
            }
        }
        print(sb.toString());
        return sb.toString();
    }

    private String items(Inventory inv, boolean withLore) {
        StringBuilder sb = new StringBuilder();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;
            sb.append("\n    ").append(slot).append(": ").append(item);
            if (withLore && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                meta.lore().forEach(line -> sb.append("\n        ").append(PlainTextComponentSerializer.plainText().serialize(line)));
            }
        }
        return sb.toString();
    }

    private String describe(Entity e) {
        String health = e instanceof LivingEntity le ? ", health " + le.getHealth() : "";
        return e.getClass().getSimpleName() + " " + e.getName() + " at " + e.getLocation() + health;
    }

    public List<Entity> entities() {
        List<Entity> all = world.getEntities();
        print(all.stream().map(this::describe).collect(Collectors.joining("\n")));
        return all;
    }

    public Material block(int x, int y, int z) {
        Material type = world.getBlockAt(x, y, z).getType();
        print("[block] " + x + " " + y + " " + z + " " + type);
        return type;
    }

    /** Disables the plug-ins and enables a fresh load of them; worlds, entities and players stay. */
    public void restart() throws IOException, ReflectiveOperationException {
        List<File> again = new ArrayList<>(sources);
        disableAll();
        sources.clear();
        for (File source : again) load(source);
    }

    public void stop() {
        disableAll();
    }

    // ─── Console ──────────────────────────────────────────────────────────

    /** Runs one console line; returns false after stop. */
    public boolean run(String line) throws IOException, ReflectiveOperationException {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> quit(w[1]);
            case "cmd" -> cmd(w[1], line.trim().split(" ", 3)[2]);
            case "tab" -> tab(w[1], line.stripLeading().split(" ", 3)[2]);
            case "click" -> click(w[1], Integer.parseInt(w[2]));
            case "use" -> use(w[1], w.length > 2 ? Integer.valueOf(w[2]) : null);
            case "interact" -> interact(w[1], w[2]);
            case "give" -> give(w[1], Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "craft" -> craft(w[1], Arrays.stream(w, 2, 11).map(s -> Material.valueOf(s.toUpperCase())).toArray(Material[]::new));
            case "spawn" -> spawn(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "move" -> {
                boolean ground = w[w.length - 1].equals("ground");
                boolean facing = w.length - (ground ? 1 : 0) >= 7;
                move(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        facing ? Float.valueOf(w[5]) : null, facing ? Float.valueOf(w[6]) : null, ground);
            }
            case "attack" -> attack(w[1], w[2], Double.parseDouble(w[3]));
            case "chunk" -> chunk(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "show" -> show(w[1]);
            case "entities" -> entities();
            case "block" -> block(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            case "restart" -> restart();
            case "stop" -> {
                stop();
                return false;
            }
            default -> print("[error] unknown verb: " + w[0]);
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        for (String jar : args) server.load(new File(jar));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                if (!server.run(line)) return;
            } catch (RuntimeException e) {
                server.print("[error] " + e);
            }
        }
        server.stop();
    }
}
