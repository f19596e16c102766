/*
 * Supplies the player-facing strings from one YAML file per language, with placeholders filled on
 * read. Until load runs, every lookup misses and raw returns the key itself. load copies the
 * bundled en and es files into the data folder if they are absent, then reads the chosen
 * language's file. raw fills the placeholders, line adds the prefix to that, and text returns the
 * string unfilled.
 */
package fyi.coolapps.mobpocalypse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads the player-facing text; {placeholders} are filled in on read. */
final class Messages {

    private final JavaPlugin plugin;
    private YamlConfiguration text = new YamlConfiguration();

    Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    void load(String language) {
        for (var lang : new String[]{"en", "es"}) {
            var f = new File(plugin.getDataFolder(), "messages_" + lang + ".yml");
            // With false, saveResource never overwrites a copy already in the data folder, so
            // edited files survive.
            if (!f.exists()) plugin.saveResource("messages_" + lang + ".yml", false);
        }
        var name = "messages_" + language + ".yml";
        var loaded = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
        try (InputStream in = plugin.getResource(name)) {
            // The bundled copy becomes the defaults, so a key absent from the disk file falls back
            // to the shipped wording; a language with no bundled resource gets no defaults.
            if (in != null) loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            plugin.getLogger().warning(name + ": " + e.getMessage());
        }
        // Swapping in the finished configuration only at the end leaves the previous text in use
        // if anything above throws.
        text = loaded;
    }

    String raw(String key, Object... pairs) {
        var s = text.getString(key);
        if (s == null) s = key;
        // {in-waves} becomes the singular or plural wave clause, itself a
        // message, before the plain placeholders are filled in.
        if (s.contains("{in-waves}"))
            for (var i = 0; i + 1 < pairs.length; i += 2)
                if ("waves".equals(pairs[i])) {
                    // Only a value that prints as "1" picks the singular clause; this runs before
                    // the general loop because the plural clause carries its own {waves}, which
                    // that loop then fills.
                    var one = "1".equals(String.valueOf(pairs[i + 1]));
                    var in = text.getString(one ? "event.in-one-wave" : "event.in-waves",
                            one ? "in one wave" : "in {waves} waves");
                    s = s.replace("{in-waves}", in);
                }
        for (var i = 0; i + 1 < pairs.length; i += 2) s = s.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        return Compat.color(s);
    }

    String line(String key, Object... pairs) {
        var s = raw(key, pairs);
        // A message configured as empty stays empty, prefix included, so it can be switched off.
        return s.isEmpty() ? "" : prefix() + s;
    }

    /** A message as loaded, without placeholders filled in or colour. */
    String text(String key) { return text.getString(key); }

    String prefix() { return Compat.color(text.getString("prefix", "")); }
}
