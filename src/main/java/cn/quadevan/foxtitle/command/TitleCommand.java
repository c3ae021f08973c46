/*
 * Handles the `titles` command and its tab completion. The first argument picks an action: no
 * argument, "menu" or "gui" opens the title menu, and the others list, select, grant, revoke or
 * reload. Each action checks permissions, resolves the target player by name (admins may act on
 * others) and builds the title id from the remaining words. It then delegates to `TitleManager`
 * and reports through the plugin's localized messages. Selection and revocation resolve the typed
 * text against the player's current title views, so local and external titles are handled through
 * the same lookup.
 */
package cn.quadevan.foxtitle.command;

import cn.quadevan.foxtitle.FoxTitlePlugin;
import cn.quadevan.foxtitle.gui.TitleMenu;
import cn.quadevan.foxtitle.model.TitleView;
import cn.quadevan.foxtitle.service.TitleManager;
import cn.quadevan.foxtitle.util.ColorUtil;
import cn.quadevan.foxtitle.util.DurationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TitleCommand implements CommandExecutor, TabCompleter {
    /**
     * These words are offered only when completing the first argument; dispatch in `onCommand`
     * matches them separately.
     */
    private static final List<String> ACTIONS = List.of("menu", "gui", "list", "set", "give", "revoke", "remove", "reload");
    private final FoxTitlePlugin plugin;
    private final TitleManager manager;

    public TitleCommand(FoxTitlePlugin plugin, TitleManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command and the two menu aliases are checked first so that they never reach the
        // switch below.
        if (args.length == 0 || args[0].equalsIgnoreCase("menu") || args[0].equalsIgnoreCase("gui")) {
            return openMenu(sender, args);
        }
        // Lowercasing with the root locale keeps matching independent of the server's default
        // locale.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> list(sender, args);
            case "set" -> set(sender, args);
            case "give" -> give(sender, args);
            case "revoke", "remove" -> revoke(sender, args);
            case "reload" -> reload(sender);
            default -> usage(sender);
        };
    }

    private boolean openMenu(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only");
            return true;
        }
        if (!hasUse(player)) {
            plugin.message(sender, "no-permission");
            return true;
        }
        UUID target = player.getUniqueId();
        // A second argument names another player whose titles the menu shows, which only admins
        // may do.
        if (args.length >= 2) {
            if (!isAdmin(sender)) {
                plugin.message(sender, "gui-target-denied");
                return true;
            }
            OfflinePlayer targetPlayer = findPlayer(args[1]);
            if (targetPlayer == null) {
                plugin.message(sender, "player-not-found", Map.of("player", args[1]));
                return true;
            }
            target = targetPlayer.getUniqueId();
        }
        UUID finalTarget = target;
        // The menu opens on the next tick, on page 0, for the chosen target; the lambda needs the
        // effectively final copy of the target.
        plugin.getServer().getScheduler().runTask(plugin, () -> TitleMenu.open(plugin, manager, player, finalTarget, 0));
        return true;
    }

    private boolean list(CommandSender sender, String[] args) {
        if (sender instanceof Player player && !hasUse(player)) {
            plugin.message(sender, "no-permission");
            return true;
        }
        OfflinePlayer target;
        if (args.length >= 2) {
            if (!isAdmin(sender)) {
                plugin.message(sender, "admin-only");
                return true;
            }
            target = findPlayer(args[1]);
            if (target == null) {
                plugin.message(sender, "player-not-found", Map.of("player", args[1]));
                return true;
            }
        } else {
            if (!(sender instanceof Player player)) {
                plugin.message(sender, "players-only");
                return true;
            }
            target = player;
        }
        // For an offline target `getPlayer` returns null, so the manager is given only the UUID
        // for that player.
        List<TitleView> views = manager.views(target.getUniqueId(), target.getPlayer(), sender);
        if (views.isEmpty()) {
            plugin.message(sender, "no-titles");
            return true;
        }
        plugin.message(sender, "list-header");
        long now = System.currentTimeMillis();
        for (TitleView view : views) {
            // An expiry of 0 or less is shown as permanent. Otherwise the remaining time is
            // clamped at zero, so a title past its expiry but not yet removed shows a zero
            // duration.
            String expiry = view.expiresAtEpochMillis() <= 0L
                    ? plugin.languages().text(sender, "messages.expires-permanent")
                    : plugin.languages().duration(sender, Math.max(0L, view.expiresAtEpochMillis() - now));
            String marker = view.active() ? plugin.languages().text(sender, "messages.list-active") : "";
            // The active marker is appended after placeholder substitution. That is why this loop
            // builds and sends the prefixed line itself instead of calling `message`.
            String raw = plugin.localized(sender, "messages.list-entry", Map.of("title", ColorUtil.colorize(view.display()), "expires", expiry)) + marker;
            sender.sendMessage(ColorUtil.colorize(plugin.languages().text(sender, "messages.prefix") + raw));
        }
        return true;
    }

    private boolean set(CommandSender sender, String[] args) {
        if (sender instanceof Player player && !hasUse(player)) {
            plugin.message(sender, "no-permission");
            return true;
        }
        if (args.length < 2) {
            return usage(sender);
        }
        // Non-admins always act on themselves. An admin's first word is taken as a player only
        // when at least three arguments exist and that player is found. For example, "/titles set
        // Steve Hero" targets Steve with title "Hero", but if Steve is unknown the whole "Steve
        // Hero" becomes the sender's title.
        OfflinePlayer target = sender instanceof Player player ? player : null;
        int titleStart = 1;
        if (args.length >= 3 && isAdmin(sender)) {
            OfflinePlayer requested = findPlayer(args[1]);
            if (requested != null) {
                target = requested;
                titleStart = 2;
            }
        }
        // The console has no self to fall back on, so it must name a known player.
        if (target == null) {
            plugin.message(sender, "players-only");
            return true;
        }
        String titleId = String.join(" ", Arrays.copyOfRange(args, titleStart, args.length)).trim();
        // "none", "clear" and "off" in any case clear the active title instead of being matched as
        // title names.
        if (titleId.equalsIgnoreCase("none") || titleId.equalsIgnoreCase("clear") || titleId.equalsIgnoreCase("off")) {
            manager.clear(target.getUniqueId());
            plugin.message(sender, "title-cleared");
            return true;
        }
        // The first view accepted by `matchesTitle` wins, so the order of the manager's views
        // decides ties.
        TitleView selected = manager.views(target.getUniqueId(), target.getPlayer(), sender).stream()
                .filter(view -> matchesTitle(view, titleId))
                .findFirst()
                .orElse(null);
        if (selected == null) {
            plugin.message(sender, "title-not-owned");
            return true;
        }
        TitleManager.SelectionResult result = manager.selectView(target.getUniqueId(), selected);
        switch (result) {
            case SELECTED -> plugin.message(sender, selected.external() ? "integration-selected" : "title-selected", Map.of("title", ColorUtil.colorize(selected.display())));
            case EXPIRED -> plugin.message(sender, "title-expired");
            case PERMISSION -> plugin.message(sender, "title-permission");
            case NOT_OWNED -> plugin.message(sender, "title-not-owned");
            // Any result not listed above, such as an integration refusing, is reported as an
            // unavailable integration.
            default -> plugin.message(sender, "integration-unavailable");
        }
        return true;
    }

    private boolean give(CommandSender sender, String[] args) {
        // Admins or holders of the specific give permission may grant titles.
        if (!isAdmin(sender) && !sender.hasPermission("foxtitle.give")) {
            plugin.message(sender, "admin-only");
            return true;
        }
        if (args.length < 3) {
            return usage(sender);
        }
        OfflinePlayer target = findPlayer(args[1]);
        if (target == null) {
            plugin.message(sender, "player-not-found", Map.of("player", args[1]));
            return true;
        }
        int titleEnd = args.length;
        long duration = 0L;
        // The last word is checked as a duration only when at least one title word stays before
        // it. A non-negative parse is taken as the duration and dropped from the title. A word
        // shaped like digits followed by letters that fails to parse, such as "5x", is rejected.
        // Anything else stays part of the title, and the duration remains 0.
        if (args.length >= 4) {
            long parsed = DurationUtil.parseMillis(args[args.length - 1]);
            if (parsed >= 0L) {
                duration = parsed;
                titleEnd--;
            } else if (args[args.length - 1].matches("(?i)\\d+[a-z]+")) {
                plugin.message(sender, "invalid-duration");
                return true;
            }
        }
        String titleId = String.join(" ", Arrays.copyOfRange(args, 2, titleEnd)).trim();
        if (titleId.isBlank()) {
            return usage(sender);
        }
        // A known definition id is granted as a local title; any other text goes to `grantCustom`
        // as a custom title, and a failure uses a different message for each path.
        boolean local = manager.definition(titleId) != null;
        boolean granted = local
                ? manager.grant(target.getUniqueId(), titleId, duration, sender.getName())
                : manager.grantCustom(target.getUniqueId(), titleId, duration, sender.getName());
        if (!granted) {
            plugin.message(sender, local ? "unknown-title" : "invalid-title", Map.of("title", titleId));
            return true;
        }
        String display = local ? manager.definition(titleId).display() : titleId;
        // An offline player may have no stored name, so the typed name is shown instead.
        plugin.message(sender, "title-given", Map.of("title", ColorUtil.colorize(display), "player", target.getName() == null ? args[1] : target.getName()));
        // The recipient is notified only when online and not the person who ran the command.
        if (target.isOnline() && target.getPlayer() != null && target.getPlayer() != sender) {
            plugin.message(target.getPlayer(), "title-received", Map.of("title", ColorUtil.colorize(display)));
        }
        return true;
    }

    private boolean revoke(CommandSender sender, String[] args) {
        if (!isAdmin(sender) && !sender.hasPermission("foxtitle.revoke")) {
            plugin.message(sender, "admin-only");
            return true;
        }
        if (args.length < 3) {
            return usage(sender);
        }
        OfflinePlayer target = findPlayer(args[1]);
        if (target == null) {
            plugin.message(sender, "player-not-found", Map.of("player", args[1]));
            return true;
        }
        String titleId = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
        // The title is resolved against the target's views, so both local and external titles can
        // be revoked by key, id or display.
        TitleView view = manager.views(target.getUniqueId(), target.getPlayer(), sender).stream()
                .filter(item -> matchesTitle(item, titleId))
                .findFirst()
                .orElse(null);
        if (view == null) {
            plugin.message(sender, "unknown-title", Map.of("title", titleId));
            return true;
        }
        // External titles are revoked through their provider, and a refusal is reported as an
        // unavailable integration rather than as an unowned title.
        if (view.external()) {
            if (!manager.revokeExternal(target.getUniqueId(), view.rawId())) {
                plugin.message(sender, "integration-unavailable");
                return true;
            }
            plugin.message(sender, "title-revoked", Map.of("title", ColorUtil.colorize(view.display()), "player", target.getName() == null ? args[1] : target.getName()));
            return true;
        }
        if (!manager.revoke(target.getUniqueId(), view.rawId())) {
            plugin.message(sender, "title-not-owned");
            return true;
        }
        plugin.message(sender, "title-revoked", Map.of("title", ColorUtil.colorize(view.display()), "player", target.getName() == null ? args[1] : target.getName()));
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!isAdmin(sender) && !sender.hasPermission("foxtitle.reload")) {
            plugin.message(sender, "admin-only");
            return true;
        }
        // The steps run in order: config, then languages, then title definitions, and only then
        // are online players refreshed against the new definitions.
        plugin.reloadConfig();
        plugin.languages().reload();
        int count = manager.reloadDefinitions();
        Bukkit.getOnlinePlayers().forEach(manager::refreshPlayer);
        plugin.message(sender, "reload-ok", Map.of("count", Integer.toString(count)));
        return true;
    }

    private boolean usage(CommandSender sender) {
        plugin.message(sender, "usage");
        return true;
    }

    private boolean hasUse(Player player) {
        // The admin permission implies the basic use permission.
        return player.hasPermission("foxtitle.use") || isAdmin(player);
    }

    private boolean isAdmin(CommandSender sender) {
        return sender.hasPermission("foxtitle.admin");
    }

    /**
     * Looks up an online player by exact name first, then scans all known offline players with a
     * case-insensitive name match. It returns null when neither finds one, and callers report that
     * as player-not-found.
     */
    private OfflinePlayer findPlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (offline.getName() != null && offline.getName().equalsIgnoreCase(name)) {
                return offline;
            }
        }
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return partial(ACTIONS, args[0]);
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        // For give and revoke, the second argument completes online player names and the third
        // completes definition ids. Later words get no suggestions.
        if (List.of("give", "revoke", "remove").contains(action)) {
            if (args.length == 2) {
                return partial(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
            }
            if (args.length == 3) {
                return partial(new ArrayList<>(manager.definitions().keySet()), args[2]);
            }
        }
        if (action.equals("set")) {
            // For set, admins get player names at the second position. Other players get title ids
            // there, and the third position always gets title ids.
            if (args.length == 2 && isAdmin(sender)) {
                return partial(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
            }
            if ((args.length == 2 && sender instanceof Player) || args.length == 3) {
                return partial(new ArrayList<>(manager.definitions().keySet()), args[args.length - 1]);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Keeps values starting with the typed prefix, ignoring case, and returns them sorted.
     */
    private List<String> partial(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * A query matches, ignoring case, on the view's key, its raw id, its display, or its display
     * with color codes stripped from both sides. So "Hero" matches a display of "&aHero".
     */
    private boolean matchesTitle(TitleView view, String query) {
        return view.key().equalsIgnoreCase(query)
                || view.rawId().equalsIgnoreCase(query)
                || view.display().equalsIgnoreCase(query)
                || ColorUtil.strip(view.display()).equalsIgnoreCase(ColorUtil.strip(query));
    }
}
