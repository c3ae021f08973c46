/*
 * Keeps the state of one opened title menu: who is viewing, whose titles are shown, the page, the
 * page count and which view sits in each slot. TitleMenu fills it while building the inventory.
 * TitleMenuListener recognises the menu by this holder type and reads these fields to route
 * clicks.
 */
package cn.quadevan.foxtitle.gui;

import cn.quadevan.foxtitle.model.TitleView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class TitleMenuHolder implements InventoryHolder {
    private final UUID viewerId;
    private final UUID targetId;
    private final int page;
    private final int pages;
    private final Map<Integer, TitleView> entries = new HashMap<>();
    private Inventory inventory;

    public TitleMenuHolder(UUID viewerId, UUID targetId, int page, int pages) {
        this.viewerId = viewerId;
        this.targetId = targetId;
        this.page = page;
        this.pages = pages;
    }

    public UUID viewerId() {
        return viewerId;
    }

    public UUID targetId() {
        return targetId;
    }

    public int page() {
        return page;
    }

    public int pages() {
        return pages;
    }

    /**
     * Returns the live mutable map, which TitleMenu writes into directly.
     */
    public Map<Integer, TitleView> entries() {
        return entries;
    }

    /**
     * Set after construction because Bukkit.createInventory needs the holder before the inventory
     * exists.
     */
    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
