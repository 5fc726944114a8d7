// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }

    /** Ticks left; -1 for an infinite effect. */
    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    @Override
    public String toString() { return type + ":" + duration + "t-x" + amplifier; }
}
