/* Stand-in for PlaceholderAPI: the base of a placeholder expansion. Once registered, it answers
 * the placeholders written %<identifier>_<params>% through onRequest. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether it stays registered across reloads of the expansions. */
    public boolean persist() {
        return false;
    }

    /** The value of one placeholder; null leaves the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Adds it to the registry; one registered earlier under the same identifier is replaced. */
    public boolean register() {
        return PlaceholderAPI.register(this);
    }
}
