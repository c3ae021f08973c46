/*
 * Keeps each player's owned titles and active selection in memory, reads them from a YAML data
 * file and rewrites them to it, and keeps them in step with external title providers reached
 * through the bridge registry. Definitions come from the config's titles section, and expired
 * titles are pruned on load, save, lookup and the periodic expiry pass. Grant, revoke, select and
 * clear change a profile and save it, and most of them then call refreshOnline, which recomputes
 * the cached display and the tab-list name on the main thread. When a local title is mirrored into
 * the bridge, removals the bridge has not yet confirmed wait in the profile's pending revoke and
 * clear lists, and syncExternal retries them on every refresh. The methods that change profiles
 * synchronize on the manager, so the shared maps change under one lock.
 */
package cn.quadevan.foxtitle.service;

import cn.quadevan.foxtitle.FoxTitlePlugin;
import cn.quadevan.foxtitle.api.TitleManagerApi;
import cn.quadevan.foxtitle.integration.TitleBridgeRegistry;
import cn.quadevan.foxtitle.model.OwnedTitle;
import cn.quadevan.foxtitle.model.PlayerTitleProfile;
import cn.quadevan.foxtitle.model.TitleDefinition;
import cn.quadevan.foxtitle.model.TitleView;
import cn.quadevan.foxtitle.util.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class TitleManager implements TitleManagerApi {
    private final FoxTitlePlugin plugin;
    private final TitleBridgeRegistry bridge;
    /**
     * Title definitions keyed by config id, kept in config order; each reload clears the map and
     * fills it again.
     */
    private final Map<String, TitleDefinition> definitions = new LinkedHashMap<>();
    /**
     * Player profiles, created on demand by profile(); they are dropped only when loadData()
     * clears the map.
     */
    private final Map<UUID, PlayerTitleProfile> profiles = new ConcurrentHashMap<>();
    /**
     * The last display computed by refreshPlayer for each player; activeDisplay,
     * cachedActiveDisplay and nativeDisplayHandled read it, and forgetPlayer drops it.
     */
    private final Map<UUID, DisplayState> displayCache = new ConcurrentHashMap<>();
    /**
     * For each player whose tab-list name this manager set, the name it replaced and the name it
     * set, so the original can be put back while the set name is still in place.
     */
    private final Map<UUID, ManagedTabName> managedTabNames = new ConcurrentHashMap<>();
    /**
     * Assigned by load(); while it is null, save() writes nothing and loadData() leaves profiles
     * empty.
     */
    private File dataFile;

    public TitleManager(FoxTitlePlugin plugin, TitleBridgeRegistry bridge) {
        this.plugin = plugin;
        this.bridge = bridge;
    }

    /**
     * Definitions must load first, then the data path is resolved inside the plugin folder
     * (default players.yml), then the profiles load; a save before this point writes nothing.
     */
    public synchronized void load() {
        loadDefinitions(plugin.getConfig());
        String configuredFile = plugin.getConfig().getString("storage.file", "players.yml");
        this.dataFile = new File(plugin.getDataFolder(), configuredFile);
        loadData();
    }

    /**
     * Rereads only the definitions; profiles keep titles whose ids are gone, and views lists those
     * as removed titles. Returns the new definition count, for example 0 when the titles section
     * is missing.
     */
    public synchronized int reloadDefinitions() {
        loadDefinitions(plugin.getConfig());
        return definitions.size();
    }

    private void loadDefinitions(FileConfiguration config) {
        // Clearing first means ids removed from the config disappear, not just get overwritten.
        definitions.clear();
        ConfigurationSection section = config.getConfigurationSection("titles");
        if (section == null) {
            plugin.getLogger().warning("No titles section found in config.yml");
            return;
        }
        // getKeys(false) gives only the direct children, each a title id; children that are not
        // sections are skipped.
        for (String id : section.getKeys(false)) {
            ConfigurationSection title = section.getConfigurationSection(id);
            if (title == null) {
                continue;
            }
            String display = title.getString("display", id);
            // A missing or unknown material name falls back to NAME_TAG.
            Material icon = Material.matchMaterial(title.getString("icon", "NAME_TAG"));
            if (icon == null) {
                icon = Material.NAME_TAG;
            }
            // Trimmed so that a whitespace-only permission counts as blank, and a blank permission
            // means no check anywhere in this class.
            String permission = title.getString("permission", "").trim();
            List<String> lore = title.getStringList("lore");
            definitions.put(id, new TitleDefinition(id, display, icon, permission, lore));
        }
    }

    /**
     * Replaces every profile with the file's contents; a missing file leaves the manager with no
     * profiles at all.
     */
    private void loadData() {
        profiles.clear();
        if (dataFile == null || !dataFile.isFile()) {
            return;
        }
        try {
            FileConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
            ConfigurationSection players = data.getConfigurationSection("players");
            if (players == null) {
                return;
            }
            for (String uuidText : players.getKeys(false)) {
                UUID uuid;
                try {
                    // Keys that do not parse as UUIDs are logged and skipped, so one bad entry
                    // does not stop the rest from loading.
                    uuid = UUID.fromString(uuidText);
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Ignoring invalid player UUID in players.yml: " + uuidText);
                    continue;
                }

                ConfigurationSection node = players.getConfigurationSection(uuidText);
                if (node == null) {
                    continue;
                }
                PlayerTitleProfile profile = new PlayerTitleProfile(uuid, node.getString("last-name", ""));
                profile.activeTitleId(node.getString("active", null));
                profile.pendingExternalRevokes().addAll(node.getStringList("pending-external-revokes"));
                profile.pendingExternalClears().addAll(node.getStringList("pending-external-clears"));

                ConfigurationSection owned = node.getConfigurationSection("titles");
                if (owned != null) {
                    for (String titleId : owned.getKeys(false)) {
                        ConfigurationSection title = owned.getConfigurationSection(titleId);
                        if (title == null) {
                            continue;
                        }
                        // An expires-at of 0 is what grant stores for a zero duration; missing
                        // keys read as 0 as well.
                        long granted = title.getLong("granted-at", 0L);
                        long expires = title.getLong("expires-at", 0L);
                        String source = title.getString("source", "unknown");
                        String customDisplay = title.getString("custom-display", "");
                        boolean mirrored = title.getBoolean("mirrored-by-plugin", false);
                        String mirroredTitle = title.getString("mirrored-title", "");
                        // Optional fields take the same defaults that save() leaves out, so blank
                        // and false values survive a round trip.
                        profile.titles().put(titleId, new OwnedTitle(granted, expires, source, customDisplay, mirrored, mirroredTitle));
                    }
                }
                profiles.put(uuid, profile);
            }
            // Pruning right after loading queues revokes and clears for titles that expired while
            // the server was down; that change is written by the next save.
            cleanupExpiredAll(System.currentTimeMillis());
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Unable to load title data from " + dataFile, ex);
        }
    }

    /**
     * Builds a new YAML document from memory and overwrites the file, pruning expired titles first
     * so they are not written.
     */
    public synchronized void save() {
        if (dataFile == null) {
            return;
        }
        File parent = dataFile.getParentFile();
        // A failed mkdirs only logs a warning; the save is still tried, and its own failure is
        // logged below.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            plugin.getLogger().warning("Unable to create title data directory: " + parent);
        }
        YamlConfiguration data = new YamlConfiguration();
        ConfigurationSection players = data.createSection("players");
        long now = System.currentTimeMillis();
        for (PlayerTitleProfile profile : profiles.values()) {
            cleanupExpired(profile, now);
            ConfigurationSection node = players.createSection(profile.playerId().toString());
            node.set("last-name", profile.lastKnownName());
            node.set("active", profile.activeTitleId());
            // Copied into an ArrayList so the YAML gets a plain list, whatever collection the
            // profile holds.
            node.set("pending-external-revokes", new ArrayList<>(profile.pendingExternalRevokes()));
            node.set("pending-external-clears", new ArrayList<>(profile.pendingExternalClears()));
            ConfigurationSection titles = node.createSection("titles");
            for (Map.Entry<String, OwnedTitle> entry : profile.titles().entrySet()) {
                OwnedTitle owned = entry.getValue();
                ConfigurationSection title = titles.createSection(entry.getKey());
                title.set("granted-at", owned.grantedAtEpochMillis());
                title.set("expires-at", owned.expiresAtEpochMillis());
                title.set("source", owned.source());
                // Optional fields are written only when set, matching the defaults loadData uses
                // when they are missing.
                if (!owned.customDisplay().isBlank()) {
                    title.set("custom-display", owned.customDisplay());
                }
                if (owned.mirroredByPlugin()) {
                    title.set("mirrored-by-plugin", true);
                }
                if (!owned.mirroredTitle().isBlank()) {
                    title.set("mirrored-title", owned.mirroredTitle());
                }
            }
        }
        try {
            data.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Unable to save title data to " + dataFile, ex);
        }
    }

    public synchronized Map<String, TitleDefinition> definitions() {
        // Returns a copied snapshot, so callers cannot change the live map and a later reload does
        // not alter what they hold.
        return Collections.unmodifiableMap(new LinkedHashMap<>(definitions));
    }

    public synchronized TitleDefinition definition(String titleId) {
        return definitions.get(titleId);
    }

    /**
     * Not synchronized; computeIfAbsent on the concurrent map makes at most one profile per id.
     * Every call passes the name to lastKnownName, including null from callers that have no
     * player.
     */
    public PlayerTitleProfile profile(UUID playerId, String name) {
        PlayerTitleProfile profile = profiles.computeIfAbsent(playerId, id -> new PlayerTitleProfile(id, name));
        profile.lastKnownName(name);
        return profile;
    }

    /**
     * No permission subject or locale viewer, so the language lookups get a null viewer.
     */
    public synchronized List<TitleView> views(UUID playerId) {
        return views(playerId, null, null);
    }

    /**
     * The same player serves as permission subject and as the locale for localized lore.
     */
    public synchronized List<TitleView> views(UUID playerId, Player viewer) {
        return views(playerId, viewer, viewer);
    }

    /**
     * Lists local owned titles first, in profile order, and then adds the bridge's titles that do
     * not duplicate a local title or a pending revoke.
     */
    public synchronized List<TitleView> views(UUID playerId, Player permissionSubject, CommandSender localeViewer) {
        PlayerTitleProfile profile = profile(playerId, permissionSubject == null ? null : permissionSubject.getName());
        long now = System.currentTimeMillis();
        cleanupExpired(profile, now);
        List<TitleView> result = new ArrayList<>();
        for (Map.Entry<String, OwnedTitle> entry : profile.titles().entrySet()) {
            String id = entry.getKey();
            TitleDefinition definition = definitions.get(id);
            // An owned id with no definition but with a custom display is a custom title; its lore
            // is the localized custom-title text.
            if (definition == null && !entry.getValue().customDisplay().isBlank()) {
                result.add(new TitleView(id, id, entry.getValue().customDisplay(), Material.NAME_TAG,
                        List.of(plugin.languages().text(localeViewer, "gui.custom-title")),
                        entry.getValue().expiresAtEpochMillis(), id.equals(profile.activeTitleId()), null));
                continue;
            }
            // An owned id whose definition was removed from the config is still listed, using its
            // raw id as the display.
            if (definition == null) {
                result.add(new TitleView(id, id, id, Material.NAME_TAG,
                        List.of(plugin.languages().text(localeViewer, "gui.removed-title")),
                        entry.getValue().expiresAtEpochMillis(), id.equals(profile.activeTitleId()), null));
                continue;
            }
            result.add(new TitleView(id, id, definition.display(), definition.icon(), definition.lore(),
                    entry.getValue().expiresAtEpochMillis(), id.equals(profile.activeTitleId()), null));
        }
        // Keys of the local displays in bridge form; external titles with the same key are hidden
        // so a mirrored local title is not listed twice.
        List<String> mirrored = result.stream()
                .filter(view -> !view.external())
                .map(TitleView::display)
                .map(ColorUtil::toTensuraTitle)
                .map(ColorUtil::titleKey)
                .toList();
        // Titles still queued for revoke are hidden as well, since the bridge may still report
        // them.
        List<String> pendingRevokes = profile.pendingExternalRevokes().stream()
                .map(ColorUtil::toTensuraTitle)
                .map(ColorUtil::titleKey)
                .toList();
        bridge.titles(playerId, now, localeViewer).stream()
                .filter(view -> !mirrored.contains(ColorUtil.titleKey(view.rawId())))
                .filter(view -> !pendingRevokes.contains(ColorUtil.titleKey(view.rawId())))
                .forEach(result::add);
        return result;
    }

    @Override
    public synchronized boolean grant(UUID playerId, String titleId, long durationMillis, String source) {
        // Only configured ids can be granted; a negative duration is rejected, and 0 means no
        // expiry.
        if (!definitions.containsKey(titleId) || durationMillis < 0) {
            return false;
        }
        Player player = Bukkit.getPlayer(playerId);
        PlayerTitleProfile profile = profile(playerId, player == null ? null : player.getName());
        long now = System.currentTimeMillis();
        // For example now = 1000 and duration = 60000 give expires = 61000; a sum past
        // Long.MAX_VALUE is clamped to it by safeAdd.
        long expires = durationMillis == 0 ? 0L : safeAdd(now, durationMillis);
        OwnedTitle previous = profile.titles().get(titleId);
        String configuredRaw = titleDisplay(titleId);
        // A pending revoke that matches this title's display or its tracked mirror is taken back,
        // so the mirror is kept instead of removed.
        String adoptedMirror = adoptPendingMirror(profile, configuredRaw, previous == null ? "" : previous.mirroredTitle());
        boolean mirrored = previous != null && previous.mirroredByPlugin();
        String mirroredTitle = previous == null ? "" : previous.mirroredTitle();
        // The adopted mirror is used only when the previous grant tracked no mirror or no mirror
        // title; an existing tracked mirror stays.
        if (!adoptedMirror.isBlank() && (!mirrored || mirroredTitle.isBlank())) {
            mirrored = true;
            mirroredTitle = adoptedMirror;
        }
        // A regrant resets the grant time and replaces the expiry instead of extending it, and any
        // custom display is cleared.
        profile.titles().put(titleId, new OwnedTitle(now, expires, source == null || source.isBlank() ? "command" : source, "", mirrored, mirroredTitle));
        // Dropping the matching pending revokes stops the next sync from removing the mirror of
        // the title just granted.
        profile.pendingExternalRevokes().removeIf(value -> bridgeTitlesEqual(value, configuredRaw)
                || previous != null && !previous.mirroredTitle().isBlank() && bridgeTitlesEqual(value, previous.mirroredTitle()));
        save();
        return true;
    }

    public synchronized boolean grantCustom(UUID playerId, String rawDisplay, long durationMillis, String source) {
        // The 64-character limit is checked on the raw text and again after normalization.
        if (rawDisplay == null || rawDisplay.isBlank() || rawDisplay.length() > 64 || durationMillis < 0) {
            return false;
        }
        String display = ColorUtil.normalizeTitle(rawDisplay);
        if (display.isBlank() || display.length() > 64) {
            return false;
        }
        // A name-based UUID of the normalized text gives a stable id, so granting the same text
        // twice updates one entry instead of adding another.
        String id = "custom-" + UUID.nameUUIDFromBytes(display.getBytes(StandardCharsets.UTF_8));
        Player player = Bukkit.getPlayer(playerId);
        PlayerTitleProfile profile = profile(playerId, player == null ? null : player.getName());
        long now = System.currentTimeMillis();
        long expires = durationMillis == 0 ? 0L : safeAdd(now, durationMillis);
        OwnedTitle previous = profile.titles().get(id);
        String adoptedMirror = adoptPendingMirror(profile, display, previous == null ? "" : previous.mirroredTitle());
        boolean mirrored = previous != null && previous.mirroredByPlugin();
        String mirroredTitle = previous == null ? "" : previous.mirroredTitle();
        if (!adoptedMirror.isBlank() && (!mirrored || mirroredTitle.isBlank())) {
            mirrored = true;
            mirroredTitle = adoptedMirror;
        }
        // The display is stored in the owned entry, since custom titles have no definition to read
        // it from.
        profile.titles().put(id, new OwnedTitle(now, expires, source == null || source.isBlank() ? "command" : source,
                display, mirrored, mirroredTitle));
        profile.pendingExternalRevokes().removeIf(value -> bridgeTitlesEqual(value, display)
                || previous != null && !previous.mirroredTitle().isBlank() && bridgeTitlesEqual(value, previous.mirroredTitle()));
        save();
        return true;
    }

    /**
     * Falls back to the id itself when no definition exists.
     */
    private String titleDisplay(String titleId) {
        TitleDefinition definition = definitions.get(titleId);
        return definition == null ? titleId : definition.display();
    }

    /**
     * External titles are granted only in the bridge; nothing is stored in the local profile.
     */
    public synchronized boolean grantExternal(UUID playerId, String titleId, long durationMillis, String source) {
        if (titleId == null || titleId.isBlank() || durationMillis < 0) {
            return false;
        }
        boolean granted = bridge.grant(playerId, titleId, durationMillis, source);
        if (granted) {
            refreshOnline(playerId);
        }
        return granted;
    }

    /**
     * Removes the owned entry, and clears the active selection even when the title was not owned,
     * which also counts as a change.
     */
    @Override
    public synchronized boolean revoke(UUID playerId, String titleId) {
        PlayerTitleProfile profile = profile(playerId, null);
        OwnedTitle removedTitle = profile.titles().remove(titleId);
        boolean removed = removedTitle != null;
        boolean wasActive = titleId.equals(profile.activeTitleId());
        if (removedTitle != null) {
            // The bridge-side name: the tracked mirror title if there is one, otherwise the
            // converted display.
            String raw = bridgeTitle(titleId, removedTitle);
            // A revoke is queued only for mirrors the plugin created; a clear is queued when the
            // title was active with any mirror reference, so the bridge selection is dropped too.
            if (removedTitle.mirroredByPlugin()) {
                profile.pendingExternalRevokes().add(raw);
            }
            if (wasActive && hasMirrorReference(removedTitle)) {
                profile.pendingExternalClears().add(raw);
            }
        }
        if (wasActive) {
            profile.activeTitleId(null);
            removed = true;
        }
        if (removed) {
            save();
            refreshOnline(playerId);
        }
        return removed;
    }

    /**
     * Handled only by the bridge; the player is refreshed only when the bridge reports success.
     */
    public synchronized boolean revokeExternal(UUID playerId, String titleId) {
        boolean revoked = bridge.revoke(playerId, titleId);
        if (revoked) {
            refreshOnline(playerId);
        }
        return revoked;
    }

    /**
     * A custom display takes priority over the definition's display.
     */
    private String titleDisplay(String titleId, OwnedTitle owned) {
        return owned.customDisplay().isBlank() ? titleDisplay(titleId) : owned.customDisplay();
    }

    @Override
    public synchronized boolean select(UUID playerId, String titleId) {
        PlayerTitleProfile profile = profile(playerId, null);
        cleanupExpired(profile, System.currentTimeMillis());
        if (!profile.titles().containsKey(titleId)) {
            return false;
        }
        OwnedTitle selected = profile.titles().get(titleId);
        // Cancels queued clears for this title so the next sync does not unselect the title being
        // chosen now.
        profile.pendingExternalClears().removeIf(value -> bridgeTitlesEqual(value, titleDisplay(titleId, selected))
                || !selected.mirroredTitle().isBlank() && bridgeTitlesEqual(value, selected.mirroredTitle()));
        // With mirroring off, the bridge's own selection is cleared so it does not compete with
        // the local title.
        if (!plugin.getConfig().getBoolean("integrations.tensura-guild.mirror-local-titles", true)) {
            bridge.clearNativeSelected(playerId);
        }
        profile.activeTitleId(titleId);
        save();
        refreshOnline(playerId);
        return true;
    }

    /**
     * An external view is selected in the bridge and clears the local active title; a local view
     * must be owned, unexpired and, for an online player, permitted.
     */
    public synchronized SelectionResult selectView(UUID playerId, TitleView view) {
        if (view == null) {
            return SelectionResult.UNAVAILABLE;
        }
        if (view.external()) {
            if (!bridge.select(playerId, view)) {
                return SelectionResult.UNAVAILABLE;
            }
            PlayerTitleProfile profile = profile(playerId, null);
            profile.activeTitleId(null);
            save();
            refreshOnline(playerId);
            return SelectionResult.SELECTED;
        }

        PlayerTitleProfile profile = profile(playerId, null);
        long now = System.currentTimeMillis();
        cleanupExpired(profile, now);
        OwnedTitle owned = profile.titles().get(view.rawId());
        if (owned == null) {
            return SelectionResult.NOT_OWNED;
        }
        if (owned.isExpired(now)) {
            return SelectionResult.EXPIRED;
        }
        Player player = Bukkit.getPlayer(playerId);
        TitleDefinition definition = definitions.get(view.rawId());
        // The permission is checked only for configured titles with a non-blank permission and an
        // online player.
        if (definition != null && player != null && !definition.permission().isBlank()
                && !player.hasPermission(definition.permission())) {
            return SelectionResult.PERMISSION;
        }
        profile.pendingExternalClears().removeIf(value -> bridgeTitlesEqual(value, titleDisplay(view.rawId(), owned))
                || !owned.mirroredTitle().isBlank() && bridgeTitlesEqual(value, owned.mirroredTitle()));
        if (!plugin.getConfig().getBoolean("integrations.tensura-guild.mirror-local-titles", true)) {
            bridge.clearNativeSelected(playerId);
        }
        profile.activeTitleId(view.rawId());
        save();
        refreshOnline(playerId);
        return SelectionResult.SELECTED;
    }

    /**
     * The outcomes of selectView, from success to a view that cannot be selected.
     */
    public enum SelectionResult { SELECTED, NOT_OWNED, EXPIRED, PERMISSION, UNAVAILABLE }

    @Override
    public synchronized boolean clear(UUID playerId) {
        PlayerTitleProfile profile = profile(playerId, null);
        String localRaw = null;
        if (profile.activeTitleId() != null) {
            OwnedTitle active = profile.titles().get(profile.activeTitleId());
            if (active != null && hasMirrorReference(active)) {
                localRaw = bridgeTitle(profile.activeTitleId(), active);
                profile.pendingExternalClears().add(localRaw);
            }
        }
        boolean changed = profile.activeTitleId() != null;
        profile.activeTitleId(null);
        // The |= does not short-circuit, so the bridge call runs even when a local title was
        // already cleared; either change makes the call return true.
        changed |= localRaw == null
                ? bridge.clearAll(playerId)
                : bridge.clearIfSelected(playerId, localRaw);
        if (changed) {
            save();
            refreshOnline(playerId);
        }
        return changed;
    }

    @Override
    public synchronized String activeDisplay(UUID playerId) {
        DisplayState state = displayCache.get(playerId);
        if (state != null) {
            return state.title();
        }
        PlayerTitleProfile profile = profile(playerId, null);
        cleanupExpired(profile, System.currentTimeMillis());
        return ColorUtil.colorize(localDisplay(profile, null));
    }

    /**
     * Like the UUID form, but the uncached path checks the title's permission against this player.
     */
    public synchronized String activeDisplay(Player player) {
        DisplayState cached = displayCache.get(player.getUniqueId());
        if (cached != null) {
            return cached.title();
        }
        PlayerTitleProfile profile = profile(player.getUniqueId(), player.getName());
        cleanupExpired(profile, System.currentTimeMillis());
        return ColorUtil.colorize(localDisplay(profile, player));
    }

    /**
     * Prunes every profile, refreshes every online player, and saves only if pruning changed
     * something; syncExternal inside the refresh may save as well.
     */
    public synchronized void expireOnline() {
        long now = System.currentTimeMillis();
        boolean changed = cleanupExpiredAll(now);
        for (Player player : Bukkit.getOnlinePlayers()) {
            refreshPlayer(player);
        }
        if (changed) {
            save();
        }
    }

    /**
     * Offline players are skipped; their display is recomputed when refreshPlayer next runs for
     * them.
     */
    public synchronized void refreshOnline(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            refreshPlayer(player);
        }
    }

    /**
     * Bukkit player calls need the main thread, so calls from other threads schedule this same
     * method there and return at once.
     */
    public synchronized void refreshPlayer(Player player) {
        if (!Bukkit.isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin, () -> refreshPlayer(player));
            return;
        }
        PlayerTitleProfile profile = profile(player.getUniqueId(), player.getName());
        cleanupExpired(profile, System.currentTimeMillis());
        syncExternal(player);
        String local = localDisplay(profile, player);
        TitleView external = bridge.activeTitle(player.getUniqueId(), System.currentTimeMillis());
        // With no local title, the bridge is taken to render natively whenever mirroring providers
        // exist, and likewise when the active external title's provider supports local mirroring.
        boolean nativeRendered = local.isBlank() && bridge.hasMirroringProviders();
        if (external != null && external.provider() != null && external.provider().supportsLocalMirroring()) {
            nativeRendered = true;
        }
        // With a local title, native rendering counts only when the bridge's active title is the
        // mirror of that local title.
        if (!local.isBlank() && external != null && nativeRendered) {
            nativeRendered = ColorUtil.titleKey(external.rawId())
                    .equals(ColorUtil.titleKey(ColorUtil.toTensuraTitle(local)));
        }
        // The local title wins; the external title is shown only when there is no local one.
        String title = local.isBlank() && external != null ? ColorUtil.colorize(external.display()) : ColorUtil.colorize(local);
        displayCache.put(player.getUniqueId(), new DisplayState(title, nativeRendered));
        // The tab name is restored when tab-list display is off, the bridge renders the title, or
        // there is nothing to show.
        if (!plugin.getConfig().getBoolean("display.tab-list", true) || nativeRendered || title.isBlank()) {
            restoreManagedTabName(player);
            return;
        }
        String separator = plugin.getConfig().getString("display.separator", " &7| ");
        // For title "&6Hero", the default separator and player name N, this colorizes "&6Hero &7|
        // N".
        String name = ColorUtil.colorize(title + separator + player.getName());
        String currentName = player.getPlayerListName();
        ManagedTabName currentState = managedTabNames.get(player.getUniqueId());
        if (!name.equals(currentName)) {
            // If the current name is still the one set earlier, the stored original is kept, so an
            // update does not record an earlier prefixed name as the original.
            String originalName = currentState != null && currentState.managed().equals(currentName)
                    ? currentState.original() : currentName == null ? player.getName() : currentName;
            player.setPlayerListName(name);
            managedTabNames.put(player.getUniqueId(), new ManagedTabName(originalName, name));
        } else if (currentState != null && !currentState.managed().equals(currentName)) {
            managedTabNames.remove(player.getUniqueId());
        }
    }

    /**
     * Keeps the bridge in step with the local active title: drops active titles that no longer
     * resolve, retries queued clears and revokes, then mirrors or yields the selection. Saves once
     * at the end if anything changed.
     */
    private void syncExternal(Player player) {
        PlayerTitleProfile profile = profile(player.getUniqueId(), player.getName());
        boolean changed = false;
        String activeId = profile.activeTitleId();
        if (activeId != null) {
            OwnedTitle active = profile.titles().get(activeId);
            // An active id with neither a definition nor a custom display can no longer be shown;
            // it is deselected, and any mirror is queued for clearing.
            if (active != null && definitions.get(activeId) == null && active.customDisplay().isBlank()) {
                if (hasMirrorReference(active)) {
                    String raw = bridgeTitle(activeId, active);
                    profile.pendingExternalClears().add(raw);
                    if (active.mirroredByPlugin()) {
                        profile.pendingExternalRevokes().add(raw);
                        // Keeps the mirror name but marks it as not created by the plugin, since
                        // its revoke is now queued.
                        profile.titles().put(activeId, active.withMirror(raw, false));
                    }
                }
                profile.activeTitleId(null);
                changed = true;
            }
        }
        // Without mirroring providers the queues are kept untouched until a provider is available.
        if (!bridge.hasMirroringProviders()) {
            if (changed) {
                save();
            }
            return;
        }
        // Retry queued clears and revokes; each one is dropped once the bridge confirms it.
        Iterator<String> clears = profile.pendingExternalClears().iterator();
        while (clears.hasNext()) {
            if (bridge.clearIfSelected(player.getUniqueId(), clears.next())) {
                clears.remove();
                changed = true;
            }
        }
        Iterator<String> pending = profile.pendingExternalRevokes().iterator();
        while (pending.hasNext()) {
            if (bridge.revokeMirrored(player.getUniqueId(), pending.next())) {
                pending.remove();
                changed = true;
            }
        }
        // With mirroring on, the local active title is pushed into the bridge as a selection.
        boolean mirror = plugin.getConfig().getBoolean("integrations.tensura-guild.mirror-local-titles", true);
        if (profile.activeTitleId() != null && mirror) {
            OwnedTitle owned = profile.titles().get(profile.activeTitleId());
            if (owned != null && !owned.isExpired(System.currentTimeMillis())) {
                TitleDefinition definition = definitions.get(profile.activeTitleId());
                // A player who lost the title's permission has the bridge selection cleared while
                // the local selection stays.
                if (definition != null && !definition.permission().isBlank() && !player.hasPermission(definition.permission())) {
                    bridge.clearIfSelected(player.getUniqueId(), bridgeTitle(profile.activeTitleId(), owned));
                } else {
                    String raw = titleDisplay(profile.activeTitleId(), owned);
                    String desiredMirror = ColorUtil.toTensuraTitle(raw);
                    OwnedTitle mirrorState = owned;
                    // When the tracked mirror no longer matches the current display, for example
                    // after a definition's display changed, the old mirror is queued for revoke
                    // and the tracking dropped.
                    if (owned.mirroredByPlugin()
                            && !owned.mirroredTitle().isBlank()
                            && !bridgeTitlesEqual(owned.mirroredTitle(), desiredMirror)) {
                        profile.pendingExternalRevokes().add(owned.mirroredTitle());
                        mirrorState = owned.withoutMirror();
                        changed = true;
                    }
                    TitleBridgeRegistry.MirrorResult result = bridge.mirrorLocal(player.getUniqueId(), raw, "foxtitle");
                    if (result.selected()) {
                        boolean sameTrackedMirror = mirrorState.mirroredByPlugin()
                                && !mirrorState.mirroredTitle().isBlank()
                                && bridgeTitlesEqual(mirrorState.mirroredTitle(), result.title());
                        // Marked as created by the plugin when the bridge created it now or it is
                        // the same mirror already tracked, so an existing external title that was
                        // only selected is never revoked later.
                        OwnedTitle updated = mirrorState.withMirror(result.title(), result.created() || sameTrackedMirror);
                        if (!updated.equals(owned)) {
                            profile.titles().put(profile.activeTitleId(), updated);
                            changed = true;
                        }
                    } else if (!mirrorState.equals(owned)) {
                        // Keep the title without its outdated mirror even though the new mirror was not selected.
                        profile.titles().put(profile.activeTitleId(), mirrorState);
                    }
                    // When the mirror was not selected, any bridge selection of the desired title
                    // is cleared.
                    if (!result.selected()) {
                        bridge.clearIfSelected(player.getUniqueId(), desiredMirror);
                    }
                }
            }
        } else if (profile.activeTitleId() != null) {
            OwnedTitle owned = profile.titles().get(profile.activeTitleId());
            // With mirroring off, only a provider that supports local mirroring can replace the
            // local selection.
            TitleView nativeTitle = bridge.activeTitle(player.getUniqueId(), System.currentTimeMillis());
            if (owned != null && nativeTitle != null && nativeTitle.provider() != null
                    && nativeTitle.provider().supportsLocalMirroring()
                    && !bridgeTitlesEqual(nativeTitle.rawId(), titleDisplay(profile.activeTitleId(), owned))) {
                // A different native selection replaces the local active title.
                profile.activeTitleId(null);
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    /**
     * Returns true when pruning changed any profile.
     */
    private boolean cleanupExpiredAll(long now) {
        boolean changed = false;
        for (PlayerTitleProfile profile : profiles.values()) {
            changed |= cleanupExpired(profile, now);
        }
        return changed;
    }

    /**
     * Each expired entry queues a revoke if the plugin created its mirror, and a clear if it was
     * active with a mirror reference, and then is removed. An active id that points to no owned
     * title is also cleared; any of these makes the method return true.
     */
    private boolean cleanupExpired(PlayerTitleProfile profile, long now) {
        boolean changed = false;
        Iterator<Map.Entry<String, OwnedTitle>> iterator = profile.titles().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, OwnedTitle> entry = iterator.next();
            if (entry.getValue().isExpired(now)) {
                String raw = bridgeTitle(entry.getKey(), entry.getValue());
                if (entry.getValue().mirroredByPlugin()) {
                    profile.pendingExternalRevokes().add(raw);
                }
                if (entry.getKey().equals(profile.activeTitleId()) && hasMirrorReference(entry.getValue())) {
                    profile.pendingExternalClears().add(raw);
                }
                if (entry.getKey().equals(profile.activeTitleId())) {
                    profile.activeTitleId(null);
                }
                iterator.remove();
                changed = true;
            }
        }
        if (profile.activeTitleId() != null && !profile.titles().containsKey(profile.activeTitleId())) {
            profile.activeTitleId(null);
            changed = true;
        }
        return changed;
    }

    /**
     * Returns the definition's display, blank when the given player lacks its permission; for ids
     * without a definition, the stored custom display, or blank. A null player skips the
     * permission check.
     */
    private String localDisplay(PlayerTitleProfile profile, Player player) {
        String active = profile.activeTitleId();
        if (active == null) {
            return "";
        }
        TitleDefinition definition = definitions.get(active);
        if (definition != null) {
            if (player != null && !definition.permission().isBlank() && !player.hasPermission(definition.permission())) {
                return "";
            }
            return definition.display();
        }
        OwnedTitle owned = profile.titles().get(active);
        return owned == null ? "" : owned.customDisplay();
    }

    /**
     * Prefers the exact mirror name recorded at mirror time, so removals target what the bridge
     * actually holds even if the display changed later.
     */
    private String bridgeTitle(String titleId, OwnedTitle owned) {
        return owned.mirroredTitle().isBlank()
                ? ColorUtil.toTensuraTitle(titleDisplay(titleId, owned))
                : owned.mirroredTitle();
    }

    /**
     * True when the plugin created a mirror or any mirror name is recorded.
     */
    private boolean hasMirrorReference(OwnedTitle owned) {
        return owned.mirroredByPlugin() || !owned.mirroredTitle().isBlank();
    }

    /**
     * Returns the first pending revoke matching the display or the tracked mirror, or an empty
     * string when none matches.
     */
    private String adoptPendingMirror(PlayerTitleProfile profile, String display, String trackedMirror) {
        return profile.pendingExternalRevokes().stream()
                .filter(value -> bridgeTitlesEqual(value, display)
                        || !trackedMirror.isBlank() && bridgeTitlesEqual(value, trackedMirror))
                .findFirst()
                .orElse("");
    }

    /**
     * Two strings match when they give the same key after toTensuraTitle and titleKey.
     */
    private boolean bridgeTitlesEqual(String first, String second) {
        return ColorUtil.titleKey(ColorUtil.toTensuraTitle(first))
                .equals(ColorUtil.titleKey(ColorUtil.toTensuraTitle(second)));
    }

    /**
     * Empty until refreshPlayer has run for this player.
     */
    public String cachedActiveDisplay(UUID playerId) {
        DisplayState state = displayCache.get(playerId);
        return state == null ? "" : state.title();
    }

    /**
     * False when nothing is cached, so callers treat an unrefreshed player as not rendered
     * natively.
     */
    public boolean nativeDisplayHandled(UUID playerId) {
        DisplayState state = displayCache.get(playerId);
        return state != null && state.nativeRendered();
    }

    /**
     * Drops only the cached display and the tab record, without restoring the tab name; the
     * profile stays in memory.
     */
    public void forgetPlayer(UUID playerId) {
        displayCache.remove(playerId);
        managedTabNames.remove(playerId);
    }

    /**
     * Restores the tab names of online players, then discards the records of offline players as
     * well.
     */
    public void restoreManagedTabNames() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            restoreManagedTabName(player);
        }
        managedTabNames.clear();
    }

    /**
     * The record is removed either way, but the original is written back only if the list name is
     * still the one this manager set.
     */
    private void restoreManagedTabName(Player player) {
        ManagedTabName managed = managedTabNames.remove(player.getUniqueId());
        if (managed != null && managed.managed().equals(player.getPlayerListName())) {
            player.setPlayerListName(managed.original());
        }
    }

    /**
     * For example base = Long.MAX_VALUE - 10 and amount = 100 would overflow, so Long.MAX_VALUE is
     * returned.
     */
    private long safeAdd(long base, long amount) {
        try {
            return Math.addExact(base, amount);
        } catch (ArithmeticException ex) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * The colorized title last shown, and whether the bridge renders it natively.
     */
    private record DisplayState(String title, boolean nativeRendered) {
    }

    /**
     * The tab-list name before this manager changed it, and the name it set.
     */
    private record ManagedTabName(String original, String managed) {
    }
}
