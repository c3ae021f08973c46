// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit.event;

/**
 * Marks a class whose @EventHandler methods the plugin manager registers.
 */
public interface Listener {
}
