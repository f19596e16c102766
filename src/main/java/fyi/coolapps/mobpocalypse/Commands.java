/*
 * Answers /mobpocalypse. The first word picks the subcommand, in any case: tp, back, rules and
 * claim are for players with mobpocalypse.play; start, stop, reload, arena, zone and telemetry are
 * for admins with mobpocalypse.admin. Anything else, or nothing, shows the banner line and the
 * subcommands the sender may use. Each subcommand checks the permission first, then whether it
 * needs a player to stand somewhere, then its arguments, and only then does its work through the
 * engine, the data, the zones, the rewards or the telemetry. Every reply is a message from the
 * language file; bad input gets one, never a stack trace.
 */
package fyi.coolapps.mobpocalypse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The /mobpocalypse command and its subcommands. */
final class Commands implements CommandExecutor {

    static final String PLAY = "mobpocalypse.play";
    static final String ADMIN = "mobpocalypse.admin";

    private final Mobpocalypse plugin;

    Commands(Mobpocalypse plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "tp": tp(sender, args); break;
            case "back": back(sender); break;
            case "rules": rules(sender, args); break;
            case "claim": claim(sender); break;
            case "start": start(sender, args); break;
            case "stop": stop(sender); break;
            case "reload": reload(sender); break;
            case "arena": arena(sender, label, args); break;
            case "zone": zone(sender, label, args); break;
            case "telemetry": telemetry(sender); break;
            default: help(sender, label);
        }
        // Always handled: a false answer would have the server print its own usage line on top.
        return true;
    }

    // ---------- for players ----------

    /** tp [key]: to the place of the event whose teleports are open. */
    private void tp(CommandSender sender, String[] args) {
        if (!allowed(sender, PLAY)) return;
        Player p = player(sender);
        if (p == null) return;
        // Without a key, the open event is meant, whichever it is.
        plugin.engine().go(p, args.length > 1 ? args[1] : null);
    }

    /** back: to where the player stood before a tp. */
    private void back(CommandSender sender) {
        if (!allowed(sender, PLAY)) return;
        Player p = player(sender);
        if (p == null) return;
        // True: a player with nowhere saved is told so.
        plugin.engine().back(p, true);
    }

    /** rules [event]: the rules book of that event, or of the running or planned one. */
    private void rules(CommandSender sender, String[] args) {
        if (!allowed(sender, PLAY)) return;
        Player p = player(sender);
        if (p == null) return;
        String name = args.length > 1 ? args[1] : null;
        EventDef def = plugin.engine().about(name);
        if (def == null) {
            // A name that matches no id or key, or no name while nothing runs or is planned.
            say(sender, name != null ? m().line("command.unknown-event", "event", name)
                    : m().line("command.no-event"));
            return;
        }
        plugin.engine().rules(p, def);
    }

    /** claim: hands over the prizes still waiting, as far as they fit. */
    private void claim(CommandSender sender) {
        if (!allowed(sender, PLAY)) return;
        Player p = player(sender);
        if (p == null) return;
        int left = plugin.rewards().claim(p);
        // -1 is nothing waiting at all, 0 everything handed over, more is what did not fit.
        if (left < 0) say(sender, m().line("command.claim-none"));
        else if (left == 0) say(sender, m().line("command.claim-done"));
        else say(sender, m().line("command.claim-left", "count", left));
    }

    // ---------- for admins ----------

    /** start &lt;event&gt; [place] [clans]: starts an event now. */
    private void start(CommandSender sender, String[] args) {
        if (!allowed(sender, ADMIN)) return;
        if (args.length < 2) {
            missing(sender, "command.what-event");
            return;
        }
        EventDef def = plugin.engine().about(args[1]);
        if (def == null) {
            say(sender, m().line("command.unknown-event", "event", args[1]));
            return;
        }
        // The word clans, wherever it comes after the event, asks for a clan ranking; the first
        // other word is the place. So "start horde clans" runs among the players by clans.
        String place = null;
        boolean clans = false;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("clans")) clans = true;
            else if (place == null) place = args[i];
        }
        String why = plugin.engine().start(def, place == null ? "players" : place, clans);
        // start answers null when it started, or the key of the message that says why not.
        say(sender, why == null ? m().line("command.started", "event", Compat.color(def.name))
                : m().line(why));
    }

    /** stop: ends the running event with the ranking it has. */
    private void stop(CommandSender sender) {
        if (!allowed(sender, ADMIN)) return;
        say(sender, m().line(plugin.engine().stop() ? "command.stopped" : "command.not-running"));
    }

    /** reload: reads the configuration, the messages, the zones and the events again. */
    private void reload(CommandSender sender) {
        if (!allowed(sender, ADMIN)) return;
        plugin.reload();
        // Looked up after the reload, so it comes in the language just loaded.
        say(sender, m().line("command.reloaded"));
    }

    /** arena set &lt;name&gt; [radius] | arena remove &lt;name&gt;. */
    private void arena(CommandSender sender, String label, String[] args) {
        if (!allowed(sender, ADMIN)) return;
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        if (!action.equals("set") && !action.equals("remove")) {
            say(sender, m().line("command.help-arena", "label", label));
            return;
        }
        // Only set needs someone standing somewhere; remove works from the console too.
        boolean set = action.equals("set");
        Player p = set ? player(sender) : null;
        if (set && p == null) return;
        if (args.length < 3) {
            missing(sender, "command.what-name");
            return;
        }
        // Lower-cased, as Data.load keys the arenas.
        String name = args[2].toLowerCase(Locale.ROOT);
        Data data = plugin.data();
        if (!set) {
            boolean gone = data.arenas.remove(name) != null;
            if (gone) data.touch();
            say(sender, m().line(gone ? "command.arena-removed" : "command.arena-unknown", "name", name));
            return;
        }

        int radius = Data.Arena.DEFAULT_RADIUS;
        if (args.length > 3) {
            Integer given = number(sender, args[3]);
            if (given == null) return;
            // Raised to the least, as Data.load would on the next start: 3 becomes 8.
            radius = Math.max(Data.Arena.MIN_RADIUS, given);
        }
        Location at = p.getLocation();
        Data.Arena arena = new Data.Arena();
        arena.name = name;
        arena.world = at.getWorld().getName();
        arena.x = at.getX();
        arena.y = at.getY();
        arena.z = at.getZ();
        arena.yaw = at.getYaw();
        arena.pitch = at.getPitch();
        arena.radius = radius;
        // An arena of the same name is replaced.
        data.arenas.put(name, arena);
        data.touch();
        say(sender, m().line("command.arena-set", "name", name, "radius", radius));
    }

    /** zone add &lt;name&gt; &lt;radius&gt; | zone remove &lt;name&gt; | zone list. */
    private void zone(CommandSender sender, String label, String[] args) {
        if (!allowed(sender, ADMIN)) return;
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        Zones zones = plugin.zones();
        switch (action) {
            case "add": {
                // Only add takes the centre from where the admin stands.
                Player p = player(sender);
                if (p == null) return;
                if (args.length < 3) {
                    missing(sender, "command.what-name");
                    return;
                }
                if (args.length < 4) {
                    missing(sender, "command.what-radius");
                    return;
                }
                Integer radius = number(sender, args[3]);
                if (radius == null) return;
                // add refuses a name that is taken, in any case.
                say(sender, zones.add(args[2], p.getLocation(), radius)
                        ? m().line("command.zone-added", "name", args[2], "radius", radius)
                        : m().line("command.zone-taken", "name", args[2]));
                return;
            }
            case "remove": {
                if (args.length < 3) {
                    missing(sender, "command.what-name");
                    return;
                }
                // Only zones with a name: a stone is never removed from here.
                say(sender, m().line(zones.remove(args[2]) ? "command.zone-removed" : "command.zone-unknown",
                        "name", args[2]));
                return;
            }
            case "list": {
                List<Zones.Zone> all = new ArrayList<>(zones.all());
                if (all.isEmpty()) {
                    say(sender, m().line("command.zone-none"));
                    return;
                }
                say(sender, m().line("command.zone-list", "count", all.size()));
                for (Zones.Zone z : all) {
                    // A stone carries an owner and a tier instead of a name.
                    say(sender, z.stone()
                            ? m().raw("command.zone-line-stone", "owner", z.owner, "tier", z.tier,
                                    "world", z.world, "x", z.x, "y", z.y, "z", z.z, "radius", z.radius)
                            : m().raw("command.zone-line", "name", z.name,
                                    "world", z.world, "x", z.x, "y", z.y, "z", z.z, "radius", z.radius));
                }
                return;
            }
            default:
                say(sender, m().line("command.help-zone", "label", label));
        }
    }

    /** telemetry: what the usage reports are, where they go, and what the last one sent. */
    private void telemetry(CommandSender sender) {
        if (!allowed(sender, ADMIN)) return;
        Telemetry t = plugin.telemetry();
        Engine engine = plugin.engine();
        say(sender, m().line("command.telemetry-id", "id", t.id()));
        if (t.endpoint() != null) {
            say(sender, m().raw("command.telemetry-endpoint", "endpoint", t.endpoint()));
        } else {
            // Telemetry keeps no copy of what it refused, so it is read again where it read it.
            say(sender, m().raw("command.telemetry-refused", "endpoint",
                    System.getProperty("mobpocalypse.telemetryUrl", Telemetry.DEFAULT_ENDPOINT)));
        }
        say(sender, t.running() ? m().raw("command.telemetry-on", "when", engine.when(t.nextAt()))
                : m().raw("command.telemetry-off"));
        Telemetry.Last last = t.last();
        if (last == null) {
            say(sender, m().raw("command.telemetry-none"));
            return;
        }
        say(sender, m().raw("command.telemetry-last", "when", engine.when(last.at),
                "result", m().raw("command.telemetry-result-" + last.result.name().toLowerCase(Locale.ROOT)),
                "status", last.status));
        // The body on a line of its own, filled in last so nothing in it is taken for a
        // placeholder.
        say(sender, m().raw("command.telemetry-json", "json", last.json));
    }

    // ---------- help ----------

    /** The banner line and a line for each subcommand this sender may use. */
    private void help(CommandSender sender, String label) {
        sender.sendMessage(Banner.line(plugin.getDescription().getVersion(), plugin.licenseTier()));
        List<String> subs = new ArrayList<>();
        // The player subcommands need someone in the game, so the console is not shown them.
        if (sender instanceof Player && sender.hasPermission(PLAY)) {
            subs.add("tp");
            subs.add("back");
            subs.add("rules");
            subs.add("claim");
        }
        if (sender.hasPermission(ADMIN)) {
            subs.add("start");
            subs.add("stop");
            subs.add("reload");
            subs.add("arena");
            subs.add("zone");
            subs.add("telemetry");
        }
        if (subs.isEmpty()) return;
        say(sender, m().line("command.usage"));
        for (String sub : subs) say(sender, m().raw("command.help-" + sub, "label", label));
    }

    // ---------- helpers ----------

    private Messages m() {
        return plugin.messages();
    }

    /** Sends a line unless it is empty: a message configured empty is switched off. */
    private static void say(CommandSender sender, String line) {
        if (!line.isEmpty()) sender.sendMessage(line);
    }

    /** Whether the sender holds the permission; if not, it is told so. */
    private boolean allowed(CommandSender sender, String node) {
        if (sender.hasPermission(node)) return true;
        say(sender, m().line("no-permission"));
        return false;
    }

    /** The sender as a player, or null after telling the console that only players can. */
    private Player player(CommandSender sender) {
        if (sender instanceof Player) return (Player) sender;
        say(sender, m().line("command.players-only"));
        return null;
    }

    /** Says that an argument is missing; what names it through its own message. */
    private void missing(CommandSender sender, String what) {
        say(sender, m().line("command.missing", "what", m().raw(what)));
    }

    /** A whole number above zero, or null after saying that the text is not one. */
    private Integer number(CommandSender sender, String text) {
        try {
            int n = Integer.parseInt(text.trim());
            if (n > 0) return n;
        } catch (NumberFormatException e) {
            // Falls through to the message below, as does a number of zero or less.
        }
        say(sender, m().line("command.not-a-number", "value", text));
        return null;
    }
}
