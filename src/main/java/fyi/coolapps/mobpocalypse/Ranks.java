/*
 * Decides which of a spawn's configured ranks applies to a player. hook finds the LuckPerms
 * service and binds its methods by reflection. pick then reads the player's inherited groups and
 * weights through those methods and hands them to RankPick.best. If LuckPerms is absent, fails to
 * bind, has not loaded the player or throws, pick falls back to explicit mobpocalypse.rank.<rank>
 * permissions. hook must run before pick for the LuckPerms path to be used.
 */
package fyi.coolapps.mobpocalypse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Which rank a player stands on, for the mob-ranks a spawn's {@code rank} pick
 * asks about.
 *
 * <p>Read through LuckPerms' own API where it is present (reflectively, so a
 * server without it never touches these types). Without it, the first rank
 * whose permission the player explicitly holds is taken.
 */
final class Ranks {

    private final Logger log;
    /** The LuckPerms API, or null when it is not hooked. */
    private Object luckPerms;
    private Method getUserManager;
    private Method getUser;
    private Method getQueryOptions;
    private Method getInheritedGroups;
    private Method groupName;
    private Method groupWeight;
    /** Whether a failure to read groups has already been logged. */
    private boolean warned;

    Ranks(Logger log) { this.log = log; }

    /** True if the LuckPerms API was found and bound. */
    boolean hook() {
        // Cleared first so a failed or repeated hook leaves the permission fallback in place, and
        // so the warning can be logged again after a rehook.
        luckPerms = null;
        warned = false;
        try {
            var sm = Bukkit.getServicesManager();
            for (var service : sm.getKnownServices()) {
                // Services are matched by class name, so LuckPerms types are never referenced
                // directly.
                if (!"net.luckperms.api.LuckPerms".equals(service.getName())) continue;
                RegisteredServiceProvider<?> registration = sm.getRegistration(service);
                if (registration == null) return false;
                var cl = service.getClassLoader();
                // Loaded through the service's own class loader, without initializing, because
                // these types may not be visible from this plugin's loader.
                var userManager = Class.forName("net.luckperms.api.model.user.UserManager", false, cl);
                var user = Class.forName("net.luckperms.api.model.user.User", false, cl);
                var queryOptions = Class.forName("net.luckperms.api.query.QueryOptions", false, cl);
                var group = Class.forName("net.luckperms.api.model.group.Group", false, cl);
                getUserManager = service.getMethod("getUserManager");
                getUser = userManager.getMethod("getUser", UUID.class);
                getQueryOptions = user.getMethod("getQueryOptions");
                getInheritedGroups = user.getMethod("getInheritedGroups", queryOptions);
                groupName = group.getMethod("getName");
                groupWeight = group.getMethod("getWeight");
                luckPerms = registration.getProvider();
                // The first matching service ends the search, whether or not it yields a provider.
                return luckPerms != null;
            }
            return false;
        } catch (Throwable t) {
            luckPerms = null;
            log.warning("LuckPerms is installed but its API could not be read (" + t
                    + "); ranks go by the permission mobpocalypse.rank.<rank>.");
            return false;
        }
    }

    boolean hooked() { return luckPerms != null; }

    /**
     * The entry of {@code ranks} the player stands on the highest, or null if
     * they stand on none.
     */
    <T> T pick(Player player, Map<String, T> ranks) {
        if (ranks.isEmpty()) return null;
        if (luckPerms != null) try {
            var user = getUser.invoke(getUserManager.invoke(luckPerms), player.getUniqueId());
            if (user != null) {
                // Groups as seen with the player's own query options.
                var groups = new HashMap<String, Integer>();
                for (var group : (Collection<?>) getInheritedGroups.invoke(user, getQueryOptions.invoke(user))) {
                    var weight = groupWeight.invoke(group);
                    groups.put(String.valueOf(groupName.invoke(group)).toLowerCase(Locale.ROOT),
                            weight instanceof OptionalInt of && of.isPresent() ? of.getAsInt() : 0);
                }
                // Group names were lowercased above to match the lowercase rank lookup in
                // RankPick.best.
                var rank = RankPick.best(new ArrayList<>(ranks.keySet()), groups);
                return rank == null ? null : ranks.get(rank);
            }
        } catch (Throwable t) {
            // Logged once per hook so a failing API does not flood the log; the call still falls
            // through to the permission check.
            if (!warned) { warned = true;
                log.warning("Could not read a player's LuckPerms groups (" + t
                        + "); using the permission mobpocalypse.rank.<rank> meanwhile."); }
        }
        // No LuckPerms (or a player it has not loaded): the first rank whose
        // permission the player explicitly holds.
        for (var rank : ranks.entrySet()) {
            var permission = "mobpocalypse.rank." + rank.getKey();
            // isPermissionSet requires an explicit grant, so a permission that is true only by
            // default or through operator status never selects a rank. The first match in the
            // map's iteration order wins.
            if (player.isPermissionSet(permission) && player.hasPermission(permission)) return rank.getValue();
        }
        return null;
    }
}
