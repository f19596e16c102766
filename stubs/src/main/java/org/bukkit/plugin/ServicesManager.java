/* Stand-in for the Minecraft server's API: where plugins offer services (an API object under an
 * interface type) to each other. One provider per service type; a later registration replaces it. */
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new LinkedHashMap<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin) {
        services.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    public synchronized Collection<Class<?>> getKnownServices() {
        return new ArrayList<>(services.keySet());
    }
}
