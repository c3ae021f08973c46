/*
 * Guards title menus by cancelling every click and drag while a TitleMenuHolder owns the top
 * inventory. A click then passes checks on the clicker, the slot, the recorded viewer and admin
 * permission. It is routed to paging, to clearing the target's title, or to selecting the clicked
 * view through TitleManager. After each action the menu is rebuilt on the next tick through the
 * scheduler.
 */
package cn.quadevan.foxtitle.gui;

import cn.quadevan.foxtitle.FoxTitlePlugin;
import cn.quadevan.foxtitle.model.TitleView;
import cn.quadevan.foxtitle.service.TitleManager;
import cn.quadevan.foxtitle.util.ColorUtil;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

public final class TitleMenuListener implements Listener {
    private final FoxTitlePlugin plugin;
    private final TitleManager manager;

    public TitleMenuListener(FoxTitlePlugin plugin, TitleManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /**
     * HIGHEST priority lets this handler run after lower-priority handlers, so its cancellation is
     * not undone by them.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof TitleMenuHolder holder)) return;
        // The cancel comes before every other check, so clicks in the player's own inventory are
        // also blocked while the menu is open, which stops shift-clicking items into it.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots outside 0..size-1 belong to the player's inventory or lie outside the window;
        // they stay cancelled but do nothing.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= top.getSize()) return;
        if (!holder.viewerId().equals(player.getUniqueId())) return;
        boolean admin = player.hasPermission("foxtitle.admin");
        // Non-admins may act only on their own titles; otherwise the menu is closed with a denial
        // message.
        if (!admin && !holder.targetId().equals(player.getUniqueId())) {
            plugin.message(player, "gui-target-denied");
            player.closeInventory();
            return;
        }

        int slot = event.getRawSlot();
        // Arrow slots act only when that direction exists; clicking 45 on page 0 falls through to
        // the entry lookup, which never holds slot 45, so nothing happens.
        if (slot == 45 && holder.page() > 0) {
            reopen(player, holder, holder.page() - 1);
            return;
        }
        if (slot == 53 && holder.page() + 1 < holder.pages()) {
            reopen(player, holder, holder.page() + 1);
            return;
        }
        if (slot == 49) {
            manager.clear(holder.targetId());
            plugin.message(player, "title-cleared");
            reopen(player, holder, holder.page());
            return;
        }

        TitleView view = holder.entries().get(slot);
        if (view == null) return;
        // Any result other than the four named ones is reported with the integration-unavailable
        // message.
        TitleManager.SelectionResult result = manager.selectView(holder.targetId(), view);
        switch (result) {
            case SELECTED -> plugin.message(player,
                    view.external() ? "integration-selected" : "title-selected",
                    Map.of("title", ColorUtil.colorize(view.display())));
            case NOT_OWNED -> plugin.message(player, "title-not-owned");
            case EXPIRED -> plugin.message(player, "title-expired");
            case PERMISSION -> plugin.message(player, "title-permission");
            default -> plugin.message(player, "integration-unavailable");
        }
        reopen(player, holder, holder.page());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof TitleMenuHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * The reopen runs as a scheduled task on the next tick instead of inside the click handler,
     * and TitleMenu.open rechecks that the player is still online.
     */
    private void reopen(Player player, TitleMenuHolder holder, int page) {
        Bukkit.getScheduler().runTask(plugin, () ->
                TitleMenu.open(plugin, manager, player, holder.targetId(), page));
    }
}
