/* Stand-in for the Minecraft server's API: one burst of a firework rocket, made with a builder. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike Bukkit's FireworkEffect, this stub has no flicker setting, so neither the builder nor
 * equality knows about flicker.
 */
public final class FireworkEffect {

    /** The shape of the burst. */
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final boolean trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fadeColors, boolean trail) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.trail = trail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    public boolean hasTrail() {
        return trail;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FireworkEffect f && f.type == type && f.trail == trail
                && f.colors.equals(colors) && f.fadeColors.equals(fadeColors);
    }

    @Override
    public int hashCode() {
        return ((type.hashCode() * 31 + colors.hashCode()) * 31 + fadeColors.hashCode()) * 2
                + (trail ? 1 : 0);
    }

    @Override
    public String toString() {
        return type + " " + colors + (fadeColors.isEmpty() ? "" : " fading to " + fadeColors)
                + (trail ? " with trail" : "");
    }

    /** Collects the parts of an effect; build needs at least one colour. */
    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fade = new ArrayList<>();
        private boolean trail;

        private Builder() {
        }

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("firework type is null");
            this.type = type;
            return this;
        }

        public Builder withColor(Color... colors) {
            for (Color c : colors) {
                if (c == null) throw new IllegalArgumentException("firework colour is null");
            }
            this.colors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withFade(Color... colors) {
            for (Color c : colors) {
                if (c == null) throw new IllegalArgumentException("firework fade colour is null");
            }
            this.fade.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public FireworkEffect build() {
            // A colourless effect throws IllegalStateException here, whereas Bukkit rejects it
            // with IllegalArgumentException.
            if (colors.isEmpty()) throw new IllegalStateException("a firework effect needs a colour");
            return new FireworkEffect(type, colors, fade, trail);
        }
    }
}
