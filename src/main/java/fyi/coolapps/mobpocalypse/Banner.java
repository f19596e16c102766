/*
 * Builds the startup text from a version and a tier: art gives two lines behind a leading line
 * break for the console, and line gives a single line.
 */
package fyi.coolapps.mobpocalypse;

/** The startup banner. */
final class Banner {

    private Banner() {
    }

    /** What lands in the console on enable, on two lines after a leading line break. */
    static String art(String version, String tier) {
        return "\nMobpocalypse " + version + " | " + tier + "\nmobpocalypse.example";
    }

    static String line(String version, String tier) {
        return "Mobpocalypse " + version + " | " + tier + " | mobpocalypse.example";
    }
}
