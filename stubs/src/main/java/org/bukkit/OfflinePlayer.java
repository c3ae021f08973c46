// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    /** The online player, or null while offline. */
    Player getPlayer();
}
