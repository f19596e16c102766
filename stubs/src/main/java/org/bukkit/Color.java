/* Stand-in for the Minecraft server's API: an RGB colour, as used by dust particles and
 * fireworks. */
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(255, 255, 255);
    public static final Color YELLOW = fromRGB(255, 255, 0);
    public static final Color ORANGE = fromRGB(255, 165, 0);

    private final int red, green, blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** A colour from its three channels, each 0 to 255. */
    public static Color fromRGB(int red, int green, int blue) {
        if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
            throw new IllegalArgumentException("colour channel out of 0..255: "
                    + red + ", " + green + ", " + blue);
        }
        return new Color(red, green, blue);
    }

    /** A colour from one packed 0xRRGGBB number. */
    public static Color fromRGB(int rgb) {
        return fromRGB((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
    }

    /** The colour packed as 0xRRGGBB. */
    public int asRGB() {
        return (red << 16) | (green << 8) | blue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.asRGB() == asRGB();
    }

    @Override
    public int hashCode() {
        return asRGB();
    }

    @Override
    public String toString() {
        return String.format("#%06X", asRGB());
    }
}
