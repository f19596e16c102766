/*
 * Says whether a world takes part, from a mode word and a list of world names. Mode except, the
 * default, takes every world but those listed; only takes just those listed. Names are compared
 * without case.
 */
package fyi.coolapps.mobpocalypse;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Which worlds a setting covers: all but a list, or only a list. */
final class WorldRule {

    enum Mode { EXCEPT, ONLY }

    private final Mode mode;
    /** The listed names, lower-cased. */
    private final Set<String> names = new HashSet<>();

    WorldRule(Mode mode, List<String> list) {
        this.mode = mode;
        for (String name : list) names.add(name.trim().toLowerCase(Locale.ROOT));
    }

    /** "only", in any case, is ONLY; anything else, a missing word included, is EXCEPT. */
    static Mode mode(String text) {
        return text != null && text.trim().equalsIgnoreCase("only") ? Mode.ONLY : Mode.EXCEPT;
    }

    boolean applies(String world) {
        return names.contains(world.toLowerCase(Locale.ROOT)) == (mode == Mode.ONLY);
    }
}
