/*
 * Answers PlaceholderAPI requests for the mobpocalypse identifier. Parameters are lowercased
 * first. Those starting next_ go to nextPlaceholder and work with no event running. The rest read
 * from the engine's current run: counts, time left, the requesting player's points and place, and
 * top_N_name or top_N_points standings. Returning null leaves a placeholder unanswered.
 */
package fyi.coolapps.mobpocalypse;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * {@code %mobpocalypse_…%}, filled in from the running event and the next
 * scheduled one. A player with no score yet reads zero points rather than
 * nothing.
 */
final class PapiExpansion extends PlaceholderExpansion {

    private final Mobpocalypse plugin;

    PapiExpansion(Mobpocalypse plugin) { this.plugin = plugin; }

    @Override public String getIdentifier() { return "mobpocalypse"; }
    @Override public String getAuthor() { return "Example Author"; }
    @Override public String getVersion() { return "0.1.0"; }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        var p = params == null ? "" : params.toLowerCase(Locale.ROOT);
        var engine = plugin.engine();
        var run = engine.run();
        // Checked before the run test so the schedule can still be shown between events.
        if (p.startsWith("next_")) return nextPlaceholder(engine, p);
        if (run == null) {
            // Numeric placeholders read zero while no event runs; the rest read empty.
            var empty = p.equals("left") || p.equals("total") || p.equals("wave") || p.equals("waves") || p.equals("points");
            return empty ? "0" : "";
        }
        return switch (p) {
            case "event" -> Compat.color(run.def.name);
            case "left" -> String.valueOf(run.left());
            case "total" -> String.valueOf(run.total());
            case "wave" -> String.valueOf(run.wave());
            case "waves" -> String.valueOf(run.def.waves);
            case "time" -> Pure.clock(run.timeLeft());
            case "points", "place" -> {
                var mine = player == null ? null : run.scores.get(player.getUniqueId());
                // No score yet: zero points, and no place.
                if (mine == null) yield p.equals("points") ? "0" : "";
                // Pure.place counts players with strictly more points, so players on equal totals
                // share a place number.
                yield p.equals("points") ? Pure.points(mine) : String.valueOf(Pure.place(run.scores.values(), mine));
            }
            default -> {
                // %mobpocalypse_top_1_name% / %mobpocalypse_top_3_points%: the
                // standings, for leader boards that want their own formatting.
                if (!p.startsWith("top_")) yield null;
                // "top_2_points" splits into top, 2 and points. Any other shape, a non-number or
                // an unknown field answers null, while a number past the end of the ranking reads
                // empty.
                var parts = p.split("_");
                if (parts.length != 3) yield null;
                try {
                    var ranking = run.ranking();
                    var i = Integer.parseInt(parts[1]);
                    if (i < 1 || i > ranking.size()) yield "";
                    yield parts[2].equals("name") ? ranking.get(i - 1).name
                            : parts[2].equals("points") ? Pure.points(ranking.get(i - 1).points) : null;
                } catch (NumberFormatException e) { yield null; }
            }
        };
    }

    /** %mobpocalypse_next_…%: the next scheduled event. */
    private String nextPlaceholder(Engine engine, String p) {
        var def = engine.nextEvent();
        // With nothing scheduled, every next_ placeholder reads empty, whether it is known or not.
        if (def == null) return "";
        return switch (p) {
            case "next_event" -> Compat.color(def.name);
            // The time and place come from the plugin's stored next entry; only the name comes
            // from def.
            case "next_when" -> engine.when(plugin.data().next.at);
            case "next_place" -> engine.placeName(plugin.data().next.place);
            default -> null;
        };
    }
}
