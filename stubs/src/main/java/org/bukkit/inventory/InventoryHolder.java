// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
