/* Stand-in for the Minecraft server's API: the particle kinds the plugin draws. */
package org.bukkit;

/** Particles. {@link #DUST} takes {@link DustOptions} as its data. */
public enum Particle {
    DUST, SMOKE;

    /** Colour and size of a dust particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("dust needs a colour");
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
