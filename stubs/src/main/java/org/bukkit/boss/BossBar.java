/* Stand-in for the Minecraft server's API: a boss bar shown to a set of players. */
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * A bar at the top of the screen. Each player it is shown to gets a line
 * {@code [Name] bossbar: title (0.85)} whenever the title or progress they see changes, and
 * {@code [Name] bossbar removed: title} when it is taken away from them.
 */
public class BossBar {
    private String title;
    private double progress = 1.0;
    /** Each player it is added to, with the text last shown to them (null: nothing shown yet). */
    private final Map<Player, String> shown = new LinkedHashMap<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title == null ? "" : title;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        refresh();
    }

    public void setProgress(double progress) {
        if (!(progress >= 0.0 && progress <= 1.0)) {
            throw new IllegalArgumentException("progress must be between 0.0 and 1.0: " + progress);
        }
        this.progress = progress;
        refresh();
    }

    public void addPlayer(Player player) {
        if (player == null || shown.containsKey(player)) return;
        shown.put(player, null);
        refresh();
    }

    public void removePlayer(Player player) {
        if (!shown.containsKey(player)) return;
        hide(player, shown.remove(player));
    }

    public void removeAll() {
        for (Player p : new ArrayList<>(shown.keySet())) removePlayer(p);
    }

    /** The text a player sees for this bar. */
    private String text() {
        return ChatColor.stripColor(title) + " (" + String.format(Locale.ROOT, "%.2f", progress) + ")";
    }

    /** Prints the bar to every player whose view of it changed. */
    private void refresh() {
        String now = text();
        for (Map.Entry<Player, String> e : shown.entrySet()) {
            if (now.equals(e.getValue()) || !e.getKey().isOnline()) continue;
            e.setValue(now);
            e.getKey().display("bossbar", now);
        }
    }

    private void hide(Player p, String had) {
        if (had != null && p.isOnline()) p.display("bossbar removed", ChatColor.stripColor(title));
    }
}
