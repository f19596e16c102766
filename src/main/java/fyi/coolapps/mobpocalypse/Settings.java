/*
 * Reads the plugin's config.yml section once into a plain settings object whose fields start at
 * built-in defaults, so a missing key leaves each default in place. load builds a fresh Settings
 * and copies each value in. Along the way it clamps numbers into ranges, lower-cases ids and mode
 * words, and logs a warning before falling back when a value cannot be used. Schedule rules,
 * safe-zone tiers and rank limits keep their configuration order in lists and linked maps. The
 * fields are package-private and mutable, so other code reads them directly once load returns.
 */
package fyi.coolapps.mobpocalypse;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/** Everything config.yml sets, read once by {@link #load}. */
final class Settings {

    /**
     * After load this is only ever "en" or "es"; any other language value becomes "en".
     */
    String language = "en";
    /**
     * Null until load builds it from worlds.mode and worlds.list; rewardWorlds is built the same
     * way from the rewards section.
     */
    WorldRule worlds;

    /**
     * Kept as the system default when schedule.timezone cannot be turned into a zone.
     */
    ZoneId zone = ZoneId.systemDefault();
    int minPlayers = 2;
    int lateStartMinutes = 15;
    /**
     * Every rule in schedule.rules is kept in configuration order, including one whose parse
     * reported a problem.
     */
    final List<Schedule.Rule> rules = new ArrayList<>();

    int announceDays = 6;
    /**
     * In seconds; load never lets it fall below 300, and 2 * 3600 = 7200 is two hours.
     */
    long announceEvery = 2 * 3600;
    boolean announceOnJoin = true;
    /**
     * Countdown moments in seconds, in configuration order, keeping only positive values.
     */
    final List<Long> countdown = new ArrayList<>();
    int noRepeat = 3;

    /** The event settings new events start from. */
    final Defaults defaults = new Defaults();

    /** Event settings under defaults in config.yml. */
    static final class Defaults {
        List<String> where = Collections.singletonList("players");
        int totalMobs = 1000;
        int waves = 10;
        int maxAlive = 150;
        long timeLimit = 1800;

        int minDistance = 16;
        int maxDistance = 32;
        double pauseBelowTps = 16;

        boolean sunproof = true;
        boolean blockDamage = false;
        boolean vanillaDrops = true;
        boolean shareByDamage = true;
        boolean keepInventory = true;
        boolean onlyPlayers = true;
        int glowLast = 5;
        /**
         * Starts as an ordered copy of Pure.WEAPONS; load may replace the whole set.
         */
        Set<String> weapons = new LinkedHashSet<>(Pure.WEAPONS);
        double perLevelPercent = 5;
        /**
         * A percentage that load holds between 0 and 100.
         */
        double deathPenalty = 10;
    }

    /**
     * One safe-zone size: a lower-cased id, a radius that load holds between 1 and 512, and a
     * display name that is null when the configured name is blank.
     */
    static final class Tier {
        final String id;
        final String name;
        final int radius;

        Tier(String id, int radius, String name) {
            this.id = id;
            this.radius = radius;
            this.name = name;
        }
    }

    /**
     * Seconds before an event that teleporting opens; never negative after load.
     */
    long teleportOpens = 600;
    boolean teleportReturn = true;

    String clanPlaceholder = "%ultimateteams_team_name%";
    final List<String> noClan = new ArrayList<>();
    double clanMinPoints = 20;

    boolean bossbar = true;
    boolean actionbar = true;

    String levelSource = "auto";
    double healthPerLevel = 8;
    double damagePerLevel = 5;
    int maxLevel = 50;

    int places = 3;
    int maxEnchantLevel = 10;
    boolean eventWeapons = true;
    int fadeSeconds = 30;
    boolean shulker = true;
    boolean fireworks = true;
    double participationMinPoints = 10;
    /** The worlds rewards are given in. */
    WorldRule rewardWorlds;

    boolean stones = true;
    boolean intrudersRemove = true;
    String edge = "event";
    /**
     * An RGB value packed into an int, filled from six hex digits in safe-zones.edge-color.
     */
    int edgeColor = 0x40FF73;
    Material stoneBlock = Material.LODESTONE;
    /**
     * Keyed by lower-cased tier id; load never leaves it empty.
     */
    final Map<String, Tier> tiers = new LinkedHashMap<>();
    int maxStones = 1;
    /**
     * A lower-cased tier id, or empty when none is configured.
     */
    String firstJoinStone = "";
    /**
     * Lower-cased rank id mapped to that rank's stone limit.
     */
    final Map<String, Integer> ranks = new LinkedHashMap<>();

    final List<String> onStart = new ArrayList<>();
    final List<String> onEnd = new ArrayList<>();

    boolean banner = true;

    boolean updatesCheck = true;
    boolean updatesDownload = true;

    boolean telemetry = true;

    /** Read the whole configuration. Bad values get a warning and the
     *  default instead. */
    static Settings load(ConfigurationSection c, Logger log) {
        // A new instance each call, so a reload never inherits values or list entries from an
        // earlier load.
        Settings s = new Settings();

        String lang = c.getString("language", "en").trim().toLowerCase(Locale.ROOT);
        s.language = lang.equals("es") ? "es" : "en";

        s.worlds = new WorldRule(WorldRule.mode(c.getString("worlds.mode", "except")),
                c.getStringList("worlds.list"));

        try {
            // Any RuntimeException from Schedule.zone is caught below and leaves zone at the
            // system default.
            s.zone = Schedule.zone(c.getString("schedule.timezone", "server"));
        } catch (RuntimeException e) {
            log.warning("config.yml: schedule.timezone " + c.getString("schedule.timezone")
                    + " is not a time zone (America/Argentina/Buenos_Aires); the server's own is used.");
        }
        s.minPlayers = Math.max(1, c.getInt("schedule.min-players", 2));
        s.lateStartMinutes = Math.max(0, c.getInt("schedule.late-start-minutes", 15));
        ConfigurationSection rules = c.getConfigurationSection("schedule.rules");
        if (rules != null) {
            for (String id : rules.getKeys(false)) {
                ConfigurationSection r = rules.getConfigurationSection(id);
                if (r == null) {
                    continue;
                }
                // A rule with a problem is still added after the warning, so the list mirrors the
                // configuration.
                Schedule.Rule rule = Schedule.parse(id, r.getValues(false));
                if (rule.problem != null) {
                    log.warning("config.yml: schedule.rules." + id + " " + rule.problem
                            + "; this rule never starts an event.");
                }
                s.rules.add(rule);
            }
        }

        s.announceDays = Math.max(0, c.getInt("announce.days-before", 6));
        // Pure.seconds gets 7200 as its fallback, and the max then enforces a five-minute floor.
        s.announceEvery = Math.max(300, Pure.seconds(c.get("announce.every"), 7200));
        s.announceOnJoin = c.getBoolean("announce.on-join", true);
        List<?> cd = c.getList("announce.countdown");
        // getList gives null when the key is absent; an empty list given on purpose stays empty
        // and yields no countdown. The default list becomes 3600, 900, 300 and 60 seconds, in that
        // order.
        if (cd == null) {
            cd = Arrays.asList("60m", "15m", "5m", "1m");
        }
        for (Object o : cd) {
            // The -1 fallback makes an unreadable entry fail the sec > 0 test, so it is dropped
            // rather than added.
            long sec = Pure.seconds(o, -1);
            if (sec > 0) {
                s.countdown.add(sec);
            }
        }
        s.noRepeat = Math.max(0, c.getInt("rotation.no-repeat", 3));

        Defaults d = s.defaults;
        List<String> where = Schedule.strings(c.get("defaults.where"));
        // An empty or missing where list keeps the single default "players".
        if (!where.isEmpty()) {
            d.where = where;
        }
        d.totalMobs = Math.max(1, c.getInt("defaults.total-mobs", 1000));
        d.waves = Math.max(1, c.getInt("defaults.waves", 10));
        d.maxAlive = Math.max(1, c.getInt("defaults.max-alive", 150));
        d.timeLimit = Math.max(60, Pure.seconds(c.get("defaults.time-limit"), 1800));
        d.minDistance = Math.max(4, c.getInt("defaults.spawn.min-distance", 16));
        // minDistance is already at least 4, so maxDistance is at least 5. For example, min 20
        // with max 10 gives max 21.
        d.maxDistance = Math.max(d.minDistance + 1, c.getInt("defaults.spawn.max-distance", 32));
        d.pauseBelowTps = c.getDouble("defaults.spawn.pause-below-tps", 16);
        d.sunproof = c.getBoolean("defaults.mobs.sunproof", true);
        d.blockDamage = c.getBoolean("defaults.mobs.block-damage", false);
        d.onlyPlayers = c.getBoolean("defaults.mobs.only-players", true);
        // Only the word "none", in any case, turns vanilla drops off; every other value keeps
        // them.
        d.vanillaDrops = !"none".equalsIgnoreCase(c.getString("defaults.mobs.drops", "vanilla"));
        d.glowLast = Math.max(0, c.getInt("defaults.mobs.glow-last", 5));
        d.weapons = Pure.weapons(c.getList("defaults.scoring.weapons"), d.weapons);
        d.shareByDamage = c.getBoolean("defaults.scoring.share-by-damage", true);
        d.perLevelPercent = Math.max(0, c.getDouble("defaults.scoring.per-level-percent", 5));
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        d.deathPenalty = Math.max(0, Math.min(100, c.getDouble("defaults.scoring.death-penalty", 10)));
        d.keepInventory = c.getBoolean("defaults.keep-inventory", true);

        s.teleportOpens = Math.max(0, Pure.seconds(c.get("teleport.opens-before"), 600));
        s.teleportReturn = c.getBoolean("teleport.return", true);

        s.clanPlaceholder = c.getString("clans.placeholder", "%ultimateteams_team_name%").trim();
        s.noClan.addAll(c.getStringList("clans.no-clan"));
        s.clanMinPoints = Math.max(0, c.getDouble("clans.min-points", 20));

        s.bossbar = c.getBoolean("display.bossbar", true);
        s.actionbar = c.getBoolean("display.actionbar", true);

        // Only trimmed and lower-cased here; the value itself is not checked against a list.
        s.levelSource = c.getString("levels.source", "auto").trim().toLowerCase(Locale.ROOT);
        s.healthPerLevel = Math.max(0, c.getDouble("levels.health-per-level", 8));
        s.damagePerLevel = Math.max(0, c.getDouble("levels.damage-per-level", 5));
        s.maxLevel = Math.max(1, c.getInt("levels.max-level", 50));

        // Held to 1..10, so 12 becomes 10 and 0 becomes 1.
        s.places = Math.max(1, Math.min(10, c.getInt("rewards.places", 3)));
        s.maxEnchantLevel = Math.max(1, Math.min(255, c.getInt("rewards.max-enchant-level", 10)));
        s.eventWeapons = c.getBoolean("rewards.event-weapons", true);
        // Read from the display section, but held to 0..600 seconds like the reward limits around
        // it.
        s.fadeSeconds = Math.max(0, Math.min(600, c.getInt("display.fade-seconds", 30)));
        s.shulker = c.getBoolean("rewards.shulker", true);
        s.participationMinPoints = Math.max(0, c.getDouble("rewards.participation-min-points", 10));
        s.rewardWorlds = new WorldRule(WorldRule.mode(c.getString("rewards.worlds.mode", "except")),
                c.getStringList("rewards.worlds.list"));
        s.fireworks = c.getBoolean("rewards.fireworks", true);

        s.stones = c.getBoolean("safe-zones.enabled", true);
        // matchMaterial gives null for an unknown name, and isBlock rejects item-only materials.
        // Either case keeps LODESTONE.
        Material block = Material.matchMaterial(c.getString("safe-zones.block", "LODESTONE"));
        if (block != null && block.isBlock()) {
            s.stoneBlock = block;
        } else {
            log.warning("config.yml: safe-zones.block " + c.getString("safe-zones.block")
                    + " is not a block; LODESTONE is used.");
        }
        ConfigurationSection tiers = c.getConfigurationSection("safe-zones.tiers");
        if (tiers != null) {
            for (String id : tiers.getKeys(false)) {
                // The radius defaults to 16 when a tier has none, then is held to 1..512.
                int radius = Math.max(1, Math.min(512, tiers.getInt(id + ".radius", 16)));
                String name = tiers.getString(id + ".name", "").trim();
                // Ids are lower-cased, so two tier keys that differ only in case share one entry,
                // and the later one's values win.
                s.tiers.put(id.toLowerCase(Locale.ROOT),
                        new Tier(id.toLowerCase(Locale.ROOT), radius, name.isEmpty() ? null : name));
            }
        }
        // The three built-in tiers apply only when no tier came from the configuration.
        if (s.tiers.isEmpty()) {
            s.tiers.put("small", new Tier("small", 16, null));
            s.tiers.put("medium", new Tier("medium", 32, null));
            s.tiers.put("large", new Tier("large", 64, null));
        }
        // This must be set before ranks are read, because each rank without max-stones inherits
        // this value.
        s.maxStones = Math.max(0, c.getInt("safe-zones.max-per-player", 1));
        s.firstJoinStone = c.getString("safe-zones.first-join", "").trim().toLowerCase(Locale.ROOT);
        // Anything but an explicit "ignore" removes intruders.
        s.intrudersRemove = !"ignore".equalsIgnoreCase(c.getString("safe-zones.intruders", "remove"));
        // A YAML false reads as never.
        String edge = String.valueOf(c.get("safe-zones.edge", "event")).trim().toLowerCase(Locale.ROOT);
        if (edge.equals("false")) {
            edge = "never";
        }
        // An unknown word falls back to "event" with a warning, just like a missing key.
        if (!edge.equals("event") && !edge.equals("always") && !edge.equals("never")) {
            log.warning("config.yml: safe-zones.edge " + c.get("safe-zones.edge")
                    + " is not event, always or never; event is used.");
            edge = "event";
        }
        s.edge = edge;
        String colour = c.getString("safe-zones.edge-color", "#40FF73").trim();
        try {
            // The pattern allows at most six hex digits, so parseInt cannot overflow. Throwing
            // here sends a bad value to the same warning as a parse failure.
            if (!colour.matches("#?[0-9a-fA-F]{6}")) {
                throw new NumberFormatException();
            }
            // The leading # is dropped before parsing; "#40FF73" gives 0x40FF73, which is 4259699.
            s.edgeColor = Integer.parseInt(colour.startsWith("#") ? colour.substring(1) : colour, 16);
        } catch (NumberFormatException e) {
            log.warning("config.yml: safe-zones.edge-color " + colour
                    + " is not a colour like \"#40FF73\"; that green is used.");
        }

        ConfigurationSection ranks = c.getConfigurationSection("ranks");
        if (ranks != null) {
            for (String id : ranks.getKeys(false)) {
                // A rank missing max-stones gets s.maxStones, and a negative limit becomes 0.
                s.ranks.put(id.toLowerCase(Locale.ROOT), Math.max(0, ranks.getInt(id + ".max-stones", s.maxStones)));
            }
        }

        s.onStart.addAll(c.getStringList("commands.on-start"));
        s.onEnd.addAll(c.getStringList("commands.on-end"));

        s.banner = c.getBoolean("banner", true);

        s.updatesCheck = c.getBoolean("updates.check", true);
        s.updatesDownload = c.getBoolean("updates.download", true);

        s.telemetry = c.getBoolean("telemetry.enabled", true);

        return s;
    }
}
