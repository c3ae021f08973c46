// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    /** The client's language, e.g. "en_us". */
    String getLocale();

    /** The name in the tab list; the player's name until set. */
    String getPlayerListName();

    void setPlayerListName(String name);
}
