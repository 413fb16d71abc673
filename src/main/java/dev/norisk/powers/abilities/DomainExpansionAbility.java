/*
 * Moves the caster, plus every living entity in a 14-by-6-by-14 box around them, into a sealed
 * obsidian room built high in the overworld, and puts everything back afterwards. activate records
 * the origin and starts the cooldown. Ten ticks later it picks a free arena spot, saves every
 * block it will overwrite, builds the room, teleports everyone in and arms an expiry timer.
 * exitDomain empties the per-player maps together and runs from the exit item, death, quit or the
 * timer. arenaCenters marks an open domain for every other handler.
 */
package dev.norisk.powers.abilities;

import dev.norisk.powers.NoRiskPowers;
import dev.norisk.powers.PlayerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class DomainExpansionAbility extends Ability {

    /**
     * Tag key on the exit item; onInteract, onDeath and removeArenaItems recognise the item only
     * by a string stored under this key, not by name or material.
     */
    public static final NamespacedKey EXIT_KEY = new NamespacedKey("noriskpowers", "domain_exit");
    /**
     * Tag key marking the bow, so it is stripped from the inventory and from death drops the same
     * way as the exit item.
     */
    public static final NamespacedKey BOW_KEY  = new NamespacedKey("noriskpowers", "domain_bow");

    // Y level of the arena's bottom layer
    private static final int ARENA_Y    = 250;
    /**
     * The shell spans the centre ±7 on X and Z, so the air interior is ±6.
     */
    private static final int ARENA_HALF = 7;   // 15×15 footprint including walls
    private static final int ARENA_HEIGHT = 11; // Y range 0-11

    /**
     * Caster's location at the moment of casting, used by exitDomain as the return point.
     */
    private final Map<UUID, Location> playerOrigins = new HashMap<>();
    /**
     * Per caster, the original block data for every position the arena overwrote, keyed by block
     * location and replayed on exit or cleanup.
     */
    private final Map<UUID, Map<Location, BlockData>> savedBlocks = new HashMap<>();
    /**
     * Pending auto-exit task per caster, cancelled when the domain ends by any other route.
     */
    private final Map<UUID, BukkitTask> expireTasks = new HashMap<>();
    /**
     * A key here means a domain is open for that player; the values are also checked when placing
     * a new arena so rooms stay apart.
     */
    private final Map<UUID, Location> arenaCenters = new HashMap<>();

    public DomainExpansionAbility(NoRiskPowers plugin) {
        super(plugin, "domainexpansion", "Domain Expansion",
                "Open a rift to another realm. Drag nearby foes in and destroy them.",
                Material.ENDER_EYE);
        this.craftableOnly = true;
    }

    @Override
    public void activate(Player player, PlayerData data) {
        // A second cast while inside is refused before the cooldown is started.
        if (arenaCenters.containsKey(player.getUniqueId())) {
            plugin.getMessageManager().send(player, "ability-no-target");
            return;
        }

        // Collect nearby enemies before teleporting away
        List<Entity> captured = new ArrayList<>();
        // Other players are living entities too, so they are captured along with mobs.
        for (Entity e : player.getWorld().getNearbyEntities(player.getLocation(), 14, 6, 14)) {
            if (e.equals(player) || !(e instanceof LivingEntity)) continue;
            captured.add(e);
        }

        // Epic rift-opening particles and sound at origin
        player.getWorld().strikeLightningEffect(player.getLocation());
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.5f, 0.3f);
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.7f, 0.5f);
        spawnRiftParticles(player.getLocation());

        // Taken now, before the delay, so the return point is where the cast happened.
        playerOrigins.put(player.getUniqueId(), player.getLocation().clone());

        // Short delay then open domain — rift flare precedes opening
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Derive the arena center from the player's UUID
            long seed = player.getUniqueId().getMostSignificantBits() & 0xFFFFL;
            // The masked value is 0 to 65535, so the remainder is 0 to 2999 and X falls in 15000
            // to 17999; low bits of 4000 give 1000 and X 16000. A given player always starts from
            // the same base X.
            int offsetX = 15000 + (int)(seed % 3000);
            World world = getOverworld();
            // Z is always 0, so arenas are separated along X only; with an open arena at 16000 and
            // a base of 16010, the gap of 10 is under 16, so the centre moves to 16026, where the
            // gap is 26 and the loop stops.
            Location arenaCenter = new Location(world, offsetX, ARENA_Y, 0);
            // Step past any open arena close enough to share blocks or the entities exitDomain clears
            while (arenaCenters.values().stream()
                    .anyMatch(c -> Math.abs(c.getX() - arenaCenter.getX()) < 2 * ARENA_HALF + 2))
                arenaCenter.add(2 * ARENA_HALF + 2, 0, 0);

            // Load chunks in arena area
            int chunkRadius = 1;
            // Loads the centre chunk and its eight neighbours; the room reaches only 7 blocks from
            // its centre, so it stays within this 3×3 area wherever the centre falls in its chunk.
            for (int cx = -chunkRadius; cx <= chunkRadius; cx++) {
                for (int cz = -chunkRadius; cz <= chunkRadius; cz++) {
                    world.getChunkAt((arenaCenter.getBlockX() >> 4) + cx,
                                     (arenaCenter.getBlockZ() >> 4) + cz).load();
                }
            }

            // Save blocks and build arena
            Map<Location, BlockData> saved = new HashMap<>();
            buildArena(arenaCenter, saved);

            // Recorded only once the room exists, so an exitDomain call during the ten-tick delay
            // finds no arena and returns early.
            arenaCenters.put(player.getUniqueId(), arenaCenter);
            savedBlocks.put(player.getUniqueId(), saved);

            // Three blocks off the centre, clear of the altar's soul fire
            Location spawnInside = arenaCenter.clone().add(0, 2, 3);
            // The spawn point sits at y+2, on top of the smooth stone layer at y+1, raised a
            // further half block.
            player.teleport(spawnInside.clone().add(0, 0.5, 0));
            giveArenaItems(player);

            // Drag captured enemies into the arena
            for (Entity e : captured) {
                // Entities that died or were unloaded during the delay are skipped.
                if (!e.isValid()) continue;
                // Captured entities are scattered up to 3 blocks from the spawn point in X and Z.
                // The interior reaches ±6 and the spawn point is at z +3, so they always land inside
                // the walls.
                e.teleport(spawnInside.clone().add((Math.random() - 0.5) * 6, 0, (Math.random() - 0.5) * 6));
            }

            player.playSound(player.getLocation(), Sound.AMBIENT_BASALT_DELTAS_MOOD, 1.0f, 0.8f);
            player.sendMessage(NoRiskPowers.colorComponent("&5&lDOMAIN EXPANSION &8— &7You are now within the domain. Survive."));
            player.sendMessage(NoRiskPowers.colorComponent("&7Right-click the &d✦ Exit Portal &7item to escape."));

            // Auto-exit timer
            int durationTicks = plugin.getConfig().getInt("abilities.domainexpansion.duration", 30) * 20;
            // The config value is in seconds; the default of 30 becomes 600 ticks.
            BukkitTask expireTask = Bukkit.getScheduler().runTaskLater(plugin, () -> exitDomain(player, false), durationTicks);
            expireTasks.put(player.getUniqueId(), expireTask);

            // Ambient domain sound repeating until the domain is gone
            Bukkit.getScheduler().runTaskTimer(plugin, ambientTask -> {
                // First run is 60 ticks after opening, then every 100; the task cancels itself on
                // its first run after the domain closes.
                if (!arenaCenters.containsKey(player.getUniqueId())) {
                    ambientTask.cancel();
                    return;
                }
                player.playSound(player.getLocation(), Sound.AMBIENT_CAVE, 0.3f, 0.5f);
            }, 60, 100);

        }, 10L);

        // Runs at cast time, not when the room opens ten ticks later.
        startCooldown(data);
    }

    /**
     * Builds a hollow 15×12×15 obsidian box around center, then decorates the inside; each
     * position is recorded in saved before its first change.
     */
    private void buildArena(Location center, Map<Location, BlockData> saved) {
        World world = center.getWorld();
        int cx = center.getBlockX(), cy = center.getBlockY(), cz = center.getBlockZ();
        int r = ARENA_HALF;

        for (int x = -r; x <= r; x++) {
            for (int y = 0; y <= ARENA_HEIGHT; y++) {
                for (int z = -r; z <= r; z++) {
                    // The shell is the outer layer on every side, with the floor at y 0 and the
                    // ceiling at y 11; everything between is cleared to air.
                    boolean isWall = (x == -r || x == r || y == 0 || y == ARENA_HEIGHT || z == -r || z == r);
                    Block b = world.getBlockAt(cx + x, cy + y, cz + z);
                    // A plain put is used only on this first visit of each position, so the
                    // world's original block is what gets captured.
                    saved.put(b.getLocation(), b.getBlockData().clone());

                    if (isWall) {
                        // Passing false skips physics updates, so neighbouring blocks are not
                        // updated while the room is placed.
                        b.setType(Material.OBSIDIAN, false);
                    } else {
                        b.setType(Material.AIR, false);
                    }
                }
            }
        }

        // Smooth stone floor
        for (int x = -r + 1; x <= r - 1; x++) {
            for (int z = -r + 1; z <= r - 1; z++) {
                Block b = world.getBlockAt(cx + x, cy + 1, cz + z);
                // Every later position lies inside the box already saved, so putIfAbsent keeps the
                // original data; a plain put would record the obsidian or air just placed and
                // restore that instead.
                saved.putIfAbsent(b.getLocation(), b.getBlockData().clone());
                b.setType(Material.SMOOTH_STONE, false);
            }
        }

        // Glowstone ceiling accents
        int[][] lightPositions = {{-4,10,-4},{4,10,-4},{-4,10,4},{4,10,4},{0,10,0}};
        // Lights sit at y 10, directly under the ceiling, at the centre and at ±4 on both axes.
        for (int[] pos : lightPositions) {
            Block b = world.getBlockAt(cx + pos[0], cy + pos[1], cz + pos[2]);
            saved.putIfAbsent(b.getLocation(), b.getBlockData().clone());
            b.setType(Material.GLOWSTONE, false);
        }

        // Crying obsidian pillars at corners
        int[][] pillarBase = {{-r+1,-r+1},{r-1,-r+1},{-r+1,r-1},{r-1,r-1}};
        // Pillars stand on the four interior corners (±6) from y 1 to 4, replacing the floor
        // blocks there.
        for (int[] p : pillarBase) {
            for (int y = 1; y <= 4; y++) {
                Block b = world.getBlockAt(cx + p[0], cy + y, cz + p[1]);
                saved.putIfAbsent(b.getLocation(), b.getBlockData().clone());
                b.setType(Material.CRYING_OBSIDIAN, false);
            }
        }

        // Centre altar — netherrack block with soul fire on top
        Block altar = world.getBlockAt(cx, cy + 1, cz);
        saved.putIfAbsent(altar.getLocation(), altar.getBlockData().clone());
        altar.setType(Material.NETHERRACK, false);
        Block altarFire = world.getBlockAt(cx, cy + 2, cz);
        saved.putIfAbsent(altarFire.getLocation(), altarFire.getBlockData().clone());
        altarFire.setType(Material.SOUL_FIRE, false);
    }

    /**
     * Only the main hand is checked, and only for right-clicks.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || !item.hasItemMeta()) return;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        if (!pdc.has(EXIT_KEY, PersistentDataType.STRING)) return;

        // The click is cancelled whenever the tagged item is used, even with no domain open; only
        // an open domain is then collapsed.
        event.setCancelled(true);
        if (!arenaCenters.containsKey(player.getUniqueId())) return;

        exitDomain(player, true);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (arenaCenters.containsKey(player.getUniqueId())) {
            // The drops are already listed, so the arena items are taken out of them too
            event.getDrops().removeIf(item -> item.hasItemMeta()
                    && (item.getItemMeta().getPersistentDataContainer().has(BOW_KEY, PersistentDataType.STRING)
                    || item.getItemMeta().getPersistentDataContainer().has(EXIT_KEY, PersistentDataType.STRING)));
            // Passed false, so the expiry message is sent; the teleport and item removal still run
            // because the player is online during the event.
            exitDomain(player, false);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Leaving inside the domain returns the caster first, so they do not rejoin in open air
        if (arenaCenters.containsKey(event.getPlayer().getUniqueId())) {
            exitDomain(event.getPlayer(), false);
        }
    }

    /**
     * Ends the caster's domain: cancels the timer, removes mobs in the room, restores blocks and
     * returns the player. playerInitiated only picks the message. Calls with no open domain do
     * nothing past cancelling a timer.
     */
    public void exitDomain(Player player, boolean playerInitiated) {
        UUID uid = player.getUniqueId();

        // The timer is dropped first, so a manual exit is never followed by the automatic one.
        BukkitTask task = expireTasks.remove(uid);
        if (task != null) task.cancel();

        Location arenaCenter = arenaCenters.remove(uid);
        // The first caller removes the entry; any later call stops here.
        if (arenaCenter == null) return; // already exited

        // Remove enemies left in arena
        for (Entity e : arenaCenter.getWorld().getNearbyEntities(arenaCenter, ARENA_HALF + 2, ARENA_HEIGHT + 2, ARENA_HALF + 2)) {
            // Players, including any dragged in, are left where they are; only the caster is moved
            // below.
            if (e instanceof Player) continue;
            if (e instanceof LivingEntity) e.remove();
        }

        // Restore saved blocks
        Map<Location, BlockData> saved = savedBlocks.remove(uid);
        if (saved != null) {
            // Replays the original data with physics off, matching how the room was placed.
            saved.forEach((loc, data) -> loc.getBlock().setBlockData(data, false));
        }

        // Return player to origin
        Location origin = playerOrigins.remove(uid);
        // An offline player is not moved, and the origin is discarded either way.
        if (origin != null && player.isOnline()) {
            player.teleport(origin);
            removeArenaItems(player);
            player.getWorld().strikeLightningEffect(player.getLocation());
            player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.5f);
            if (playerInitiated) {
                player.sendMessage(NoRiskPowers.colorComponent("&5&lDOMAIN COLLAPSED &8— &7You escaped. Enemies erased."));
            } else {
                player.sendMessage(NoRiskPowers.colorComponent("&5&lDOMAIN EXPIRED &8— &7The domain has collapsed."));
            }
        }
    }

    /**
     * Creates the bow and exit item, each tagged under its own key, plus 64 arrows; the handlers
     * test the tags, not the names.
     */
    private void giveArenaItems(Player player) {
        // Bow
        ItemStack bow = new ItemStack(Material.BOW);
        ItemMeta bm = bow.getItemMeta();
        bm.displayName(NoRiskPowers.colorComponent("&5&l⚡ Domain Bow"));
        bm.lore(List.of(NoRiskPowers.colorComponent("&7Forged within the domain.")));
        bm.addEnchant(Enchantment.POWER, 5, true);
        // With Infinity the bow needs only one arrow in the inventory to fire.
        bm.addEnchant(Enchantment.INFINITY, 1, true);
        bm.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
        bm.getPersistentDataContainer().set(BOW_KEY, PersistentDataType.STRING, "domain");
        bow.setItemMeta(bm);

        // Exit portal item
        ItemStack exit = new ItemStack(Material.NETHER_STAR);
        ItemMeta em = exit.getItemMeta();
        em.displayName(NoRiskPowers.colorComponent("&d&l✦ Exit Portal"));
        em.lore(List.of(NoRiskPowers.colorComponent("&7Right-click to collapse the domain and escape.")));
        // HIDE_ENCHANTS hides this enchantment, so its visible effect is the glint.
        em.addEnchant(Enchantment.AQUA_AFFINITY, 1, true);
        em.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
        em.getPersistentDataContainer().set(EXIT_KEY, PersistentDataType.STRING, "exit");
        exit.setItemMeta(em);

        ItemStack arrows = new ItemStack(Material.ARROW, 64);

        player.getInventory().addItem(bow, exit, arrows);
    }

    /**
     * Clears every slot index the inventory reports that holds an item tagged with either key.
     */
    private void removeArenaItems(Player player) {
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || !item.hasItemMeta()) continue;
            PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
            if (pdc.has(BOW_KEY, PersistentDataType.STRING) || pdc.has(EXIT_KEY, PersistentDataType.STRING)) {
                inv.setItem(i, null);
            }
        }
    }

    /**
     * Draws five widening rings of portal particles, one every 3 ticks, plus an immediate end-rod
     * burst.
     */
    private void spawnRiftParticles(Location loc) {
        World w = loc.getWorld();
        // Portal ring flare
        for (int i = 0; i < 5; i++) {
            final int fi = i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                for (int a = 0; a < 36; a++) {
                    // Each ring has 36 points 10° apart, turned 15° further than the previous
                    // ring; ring i has radius 1.0 + 0.8i and height 0.4i, so ring 4 is at radius
                    // 4.2, 1.6 blocks up.
                    double rad = Math.toRadians(a * 10 + fi * 15);
                    double r = 1.0 + fi * 0.8;
                    w.spawnParticle(Particle.PORTAL,
                            loc.clone().add(Math.cos(rad) * r, fi * 0.4, Math.sin(rad) * r),
                            2, 0, 0, 0, 0.05);
                }
            }, fi * 3L);
        }
        // Centre burst
        w.spawnParticle(Particle.END_ROD, loc.clone().add(0, 1, 0), 50, 1, 1, 1, 0.2);
    }

    /**
     * Returns the first loaded world with the normal environment, otherwise the first world in the
     * list.
     */
    private World getOverworld() {
        for (World w : Bukkit.getWorlds()) {
            if (w.getEnvironment() == World.Environment.NORMAL) return w;
        }
        return Bukkit.getWorlds().get(0);
    }

    /**
     * Restores every saved arena and forgets all domains without moving any player; the ambient
     * tasks stop on their next run because arenaCenters is emptied.
     */
    public void cleanup() {
        expireTasks.values().forEach(BukkitTask::cancel);
        // Restore all arenas
        savedBlocks.forEach((uid, map) ->
                map.forEach((loc, data) -> loc.getBlock().setBlockData(data, false)));
        savedBlocks.clear();
        expireTasks.clear();
        arenaCenters.clear();
        playerOrigins.clear();
    }
}
