// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit.inventory;

/**
 * What a player has open: the top inventory above the player's own.
 */
public interface InventoryView {
    Inventory getTopInventory();
}
