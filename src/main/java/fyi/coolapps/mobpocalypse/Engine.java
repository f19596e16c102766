package fyi.coolapps.mobpocalypse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * The core: it decides when the next event is and announces it, it starts
 * and stops events, it teleports players and it runs the reward commands.
 */
final class Engine {

    /** Events that come with the plugin: the first time they are copied
     *  to the events/ folder in the language of config.yml. */
    static final String[] PRESETS = { "zombie-horde", "robin-hood", "monster-mash",
            "spider-nest", "creeper-rain", "nether-breach", "illager-raid", "drowned-tide",
            "witching-hour", "warden-siege" };

    private final Mobpocalypse plugin;
    /**
     * One generator serves both the weighted event pick and the place draw.
     */
    private final Random random = new Random();

    /**
     * Keyed by the lowercased file name without .yml. Being a TreeMap, usable(), byKey() and the
     * weight pool all walk events in id order. Files that failed to parse are absent, while files
     * with a problem are present but never usable.
     */
    private final Map<String, EventDef> events = new TreeMap<>();

    /**
     * Holds the countdown steps, in seconds, already broadcast. It is cleared when saidFor no
     * longer matches next.at, so each planned instant gets a fresh countdown.
     */
    private final Set<Long> said = new HashSet<>();      // countdown steps said for the current next event
    /**
     * Stores, per player, the millisecond time of the last remind(), used to skip reminders closer
     * than a minute apart.
     */
    private final Map<UUID, Long> reminded = new HashMap<>();
    private long saidFor;                                 // at of the next event we are saying the countdown for
    private long waitingFor;                             // at of a due event that was postponed (lateStartMinutes); logged once

    /**
     * The running event, or null. start() and resume() set it, and finished() and shutdown() clear
     * it.
     */
    private EventRun run;
    /**
     * Counts the calls of tick(), one a second. Its remainders spread sweeping and re-planning out
     * over time.
     */
    private int ticks;

    Engine(Mobpocalypse plugin) {
        this.plugin = plugin;
    }

    EventRun run() {
        return run;
    }

    Map<String, EventDef> events() {
        return events;
    }

    /** Load events/*.yml. The presets are written the first time. */
    void loadEvents() {
        File dir = new File(plugin.getDataFolder(), "events");
        // mkdirs() only succeeds when the folder did not exist, so presets are copied on the first
        // run only. An existing folder goes through follow() instead, to track a language change.
        if (!dir.isDirectory() && dir.mkdirs()) {
            // The presets come in the language of config.yml.
            String lang = plugin.settings().language;
            for (String id : PRESETS) {
                // Files.copy without options fails when the target exists, which ends in the
                // warning below. A preset missing for that language is skipped without a message.
                try (InputStream in = plugin.getResource("events/" + lang + "/" + id + ".yml")) {
                    if (in != null) Files.copy(in, new File(dir, id + ".yml").toPath());
                } catch (IOException e) {
                    plugin.getLogger().warning("events/" + id + ".yml could not be written: " + e.getMessage());
                }
            }
        } else {
            follow(dir);
        }
        // Cleared here so that a reload drops events whose files were deleted.
        events.clear();
        File[] files = dir.listFiles();
        // listFiles() is null when the folder could not be read or created, which leaves no events
        // at all.
        if (files == null) return;
        for (File f : files) {
            String n = f.getName();
            // Only regular files ending in .yml, matched case-insensitively, are read. Subfolders
            // and other files are ignored.
            if (!f.isFile() || !n.toLowerCase(Locale.ROOT).endsWith(".yml")) continue;
            // The id drops the last four characters and is lowercased, so Zombie-Horde.YML becomes
            // zombie-horde.
            String id = n.substring(0, n.length() - 4).toLowerCase(Locale.ROOT);
            YamlConfiguration y = new YamlConfiguration();
            try {
                y.load(f);
            } catch (IOException | InvalidConfigurationException e) {
                // The file exists and does not load: do not throw a stack trace,
                // say which event it is. It is left out of the rotation.
                String why = String.valueOf(e.getMessage()).trim();
                // Only the first line of the parser message is logged. The cut > 0 test keeps
                // whole a message that begins with a newline.
                int cut = why.indexOf('\n');
                plugin.getLogger().severe("events/" + n + " could not be read and is left out: "
                        + (cut > 0 ? why.substring(0, cut) : why));
                continue;
            }
            EventDef def = EventDef.load(id, y, plugin.settings().defaults, plugin.getLogger());
            // An event with a problem is still stored in events, but usable() rejects it, so it
            // never enters the rotation.
            if (def.problem != null)
                plugin.getLogger().info("events/" + n + " " + def.problem + ": it is left out.");
            events.put(id, def);
        }
    }

    /** A language change reaches events that nobody has touched.
     *  A .yml identical to the preset of the other language is not an edit:
     *  it is written again in the current language. */
    private void follow(File dir) {
        String lang = plugin.settings().language;
        // Only two languages are compared: any language other than es is checked against the es
        // presets, and es against the en ones.
        String other = lang.equals("es") ? "en" : "es";
        int n = 0;
        for (String id : PRESETS) {
            File f = new File(dir, id + ".yml");
            if (!f.isFile()) continue;
            try (InputStream was = plugin.getResource("events/" + other + "/" + id + ".yml");
                 InputStream now = plugin.getResource("events/" + lang + "/" + id + ".yml")) {
                // Both language copies of the preset must exist, or the file is left as it is.
                if (was == null || now == null) continue;
                // This is an exact byte comparison, so any change at all, even whitespace, keeps
                // the file untouched.
                if (!Arrays.equals(Files.readAllBytes(f.toPath()), bytes(was))) continue;
                Files.write(f.toPath(), bytes(now));
                n++;
            } catch (IOException e) {
                plugin.getLogger().warning("events/" + id + ".yml could not be written in the language of config.yml: "
                        + e.getMessage());
            }
        }
        if (n > 0) plugin.getLogger().info(n + " events of events/ that nobody had edited were written again"
                + " in the language of config.yml (" + lang + ").");
    }

    /**
     * Reads the stream to its end into a byte array. The caller's try-with-resources closes the
     * stream.
     */
    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Is it playable on this license: enabled, valid and free or Pro. */
    boolean usable(EventDef def) {
        // A null, disabled or broken definition is never playable, whatever the license.
        if (def == null || !def.enabled || def.problem != null) return false;
        // Without pro(), only ids in EventDef.FREE can play, and never a boss event.
        return plugin.pro() || (EventDef.FREE.contains(def.id) && !def.boss);
    }

    List<EventDef> usable() {
        List<EventDef> out = new ArrayList<>();
        for (EventDef def : events.values())
            if (usable(def)) out.add(def);
        return out;
    }

    EventDef byKey(String key) {
        // Matches the event key case-insensitively. If two events share a key, the lowest id wins,
        // following the TreeMap order.
        for (EventDef def : events.values())
            if (def.key.equalsIgnoreCase(key)) return def;
        return null;
    }

    /** Does the place still exist. */
    boolean placeOk(String place) {
        // Prefixes are matched on the lowercased text, but a world name keeps its case. So "
        // world:Survival " looks up Bukkit.getWorld("Survival"), while arena names are looked up
        // lowercased.
        String p = place.trim().toLowerCase(Locale.ROOT);
        // The players place needs no world and is allowed without pro(). Every other place
        // requires pro().
        if (p.equals("players")) return true;
        if (!plugin.pro()) return false;
        if (p.startsWith("arena:")) {
            Data.Arena a = plugin.data().arenas.get(p.substring(6));
            // An arena counts only while its world is loaded.
            return a != null && Bukkit.getWorld(a.world) != null;
        }
        if (p.startsWith("world:")) return Bukkit.getWorld(place.trim().substring(6)) != null;
        // Any other prefix is never a valid place.
        return false;
    }

    /** Draws a place among those an event may be played. */
    private String drawPlace(EventDef def) {
        List<String> ok = new ArrayList<>();
        // Valid places are normalised the way placeOk() reads them: a world: place keeps the world
        // name's case, and everything else is lowercased.
        for (String p : def.where)
            if (placeOk(p)) ok.add(p.trim().startsWith("world:") ? "world:" + p.trim().substring(6)
                    : p.trim().toLowerCase(Locale.ROOT));
        // With no valid place the event falls back to the players, so a draw never fails for lack
        // of a place.
        return ok.isEmpty() ? "players" : ok.get(random.nextInt(ok.size()));
    }

    /** Plans the next event in the rules that apply to this server. */
    void plan() {
        plan(false);
    }

    /** Plans it again. With keep, the event already planned does not move if it
     *  is still due, comes from the same rule at the same instant and is still
     *  allowed, no-repeat included: re-planning must not postpone an event nor
     *  interrupt its countdown. */
    void plan(boolean keep) {
        Data.Next next = plugin.data().next;
        // The previous plan is copied before next is cleared, so keep mode can restore it.
        long hadAt = next.at;                  // the previous plan, to keep it if it still holds
        String hadRule = next.rule;
        String hadEvent = next.event;
        String hadPlace = next.place;

        // In keep mode, a plan that is already due is left alone before anything is cleared. The
        // late-start wait in tick() then decides what happens to it.
        if (keep && hadAt != 0L && hadAt <= System.currentTimeMillis()) return;  // it is not re-planned while it is due

        // Cleared first, so every early return below leaves nothing planned.
        next.at = 0;
        next.event = "";

        Settings s = plugin.settings();
        ZonedDateTime now = ZonedDateTime.now(s.zone);
        ZonedDateTime best = null;
        Schedule.Rule bestRule = null;
        int n = 0;
        for (Schedule.Rule r : s.rules) {
            // n++ > 0 is false only for the first rule, so without pro() the loop breaks on the
            // second rule.
            if (!plugin.pro() && n++ > 0) break;  // free: only the first rule
            // Each rule gives its next instant after now in the configured zone, and null means it
            // has none. The earliest instant wins, and on a tie the first rule listed keeps it.
            ZonedDateTime t = r.next(now);
            if (t != null && (best == null || t.isBefore(best))) {
                best = t;
                bestRule = r;
            }
        }
        plugin.data().touch();
        // If no rule fires, nothing is planned, and tick() retries every 30 seconds.
        if (best == null) return;

        // Still the same: same instant, same rule and the event still allowed.
        if (keep && hadAt == best.toInstant().toEpochMilli() && bestRule.id.equals(hadRule)) {
            EventDef had = events.get(hadEvent);
            boolean itsPlace = false, anyPlace = false;
            if (had != null) for (String w : had.where) {
                if (w.trim().equalsIgnoreCase(hadPlace)) itsPlace = true;
                if (placeOk(w)) anyPlace = true;
            }
            // With none of its places available the event falls back to the players.
            if (!anyPlace && hadPlace.equals("players")) itsPlace = true;
            // The kept event must still be usable and allowed by the rule's list (an empty list
            // allows any). Its place must also still be listed and valid, and like a fresh draw
            // it must be outside the no-repeat window (an event played by hand is drawn again).
            if (usable(had) && (bestRule.events.isEmpty() || bestRule.events.contains(had.id))
                    && itsPlace && placeOk(hadPlace)
                    && !Pure.last(plugin.data().history, s.noRepeat).contains(hadEvent)) {
                next.at = hadAt;
                next.rule = hadRule;
                next.event = hadEvent;
                next.place = hadPlace;
                // Clan mode needs the rule flag, pro() and the placeholders hook all at once.
                next.clans = bestRule.clans && plugin.pro() && plugin.hooks().placeholders();
                return;
            }
        }

        // The pool of the rule; if it ends empty the rule covers everything.
        Map<String, Integer> w = new LinkedHashMap<>();
        for (EventDef def : usable()) {
            if (!bestRule.events.isEmpty() && !bestRule.events.contains(def.id)) continue;
            // Weights below 1 become 1, so an event with weight 0 or less can still be drawn.
            w.put(def.id, Math.max(1, def.weight));
        }
        // If the rule names only events that are unusable here, the pool falls back to every
        // usable event instead of planning nothing.
        if (w.isEmpty()) {
            for (EventDef def : usable()) w.put(def.id, Math.max(1, def.weight));
        }
        // Pure.pick receives the weights, the play history and noRepeat. A null result leaves
        // nothing planned.
        String id = Pure.pick(w, plugin.data().history, s.noRepeat, random);
        if (id == null) return;

        next.at = best.toInstant().toEpochMilli();
        next.rule = bestRule.id;
        next.event = id;
        next.place = drawPlace(events.get(id));
        next.clans = bestRule.clans && plugin.pro() && plugin.hooks().placeholders();
        // A freshly drawn plan starts its countdown steps from scratch.
        said.clear();
    }

    /** The planned event, or null if nothing is planned. */
    EventDef nextEvent() {
        Data.Next next = plugin.data().next;
        // An at of 0 means nothing is planned. An id that no longer loads also yields null.
        return next.at > 0 ? events.get(next.event) : null;
    }

    // ---------- the heartbeat (once a second) ----------

    void tick() {
        ticks++;
        // Called once a second, remainder 10 runs sweep() once every 20 seconds.
        if (ticks % 20 == 10) plugin.sweep();   // every 20 seconds
        // While an event runs, scheduling, countdowns and reminders all pause, and only the run is
        // ticked.
        if (run != null) {
            run.tick();
            return;
        }
        Data.Next next = plugin.data().next;
        // A missing, unusable or misplaced plan is re-planned: at once if one was set, otherwise
        // only every 30 seconds.
        if (next.at == 0 || !usable(events.get(next.event)) || !placeOk(next.place)) {
            if (ticks % 30 == 1 || next.at != 0) plan();
            // If still nothing is planned, it waits for a later second.
            if (next.at == 0) return;
        }

        long now = System.currentTimeMillis();
        long until = next.at - now;
        Settings s = plugin.settings();
        EventDef def = events.get(next.event);

        if (until <= 0) { // it is time (or it was missed at startup: the late-start window remains)
            // For example, with lateStartMinutes 5 the event counts as late once it is more than
            // 302000 ms past due, which is five minutes plus two seconds.
            boolean late = until < -(s.lateStartMinutes * 60000L) - 2000L;
            int online = 0;
            // Players for whom Mobpocalypse.npc() is true do not count toward minPlayers.
            for (Player p : Bukkit.getOnlinePlayers()) if (!Mobpocalypse.npc(p)) online++;

            // Within the window and with enough players, it starts. start() then clears next.at,
            // since the plan is due.
            if (!late && online >= s.minPlayers) {
                start(def, next.place, next.clans);
                return;
            }
            // With lateStartMinutes 0, a due event that lacks players is skipped at once.
            if (!late && s.lateStartMinutes != 0) {
                // Not enough players yet: wait for them, but only during
                // lateStartMinutes. One line the first time it is postponed,
                // never every second.
                if (waitingFor != next.at) {
                    waitingFor = next.at;
                    plugin.getLogger().info(ChatColor.stripColor(Compat.color(def.name))
                            + " is due: it starts when " + s.minPlayers
                            + " players are online, within " + s.lateStartMinutes + " minutes.");
                }
                return;
            }
            plugin.getLogger().info(ChatColor.stripColor(Compat.color(def.name))
                    + " was skipped: at its time" + (s.lateStartMinutes > 0
                    ? " and for " + s.lateStartMinutes + " minutes after" : "")
                    + " the server was off or had fewer than " + s.minPlayers
                    + " players online (schedule.min-players).");
            // plan() clears next.at and draws again. Because keep is false, the missed event is
            // not retried.
            plan();
            return;
        }

        // Due events are handled above, before this check. Countdowns and reminders are only sent
        // when someone is online.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;

        // Countdown steps, from the configuration.
        if (saidFor != next.at) {
            // A new planned instant resets the steps already said, so each plan gets its own
            // countdown.
            saidFor = next.at;
            said.clear();
        }
        for (Long c : s.countdown) {
            // Each step c, in seconds, fires once during the minute before it. For c = 300 that is
            // while until is in (240000, 300000] ms. said.add() is false for a step already said,
            // and at most one step is said per tick.
            if (until <= c * 1000L && until > c * 1000L - 60000L && said.add(c)) {
                plugin.broadcast(plugin.messages().line("announce.countdown",
                        "event", Compat.color(def.name), "time", span(c)));
                // Countdown broadcasts include the where line but not the rules link.
                for (Player p : Bukkit.getOnlinePlayers()) how(p, def, next.place, false);
                return;
            }
        }

        // Periodic reminder within the advance-notice window.
        long window = s.announceDays * 86400000L;
        // For example, announceDays 2 and announceEvery 3600 remind everyone at most once an hour,
        // starting two days before the event.
        if (until <= window && now - plugin.data().lastReminder >= s.announceEvery * 1000L) {
            plugin.data().lastReminder = now;
            plugin.data().touch();
            // remind() still skips anyone it reminded in the last minute.
            for (Player p : Bukkit.getOnlinePlayers()) remind(p);
        }
    }

    // ---------- announcements ----------

    private String span(long seconds) {
        Messages m = plugin.messages();
        // Whole hours come first, then whole minutes. So 7200 gives time.hours with n 2, 60 gives
        // time.minute, and 90 falls through to time.seconds with n 90.
        if (seconds % 3600 == 0) return m.raw(seconds == 3600 ? "time.hour" : "time.hours", "n", seconds / 3600);
        if (seconds % 60 == 0) return m.raw(seconds == 60 ? "time.minute" : "time.minutes", "n", seconds / 60);
        return m.raw("time.seconds", "n", seconds);
    }

    /** "Saturday 16:00", with words according to distance. */
    String when(long at) {
        Settings s = plugin.settings();
        ZonedDateTime z = Instant.ofEpochMilli(at).atZone(s.zone);
        // Weekday and month names are in Spanish for es and in English for any other language.
        Locale locale = s.language.equals("es") ? new Locale("es") : Locale.ENGLISH;
        LocalDate today = LocalDate.now(s.zone);
        String time = z.format(DateTimeFormatter.ofPattern("HH:mm"));
        // Days are counted as calendar days in the configured zone, so 00:30 is tomorrow even when
        // it is only minutes away.
        long days = ChronoUnit.DAYS.between(today, z.toLocalDate());
        String day;
        // A difference of 0 or 1 uses the message words. Under a week it shows the weekday name,
        // otherwise the day number and short month.
        if (days == 0) day = plugin.messages().raw("time.today");
        else if (days == 1) day = plugin.messages().raw("time.tomorrow");
        else if (days < 7) day = z.format(DateTimeFormatter.ofPattern("EEEE", locale));
        else day = z.format(DateTimeFormatter.ofPattern("d MMM", locale));
        // The first letter is capitalised, since locale day and month names can come out
        // lowercase.
        if (!day.isEmpty()) day = Character.toUpperCase(day.charAt(0)) + day.substring(1);
        return day + " " + time;
    }

    /** Name of a place for the announcements. */
    String placeName(String place) {
        // The arena: and world: prefixes are stripped. Any other place, players included, reads as
        // the place.everywhere message.
        if (place.startsWith("arena:")) return place.substring(6);
        if (place.startsWith("world:")) return place.substring(6);
        return plugin.messages().raw("place.everywhere");
    }

    /** Reminds a player when and where the next event is. */
    void remind(Player p) {
        Data.Next next = plugin.data().next;
        EventDef def = nextEvent();
        if (def == null) return;
        long now = System.currentTimeMillis();
        Long last = reminded.get(p.getUniqueId());
        // A per-player throttle: a second reminder within 60000 ms of the last is dropped.
        if (last != null && now - last < 60000L) return; // reminded less than a minute ago
        reminded.put(p.getUniqueId(), now);

        Messages m = plugin.messages();
        // The clans variant of the line is used when the plan runs by clans.
        p.sendMessage(m.line(next.clans ? "announce.when-clans" : "announce.when",
                "when", when(next.at), "event", Compat.color(def.name)));
        // Reminders also carry the clickable rules line.
        how(p, def, next.place, true);
    }

    /** The lines of the announcements that say where to go, and optionally the rules. */
    private void how(Player p, EventDef def, String place, boolean rules) {
        Messages m = plugin.messages();
        // The players place has nowhere to go, so its line is plain text. Other places get a line
        // that runs /mobpocalypse tp when clicked.
        if (place.equals("players")) {
            send(p, m.line("announce.where-everywhere"), null);
        } else {
            send(p, m.line("announce.where-go", "place", placeName(place), "key", def.key), "/mobpocalypse tp");
        }
        if (rules) send(p, m.line("announce.rules"), "/mobpocalypse rules");
    }

    private static void send(Player p, String line, String command) {
        // Empty lines are dropped rather than sent as blank chat.
        if (line.isEmpty()) return;
        if (command == null) {
            p.sendMessage(line);
            return;
        }
        // Legacy colour codes are turned into components, so the click action can be attached
        // while keeping the colours.
        TextComponent text = new TextComponent(TextComponent.fromLegacyText(line));
        text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        p.spigot().sendMessage(text);
    }

    // ---------- starting / stopping ----------

    /**
     * Starts an event. Returns null if it starts, or the key of the message of the reason.
     * clans equal false forces an individual event even if the rule launches it by clans.
     */
    String start(EventDef def, String place, boolean clans) {
        // The checks run in order, and the message key of the first one that fails is returned:
        // already running, not usable, place gone, clans not possible.
        if (run != null) return "start.already";
        if (!usable(def)) return "start.cant";
        if (!placeOk(place)) return "start.no-place";
        // Clans needs pro() and the placeholders hook. Passing false runs an individual event
        // anyway.
        if (clans && (!plugin.pro() || !plugin.hooks().placeholders())) return "start.no-clans";

        plugin.sweep();     // the mobs of the previous one cannot run into this one
        plugin.zones().prune();
        // World names keep their case for Bukkit.getWorld(), while arena and players places are
        // lowercased.
        run = new EventRun(plugin, def,
                place.startsWith("world:") ? place : place.toLowerCase(Locale.ROOT),
                clans);
        run.start();

        // Everyone online gets the where line and the rules link, using the place the run stored.
        for (Player p : Bukkit.getOnlinePlayers()) how(p, def, run.place, true);

        if (plugin.pro()) {
            // On-start commands run as console only with pro(), with {event} replaced by the
            // colourless event name.
            for (String command : plugin.settings().onStart)
                console(command.replace("{event}", ChatColor.stripColor(Compat.color(def.name))));
        }
        // The planned event is due now: clear it, it is planned again when this one ends.
        Data.Next next = plugin.data().next;
        // Only a plan due within the next second is cleared. A manual start well before the
        // planned time leaves that plan in place.
        if (next.at > 0 && next.at <= System.currentTimeMillis() + 1000L) next.at = 0;
        plugin.data().touch();
        return null;
    }

    /** After a restart: continues the event that was running and says so. */
    void resume() {
        ConfigurationSection saved = plugin.data().run;
        if (saved == null) return;
        // Saved data names the event by id, and a missing place defaults to players.
        EventDef def = events.get(saved.getString("event", ""));
        String place = saved.getString("place", "players");
        // If the saved event no longer loads or has a problem, it is dropped from data and nothing
        // is resumed.
        if (def == null || def.problem != null) {
            plugin.data().run = null;
            plugin.data().touch();
            return;
        }
        // If the saved place is gone, the event goes on among the players.
        if (!placeOk(place)) place = "players";
        run = new EventRun(plugin, def, place, saved.getBoolean("clans"));
        run.resume(saved);
        plugin.getLogger().info(ChatColor.stripColor(Compat.color(def.name))
                + " was running when the server stopped: it goes on, with "
                + run.left() + " mobs left and the points it had.");
    }

    /** Forces the end of the current event with the accumulated ranking. */
    boolean stop() {
        if (run == null) return false;
        run.stopped = true;
        run.end(false);
        return true;
    }

    /** Server shutdown: it keeps in data what has to be picked up. */
    void shutdown() {
        // Fading mobs are removed now rather than left to the fade timer.
        fadeNow();
        // The run is paused, not ended, and run is cleared so no later tick reaches it.
        if (run != null) run.pause();
        run = null;
    }

    // ---------- when the event ends ----------

    /** The run has ended: plans the next one and brings players back. */
    void finished(EventRun ended) {
        // run is cleared before plan(), so the next tick goes back to scheduling. An event announced
        // for later (this one was started by hand) is kept, countdown and all, unless no-repeat
        // now holds it.
        run = null;
        plan(true);

        // An event among the players moved nobody, and teleportReturn can turn the return off.
        if (ended.place.equals("players") || !plugin.settings().teleportReturn) return;
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                // If another event started within the 15 seconds, nobody is moved back.
                if (Engine.this.run != null) return;   // started again: they stay
                // Passing false says nothing to players who have no saved spot.
                for (Player p : Bukkit.getOnlinePlayers()) back(p, false);
            }
        }, 300L);  // 15 seconds
    }

    // ---------- console commands (the rewards) ----------

    /** Runs one line as console. */
    static void console(String command) {
        String line = command.trim();
        // A leading slash is allowed. A blank line runs nothing.
        if (line.startsWith("/")) line = line.substring(1);
        if (!line.isEmpty()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
    }

    // ---------- teleporting ----------

    /** Which event is accepting teleports and where: the running one, or the planned one
     *  during teleportOpens. Returns { event id, place } or null. */
    private String[] open() {
        if (run != null) {
            // A running event among the players never opens teleports.
            return run.place.equals("players") ? null : new String[] { run.def.id, run.place };
        }
        Data.Next next = plugin.data().next;
        if (next.at == 0 || next.place.equals("players")) return null;
        // Teleports open teleportOpens seconds before the planned time and stay open while it is
        // due. For example, with 120 they open at two minutes to go.
        return next.at - System.currentTimeMillis() <= plugin.settings().teleportOpens * 1000L
                ? new String[] { next.event, next.place } : null;
    }

    /** Whether this event takes place among the players (nothing to teleport to). */
    boolean everywhere() {
        if (run != null) return run.place.equals("players");
        Data.Next next = plugin.data().next;
        // This uses the same window as open(), but for a plan held among the players, so tp can
        // say there is nowhere to go.
        return next.at > 0 && next.place.equals("players")
                && next.at - System.currentTimeMillis() <= plugin.settings().teleportOpens * 1000L;
    }

    /** /mobpocalypse tp: to the open place of the event. */
    void go(Player p, String key) {
        Messages m = plugin.messages();
        if (!p.hasPermission("mobpocalypse.play")) {
            p.sendMessage(m.line("no-permission"));
            return;
        }
        String[] open = open();
        if (open == null) {
            p.sendMessage(m.line(everywhere() ? "tp.everywhere" : "tp.closed"));
            return;
        }
        EventDef def = events.get(open[0]);
        // A key, when given, must match the open event case-insensitively. A wrong key reads as
        // closed.
        if (key != null && (def == null || !def.key.equalsIgnoreCase(key))) {
            p.sendMessage(m.line("tp.closed"));
            return;
        }

        Location to = null;
        if (open[1].startsWith("arena:")) {
            Data.Arena a = plugin.data().arenas.get(open[1].substring(6));
            // An arena whose record was deleted gives null, which is reported as gone.
            to = a == null ? null : a.spawn();
        } else if (open[1].startsWith("world:")) {
            World w = Bukkit.getWorld(open[1].substring(6));
            // World spawns are shifted by half a block, to the centre of the spawn block.
            to = w == null ? null : w.getSpawnLocation().add(0.5, 0, 0.5);
        }
        if (to == null) {
            p.sendMessage(m.line("tp.gone"));
            return;
        }
        // If it was not already there, it saves where it was to bring it back.
        Location from = p.getLocation();
        // The spot is saved only when the player is not already inside the running event's place,
        // so a second tp does not overwrite the return spot with one inside the arena.
        if (run == null || !run.inPlace(from)) plugin.data().keepReturn(p.getUniqueId(), from);

        p.teleport(to);
        // def is null only if the event vanished from events, and then the name is empty.
        p.sendMessage(m.line("tp.there", "event", def == null ? "" : Compat.color(def.name)));
    }

    /** Brings it back where it was, if it remembers. It returns whether it teleported. */
    boolean back(Player p, boolean said) {
        Location to = plugin.data().takeReturn(p.getUniqueId());
        // With nothing saved, the player is told only when said is true.
        if (to == null) {
            if (said) p.sendMessage(plugin.messages().line("tp.nowhere"));
            return false;
        }
        p.teleport(to);
        p.sendMessage(plugin.messages().line("tp.back"));
        return true;
    }

    /** When someone joins: if an event is running it goes in;
     *  if it was left in one that has already ended it gets its place back. */
    void joined(Player p) {
        // A running event takes the joining player in, whatever spot they have saved.
        if (run != null) {
            run.join(p);
            return;
        }
        if (!plugin.data().returns.containsKey(p.getUniqueId())) return;
        // While teleports to a planned event are open, the saved spot is kept.
        if (open() != null) return; // teleports are still open: it stays where it went
        // The return waits 20 ticks and then checks again that the player is online and no event
        // has started.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (p.isOnline() && Engine.this.run == null) back(p, false);
            }
        }, 20L);
    }

    // ---------- the rules book ----------

    /** The event of which the rules are shown: by key or id, and if not given, the running one or the planned one. */
    EventDef about(String name) {
        if (name != null) {
            // The id is tried first, lowercased, and then the key.
            EventDef def = events.get(name.toLowerCase(Locale.ROOT));
            return def != null ? def : byKey(name);
        }
        if (run != null) return run.def;
        return nextEvent();
    }

    /** Writes the rules of an event in a book: it replaces the player's copy or adds one, and always opens it. */
    void rules(Player p, EventDef def) {
        Messages m = plugin.messages();
        Data.Next next = plugin.data().next;

        boolean running = run != null && run.def.id.equals(def.id);
        boolean planned = !running && next.at > 0 && def.id.equals(next.event);
        String place = running ? run.place : planned ? next.place : null;
        // Clan mode comes from the run or the plan, and is off when the event is neither.
        boolean byClans = running ? run.clans : planned && next.clans;

        String name = Compat.color(def.name);
        String title = ChatColor.stripColor(name);

        // First page: when, where and what.
        List<String> pages = new ArrayList<>();
        StringBuilder one = new StringBuilder(m.raw("book.title", "event", title)).append('\n');
        if (running) one.append(m.raw("book.now")).append('\n');
        else if (planned) one.append(when(next.at)).append('\n');
        one.append('\n');
        // The where line appears only while the event is running or planned.
        if (place != null)
            one.append(place.equals("players") ? m.raw("book.everywhere")
                    : m.raw("book.where", "place", placeName(place), "key", def.key)).append("\n\n");
        // Minutes are whole, so a timeLimit of 90 seconds shows 1. boss is empty when there is no
        // boss mob.
        one.append(m.raw(def.boss ? "book.boss" : "book.mobs",
                "total", def.totalMobs, "waves", def.waves, "minutes", def.timeLimit / 60,
                "boss", def.bossMob == null ? "" : EventRun.pretty(def.bossMob.type.name())));
        pages.add(one.toString());

        // Scoring, with the weapons that count.
        List<String> weapons = new ArrayList<>();
        // Each weapon id is shown through its weapon.<id> message.
        for (String w : def.weapons) weapons.add(m.raw("weapon." + w));
        pages.add(m.raw("book.scoring", "weapons", String.join(", ", weapons)));

        pages.add(m.raw(byClans ? "book.prizes-clans" : "book.prizes", "places", plugin.settings().places));

        // Finally, the rules the event itself adds.
        if (!def.rules.isEmpty()) {
            StringBuilder extra = new StringBuilder();
            for (String line : def.rules) extra.append(Compat.color(line)).append('\n');
            pages.add(extra.toString());
        }

        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta == null) return;
        // Titles are cut to 32 characters, the most a written book title holds.
        meta.setTitle(title.length() > 32 ? title.substring(0, 32) : title);
        meta.setAuthor("Mobpocalypse");
        meta.setPages(pages);
        book.setItemMeta(meta);

        // If it has a book from us it is updated; if not, it is added to their things.
        boolean has = false;
        for (ItemStack it : p.getInventory().getContents()) {
            if (it == null || it.getType() != Material.WRITTEN_BOOK
                    || !(it.getItemMeta() instanceof BookMeta)) continue;
            BookMeta bm = (BookMeta) it.getItemMeta();
            // A book counts as ours when its author is Mobpocalypse and its title matches, so each
            // event keeps one book per player, updated in place.
            if (!"Mobpocalypse".equals(bm.getAuthor()) || meta.getTitle() == null
                    || !meta.getTitle().equals(bm.getTitle())) continue;
            has = true;
            it.setItemMeta(meta);
            break;
        }
        // A new copy is added only when none was found. With a full inventory the player keeps no
        // copy.
        if (!has) p.getInventory().addItem(book.clone());
        // The freshly built book opens either way.
        p.openBook(book);
    }

    // ---------- fading mobs ----------

    private final Set<UUID> fading = new HashSet<>();
    private BukkitTask fader;

    /** Whether the entity is already fading out. */
    boolean fading(Entity e) {
        return fading.contains(e.getUniqueId());
    }

    /**
     * Removes mobs over the given seconds, a share each second.
     * With 0 seconds (or no mobs) they are removed at once.
     */
    void fade(List<UUID> mobs, int seconds) {
        // With no seconds, or no mobs, they are removed at once and the fading set is not touched.
        if (seconds <= 0 || mobs.isEmpty()) {
            for (UUID u : mobs) {
                Entity e = Bukkit.getEntity(u);
                if (e != null) e.remove();
            }
            return;
        }
        // The mobs join the shared fading set. A new call cancels the old timer and restarts the
        // count, so earlier mobs finish on the new schedule.
        fading.addAll(mobs);
        if (fader != null) fader.cancel();
        // An array, so the lambda can count down the seconds left.
        final int[] left = { seconds };
        // Runs every 20 ticks, with the first removal one second from now.
        fader = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            List<Entity> out = new ArrayList<>();
            for (UUID u : new ArrayList<>(fading)) {
                Entity e = Bukkit.getEntity(u);
                // Mobs already dead, removed or unloaded leave the set without counting toward the
                // share.
                if (e == null || !e.isValid()) fading.remove(u);
                else out.add(e);
            }
            // The furthest from any player is the first to disappear.
            int n = left[0] <= 1 ? out.size() : (int) Math.ceil(out.size() / (double) left[0]);
            // Sorted by squared distance to the nearest player in the same world, largest first. A
            // world with no players gives the maximum value, so its mobs go first.
            out.sort((a, b) -> Double.compare(nearestPlayer(b), nearestPlayer(a)));
            // For example, 10 mobs over 4 seconds remove ceil(10/4) = 3, then ceil(7/3) = 3, then
            // ceil(4/2) = 2, and in the last second the 2 that remain.
            for (int i = 0; i < n && i < out.size(); i++) {
                Entity e = out.get(i);
                // A puff of smoke and it is gone, without drops.
                e.getWorld().spawnParticle(Compat.smoke(), e.getLocation().add(0, 1, 0), 12, 0.3, 0.5, 0.3, 0.02);
                fading.remove(e.getUniqueId());
                e.remove();
            }
            // The last second removes every mob still present, so the clear only drops ids already
            // gone.
            if (--left[0] <= 0 || fading.isEmpty()) {
                fading.clear();
                fader.cancel();
                fader = null;
            }
        }, 20L, 20L);
    }

    private static double nearestPlayer(Entity e) {
        // Squared distances are enough for ordering and skip the square root.
        double best = Double.MAX_VALUE;
        for (Player p : e.getWorld().getPlayers())
            best = Math.min(best, p.getLocation().distanceSquared(e.getLocation()));
        return best;
    }

    /** Removes every fading mob at once. */
    void fadeNow() {
        if (fader != null) {
            fader.cancel();
            fader = null;
        }
        // Entities that cannot be found just leave the set.
        for (UUID u : fading) {
            Entity e = Bukkit.getEntity(u);
            if (e != null) e.remove();
        }
        fading.clear();
    }

    /**
     * Removes the marked mobs that do not belong to the running event
     * (or all of them when none runs), except those that are fading.
     * Returns how many were removed.
     */
    int sweepMarked(NamespacedKey runKey) {
        int n = 0;
        for (World w : Bukkit.getWorlds()) {
            for (Entity e : w.getEntities()) {
                // Only non-player living entities are checked for the mark.
                if (!(e instanceof LivingEntity) || e instanceof Player) continue;
                String mark = e.getPersistentDataContainer().get(runKey, PersistentDataType.STRING);
                // Unmarked mobs and mobs already fading are left alone.
                if (mark == null || fading.contains(e.getUniqueId())) continue;
                // A marked mob is kept only while a run is going, its mark equals that run's id
                // and the run tracks it. Any other marked mob is removed, so mobs of an earlier
                // run never survive a sweep.
                if (run != null && !run.over() && mark.equals(run.id) && run.tracks(e)) continue;
                e.remove();
                n++;
            }
        }
        return n;
    }
}
