// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit.plugin;

import java.util.Collection;

/**
 * Services that plugins offer each other, by the interface they implement.
 */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    /** Registrations in the order they were made. */
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);

    /** The first provider registered for the service, or null. */
    <T> T load(Class<T> service);
}
