/*
 * Runs one mob event in a place, from its first spawn to its result. The engine calls start() or
 * resume() once and then tick() once a second. Each tick checks the time limit, prunes lost mobs,
 * moves waves on, spawns mobs near players who are playing, and refreshes the bossbar and action
 * bar. Listeners call hit(), died(), voided(), became() and playerDied(), which update the shared
 * alive set, damage map and scores. end() ranks the scores, pays rewards, runs end commands and
 * hands the run back to the engine. pause() instead saves a snapshot and removes the mobs so that
 * resume() can rebuild the run.
 */
package fyi.coolapps.mobpocalypse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * One live event in a place.
 *
 * <p>It owns its whole cycle: spawning, pruning, point accounting, the boss,
 * the per-run bossbar and the result. All its mobs carry its id so two
 * events never count each other's kills.
 */
final class EventRun {
    final Mobpocalypse plugin;
    final EventDef def;
    /** Where it is held: {@code "arena:<id>"}, {@code "world:<name>"}, or anything else for every whitelisted world. */
    final String place;
    /**
     * When true, ranking groups scores by clan name instead of by player, and clanOf is filled as
     * players score.
     */
    final boolean clans;

    /** Time-based id that tags this run's mobs. */
    final String id;

    /**
     * Set only for arena places, looked up by the lower-cased id after the prefix. It is null for
     * other places or for an unknown arena id, and then inPlace falls through to the world checks.
     */
    final Data.Arena arena;
    /**
     * World name for world places, compared without case. It is null for every other place.
     */
    final String eventWorld;

    private final Random random = new Random();
    /**
     * Keys of the persistent data written on each spawned mob: the run id, its point value, its
     * level, and a flag for names this class set.
     */
    private final NamespacedKey runKey;
    private final NamespacedKey pointsKey;
    private final NamespacedKey levelKey;
    private final NamespacedKey namedKey;

    /** live mobs of this run, by uuid */
    private final Set<UUID> alive = new LinkedHashSet<>();

    /** point accounting */
    final Map<UUID, Double> scores = new LinkedHashMap<>();
    /**
     * Millisecond time of each player's last point gain. Ranking uses it to break ties, with the
     * earlier player first.
     */
    final Map<UUID, Long> reached = new LinkedHashMap<>();
    /**
     * Last known player name, refreshed on each hit and each gain. Rankings and rewards read it,
     * so a name is still there when the player is offline.
     */
    final Map<UUID, String> names = new LinkedHashMap<>();
    /**
     * Clan captured at a player's first gain in clan mode. An empty string means no clan, and it
     * keeps that player out of the ranking.
     */
    final Map<UUID, String> clanOf = new LinkedHashMap<>();
    /**
     * For each mob, the damage each player dealt to it. When the mob dies, this map goes to
     * Pure.split to share out its points.
     */
    final Map<UUID, Map<UUID, Double>> damage = new LinkedHashMap<>();
    /**
     * Keyed by mob uuid. It is dropped together with the damage entry whenever a mob leaves or
     * dies.
     */
    final Map<UUID, UUID> fire = new LinkedHashMap<>();

    /** last position of every mob we track, and the second we saw it there */
    private final Map<UUID, double[]> still = new LinkedHashMap<>();
    /**
     * Seconds a mob may stay within 4 blocks of its recorded spot before prune removes it. This
     * applies only in a wave's tail.
     */
    private static final int STUCK_SECONDS = 40;
    private static final int STUCK_LAST = 10;

    /**
     * Null when bossbars are off in settings, and again after end or pause.
     */
    private BossBar bar;

    /**
     * Uuid of the live boss. It is also in alive, so prune and show treat that member on their own
     * terms.
     */
    private UUID boss;
    /**
     * Set once the boss dies. It is saved and restored, so a resumed run never spawns a boss that
     * was already killed.
     */
    private boolean bossDown;

    /**
     * Set by end or pause. It stops tick and makes end run only once.
     */
    private boolean over;
    /** stopped by an admin: mobs are removed without a fade delay */
    boolean stopped;

    /**
     * Wall-clock start of this session. elapsed adds the seconds carried over from a saved run in
     * elapsedBefore.
     */
    private long started;
    private long elapsedBefore;
    /**
     * Kills that count toward totalMobs. A boss kill does not raise it.
     */
    private int down;
    /**
     * Slots filled so far, both down and alive. It is lowered again when a mob is lost without a
     * kill, so that slot spawns anew, and it never drops below down.
     */
    private int spawned;
    private int wave = 1;

    /**
     * Seconds since this object was made. It drives the 30-second save and the stuck timing, and
     * starts again from zero after a resume.
     */
    private int seconds;
    /**
     * Round-robin index into the list of playing players, used to spread spawns among them.
     */
    private int cursor;

    EventRun(Mobpocalypse plugin, EventDef def, String place, boolean clans) {
        this.plugin = plugin;
        this.def = def;
        this.place = place;
        this.clans = clans;
        // The id is the creation time in milliseconds written in base 36. mine compares it with
        // the tag on each mob.
        this.id = Long.toString(System.currentTimeMillis(), 36);

        this.runKey = new NamespacedKey(plugin, "run");
        this.pointsKey = new NamespacedKey(plugin, "points");
        this.levelKey = new NamespacedKey(plugin, "level");
        this.namedKey = new NamespacedKey(plugin, "named");

        // substring(6) strips the six-character prefix, both here and for "world:" below.
        this.arena = place.startsWith("arena:")
                ? plugin.data().arenas.get(place.substring(6).toLowerCase(Locale.ROOT)) : null;
        this.eventWorld = place.startsWith("world:") ? place.substring(6) : null;
    }

    // ===== status

    int down() {
        return down;
    }

    int total() {
        return def.totalMobs;
    }

    int left() {
        // Kept at 0 or more, even if extra kills push down past totalMobs.
        return Math.max(0, def.totalMobs - down);
    }

    int wave() {
        return wave;
    }

    int alive() {
        return alive.size();
    }

    boolean over() {
        return over;
    }

    long elapsed() {
        // Whole seconds: the time from before a resume plus this session's time. Integer division
        // drops the fraction.
        return elapsedBefore + (System.currentTimeMillis() - started) / 1000L;
    }

    long timeLeft() {
        return Math.max(0, def.timeLimit - elapsed());
    }

    // ===== lifecycle

    /** how many must be down to reach wave {@code w} */
    private int through(int w) {
        // Kills needed to finish wave w, with w capped at the wave count so the last wave ends at
        // totalMobs. For example, 10 mobs over 3 waves gives 3.33 rounded to 3, then 6.67 rounded
        // to 7, then 10.
        return (int) Math.round((double) def.totalMobs * Math.min(w, def.waves) / def.waves);
    }

    void start() {
        this.started = System.currentTimeMillis();

        Settings s = plugin.settings();
        if (s.bossbar) {
            bar = Bukkit.createBossBar(title(), BarColor.RED,
                    def.waves == 10 ? BarStyle.SEGMENTED_10 : BarStyle.SOLID);
        }

        String title = Compat.color(def.name);
        // Every online player gets the title and the bar, not only players in the place. The fade
        // timings are 10, 70 and 20 ticks.
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendTitle(title,
                    plugin.messages().raw(clans ? "event.started-clans" : "event.started",
                            "total", def.totalMobs, "waves", def.waves),
                    10, 70, 20);
            if (bar != null) bar.addPlayer(p);
        }

        plugin.broadcast(plugin.messages().line("event.start", "event", title,
                "total", def.totalMobs, "waves", def.waves, "time", Pure.clock(def.timeLimit)));

        if (def.boss && def.bossMob != null) spawnBoss();
    }

    // ===== resume

    void save() {
        // Builds the resume snapshot in plugin data and marks the data dirty. Only players who
        // have a score are written, under players.<uuid>. Mobs, damage maps and the boss's health
        // are not kept.
        MemoryConfiguration c = new MemoryConfiguration();
        c.set("event", def.id);
        c.set("place", place);
        c.set("clans", clans);
        c.set("elapsed", elapsed());
        c.set("down", down);
        c.set("boss-down", bossDown);

        for (Map.Entry<UUID, Double> e : scores.entrySet()) {
            String k = "players." + e.getKey() + ".";
            c.set(k + "points", e.getValue());
            c.set(k + "name", names.get(e.getKey()));
            c.set(k + "reached", reached.get(e.getKey()));
            if (clanOf.get(e.getKey()) != null) c.set(k + "clan", clanOf.get(e.getKey()));
        }
        plugin.data().run = c;
        plugin.data().touch();
    }

    void resume(ConfigurationSection c) {
        // elapsedBefore carries the saved seconds. spawned is set to down because saved mobs do
        // not survive, so every open slot is spawned again.
        elapsedBefore = c.getLong("elapsed");
        down = c.getInt("down");
        bossDown = c.getBoolean("boss-down");
        spawned = down;

        while (wave < def.waves && down >= through(wave)) wave++;

        ConfigurationSection players = c.getConfigurationSection("players");
        if (players != null) {
            // Keys that are not valid uuids throw in UUID.fromString and are skipped.
            for (String k : players.getKeys(false)) {
                try {
                    UUID u = UUID.fromString(k);
                    scores.put(u, players.getDouble(k + ".points"));
                    names.put(u, players.getString(k + ".name", "?"));
                    reached.put(u, players.getLong(k + ".reached"));
                    if (players.isSet(k + ".clan")) clanOf.put(u, players.getString(k + ".clan"));
                } catch (IllegalArgumentException ignored) {}
            }
        }

        // Reset so that elapsed counts this session on top of elapsedBefore.
        started = System.currentTimeMillis();

        if (plugin.settings().bossbar) {
            bar = Bukkit.createBossBar(title(), BarColor.RED,
                    def.waves == 10 ? BarStyle.SEGMENTED_10 : BarStyle.SOLID);
        }
        if (bar != null) for (Player p : Bukkit.getOnlinePlayers()) bar.addPlayer(p);

        // The boss is spawned again only if it was not already down before the save.
        if (def.boss && def.bossMob != null && !bossDown) spawnBoss();
    }

    void join(Player p) {
        // Late joiners get the bar only while the run is live and a bar exists.
        if (bar != null && !over) bar.addPlayer(p);
    }

    // ===== presence

    /** a player counts only if alive, not exempt or vanished, in survival or adventure, in this place and outside any zone */
    boolean plays(Player p) {
        // Checks run in order, and the zone check comes last. A player inside any zone never
        // counts, so no mobs spawn for them and none are dropped on their account.
        if (!p.isOnline() || p.isDead() || Mobpocalypse.npc(p)) return false;
        if (p.hasPermission("mobpocalypse.exempt")) return false;
        GameMode gm = p.getGameMode();
        if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return false;
        if (Mobpocalypse.vanished(p)) return false;
        if (!inPlace(p.getLocation())) return false;
        if (plugin.zones().inside(p.getLocation())) return false;
        return true;
    }

    /** is this entity tracked by this event */
    boolean tracks(Entity e) {
        return alive.contains(e.getUniqueId());
    }

    boolean inPlace(Location at) {
        World w = at.getWorld();
        if (w == null) return false;
        if (arena != null) {
            if (!w.getName().equalsIgnoreCase(arena.world)) return false;
            double dx = at.getX() - arena.x, dz = at.getZ() - arena.z;
            // Arenas take an 8-block margin past their radius and compare only horizontal squared
            // distance, so height is ignored. With a radius of 30, a player 38 blocks out still
            // counts.
            return dx * dx + dz * dz <= (double) (arena.radius + 8) * (arena.radius + 8);
        }
        if (eventWorld != null) return w.getName().equalsIgnoreCase(eventWorld);
        // If the place is neither an arena nor a world, any world the settings' world list applies
        // to counts.
        return plugin.settings().worlds.applies(w.getName());
    }

    private List<Player> players() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (plays(p)) out.add(p);
        return out;
    }

    // ===== the cycle

    void tick() {
        if (over) return;
        seconds++;

        // The time limit is checked first. A run whose last kill and limit fall in the same second
        // ends as timed out, not cleared.
        if (elapsed() >= def.timeLimit) {
            end(false);
            return;
        }

        List<Player> players = players();

        // Prune runs before the finish check, so slots of lost mobs are freed and a lost boss is
        // respawned before anything else.
        prune(players);

        // A boss event finishes only with the boss down. Reaching totalMobs kills alone does not
        // end it.
        boolean finished = def.boss ? bossDown : down >= def.totalMobs;
        if (finished) {
            end(true);
            return;
        }

        // wave change
        while (wave < def.waves && down >= through(wave)) {
            wave++;
            String sub = plugin.messages().raw("event.wave", "wave", wave, "waves", def.waves);
            for (Player p : players) p.sendTitle("", sub, 5, 40, 10);
        }

        // spawn, slowly and only while the server breathes
        if (!players.isEmpty() && Compat.tps() >= plugin.settings().defaults.pauseBelowTps) {
            // At most 10 spawns per tick, and none once alive reaches maxAlive, since the budget
            // is then zero or less. Spawns also stop at the current wave's quota, through(wave).
            int budget = Math.min(10, def.maxAlive - alive.size());
            int target = through(wave);
            for (int i = 0; i < budget && spawned < target; i++) {
                // Round-robin over the players, with cursor growing across ticks. A failed spot or
                // spawn still uses that player's turn.
                Player p = players.get(cursor++ % players.size());
                spawn(p);
            }

            // glow the last ones so they are findable
            int leftInWave = target - down;
            // Once the wave's quota is all out and at most glowLast of it remain, every tracked
            // mob glows, the boss included. With a quota of 50, 47 down and glowLast 3, leftInWave
            // is 3 and the glow starts.
            if (def.glowLast > 0 && spawned >= target && leftInWave <= def.glowLast) {
                for (UUID u : alive) {
                    Entity e = Bukkit.getEntity(u);
                    if (e != null && !e.isGlowing()) e.setGlowing(true);
                }
            }
        }

        show(players);

        // A snapshot is saved every 30 seconds so a crash loses at most that much progress.
        if (seconds % 30 == 0) save();
    }

    /** drops mobs that are gone, intruding, too far or stuck; the boss is kept while alive and respawned when lost */
    private void prune(List<Player> players) {
        boolean intruders = plugin.settings().intrudersRemove;
        // Tail means the wave's quota is fully spawned and 10 or fewer of it remain. Only then are
        // stuck mobs removed.
        boolean tail = spawned >= through(wave) && through(wave) - down <= STUCK_LAST;

        // Iterates over a copy because entries are removed from alive inside the loop.
        for (UUID u : new ArrayList<>(alive)) {
            Entity e = Bukkit.getEntity(u);

            // gone by itself (despawn, killed elsewhere)
            boolean leave = e == null || !e.isValid() || e.isDead();

            // A live boss skips the zone, distance and stuck checks entirely.
            if (!leave && u.equals(boss)) {
                // the boss is kept, but it is woken up if it has nobody to hit
                provoke(e, players);
                continue;
            }

            // stepped into somebody's zone
            if (!leave && intruders && plugin.zones().inside(e.getLocation())) leave = true;

            // With nobody playing, mobs stay unless they are gone or intruding. A mob in a world
            // with no player keeps nearest at MAX_VALUE and is dropped.
            if (!leave && !players.isEmpty()) {
                double nearest = Double.MAX_VALUE;
                Player close = null;
                for (Player p : players) {
                    if (p.getWorld() != e.getWorld()) continue;
                    double d = p.getLocation().distanceSquared(e.getLocation());
                    if (d < nearest) {
                        nearest = d;
                        close = p;
                    }
                }

                // idle mobs are given up beyond 48 blocks, engaged ones beyond 96
                boolean passive = e instanceof Mob && ((Mob) e).getTarget() == null;
                // A Mob with no target is passive. It is dropped past 48 blocks (2304 squared) and
                // otherwise aimed at the nearest player. Targeted mobs and non-Mob entities are
                // allowed 96 blocks.
                double limit = passive ? 48.0 : 96.0;

                if (nearest > limit * limit) {
                    leave = true;
                } else if (passive && close != null) {
                    ((Mob) e).setTarget(close);
                }

                // near the end of a wave, a mob that has not moved 4 blocks in 40 seconds is removed
                if (!leave) {
                    Location at = e.getLocation();
                    double[] was = still.get(u);
                    // The stored array holds x, y, z and the tick count when they were recorded.
                    // Moving more than 4 blocks, 16 squared, records a new spot and restarts the
                    // timer.
                    if (was == null || square(at.getX() - was[0]) + square(at.getY() - was[1])
                            + square(at.getZ() - was[2]) > 4.0 * 4.0) {
                        // it moved, forget the stop
                        still.put(u, new double[] {at.getX(), at.getY(), at.getZ(), seconds});
                    } else if (tail && seconds - was[3] >= STUCK_SECONDS) {
                        // For example, a mob recorded at tick 100 and still within 4 blocks at
                        // tick 140 during the tail is removed.
                        leave = true;
                    }
                }
            }

            if (!leave) continue;

            // A mob removed here is not counted as down.
            if (e != null && e.isValid()) e.remove();
            alive.remove(u);
            damage.remove(u);
            fire.remove(u);
            still.remove(u);
            // A lost boss is respawned at once unless it was already killed. The continue leaves
            // spawned unchanged, since the boss holds no regular slot.
            if (u.equals(boss)) {
                boss = null;
                if (!bossDown) spawnBoss();
                continue;
            }
            // The slot goes back so spawn can replace it, but spawned never drops below down.
            spawned = Math.max(down, spawned - 1);
        }
    }

    /**
     * Looks for the nearest player in the same world within 64 blocks. It sets that player as
     * target only when the boss has none, and always passes the player to Compat.anger.
     */
    private void provoke(Entity boss, List<Player> players) {
        Player close = null;
        double nearest = 64.0 * 64.0;
        for (Player p : players) {
            if (p.getWorld() != boss.getWorld()) continue;
            double d = p.getLocation().distanceSquared(boss.getLocation());
            if (d < nearest) {
                nearest = d;
                close = p;
            }
        }
        if (close == null) return;

        if (boss instanceof Mob && ((Mob) boss).getTarget() == null) ((Mob) boss).setTarget(close);
        Compat.anger(boss, close);
    }

    // ===== display

    private String title() {
        return plugin.messages().raw(def.boss ? "event.bossbar-boss" : "event.bossbar",
                "event", Compat.color(def.name), "wave", wave, "waves", def.waves,
                "left", left(), "total", def.totalMobs, "alive", alive.size(),
                "time", Pure.clock(timeLeft()));
    }

    private void show(List<Player> players) {
        if (bar != null) {
            bar.setTitle(title());
            double progress;
            if (def.boss) {
                Entity b = boss == null ? null : Bukkit.getEntity(boss);
                double max = b instanceof LivingEntity ? Compat.maxHealth((LivingEntity) b) : 0;
                // For boss events the bar follows the boss's health share. It reads 0 while the
                // boss is missing or its max health is not positive.
                progress = b instanceof LivingEntity && max > 0
                        ? ((LivingEntity) b).getHealth() / max : 0;
            } else {
                // Otherwise the bar shows the share of mobs left. The clamp below keeps the value
                // within the 0 to 1 range setProgress accepts.
                progress = (double) left() / def.totalMobs;
            }
            bar.setProgress(Math.max(0, Math.min(1, progress)));
        }

        if (!plugin.settings().actionbar) return;
        for (Player p : players) {
            Double mine = scores.get(p.getUniqueId());
            // Players with no score yet get no action bar.
            if (mine == null) continue;
            String text = plugin.messages().raw("event.actionbar",
                    "points", Pure.points(mine),
                    "place", Pure.place(scores.values(), mine));
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(text));
        }
    }

    // ===== spawning

    private void spawn(Player near) {
        // The mob kind is rolled for the current wave. If no spot or entity comes out, spawned is
        // not raised and the slot is tried again later.
        EventDef.MobSpec spec = def.roll(wave, random);
        Location at = spot(near, def.spawnIn);
        if (at == null) return;

        LivingEntity mob = make(spec, at, near);
        if (mob == null) return;

        alive.add(mob.getUniqueId());
        spawned++;
    }

    private void spawnBoss() {
        List<Player> players = players();

        // The boss spawns at the arena's spawn point when there is one, otherwise on land near a
        // random playing player. With neither, no boss appears.
        Location at = arena != null ? arena.spawn() : null;
        if (at == null && !players.isEmpty()) {
            Player pick = players.get(random.nextInt(players.size()));
            at = spot(pick, "land");
        }
        if (at == null) return;

        // The new boss is aimed at the first playing player, if there is one.
        LivingEntity mob = make(def.bossMob, at, players.isEmpty() ? null : players.get(0));
        if (mob == null) return;

        boss = mob.getUniqueId();
        alive.add(boss);
        // The boss never despawns for distance, and glowing keeps it findable.
        mob.setRemoveWhenFarAway(false);
        mob.setGlowing(true);
    }

    private LivingEntity make(EventDef.MobSpec spec, Location at, Player target) {
        World w = at.getWorld();
        if (w == null) return null;

        Entity e;
        try {
            // Any runtime failure from spawnEntity makes make return null.
            e = w.spawnEntity(at, spec.type);
        } catch (RuntimeException x) {
            return null;
        }
        // A result that is not living, or is already invalid, is removed and ignored.
        if (!(e instanceof LivingEntity) || !e.isValid()) {
            if (e != null) e.remove();
            return null;
        }
        LivingEntity mob = (LivingEntity) e;

        Settings s = plugin.settings();
        // The level is capped by settings. The boss always takes its spec's top level, also
        // capped.
        int level = Math.min(s.maxLevel, def.level(spec, wave, random));
        if (spec == def.bossMob) level = Math.min(s.maxLevel, spec.levelMax);

        PersistentDataContainer data = mob.getPersistentDataContainer();
        data.set(runKey, PersistentDataType.STRING, id);
        // The stored point value is already scaled by level through Pure.leveled, and died reads
        // it back.
        data.set(pointsKey, PersistentDataType.DOUBLE,
                Pure.leveled(spec.points, level, def.perLevelPercent));
        data.set(levelKey, PersistentDataType.INTEGER, level);

        plugin.hooks().unstackable(mob);

        if (spec.baby && mob instanceof Ageable) ((Ageable) mob).setBaby();

        // piglins and hoglins never zombify; zombified piglins start angry
        if (mob instanceof PiglinAbstract) ((PiglinAbstract) mob).setImmuneToZombification(true);
        if (mob instanceof Hoglin) ((Hoglin) mob).setImmuneToZombification(true);
        if (mob instanceof PigZombie) ((PigZombie) mob).setAngry(true);

        // level and name
        boolean byOther = !s.levelSource.equals("own") && !s.levelSource.equals("none")
                && plugin.pro() && plugin.hooks().level(mob, level);

        if (!byOther && !s.levelSource.equals("none")) {
            // Health and damage multipliers grow linearly. Level 5 with 10 percent per level gives
            // 1.5.
            Compat.scale(mob, 1.0 + level * s.healthPerLevel / 100.0,
                    1.0 + level * s.damagePerLevel / 100.0);

            String name = plugin.messages().raw("mob.name",
                    "level", level, "mob", pretty(spec.type.name()));
            // An empty name message turns naming off. namedKey marks only names set here, so
            // lastBlow clears just those.
            if (!name.isEmpty()) {
                mob.setCustomName(name);
                mob.setCustomNameVisible(false);
                data.set(namedKey, PersistentDataType.BYTE, (byte) 1);
            }
        }

        if (target != null && mob instanceof Mob) ((Mob) mob).setTarget(target);
        return mob;
    }

    /**
     * For example, ZOMBIFIED_PIGLIN becomes Zombified Piglin. Empty parts from doubled underscores
     * are skipped.
     */
    static String pretty(String type) {
        StringBuilder b = new StringBuilder();
        for (String part : type.toLowerCase(Locale.ROOT).split("_")) {
            if (part.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }

    /**
     * A free spot at a random distance around the player, pulled inside the
     * arena if there is one, in water and/or on land as {@code where} says.
     */
    private Location spot(Player near, String where) {
        Location from = near.getLocation();
        World w = from.getWorld();
        if (w == null) return null;

        // Makes up to 8 random tries, each on a ring between minDistance and maxDistance from the
        // player.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = def.minDistance + random.nextDouble() * (def.maxDistance - def.minDistance);
            double x = from.getX() + Math.cos(angle) * dist;
            double z = from.getZ() + Math.sin(angle) * dist;

            if (arena != null) {
                double dx = x - arena.x, dz = z - arena.z;
                // A point outside the arena is redrawn inside it along the same angle, with sqrt
                // spreading points evenly over the disc. A redrawn point closer than 6 blocks to
                // the player is rejected.
                if (dx * dx + dz * dz > (double) arena.radius * arena.radius) {
                    double r = Math.sqrt(random.nextDouble()) * arena.radius;
                    x = arena.x + Math.cos(angle) * r;
                    z = arena.z + Math.sin(angle) * r;
                    double px = x - from.getX();
                    double pz = z - from.getZ();
                    if (px * px + pz * pz < 6.0 * 6.0) continue;
                }
            }

            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            // Unloaded chunks are skipped so the search never loads them. Shifting by 4 turns
            // block coordinates into chunk coordinates.
            if (!w.isChunkLoaded(bx >> 4, bz >> 4)) continue;

            double y;
            if (where.equals("land")) {
                y = ground(w, bx, bz, from.getBlockY());
            } else {
                // water is tried first, ground as a fallback unless only water is allowed
                y = water(w, bx, bz, from.getBlockY());
                if (Double.isNaN(y) && !where.equals("water")) y = ground(w, bx, bz, from.getBlockY());
            }
            if (Double.isNaN(y)) continue;

            // The mob is centred on the block and given a random yaw.
            Location at = new Location(w, bx + 0.5, y, bz + 0.5,
                    random.nextFloat() * 360f, 0f);
            if (plugin.zones().inside(at)) continue;
            // For all-world places the world must be in the settings list. Otherwise the search
            // ends with null instead of trying further.
            if (arena != null || eventWorld != null || plugin.settings().worlds.applies(w.getName())) {
                return at;
            }
            return null;
        }
        return null;
    }

    /** passable and not liquid */
    private static boolean open(Block b) {
        return b.isPassable() && !b.isLiquid();
    }

    /** a standing place on ground, near the player's altitude */
    private static double ground(World w, int x, int z, int around) {
        // Scans from 10 blocks above to 10 below the player's height for a solid, non-liquid block
        // with two open blocks over it. It returns the foot height, y+1.
        int top = Math.min(w.getMaxHeight() - 3, around + 10);
        for (int y = top; y >= around - 10; y--) {
            Block b = w.getBlockAt(x, y, z);
            if (!b.getType().isSolid() || b.isLiquid()) continue;
            if (!open(w.getBlockAt(x, y + 1, z))) continue;
            if (open(w.getBlockAt(x, y + 2, z))) return y + 1;
        }
        // The fallback is the column's top block, taken only within 24 blocks of the player's
        // height and with two open blocks above it.
        int high = w.getHighestBlockYAt(x, z);
        if (Math.abs(high - around) > 24) return Double.NaN;
        Block b = w.getBlockAt(x, high, z);
        return b.getType().isSolid() && !b.isLiquid() && open(w.getBlockAt(x, high + 1, z))
                && open(w.getBlockAt(x, high + 2, z)) ? high + 1 : Double.NaN;
    }

    /**
     * The highest water block around the player's altitude with water or open
     * space above it, or {@link Double#NaN} if the column has none.
     */
    private static double water(World w, int x, int z, int around) {
        // Scans from 10 blocks above to 16 below. It returns the water block's own height, so the
        // mob is placed inside the water.
        for (int y = Math.min(w.getMaxHeight() - 3, around + 10); y >= around - 16; y--) {
            Block b = w.getBlockAt(x, y, z);
            if (b.getType() != Material.WATER) continue;
            Block over = w.getBlockAt(x, y + 1, z);
            if (over.getType() == Material.WATER || open(over)) return y;
        }
        return Double.NaN;
    }

    // ===== bookkeeping

    boolean mine(Entity e) {
        return id.equals(e.getPersistentDataContainer().get(runKey, PersistentDataType.STRING));
    }

    void lastBlow(LivingEntity mob) {
        // Only names this class set are cleared, so names from elsewhere are left alone.
        if (mob.getPersistentDataContainer().has(namedKey, PersistentDataType.BYTE)) {
            mob.setCustomName(null);
        }
    }

    boolean marked(Entity e) {
        // This matches any run's tag, while mine checks for this run only.
        return e.getPersistentDataContainer().has(runKey, PersistentDataType.STRING);
    }

    /** a mob that engaged somebody leaves the stuck list */
    void engaged(UUID mob) {
        still.remove(mob);
    }

    private static double square(double v) {
        return v * v;
    }

    void hit(LivingEntity mob, Player by, double amount) {
        // Any hit counts as engagement and clears the stuck record.
        still.remove(mob.getUniqueId());
        Map<UUID, Double> m = damage.get(mob.getUniqueId());
        if (m == null) {
            m = new LinkedHashMap<>();
            damage.put(mob.getUniqueId(), m);
        }
        Double had = m.get(by.getUniqueId());
        // Damage adds up per player over every hit on the same mob.
        m.put(by.getUniqueId(), (had == null ? 0.0 : had) + amount);
        names.put(by.getUniqueId(), by.getName());
    }

    void died(LivingEntity mob, Player killer, boolean byWeapon) {
        UUID u = mob.getUniqueId();
        // Only a mob still tracked raises down, so a second death report for the same mob is not
        // counted twice.
        boolean was = alive.remove(u);
        Map<UUID, Double> dealt = damage.remove(u);
        fire.remove(u);

        // The boss's death sets bossDown but adds nothing to down.
        if (u.equals(boss)) {
            bossDown = true;
            boss = null;
        } else if (was) {
            down++;
        }

        // The kill counts either way, but points go out only for weapon kills with a known killer
        // and a positive stored value.
        if (!byWeapon || killer == null) return;
        Double points = mob.getPersistentDataContainer().get(pointsKey, PersistentDataType.DOUBLE);
        if (points == null || points <= 0) return;

        // Pure.split turns the damage map, point value, share setting, killer and max health into
        // per-player shares, and each share goes through add.
        for (Map.Entry<UUID, Double> e : Pure.split(dealt, points, def.shareByDamage,
                killer.getUniqueId(), Compat.maxHealth(mob)).entrySet()) {
            add(e.getKey(), e.getValue());
        }
    }

    /** a mob lost without a kill does not count as down; its slot is spawned again */
    void voided(LivingEntity mob) {
        UUID u = mob.getUniqueId();
        boolean was = alive.remove(u);
        damage.remove(u);
        fire.remove(u);
        still.remove(u);

        if (u.equals(boss)) {
            boss = null;
            if (!bossDown) spawnBoss();
        } else if (was) {
            // Like a pruned mob, the slot is returned so spawn replaces it.
            spawned = Math.max(down, spawned - 1);
        }
    }

    /** a mob that turns into another passes on its tag, points, level, slot and damage */
    void became(Entity from, Entity to) {
        UUID a = from.getUniqueId(), b = to.getUniqueId();

        PersistentDataContainer src = from.getPersistentDataContainer();
        PersistentDataContainer dst = to.getPersistentDataContainer();
        // The new entity always gets this run's tag, but keeps points and level only if the old
        // one had them. No custom name is copied.
        dst.set(runKey, PersistentDataType.STRING, id);
        Double points = src.get(pointsKey, PersistentDataType.DOUBLE);
        Integer level = src.get(levelKey, PersistentDataType.INTEGER);
        if (points != null) dst.set(pointsKey, PersistentDataType.DOUBLE, points);
        if (level != null) dst.set(levelKey, PersistentDataType.INTEGER, level);
        plugin.hooks().unstackable(to);

        // The slot moves only if the old mob was tracked. The damage map moves too, so earlier
        // hits still share the points.
        if (alive.remove(a)) alive.add(b);
        Map<UUID, Double> dealt = damage.remove(a);
        if (dealt != null) damage.put(b, dealt);
        if (a.equals(boss)) boss = b;
    }

    private void add(UUID player, double points) {
        Double had = scores.get(player);
        scores.put(player, (had == null ? 0.0 : had) + points);
        // Every gain stamps the time, which ranking uses for ties.
        reached.put(player, System.currentTimeMillis());

        Player p = Bukkit.getPlayer(player);
        if (p != null) {
            names.put(player, p.getName());
            // The clan is read once, at the first gain while the player is online, and kept for
            // the whole run.
            if (clans && !clanOf.containsKey(player)) clanOf.put(player, clan(p));
        }
    }

    private String clan(Player p) {
        Settings s = plugin.settings();
        String raw = plugin.hooks().fill(p, s.clanPlaceholder);
        String name = raw == null ? "" : ChatColor.stripColor(Compat.color(raw)).trim();
        // Blank text, a placeholder that was not filled, leftover percent signs, or a name on the
        // no-clan list all count as no clan, stored as an empty string.
        if (name.isEmpty() || name.equals(s.clanPlaceholder) || name.indexOf('%') >= 0) return "";
        for (String none : s.noClan) if (none.equalsIgnoreCase(name)) return "";
        return name;
    }

    void playerDied(Player p) {
        Double had = scores.get(p.getUniqueId());
        // Only players with points lose any. For example, 200 points with a penalty of 25 leaves
        // 150, and repeated deaths compound.
        if (had == null || def.deathPenalty <= 0) return;
        // a death costs deathPenalty percent of the points
        scores.put(p.getUniqueId(), had * (1.0 - def.deathPenalty / 100.0));
    }

    // ===== ranking

    static final class Rank {
        /**
         * One ranking row: a single player, or a clan summing its members. player is null for clan
         * rows.
         */
        String name;
        double points;
        long reached;
        UUID player;

        final List<UUID> members = new ArrayList<>();
    }

    List<Rank> ranking() {
        Map<String, Rank> by = new LinkedHashMap<>();

        for (Map.Entry<UUID, Double> e : scores.entrySet()) {
            // Zero or negative scores never rank. In clan mode, players without a clan are left
            // out.
            if (e.getValue() <= 0) continue;

            String clan = clans ? clanOf.get(e.getKey()) : null;
            if (clans && (clan == null || clan.isEmpty())) continue;

            // Clans merge without regard to case, and the first member's spelling is the one
            // shown.
            String key = clans ? clan.toLowerCase(Locale.ROOT) : e.getKey().toString();
            Rank r = by.get(key);
            if (r == null) {
                r = new Rank();
                r.name = clans ? clan : String.valueOf(names.get(e.getKey()));
                r.player = clans ? null : e.getKey();
                by.put(key, r);
            }
            r.points += e.getValue();
            Long at = reached.get(e.getKey());
            // A clan's tie time is the latest gain by any of its members.
            r.reached = Math.max(r.reached, at == null ? 0 : at);
            r.members.add(e.getKey());
        }

        List<Rank> out = new ArrayList<>(by.values());
        Collections.sort(out, new Comparator<Rank>() {
            @Override
            public int compare(Rank a, Rank b) {
                // Higher points come first. On a tie, whoever reached their total earlier wins.
                int c = Double.compare(b.points, a.points);
                return c != 0 ? c : Long.compare(a.reached, b.reached);
            }
        });
        return out;
    }

    // ===== end

    void end(boolean cleared) {
        // Guarded so end runs only once, even if the timeout, a clear and an admin stop all reach
        // it.
        if (over) return;
        over = true;

        if (bar != null) {
            bar.removeAll();
            bar = null;
        }

        // Mobs are handed to the engine to fade, at once when stopped. The sets are then cleared
        // so nothing here touches those mobs again.
        plugin.engine().fade(new ArrayList<>(alive), stopped ? 0 : plugin.settings().fadeSeconds);
        alive.clear();
        damage.clear();
        fire.clear();
        boss = null;

        Settings s = plugin.settings();
        Messages m = plugin.messages();
        String name = Compat.color(def.name);
        String plain = ChatColor.stripColor(name);
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date());

        List<Rank> ranking = ranking();

        // headline by outcome
        String head = cleared ? (def.boss ? "end.boss-down" : "end.cleared")
                : stopped ? "end.stopped" : "end.time";
        plugin.broadcast(m.line(head, "event", name, "down", down, "total", def.totalMobs,
                "time", Pure.clock(elapsed())));

        // ranked rewards
        Set<UUID> placed = new LinkedHashSet<>();
        // Only the top s.places rows are rewarded. Places past third share the rank-4 message key.
        int places = Math.min(s.places, ranking.size());
        for (int i = 0; i < places; i++) {
            Rank r = ranking.get(i);
            plugin.broadcast(m.raw("end.rank-" + Math.min(i + 1, 4),
                    "place", i + 1, "name", r.name, "points", Pure.points(r.points)));

            EventDef.Reward reward = def.rewards.get(i + 1);
            String placeText = m.raw("end.place", "place", i + 1);

            for (UUID u : r.members) {
                double mine = scores.get(u) == null ? 0.0 : scores.get(u);
                // In clan mode, members below clanMinPoints skip the place reward. They can still
                // get participation if they meet its minimum.
                if (clans && mine < s.clanMinPoints) continue;
                placed.add(u);
                plugin.rewards().give(reward, u, String.valueOf(names.get(u)), plain,
                        placeText, Pure.points(mine), date);

                Player p = Bukkit.getPlayer(u);
                if (p != null) {
                    p.sendTitle(name,
                            Pure.capital(m.raw("end.title", "place", placeText,
                                    "points", Pure.points(clans ? r.points : mine))),
                            10, 100, 20);
                    // Fireworks go only to online members of first place.
                    if (i == 0 && s.fireworks) plugin.rewards().firework(p);
                }
            }
        }
        if (ranking.isEmpty()) plugin.broadcast(m.raw("end.nobody"));

        // participation for everybody who scored without placing
        int others = 0;
        // Everyone else at or above participationMinPoints gets the participation reward and a
        // private line with their points and place among all scores.
        for (Map.Entry<UUID, Double> e : scores.entrySet()) {
            if (placed.contains(e.getKey())) continue;
            if (e.getValue() < s.participationMinPoints) continue;
            others++;
            plugin.rewards().give(def.participation, e.getKey(), String.valueOf(names.get(e.getKey())),
                    plain, m.raw("end.participant"), Pure.points(e.getValue()), date);

            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null) p.sendMessage(m.line("end.yours",
                    "points", Pure.points(e.getValue()),
                    "place", Pure.place(scores.values(), e.getValue())));
        }
        if (others > 0 && !def.participation.empty()) {
            plugin.broadcast(m.line("end.participation", "count", others));
        }

        // commands, run as console, pro only
        if (plugin.pro()) {
            for (String command : s.onEnd) {
                // Placeholders take the plain event name and the top three names, or "-" when
                // missing. A leading slash is dropped before the console runs the line.
                String line = command.replace("{event}", plain)
                        .replace("{first}", ranking.size() > 0 ? ranking.get(0).name : "-")
                        .replace("{second}", ranking.size() > 1 ? ranking.get(1).name : "-")
                        .replace("{third}", ranking.size() > 2 ? ranking.get(2).name : "-")
                        .trim();

                if (line.startsWith("/")) line = line.substring(1);
                if (!line.isEmpty()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
            }
        }

        // Records that this event ran, clears the resume snapshot and marks data dirty, then tells
        // the engine the run is finished.
        plugin.data().ran(def.id);
        plugin.data().run = null;
        plugin.data().touch();

        plugin.engine().finished(this);
    }

    void clearMobs() {
        // Removes the mobs at once with no fade and announces no result.
        for (UUID u : new ArrayList<>(alive)) {
            Entity e = Bukkit.getEntity(u);
            if (e != null) e.remove();
        }
        alive.clear();
        damage.clear();
        fire.clear();
        boss = null;
    }

    void pause() {
        if (over) return;
        // Saves first, then sets over to stop ticks. The mobs are removed, so resume respawns
        // their slots.
        save();
        over = true;
        if (bar != null) {
            bar.removeAll();
            bar = null;
        }
        clearMobs();
    }
}
