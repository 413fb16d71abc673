/*
 * Mutable per-player state: the equipped ability id, a start timestamp per ability for cooldowns,
 * a set of unlocked ability ids and a timed active flag. Ability reads the timestamps to work out
 * cooldowns, and NoRiskPowers keeps one instance per UUID.
 */
package dev.norisk.powers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlayerData {

    private final UUID uuid;
    /**
     * Null means nothing is equipped; callers test for null before looking up the ability.
     */
    private String equippedAbilityId = null;

    /** Map of ability ID → last activation timestamp (ms). */
    private final Map<String, Long> cooldowns = new HashMap<>();

    /** Set of ability IDs the player has unlocked. */
    private final Set<String> unlockedAbilities = new HashSet<>();

    // Ability-specific flags
    private boolean abilityActive    = false;
    /**
     * Epoch-millisecond deadline, reset to 0 whenever the flag is switched off through
     * setAbilityActive.
     */
    private long    abilityActiveUntil = 0;
    private boolean doubleJumpCharged  = false;

    public PlayerData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() { return uuid; }

    // ─── Equipped Ability ─────────────────────────────────────────────────

    public String getEquippedAbilityId()                 { return equippedAbilityId; }
    public void setEquippedAbilityId(String id)          { this.equippedAbilityId = id; }

    // ─── Cooldowns ────────────────────────────────────────────────────────

    public Map<String, Long> getCooldowns()              { return cooldowns; }

    public void setCooldown(String abilityId, long time) {
        cooldowns.put(abilityId, time);
    }

    public long getCooldownStart(String abilityId) {
        // 0 means no cooldown was ever started; Ability treats 0 as not on cooldown.
        return cooldowns.getOrDefault(abilityId, 0L);
    }

    // ─── Unlocked Abilities ───────────────────────────────────────────────

    public Set<String> getUnlockedAbilities()            { return unlockedAbilities; }

    public void unlockAbility(String id) {
        // Ids are lowercased here and in lockAbility and hasAbility, so "Dash" and "dash" match.
        unlockedAbilities.add(id.toLowerCase());
    }

    /** Lock an ability by removing it from the set. */
    public void lockAbility(String id) {
        unlockedAbilities.remove(id.toLowerCase());
    }

    public boolean hasAbility(String id) {
        return unlockedAbilities.contains(id.toLowerCase());
    }

    // ─── Active Ability State ─────────────────────────────────────────────

    public boolean isAbilityActive() {
        // Expiry is applied lazily on read; at exactly the deadline the ability still counts as
        // active.
        if (abilityActive && System.currentTimeMillis() > abilityActiveUntil) {
            abilityActive = false;
        }
        return abilityActive;
    }

    public void setAbilityActive(boolean active, long durationMs) {
        this.abilityActive      = active;
        // For example, a 5,000 ms duration set at time T gives a deadline of T + 5,000.
        this.abilityActiveUntil = active ? System.currentTimeMillis() + durationMs : 0;
    }

    /**
     * Raw deadline with no expiry check; call isAbilityActive first.
     */
    public long getAbilityActiveUntil() { return abilityActiveUntil; }

    // ─── Double-Jump State ────────────────────────────────────────────────

    public boolean isDoubleJumpCharged()                 { return doubleJumpCharged; }
    public void setDoubleJumpCharged(boolean charged)    { this.doubleJumpCharged = charged; }
}
