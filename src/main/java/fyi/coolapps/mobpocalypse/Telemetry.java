/*
 * Sends a periodic anonymous usage report to an HTTPS endpoint, or to an HTTP one on loopback,
 * under a random installation id kept in identity.properties. The constructor loads or creates
 * that id and seeds the seen-players map. setEnabled then starts a main-thread timer whose tick
 * builds the JSON payload and hands it to an asynchronous send. send posts the payload and records
 * the outcome in last, which a command reads. Join events fill the seen map, and each report
 * prunes it down to a count of players seen in the past day.
 */
package fyi.coolapps.mobpocalypse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/** Anonymous usage statistics: a short report about a minute after start and
    then once an hour (plugin, server, Minecraft and Java versions, operating
    system, port, player counts, language and license tier) under a random
    identifier. No player name, no player UUID, no IP. */
final class Telemetry implements Listener {

    /**
     * The schema number goes first in every report.
     */
    static final int SCHEMA = 1;
    static final String PLUGIN = "mobpocalypse";
    /** Used unless the mobpocalypse.telemetryUrl system property sets another. */
    static final String DEFAULT_ENDPOINT = "https://stats.example/api/telemetry";
    /** A minute after start, then once an hour. */
    static final long FIRST_DELAY_TICKS = 20L * 60;
    /**
     * At 20 ticks a second, the first report comes after 1200 ticks (one minute) and later ones
     * every 72000 ticks (one hour).
     */
    static final long INTERVAL_TICKS = 20L * 60 * 60;
    static final long DAY_MILLIS = 86_400_000L;

    /** The fields of the report, in the order they are sent. */
    static final List<String> FIELDS = Collections.unmodifiableList(Arrays.asList(
            "schema", "id", "plugin", "plugin_version", "server_software",
            "minecraft_version", "java_version", "os_name", "os_arch", "server_port",
            "players_online", "players_max", "players_24h", "language",
            "license_tier", "license_provider", "license_key_id", "uptime_minutes"));

    private final Mobpocalypse plugin;
    /**
     * Null when the system property names an endpoint that endpoint(raw) rejects; setEnabled then
     * never schedules a report.
     */
    private final URI endpoint;

    /**
     * DELIVERED means a 2xx reply, REFUSED any other status, NETWORK an IOException, and SKIPPED
     * that building the payload threw.
     */
    enum Result { DELIVERED, REFUSED, NETWORK, SKIPPED }

    /** How the last report went, for /mobpocalypse telemetry. */
    static final class Last {
        final long at;
        final Result result;
        /**
         * The HTTP status, or 0 when no reply was read (NETWORK or SKIPPED).
         */
        final int status;
        /** The body that was sent; empty when the report was skipped. */
        final String json;

        Last(long at, Result result, int status, String json) {
            this.at = at;
            this.result = result;
            this.status = status;
            this.json = json;
        }
    }

    /** The random identity of this installation, kept in identity.properties. */
    private final Properties identity = new Properties();
    private final File identityFile;
    /** When each player was last seen joining; only the count is sent. */
    private final Map<UUID, Long> seen = new ConcurrentHashMap<>();

    /**
     * Non-null exactly while the timer is scheduled; running() and setEnabled both rely on this.
     */
    private BukkitTask task;
    /**
     * Wall-clock millis of the next expected report, or 0 when stopped; the values assume the
     * server runs at full tick rate.
     */
    private long nextAt;
    /**
     * Volatile because send writes it on an async thread while the command reads it on another.
     */
    private volatile Last last;

    Telemetry(Mobpocalypse plugin, File dataFolder) {
        this.plugin = plugin;
        endpoint = endpoint(System.getProperty("mobpocalypse.telemetryUrl", DEFAULT_ENDPOINT));
        identityFile = new File(dataFolder, "identity.properties");
        // A missing or unreadable file leaves identity empty, and the check below then creates a
        // fresh id.
        if (identityFile.exists()) {
            try (InputStream in = new FileInputStream(identityFile)) {
                identity.load(in);
            } catch (IOException ignored) {
            }
        }
        // Only lower-case canonical UUID text is accepted. UUID.toString produces that form, so a
        // generated id passes on the next start.
        if (!UUID_TEXT.matcher(identity.getProperty("telemetry-id", "")).matches()) {
            identity.setProperty("telemetry-id", UUID.randomUUID().toString());
            saveIdentity();
        }
        long now = System.currentTimeMillis();
        // Seeding with everyone already online counts them even when the plugin is enabled
        // mid-session.
        for (Player p : Bukkit.getOnlinePlayers()) {
            seen.put(p.getUniqueId(), now);
        }
    }

    private static final Pattern UUID_TEXT = Pattern
            .compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /** The endpoint if it is https, or http to loopback, and carries no user
        info, query or fragment; otherwise null. */
    static URI endpoint(String raw) {
        try {
            URI u = new URI(raw == null ? "" : raw.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            // Rejects, for example, a URI with user@ before the host, a ?query or a #fragment. A
            // relative or opaque URI has no host and is rejected too.
            if (host.isEmpty() || u.getRawUserInfo() != null || u.getRawQuery() != null
                    || u.getRawFragment() != null) {
                return null;
            }
            // URI.getHost returns an IPv6 literal with its brackets, hence "[::1]".
            boolean loopback = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]");
            return scheme.equals("https") || (scheme.equals("http") && loopback) ? u : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void saveIdentity() {
        try {
            // The result of mkdirs is ignored; if the folder is still missing, opening the stream
            // throws and the warning below is logged.
            identityFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(identityFile)) {
                identity.store(out, "Mobpocalypse: random identifiers of this installation. "
                        + "telemetry-id names the usage report; quote it to have its data deleted.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save identity.properties: " + e.getMessage());
        }
    }

    String id() {
        return identity.getProperty("telemetry-id");
    }

    URI endpoint() {
        return endpoint;
    }

    boolean running() {
        return task != null;
    }

    long nextAt() {
        return nextAt;
    }

    Last last() {
        return last;
    }

    /** Start or stop the reports, and on the first start log once what is
        sent and how to turn it off. */
    void setEnabled(boolean on) {
        // Turning off, or having no usable endpoint, always cancels any running timer.
        if (!on || endpoint == null) {
            // Without a usable endpoint nothing is sent.
            stop();
            return;
        }
        // Calling again while running changes nothing, so a reload does not stack a second timer.
        if (task != null) {
            return;
        }
        // The notice flag is saved in identity.properties, so the message is logged once per
        // installation rather than once per start.
        if (!"true".equals(identity.getProperty("telemetry-notice-shown"))) {
            plugin.getLogger().info("Anonymous usage statistics are on: about a minute after start and then once "
                    + "an hour this server sends " + endpoint.getHost() + " a short report (plugin, server, "
                    + "Minecraft and Java versions, player counts, the license tier), never player names, UUIDs "
                    + "or IPs. /mobpocalypse telemetry shows it. To turn it off, set telemetry.enabled to false "
                    + "in config.yml and run /mobpocalypse reload.");
            identity.setProperty("telemetry-notice-shown", "true");
            saveIdentity();
        }
        // Matches FIRST_DELAY_TICKS at 20 ticks a second.
        nextAt = System.currentTimeMillis() + 60_000L;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, FIRST_DELAY_TICKS, INTERVAL_TICKS);
    }

    void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
        nextAt = 0L;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        seen.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    /** How many players were seen in the last day; older entries are dropped. */
    int players24h(long now) {
        // ConcurrentHashMap iterators allow remove during the walk, so stale entries are pruned as
        // they are counted.
        int n = 0;
        Iterator<Long> it = seen.values().iterator();
        while (it.hasNext()) {
            // For example, a join 25 hours ago is 90,000,000 ms old, which is at least 86,400,000,
            // so it is dropped.
            if (now - it.next() >= DAY_MILLIS) {
                it.remove();
            } else {
                n++;
            }
        }
        return n;
    }

    /** Builds the report on the main thread and sends it asynchronously. */
    private void tick() {
        // Set before the payload is built, so even a skipped report moves the next time forward.
        nextAt = System.currentTimeMillis() + 3_600_000L;
        final String json;
        try {
            // The payload reads server and player state, so it is built here in the scheduled
            // task; only the network call moves off this thread.
            json = payload();
        } catch (RuntimeException e) {
            // Skipped until the next report.
            last = new Last(System.currentTimeMillis(), Result.SKIPPED, 0, "");
            return;
        }
        // The body is fixed before the hand-off, so the async task never touches server state.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> send(json));
    }

    /** The whole report as JSON. */
    String payload() {
        Server s = Bukkit.getServer();
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("schema", SCHEMA);
        o.put("id", id());
        o.put("plugin", PLUGIN);
        o.put("plugin_version", "0.1.0");
        o.put("server_software", text(serverSoftware(s)));
        o.put("minecraft_version", text(minecraftVersion(Bukkit.getBukkitVersion())));
        o.put("java_version", text(System.getProperty("java.version", "")));
        o.put("os_name", text(System.getProperty("os.name", "")));
        o.put("os_arch", text(System.getProperty("os.arch", "")));
        // Negative values from the server are reported as 0.
        o.put("server_port", Math.max(0, s.getPort()));
        o.put("players_online", Bukkit.getOnlinePlayers().size());
        o.put("players_max", Math.max(0, s.getMaxPlayers()));
        o.put("players_24h", players24h(System.currentTimeMillis()));
        o.put("language", plugin.language());
        String tier = plugin.licenseTier();
        o.put("license_tier", tier);
        // A "free" tier reports provider "none"; every other tier reports the one fixed provider
        // string.
        o.put("license_provider", tier.equals("free") ? "none" : "polar");
        // Always null, which json writes as a bare null.
        o.put("license_key_id", null);
        // JVM uptime in whole minutes, rounded down, so 125,000 ms gives 2.
        o.put("uptime_minutes", ManagementFactory.getRuntimeMXBean().getUptime() / 60_000L);
        return json(o);
    }

    private void send(String json) {
        int status = 0;
        Result result;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(endpoint.toString()).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "Mobpocalypse/0.1.0 (stats.example)");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode uses the UTF-8 byte count, not the character count, so non-ASCII
            // text still gets the right length.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            // Blocks until the status arrives, bounded by the read timeout set above.
            status = c.getResponseCode();
            // Anything outside 2xx counts as refused.
            result = status / 100 == 2 ? Result.DELIVERED : Result.REFUSED;
        } catch (IOException e) {
            result = Result.NETWORK;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        // The body is recorded for every outcome, so the command shows what was attempted even
        // when sending failed.
        last = new Last(System.currentTimeMillis(), result, status, json);
    }

    /** The server's name, reported as Spigot when it calls itself CraftBukkit
        or nothing and Spigot's classes are present. */
    static String serverSoftware(Server s) {
        String name;
        try {
            name = s.getName();
        } catch (RuntimeException e) {
            name = null;
        }
        String n = name == null ? "" : name.trim();
        boolean spigot;
        try {
            // Passing false only checks that the class is present, without running its static
            // initialiser.
            Class.forName("org.spigotmc.SpigotConfig", false, s.getClass().getClassLoader());
            spigot = true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            spigot = false;
        }
        // With an empty name, presence of the Spigot class alone decides between "Spigot" and "".
        if (n.isEmpty()) {
            return spigot ? "Spigot" : "";
        }
        if (n.equalsIgnoreCase("CraftBukkit") && spigot) {
            return "Spigot";
        }
        // Any other non-empty name, CraftBukkit without the Spigot class included, is returned
        // trimmed as is.
        return n;
    }

    /** The part of the Bukkit version before the first dash. */
    static String minecraftVersion(String bukkitVersion) {
        if (bukkitVersion == null) {
            return "";
        }
        int dash = bukkitVersion.indexOf('-');
        // For example, "x.y-z" gives "x.y". With no dash, or a dash in first place, the whole
        // string is returned.
        return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
    }

    /** Trimmed, without control characters, and at most 64 characters long. */
    static String text(String s) {
        StringBuilder b = new StringBuilder();
        String t = s == null ? "" : s.trim();
        // The 64 limit counts kept characters, so skipped control characters do not use it up;
        // longer text is cut.
        for (int i = 0; i < t.length() && b.length() < 64; i++) {
            char c = t.charAt(i);
            if (!Character.isISOControl(c)) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** The map as a JSON object in its own order: numbers and booleans
        unquoted, null as null, everything else as a string. */
    static String json(Map<String, Object> o) {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!first) {
                b.append(',');
            }
            first = false;
            quote(b, e.getKey()).append(':');
            Object v = e.getValue();
            if (v == null) {
                b.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(b, String.valueOf(v));
            }
        }
        return b.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only quote and backslash get a backslash escape; other printable characters,
            // non-ASCII included, are written as they are.
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < ' ') {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"');
    }
}
