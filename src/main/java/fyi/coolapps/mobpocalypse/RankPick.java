/*
 * Chooses, among a spawn's configured ranks, the one that matches the player's heaviest group;
 * ranks are lowercased before the group lookup.
 */
package fyi.coolapps.mobpocalypse;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Of the ranks a spawn asked for, the player takes the one whose group
 * carries the most weight among the groups they hold.
 */
final class RankPick {

    private RankPick() {}

    /**
     * @param ranks the ranks the spawn defined (config order)
     * @param groups player's inherited groups → weight
     * @return the best rank the player holds, or null
     */
    static String best(List<String> ranks, Map<String, Integer> groups) {
        String best = null;
        var bestWeight = 0;
        for (var rank : ranks) {
            var weight = groups.get(rank.toLowerCase(Locale.ROOT));
            // The first matching rank is taken whatever its weight. Later ones replace it only
            // with a strictly greater weight, so a tie keeps the earlier rank in config order.
            if (weight != null && (best == null || weight > bestWeight)) {
                best = rank;
                bestWeight = weight;
            }
        }
        return best;
    }
}
