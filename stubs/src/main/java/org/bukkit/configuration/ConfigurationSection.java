// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths such as "storage.file".
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    List<String> getStringList(String path);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);
}
