/*
 * Builds and opens a 54-slot chest menu listing the title views that TitleManager reports for a
 * target player, as seen by a viewer, 45 per page. Each opening creates a new TitleMenuHolder that
 * records the viewer, the target, the clamped page, the page count and a map from slot to view.
 * TitleMenuListener later reads that holder to act on clicks. The bottom row holds filler panes
 * plus previous (45), clear (49) and next (53) buttons, and all text comes from the plugin's
 * language lookups and is colorized in item.
 */
package cn.quadevan.foxtitle.gui;

import cn.quadevan.foxtitle.FoxTitlePlugin;
import cn.quadevan.foxtitle.model.TitleView;
import cn.quadevan.foxtitle.service.TitleManager;
import cn.quadevan.foxtitle.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TitleMenu {
    /**
     * Titles occupy slots 0..44 and slots 45..53 form the control row; TitleMenuListener
     * hard-codes the same 45, 49 and 53 slot numbers.
     */
    private static final int PAGE_SIZE = 45;

    private TitleMenu() {
    }

    public static void open(FoxTitlePlugin plugin, TitleManager manager, Player viewer, UUID targetId, int requestedPage) {
        // Skips the build when the viewer has left, which can happen when a reopen scheduled by
        // the listener runs a tick later.
        if (!viewer.isOnline()) return;

        List<TitleView> views = manager.views(targetId, Bukkit.getPlayer(targetId), viewer);
        // Ceiling division with at least one page: 0 views gives 1 page, 45 gives 1 and 46 gives
        // 2.
        int pages = Math.max(1, (views.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the request into 0..pages-1, so asking for page 5 with 2 pages shows page 1, and
        // a negative request shows page 0.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        TitleMenuHolder holder = new TitleMenuHolder(viewer.getUniqueId(), targetId, page, pages);

        Inventory inventory = Bukkit.createInventory(holder, 54, ColorUtil.colorize(plugin.languages().text(viewer, "gui.title")));
        // The holder is created before the inventory because createInventory needs it, so the
        // inventory is attached afterwards for getInventory to return.
        holder.inventory(inventory);

        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        // The whole control row is filled first, and the buttons set below overwrite slots 45, 49
        // and 53 where they apply.
        for (int i = PAGE_SIZE; i < 54; i++) inventory.setItem(i, filler);

        int start = page * PAGE_SIZE;
        int end = Math.min(views.size(), start + PAGE_SIZE);
        for (int i = start; i < end; i++) {
            int slot = i - start;
            TitleView view = views.get(i);
            // Keys are slots within the page (0..44), which equal the listener's raw slots for the
            // top inventory.
            holder.entries().put(slot, view);
            List<String> lore = new ArrayList<>(view.lore());
            // An expiry of zero or less is treated as permanent; a passed expiry shows as zero
            // remaining instead of a negative duration.
            if (view.expiresAtEpochMillis() > 0) {
                long remaining = Math.max(0, view.expiresAtEpochMillis() - System.currentTimeMillis());
                lore.add(plugin.localized(viewer, "gui.expires", Map.of(
                        "expires", plugin.languages().duration(viewer, remaining))));
            } else {
                lore.add(plugin.languages().text(viewer, "gui.expires-permanent"));
            }
            lore.add(plugin.languages().text(viewer, view.active() ? "gui.active" : "gui.select"));
            if (view.external()) {
                lore.add(plugin.languages().text(viewer, "gui.external-provider"));
            }
            inventory.setItem(slot, item(view.icon(), view.display(), lore));
        }

        // Page labels are 1-based: on page index 1 the previous button shows 1 and the next button
        // shows page + 2 = 3.
        if (page > 0) inventory.setItem(45, item(Material.ARROW,
                plugin.languages().text(viewer, "gui.previous"),
                List.of(plugin.localized(viewer, "gui.page", Map.of("page", Integer.toString(page))))));
        inventory.setItem(49, item(Material.BARRIER,
                plugin.languages().text(viewer, "gui.clear"),
                List.of(plugin.languages().text(viewer, "gui.clear-lore"))));
        if (page + 1 < pages) inventory.setItem(53, item(Material.ARROW,
                plugin.languages().text(viewer, "gui.next"),
                List.of(plugin.localized(viewer, "gui.page", Map.of("page", Integer.toString(page + 2))))));
        // Slot 22 lies in the middle of the title area and holds the empty notice only when there
        // are no views.
        if (views.isEmpty()) inventory.setItem(22, item(Material.PAPER,
                plugin.languages().text(viewer, "gui.empty"), List.of()));

        viewer.openInventory(inventory);
    }

    /**
     * A null material falls back to NAME_TAG; when the stack has no meta, the name and lore are
     * left unset.
     */
    static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack stack = new ItemStack(material == null ? Material.NAME_TAG : material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtil.colorize(name));
            meta.setLore(lore.stream().map(ColorUtil::colorize).toList());
            stack.setItemMeta(meta);
        }
        return stack;
    }
}
