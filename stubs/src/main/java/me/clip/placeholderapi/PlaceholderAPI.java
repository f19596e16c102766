/* Stand-in for PlaceholderAPI: fills %<identifier>_<params>% in a text through the registered
 * expansions. Placeholders with no such expansion, or that it answers with null, stay as written. */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** Registers an expansion under its lower-cased identifier, replacing any earlier one. */
    public static boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isBlank()) return false;
        EXPANSIONS.put(id.toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public static String setPlaceholders(Player player, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
