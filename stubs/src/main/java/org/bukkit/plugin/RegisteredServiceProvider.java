/* Stand-in for the Minecraft server's API: one service registered with the ServicesManager - the
 * service type, the object that provides it and the plugin that registered it. */
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;

    public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
