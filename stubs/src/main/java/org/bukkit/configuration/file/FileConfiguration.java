// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

/**
 * A configuration that is read from and saved to a file.
 */
public abstract class FileConfiguration extends MemorySection {
}
