/*
 * Keeps title display in step with player events: TitleManager refreshes a player on join and
 * world change and forgets them on quit, and chat messages get the cached active title as a prefix
 * unless config turns it off or the manager reports native display for that player.
 */
package cn.quadevan.foxtitle.listener;

import cn.quadevan.foxtitle.FoxTitlePlugin;
import cn.quadevan.foxtitle.service.TitleManager;
import cn.quadevan.foxtitle.util.ColorUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class TitleListener implements Listener {
    private final FoxTitlePlugin plugin;
    private final TitleManager manager;

    public TitleListener(FoxTitlePlugin plugin, TitleManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // The refresh goes through the scheduler, so it runs on a later server tick on the main
        // thread rather than inside the join event.
        plugin.getServer().getScheduler().runTask(plugin, () -> manager.refreshPlayer(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        manager.refreshPlayer(event.getPlayer());
    }

    /**
     * LOWEST priority puts the prefix in before handlers at higher priorities read the format. The
     * event can fire off the main thread, so only the cached display is read.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!plugin.getConfig().getBoolean("display.chat-prefix", true)) return;
        Player player = event.getPlayer();
        if (manager.nativeDisplayHandled(player.getUniqueId())) return;
        String title = manager.cachedActiveDisplay(player.getUniqueId());
        if (title.isBlank()) return;
        String separator = ColorUtil.colorize(plugin.getConfig().getString("display.separator", " &7| "));
        // Title and separator go through escapeFormat before being placed ahead of the existing
        // format, which the event treats as a format string.
        event.setFormat(ColorUtil.escapeFormat(title + separator) + event.getFormat());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        manager.forgetPlayer(event.getPlayer().getUniqueId());
    }
}
