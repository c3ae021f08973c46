// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    ServicesManager getServicesManager();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    /** Online players only. */
    Player getPlayer(UUID id);

    /** Online players only, exact name ignoring case. */
    Player getPlayerExact(String name);

    /** Every player known to the server, online or not. */
    OfflinePlayer[] getOfflinePlayers();

    boolean isPrimaryThread();

    Inventory createInventory(InventoryHolder holder, int size, String title);
}
