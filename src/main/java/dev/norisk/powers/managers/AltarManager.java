/*
 * Places shrines in newly generated overworld chunks and lets a player trade listed items at one
 * to unlock and equip an ability. The chunk-load handler rolls a chance per new chunk and
 * schedules spawnAltar. spawnAltar builds the block structure, an item display tagged with the
 * ability id, an interaction hitbox and text lines, and records them in two maps keyed by the item
 * display's UUID. Those maps drive the spin animation, the click handler that takes the offering
 * and removes the group, and the nearest-altar lookup. After a restart the maps are rebuilt by
 * scanning loaded entities for the tags, and rolled chunk keys are kept in a line-based file so a
 * chunk already in the set is not rolled again.
 */
package dev.norisk.powers.managers;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class AltarManager implements Listener {

    /**
     * Stored on each altar's item display with the ability id as value; both the click handler and
     * the restart scan recognise a pedestal only by this key.
     */
    public static final NamespacedKey ALTAR_KEY = new NamespacedKey("noriskpowers", "altar_type");
    /**
     * Stored on the hitbox (value "hitbox") and on every text line (value "hologram"); the restart
     * scan checks only that the key is present, never its value.
     */
    public static final NamespacedKey ALTAR_HOLOGRAM_KEY = new NamespacedKey("noriskpowers", "altar_hologram");

    // Chance per newly generated chunk to spawn an altar (0.0025 = 0.25%)
    private static final double SPAWN_CHANCE = 0.0025;

    private final NoRiskPowers plugin;
    /**
     * Keys of the form "world:cx,cz" for chunks already rolled or holding an altar, filled from
     * the data file at startup.
     */
    private final Set<String> processedChunks = new HashSet<>();
    private final File dataFile;
    /**
     * Both this map and altarDisplayGroups are keyed by the item display's UUID; removeGroup drops
     * an altar from both together.
     */
    private final Map<UUID, String> pedestalEntities = new HashMap<>(); // uuid -> abilityId
    // Store all display UUIDs per altar for proper cleanup on claim
    private final Map<UUID, List<UUID>> altarDisplayGroups = new HashMap<>();
    /**
     * Kept so cleanup can cancel the repeating timer.
     */
    private BukkitTask animationTask;

    public AltarManager(NoRiskPowers plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "altars.dat");
        // Loaded before the listener is registered, so onChunkLoad already sees the saved chunk
        // keys.
        loadProcessedChunks();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Re-scan loaded entities after server restart
        Bukkit.getScheduler().runTaskLater(plugin, this::scanExistingEntities, 60L);
        // Starts at once; pedestals added later are picked up because each run reads
        // pedestalEntities afresh.
        startAnimationTask();
    }

    // ─── Block Structure ─────────────────────────────────────────────────────

    // Each entry: [dx, dy, dz, material] relative to pedestal base (bottom center of structure)
    private List<BlockDef> getIronFangStructure() {
        // Entries are placed in list order, so a later entry at the same offset overwrites an
        // earlier one: the 25 base blocks are laid first and the ring, corner and diagonal entries
        // then replace some of them, for 47 entries in all.
        List<BlockDef> blocks = new ArrayList<>();
        // Base platform 5×5
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                blocks.add(new BlockDef(x, 0, z, Material.STONE_BRICKS));
        // Mid ring
        blocks.add(new BlockDef(0, 0, 1, Material.MOSSY_STONE_BRICKS));
        blocks.add(new BlockDef(0, 0, -1, Material.MOSSY_STONE_BRICKS));
        blocks.add(new BlockDef(1, 0, 0, Material.MOSSY_STONE_BRICKS));
        blocks.add(new BlockDef(-1, 0, 0, Material.MOSSY_STONE_BRICKS));
        // Cracked platform corners
        blocks.add(new BlockDef(2, 0, 2, Material.CRACKED_STONE_BRICKS));
        blocks.add(new BlockDef(-2, 0, 2, Material.CRACKED_STONE_BRICKS));
        blocks.add(new BlockDef(2, 0, -2, Material.CRACKED_STONE_BRICKS));
        blocks.add(new BlockDef(-2, 0, -2, Material.CRACKED_STONE_BRICKS));
        // Mossy diagonals
        blocks.add(new BlockDef(1, 0, 1, Material.MOSSY_COBBLESTONE));
        blocks.add(new BlockDef(-1, 0, 1, Material.MOSSY_COBBLESTONE));
        blocks.add(new BlockDef(1, 0, -1, Material.MOSSY_COBBLESTONE));
        blocks.add(new BlockDef(-1, 0, -1, Material.MOSSY_COBBLESTONE));
        // Four corner pillars
        blocks.add(new BlockDef(2, 1, 2, Material.CHISELED_STONE_BRICKS));
        blocks.add(new BlockDef(-2, 1, 2, Material.CHISELED_STONE_BRICKS));
        blocks.add(new BlockDef(2, 1, -2, Material.CHISELED_STONE_BRICKS));
        blocks.add(new BlockDef(-2, 1, -2, Material.CHISELED_STONE_BRICKS));
        // Pillar tops
        blocks.add(new BlockDef(2, 2, 2, Material.IRON_BARS));
        blocks.add(new BlockDef(-2, 2, 2, Material.IRON_BARS));
        blocks.add(new BlockDef(2, 2, -2, Material.IRON_BARS));
        blocks.add(new BlockDef(-2, 2, -2, Material.IRON_BARS));
        // Central altar stand
        blocks.add(new BlockDef(0, 1, 0, Material.POLISHED_ANDESITE));
        blocks.add(new BlockDef(0, 2, 0, Material.POLISHED_ANDESITE));
        return blocks;
    }

    /**
     * Same layout as the Iron Fang structure with other materials: 43 entries, where the later
     * ring, diagonal and corner entries overwrite base blocks at the same offsets.
     */
    private List<BlockDef> getDomainExpansionStructure() {
        List<BlockDef> blocks = new ArrayList<>();
        // Base platform 5×5 — obsidian
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                blocks.add(new BlockDef(x, 0, z, Material.OBSIDIAN));
        // End stone ring
        blocks.add(new BlockDef(0, 0, 1, Material.END_STONE_BRICKS));
        blocks.add(new BlockDef(0, 0, -1, Material.END_STONE_BRICKS));
        blocks.add(new BlockDef(1, 0, 0, Material.END_STONE_BRICKS));
        blocks.add(new BlockDef(-1, 0, 0, Material.END_STONE_BRICKS));
        // Crying obsidian diagonals
        blocks.add(new BlockDef(1, 0, 1, Material.CRYING_OBSIDIAN));
        blocks.add(new BlockDef(-1, 0, 1, Material.CRYING_OBSIDIAN));
        blocks.add(new BlockDef(1, 0, -1, Material.CRYING_OBSIDIAN));
        blocks.add(new BlockDef(-1, 0, -1, Material.CRYING_OBSIDIAN));
        // Four corner pillars
        blocks.add(new BlockDef(2, 1, 2, Material.OBSIDIAN));
        blocks.add(new BlockDef(-2, 1, 2, Material.OBSIDIAN));
        blocks.add(new BlockDef(2, 1, -2, Material.OBSIDIAN));
        blocks.add(new BlockDef(-2, 1, -2, Material.OBSIDIAN));
        // Pillar tops
        blocks.add(new BlockDef(2, 2, 2, Material.CRYING_OBSIDIAN));
        blocks.add(new BlockDef(-2, 2, 2, Material.CRYING_OBSIDIAN));
        blocks.add(new BlockDef(2, 2, -2, Material.CRYING_OBSIDIAN));
        blocks.add(new BlockDef(-2, 2, -2, Material.CRYING_OBSIDIAN));
        // Central altar stand
        blocks.add(new BlockDef(0, 1, 0, Material.CRYING_OBSIDIAN));
        blocks.add(new BlockDef(0, 2, 0, Material.AMETHYST_BLOCK));
        return blocks;
    }

    /**
     * One block of a structure: offsets from the altar origin and the material placed there.
     */
    record BlockDef(int dx, int dy, int dz, Material mat) {}

    // ─── Spawning ─────────────────────────────────────────────────────────────

    public void spawnAltar(Location origin, String abilityId) {
        // Only "ironfang" selects the Iron Fang layout; any other id, known or not, gets the
        // Domain Expansion structure, item and hologram text.
        List<BlockDef> structure = abilityId.equals("ironfang")
                ? getIronFangStructure()
                : getDomainExpansionStructure();

        // Place blocks
        for (BlockDef bd : structure) {
            // The dy 0 layer sits at the origin's own Y, so it replaces the block at the origin;
            // false skips physics updates while the structure is built.
            origin.getWorld()
                    .getBlockAt(origin.getBlockX() + bd.dx(), origin.getBlockY() + bd.dy(),
                            origin.getBlockZ() + bd.dz())
                    .setType(bd.mat(), false);
        }

        // Spawn floating item above the central stand
        Location itemLoc = origin.clone().add(0.5, 3.5, 0.5);
        Material displayMat = abilityId.equals("ironfang") ? Material.IRON_SWORD : Material.ENDER_EYE;

        // The item floats at origin + 3.5, half a block above the top of the stand, which is at dy
        // 2.
        ItemDisplay itemDisplay = origin.getWorld().spawn(itemLoc, ItemDisplay.class, d -> {
            d.setItemStack(new ItemStack(displayMat));
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GROUND);
            d.setPersistent(true);
            d.setCustomNameVisible(false);
            d.getPersistentDataContainer().set(ALTAR_KEY, PersistentDataType.STRING, abilityId);
        });

        // Collect all UUIDs for this altar (item display + hitbox + holograms)
        List<UUID> group = new ArrayList<>();
        // The item display's UUID is the first group entry and also the key of both maps.
        group.add(itemDisplay.getUniqueId());
        // Display entities have no hitbox, so this 1×1 box around the item is what a click hits
        group.add(origin.getWorld().spawn(origin.clone().add(0.5, 3, 0.5), Interaction.class, box -> {
            box.setPersistent(true);
            box.getPersistentDataContainer().set(ALTAR_HOLOGRAM_KEY, PersistentDataType.STRING, "hitbox");
        }).getUniqueId());

        // Hologram lines, bottom to top
        if (abilityId.equals("ironfang")) {
            group.add(spawnLine(origin, 4.5, "&f1&7× &fIron Sword"));
            group.add(spawnLine(origin, 4.9, "&f32&7× &fIron Ingot"));
            group.add(spawnLine(origin, 5.3, "&7— Offerings Required —"));
            group.add(spawnLine(origin, 5.8, "&6&l⚔ Iron Fang Shrine"));
        } else {
            group.add(spawnLine(origin, 4.5, "&f1&7× &fNether Star"));
            group.add(spawnLine(origin, 4.9, "&f3&7× &fEnder Eye"));
            group.add(spawnLine(origin, 5.3, "&f16&7× &fObsidian"));
            group.add(spawnLine(origin, 5.7, "&7— Offerings Required —"));
            group.add(spawnLine(origin, 6.2, "&5&l✦ Domain Expansion Sanctum"));
        }

        // The pedestal is registered in memory before the file save, so the animation and the
        // click handler can use it without waiting for a restart scan.
        pedestalEntities.put(itemDisplay.getUniqueId(), abilityId);
        altarDisplayGroups.put(itemDisplay.getUniqueId(), group);

        // The key is derived from the origin, so an altar placed by spawnAltarAt marks its chunk
        // as processed as well.
        processedChunks.add(chunkKey(origin));
        saveProcessedChunks();

        plugin.getLogger().info("[Altars] Spawned " + abilityId + " altar at "
                + origin.getWorld().getName() + " " + origin.getBlockX()
                + "," + origin.getBlockY() + "," + origin.getBlockZ());
    }

    /**
     * Returns only the UUID, which the caller adds to the altar's group so the line is removed on
     * claim.
     */
    private UUID spawnLine(Location origin, double yOffset, String text) {
        Location loc = origin.clone().add(0.5, yOffset, 0.5);
        // Each line is centred over the block at origin + 0.5 on x and z, faces the viewer through
        // CENTER billboarding and has a black background at alpha 100 of 255.
        TextDisplay td = origin.getWorld().spawn(loc, TextDisplay.class, t -> {
            t.text(NoRiskPowers.colorComponent(text));
            t.setBillboard(Display.Billboard.CENTER);
            t.setSeeThrough(false);
            t.setBackgroundColor(Color.fromARGB(100, 0, 0, 0));
            t.setPersistent(true);
            t.getPersistentDataContainer().set(ALTAR_HOLOGRAM_KEY, PersistentDataType.STRING, "hologram");
        });
        return td.getUniqueId();
    }

    // ─── Spawn on Chunk Load ──────────────────────────────────────────────────

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Only chunks generated for the first time can get an altar, and only in
        // NORMAL-environment worlds.
        if (!event.isNewChunk()) return;
        if (event.getWorld().getEnvironment() != World.Environment.NORMAL) return;

        // The key is marked before the roll, so a failed roll still counts as processed; on disk
        // the set is written only when spawnAltar runs.
        String key = chunkKey(event.getWorld().getName(), event.getChunk().getX(), event.getChunk().getZ());
        if (processedChunks.contains(key)) return;
        processedChunks.add(key);

        // Continues only when the roll is at most 0.0025, which is about one new chunk in 400.
        if (Math.random() > SPAWN_CHANCE) return;

        // Picks a column near the chunk centre: chunk x = -3 gives -48 + 8 = -40, inside the
        // chunk's blocks -48 to -33.
        int bx = event.getChunk().getX() * 16 + 8;
        int bz = event.getChunk().getZ() * 16 + 8;
        World world = event.getWorld();
        int surfaceY = world.getHighestBlockYAt(bx, bz);
        // A surface below 55 or above 190 (the bounds themselves are allowed) cancels the spawn,
        // and the chunk stays marked.
        if (surfaceY < 55 || surfaceY > 190) return;

        Block surface = world.getBlockAt(bx, surfaceY, bz);
        Material surfaceMat = surface.getType();
        if (!surfaceMat.isSolid()) return;
        if (surfaceMat == Material.WATER || surfaceMat == Material.LAVA) return;

        // Randomly pick one of the two altar types
        String[] types = { "ironfang", "domainexpansion" };
        // Math.random() * 2 truncated gives index 0 or 1, so each type has an even chance.
        String abilityId = types[(int) (Math.random() * types.length)];

        // Origin Y is the highest block itself, so the base layer replaces the surface block
        // instead of resting on top of it.
        Location origin = new Location(world, bx, surfaceY, bz);
        // The spawn runs 5 ticks later in its own task, outside the chunk-load event.
        Bukkit.getScheduler().runTaskLater(plugin, () -> spawnAltar(origin, abilityId), 5L);
    }

    // ─── Interaction ─────────────────────────────────────────────────────────

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // The event can fire once per hand; only the main-hand call is handled, so a click is
        // processed once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Entity entity = event.getRightClicked();
        // A click on an altar's hitbox stands for the item display floating in it
        if (entity instanceof Interaction box)
            for (Entity near : box.getWorld().getNearbyEntities(box.getLocation(), 0.5, 1, 0.5))
                if (near instanceof ItemDisplay) entity = near;
        // When several item displays are inside the search box around the hitbox, the last one
        // returned wins.
        if (!(entity instanceof ItemDisplay display)) return;

        String abilityId = display.getPersistentDataContainer().get(ALTAR_KEY, PersistentDataType.STRING);
        // Item displays without the altar tag are ignored and the event goes on untouched.
        if (abilityId == null) return;

        // Cancelled for every altar click, including ones that end in a message only.
        event.setCancelled(true);
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerData(player.getUniqueId());

        // The check is per player: a player who already owns the ability gets this message and the
        // altar stays for others.
        if (data.hasAbility(abilityId)) {
            player.sendMessage(NoRiskPowers.colorComponent(
                    "&bNoRiskPowers &8> &7This shrine has already been claimed."));
            return;
        }

        // An id with no recipe yields an empty map, which hasItems accepts and consumeItems leaves
        // untouched.
        Map<Material, Integer> required = getRequirements(abilityId);
        // Nothing is taken unless every requirement is met; the reply lists each item with the
        // player's count against the need.
        if (!hasItems(player, required)) {
            player.sendMessage(NoRiskPowers.colorComponent(
                    "&bNoRiskPowers &8> &7The shrine stirs... you must offer:"));
            for (Map.Entry<Material, Integer> entry : required.entrySet()) {
                int has = countItem(player, entry.getKey());
                // Green when that single item is already satisfied, red otherwise, so the player
                // sees which ones are missing.
                String color = has >= entry.getValue() ? "&a" : "&c";
                player.sendMessage(NoRiskPowers.colorComponent(
                        "  &8› " + color + entry.getValue() + "× &7" + formatMat(entry.getKey())
                                + " &8(" + has + "/" + entry.getValue() + ")"));
            }
            return;
        }

        // Consume items
        consumeItems(player, required);

        // Grant ability
        data.unlockAbility(abilityId);
        // Called after unlockAbility, so the ability is recorded on the player's data before it is
        // equipped.
        plugin.getAbilityManager().equipAbility(player, abilityId);

        // Lightning strike effect
        Location loc = entity.getLocation();
        // entity now refers to the item display, also when the click landed on the hitbox, so the
        // effects play at the floating item.
        loc.getWorld().strikeLightningEffect(loc);
        loc.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, loc, 80, 1, 1, 1, 0.3);
        loc.getWorld().spawnParticle(Particle.FLAME, loc, 40, 0.5, 0.5, 0.5, 0.05);
        loc.getWorld().playSound(loc, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.5f, 0.6f);
        loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.6f, 1.5f);

        // Announce to all
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(NoRiskPowers.colorComponent(
                    "&bNoRiskPowers &8> &e✦ &7" + player.getName() + " &7claimed &b"
                            + getAbilityName(abilityId) + "&7 from an ancient shrine!"));
        }

        // Remove all altar entities (item display + hitbox + holograms); a pedestal whose chunk was not
        // loaded at the startup scan has no group yet, so the scan is run again first
        if (!altarDisplayGroups.containsKey(entity.getUniqueId())) scanExistingEntities();
        // With no group even after the rescan, only the map entries are cleared and the entities
        // stay in the world.
        removeGroup(entity.getUniqueId());
    }

    // ─── Requirements ─────────────────────────────────────────────────────────

    private Map<Material, Integer> getRequirements(String abilityId) {
        // The amounts must match the hologram text built in spawnAltar, since players read the
        // offering from there.
        return switch (abilityId) {
            case "ironfang" -> Map.of(Material.IRON_INGOT, 32, Material.IRON_SWORD, 1);
            case "domainexpansion" -> Map.of(Material.OBSIDIAN, 16, Material.ENDER_EYE, 3, Material.NETHER_STAR, 1);
            default -> Map.of();
        };
    }

    /**
     * Stops at the first material whose total count is below its required amount.
     */
    private boolean hasItems(Player player, Map<Material, Integer> required) {
        for (Map.Entry<Material, Integer> entry : required.entrySet()) {
            if (countItem(player, entry.getKey()) < entry.getValue())
                return false;
        }
        return true;
    }

    /**
     * Adds the amounts of every stack of that material in the inventory contents, however they are
     * split: stacks of 20 and 30 give 50.
     */
    private int countItem(Player player, Material mat) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents())
            if (item != null && item.getType() == mat)
                count += item.getAmount();
        return count;
    }

    /**
     * Each material is taken from the inventory in slot order. With 32 iron ingots needed and
     * stacks of 20 then 30, the first slot is emptied (12 left) and the second drops to 18.
     */
    private void consumeItems(Player player, Map<Material, Integer> required) {
        for (Map.Entry<Material, Integer> entry : required.entrySet()) {
            int remaining = entry.getValue();
            // Contents are read again for each material, so the second material's pass starts from
            // the state written back after the first.
            ItemStack[] contents = player.getInventory().getContents();
            for (int i = 0; i < contents.length && remaining > 0; i++) {
                ItemStack item = contents[i];
                if (item != null && item.getType() == entry.getKey()) {
                    // A stack no larger than what is still owed is cleared completely; a larger
                    // one is only reduced and the loop ends.
                    if (item.getAmount() <= remaining) {
                        remaining -= item.getAmount();
                        contents[i] = null;
                    } else {
                        item.setAmount(item.getAmount() - remaining);
                        remaining = 0;
                    }
                }
            }
            // The edited array is written back before the next material is handled.
            player.getInventory().setContents(contents);
        }
    }

    /** Remove item display + hitbox + all associated hologram text entities for one altar. */
    private void removeGroup(UUID pedestalUUID) {
        // Both map entries are removed even when no group exists, so a pedestal without a group
        // stops being animated or found by getNearestAltar.
        List<UUID> group = altarDisplayGroups.remove(pedestalUUID);
        pedestalEntities.remove(pedestalUUID);
        if (group == null) return;
        for (UUID uid : group) {
            // Entities that cannot be found, for example in unloaded chunks, are skipped and stay
            // in the world.
            Entity e = Bukkit.getEntity(uid);
            if (e != null) e.remove();
        }
    }

    // ─── Rehydration on Restart ───────────────────────────────────────────────

    private void scanExistingEntities() {
        // Runs once 60 ticks after construction and again from the click handler, and only sees
        // entities currently loaded.
        int found = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof ItemDisplay display)) continue;
                String abilityId = display.getPersistentDataContainer().get(ALTAR_KEY, PersistentDataType.STRING);
                if (abilityId == null) continue;
                // Pedestals already known are skipped, so a repeat scan adds only altars that were
                // unknown until now.
                if (pedestalEntities.containsKey(entity.getUniqueId())) continue;
                pedestalEntities.put(entity.getUniqueId(), abilityId);
                // Also find nearby hologram entities and group them
                List<UUID> group = new ArrayList<>();
                group.add(entity.getUniqueId());
                // The holograms sit 1.0 to 2.7 blocks above the item display (4.5 - 3.5 up to 6.2
                // - 3.5), inside this 6-block half-height. Any tagged hologram or hitbox in the box
                // is grouped, whichever altar it belongs to.
                for (Entity nearby : world.getNearbyEntities(entity.getLocation(), 2, 6, 2)) {
                    if (nearby.getPersistentDataContainer().has(ALTAR_HOLOGRAM_KEY, PersistentDataType.STRING))
                        group.add(nearby.getUniqueId());
                }
                // Replaces any earlier group for this pedestal with the one built from the nearby
                // tagged entities.
                altarDisplayGroups.put(entity.getUniqueId(), group);
                found++;
            }
        }
        if (found > 0)
            plugin.getLogger().info("[Altars] Re-registered " + found + " altar(s) from world entities.");
    }

    // ─── Floating Animation ───────────────────────────────────────────────────

    private void startAnimationTask() {
        // Runs every 5 ticks and builds one transformation that all loaded pedestals share, so
        // every altar spins and bobs in step.
        animationTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Angle and height come from the server tick, not from a per-altar counter, so the
            // pose does not depend on when an altar spawned.
            long t = Bukkit.getCurrentTick();
            // Spin: 2.5 deg/tick = full rev in 144 ticks (~7s). Bob: ±0.08 blocks.
            float angle = (float) Math.toRadians((t * 2.5) % 360.0);
            // Height offset is 0.08 * sin(t * 0.05): at tick 100 that is 0.08 * sin(5), about
            // -0.077 blocks, with one full bob about every 126 ticks.
            float yOffset = (float) (0.08 * Math.sin(t * 0.05));
            // Spin around Y axis (world vertical).
            Quaternionf rotation = new Quaternionf().rotateY(angle);
            Quaternionf noRightRotation = new Quaternionf();
            Transformation transform =
                new Transformation(
                    new Vector3f(0, yOffset, 0),
                    rotation,
                    new Vector3f(0.8f, 0.8f, 0.8f),
                    noRightRotation
                );
            // Iterates a snapshot of the keys; pedestals whose entity is not loaded return null
            // and are skipped.
            for (UUID uid : new ArrayList<>(pedestalEntities.keySet())) {
                Entity e = Bukkit.getEntity(uid);
                if (e instanceof ItemDisplay display) {
                    display.setTransformation(transform);
                    // A 5-tick interpolation matches the 5-tick timer period, so the client blends
                    // each pose into the next.
                    display.setInterpolationDuration(5);
                    display.setInterpolationDelay(-1);
                }
            }
        }, 0L, 5L);
    }

    // ─── Persistence ─────────────────────────────────────────────────────────

    private void loadProcessedChunks() {
        // With no file yet, the set starts empty and every new chunk can be rolled.
        if (!dataFile.exists()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(dataFile))) {
            String line;
            // Only lines starting with "C:" count; the prefix is stripped and the rest becomes a
            // chunk key, and other lines are ignored.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("C:")) processedChunks.add(line.substring(2));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[Altars] Failed to load altar data: " + e.getMessage());
        }
    }

    /**
     * Rewrites the whole file from the in-memory set, one "C:" line per key.
     */
    private void saveProcessedChunks() {
        try {
            // The plugin data folder is created first, since FileWriter fails when the parent
            // directory is missing.
            plugin.getDataFolder().mkdirs();
            try (PrintWriter writer = new PrintWriter(new FileWriter(dataFile))) {
                for (String chunk : processedChunks) writer.println("C:" + chunk);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[Altars] Failed to save altar data: " + e.getMessage());
        }
    }

    /**
     * The arithmetic shift floors negative block coordinates: block x = -40 gives chunk -3, the
     * same key onChunkLoad builds for that chunk.
     */
    private String chunkKey(Location loc) {
        return chunkKey(loc.getWorld().getName(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    /**
     * Key format "world:cx,cz", shared by the chunk set and the data file.
     */
    private String chunkKey(String world, int cx, int cz) {
        return world + ":" + cx + "," + cz;
    }

    /**
     * Unknown ids are shown as the raw id in the claim broadcast.
     */
    private String getAbilityName(String id) {
        return switch (id) {
            case "ironfang" -> "Iron Fang";
            case "domainexpansion" -> "Domain Expansion";
            default -> id;
        };
    }

    /**
     * Turns an enum name into words: IRON_INGOT becomes "Iron Ingot"; empty parts from doubled
     * underscores are skipped.
     */
    private String formatMat(Material mat) {
        StringBuilder sb = new StringBuilder();
        for (String word : mat.name().split("_")) {
            if (word.isEmpty()) continue;
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase()).append(' ');
        }
        return sb.toString().trim();
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * Returns the world location of the nearest known altar from {@code from},
     * optionally filtered to a specific abilityId. Returns null if none found.
     */
    public Location getNearestAltar(Location from, String abilityId) {
        // Only pedestals whose entity is loaded and in the same world as from are considered; null
        // is returned when none qualify.
        Location nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<UUID, String> entry : pedestalEntities.entrySet()) {
            // A null abilityId matches altars of any type.
            if (abilityId != null && !entry.getValue().equals(abilityId)) continue;
            Entity e = Bukkit.getEntity(entry.getKey());
            if (e == null || !e.getWorld().equals(from.getWorld())) continue;
            // Squared distances are compared, which gives the same ordering as real distances
            // without a square root.
            double dist = e.getLocation().distanceSquared(from);
            if (dist < bestDist) {
                bestDist = dist;
                nearest = e.getLocation();
            }
        }
        return nearest;
    }

    /** Returns human-readable display name for the altar recipe of the given abilityId. */
    public String getAltarName(String abilityId) {
        // Unknown ids get the generic name "Ancient Shrine".
        return switch (abilityId) {
            case "ironfang" -> "Iron Fang Shrine";
            case "domainexpansion" -> "Domain Expansion Sanctum";
            default -> "Ancient Shrine";
        };
    }

    /**
     * Spawns an altar immediately at {@code loc}. The Y coordinate is ignored —
     * the base block is always placed at the highest block of that column.
     */
    public void spawnAltarAt(Location loc, String abilityId) {
        // Unlike onChunkLoad, there is no height, material or world-type check here, and the spawn
        // happens at once, not after a delay.
        int surfaceY = loc.getWorld().getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ());
        Location surface = new Location(loc.getWorld(), loc.getBlockX(), surfaceY, loc.getBlockZ());
        spawnAltar(surface, abilityId);
    }

    /**
     * Returns the field itself, not a copy, so callers see later additions and removals.
     */
    public Map<UUID, String> getPedestalEntities() { return pedestalEntities; }

    public void cleanup() {
        // Only the animation timer is stopped; spawned entities, placed blocks and the maps are
        // left as they are.
        if (animationTask != null) animationTask.cancel();
    }
}
