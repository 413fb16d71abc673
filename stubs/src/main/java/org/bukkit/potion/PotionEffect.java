// Stand-in for the server's PotionEffect: type, ticks left and amplifier.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier,
                           boolean ambient, boolean particles, boolean icon) {

    @Override
    public String toString() {
        return getType + " " + (getAmplifier + 1) + " (" + getDuration + " ticks)";
    }
}
