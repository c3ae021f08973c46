/*
 * Gathers every title provider registered with the server's services manager and fans each title
 * operation out to them, so one failing provider cannot break the rest. Each public method
 * re-reads the provider list through providers(), then either stops at the first provider that
 * succeeds (select by id, grant, revoke, mirrorLocal, hasNativeSelectedTitle) or visits all of
 * them and combines the results (titles, revokeMirrored, clearIfSelected, clearNativeSelected,
 * clearAll). The mirroring methods only touch providers whose supportsLocalMirroring is true.
 * Caught failures go through logOnce, whose set of logged keys is the only state kept between
 * calls.
 */
package cn.quadevan.foxtitle.integration;

import cn.quadevan.foxtitle.FoxTitlePlugin;
import cn.quadevan.foxtitle.api.ExternalTitle;
import cn.quadevan.foxtitle.api.ExternalTitleProvider;
import cn.quadevan.foxtitle.model.TitleView;
import cn.quadevan.foxtitle.util.ColorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class TitleBridgeRegistry {
    private final FoxTitlePlugin plugin;
    /**
     * Keys made of provider id, operation and exception class that have already been warned about;
     * the set only grows, so each distinct failure is logged once for the life of this registry.
     */
    private final Set<String> loggedFailures = new HashSet<>();

    public TitleBridgeRegistry(FoxTitlePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Looked up again on every call, so providers registered or removed later are picked up. Null
     * providers, null or blank ids and ids that cannot be read are skipped.
     */
    public List<ExternalTitleProvider> providers() {
        var registrations = plugin.getServer().getServicesManager().getRegistrations(ExternalTitleProvider.class);
        List<ExternalTitleProvider> result = new ArrayList<>(registrations.size());
        for (RegisteredServiceProvider<ExternalTitleProvider> registration : registrations) {
            ExternalTitleProvider provider = registration.getProvider();
            try {
                // providerId() is read inside the try because the provider's own code may throw;
                // such a provider is left out and logged under "id".
                if (provider != null && provider.providerId() != null && !provider.providerId().isBlank()) result.add(provider);
            } catch (Throwable error) {
                logOnce(provider, "id", error);
            }
        }
        return result;
    }

    public List<TitleView> titles(UUID playerId, long now) {
        // No locale viewer is passed, so the source lore line is localized with a null viewer.
        return titles(playerId, now, null);
    }

    /**
     * Builds one view per non-null, unexpired title, in provider order. The key joins the
     * normalized provider id and the raw id, e.g. provider "Fox Ranks" and title "hero" give
     * "external:fox-ranks:hero". A view is active when the provider's selected id and its raw id
     * have equal ColorUtil.titleKey values. If a provider throws partway, views already added from
     * it stay in the list.
     */
    public List<TitleView> titles(UUID playerId, long now, CommandSender localeViewer) {
        List<TitleView> result = new ArrayList<>();
        for (ExternalTitleProvider provider : providers()) {
            try {
                String providerId = normalize(provider.providerId());
                Optional<String> selected = provider.getSelectedTitle(playerId);
                Collection<ExternalTitle> titles = provider.getTitles(playerId);
                // A provider that returns null titles contributes nothing and is not logged.
                if (titles == null) continue;
                for (ExternalTitle title : titles) {
                    if (title == null || title.isExpired(now)) continue;
                    String rawId = title.id();
                    // A missing icon falls back to NAME_TAG; the lore shows the provider id as
                    // returned, not the normalized form used in the key.
                    result.add(new TitleView(
                        "external:" + providerId + ":" + rawId,
                        rawId,
                        title.display(),
                        title.icon() == null ? Material.NAME_TAG : title.icon(),
                        List.of(plugin.localized(localeViewer, "gui.source", Map.of("provider", provider.providerId()))),
                        title.expiresAtEpochMillis(),
                        selected.map(value -> ColorUtil.titleKey(value).equals(ColorUtil.titleKey(rawId))).orElse(false),
                        provider));
                }
            } catch (Throwable error) {
                logOnce(provider, "read", error);
            }
        }
        return result;
    }

    /**
     * Returns the first active view in provider order, or null when no provider marks any title as
     * selected.
     */
    public TitleView activeTitle(UUID playerId, long now) {
        for (TitleView title : titles(playerId, now)) {
            if (title.active()) return title;
        }
        return null;
    }

    public boolean select(UUID playerId, TitleView title) {
        // Local views (no provider) are refused; an external view goes back only to the provider
        // that produced it.
        if (!title.external()) return false;
        try {
            return title.provider().selectTitle(playerId, title.rawId());
        } catch (Throwable error) {
            logOnce(title.provider(), "select", error);
            return false;
        }
    }

    /**
     * Tries each provider in turn and stops at the first that accepts the raw id; a throwing
     * provider is logged and the next one is tried.
     */
    public boolean select(UUID playerId, String rawTitleId) {
        for (ExternalTitleProvider provider : providers()) {
            try {
                if (provider.selectTitle(playerId, rawTitleId)) return true;
            } catch (Throwable error) {
                logOnce(provider, "select", error);
            }
        }
        return false;
    }

    public boolean hasProviders() {
        return !providers().isEmpty();
    }

    public boolean hasMirroringProviders() {
        return providers().stream().anyMatch(ExternalTitleProvider::supportsLocalMirroring);
    }

    /**
     * Converts the raw title with ColorUtil.toTensuraTitle, then on the first mirroring provider
     * that succeeds grants it if missing and selects it. The grant passes a duration of 0L. The
     * created flag is true only when this call did the grant, so a title the provider already held
     * reports false. A blank converted title or no successful provider gives UNAVAILABLE.
     */
    public MirrorResult mirrorLocal(UUID playerId, String rawTitle, String source) {
        String title = ColorUtil.toTensuraTitle(rawTitle);
        if (title.isBlank()) return MirrorResult.UNAVAILABLE;
        for (ExternalTitleProvider provider : providers()) {
            if (!provider.supportsLocalMirroring()) continue;
            try {
                // Existence is decided by comparing titleKey values, not the raw strings.
                boolean existed = provider.getTitles(playerId).stream()
                    .anyMatch(item -> item != null && ColorUtil.titleKey(item.id()).equals(ColorUtil.titleKey(title)));
                // grantTitle runs only when the title is missing; a refused grant or refused
                // selection moves on to the next provider.
                boolean ready = existed || provider.grantTitle(playerId, title, 0L, source);
                if (ready && provider.selectTitle(playerId, title)) return new MirrorResult(true, !existed, title);
            } catch (Throwable error) {
                logOnce(provider, "mirror", error);
            }
        }
        return MirrorResult.UNAVAILABLE;
    }

    /**
     * Returns true only when at least one mirroring provider exists and none refused or threw; a
     * provider that never held the title counts as done.
     */
    public boolean revokeMirrored(UUID playerId, String rawTitle) {
        String title = ColorUtil.toTensuraTitle(rawTitle);
        boolean handled = false;
        boolean completed = true;
        for (ExternalTitleProvider provider : providers()) {
            if (!provider.supportsLocalMirroring()) continue;
            handled = true;
            try {
                boolean exists = provider.getTitles(playerId).stream()
                    .anyMatch(item -> item != null && ColorUtil.titleKey(item.id()).equals(ColorUtil.titleKey(title)));
                if (exists && !provider.revokeTitle(playerId, title)) completed = false;
            } catch (Throwable error) {
                logOnce(provider, "mirror revoke", error);
                completed = false;
            }
        }
        return handled && completed;
    }

    /**
     * Unlike the other mirror methods this keys the raw title directly, without toTensuraTitle.
     * Only providers whose selected title matches are cleared, and the result follows the same
     * rule as revokeMirrored.
     */
    public boolean clearIfSelected(UUID playerId, String rawTitle) {
        String title = ColorUtil.titleKey(rawTitle);
        boolean handled = false;
        boolean completed = true;
        for (ExternalTitleProvider provider : providers()) {
            if (!provider.supportsLocalMirroring()) continue;
            handled = true;
            try {
                if (provider.getSelectedTitle(playerId).map(value -> ColorUtil.titleKey(value).equals(title)).orElse(false)) {
                    completed &= provider.clearTitle(playerId);
                }
            } catch (Throwable error) {
                logOnce(provider, "mirror clear", error);
                completed = false;
            }
        }
        return handled && completed;
    }

    /**
     * Clears whatever a mirroring provider has selected, whichever title it is; true when at least
     * one clear reported a change, while failures are only logged.
     */
    public boolean clearNativeSelected(UUID playerId) {
        boolean changed = false;
        for (ExternalTitleProvider provider : providers()) {
            if (!provider.supportsLocalMirroring()) continue;
            try {
                if (provider.getSelectedTitle(playerId).isPresent()) changed |= provider.clearTitle(playerId);
            } catch (Throwable error) {
                logOnce(provider, "clear native active", error);
            }
        }
        return changed;
    }

    public boolean hasNativeSelectedTitle(UUID playerId) {
        for (ExternalTitleProvider provider : providers()) {
            if (!provider.supportsLocalMirroring()) continue;
            try {
                // A blank selected id counts as no selection.
                if (provider.getSelectedTitle(playerId).filter(value -> !value.isBlank()).isPresent()) return true;
            } catch (Throwable error) {
                logOnce(provider, "read native active", error);
            }
        }
        return false;
    }

    /**
     * The first provider to accept the grant wins and later ones never see it; false when none
     * accepts.
     */
    public boolean grant(UUID playerId, String titleId, long durationMillis, String source) {
        for (ExternalTitleProvider provider : providers()) {
            try {
                if (provider.grantTitle(playerId, titleId, durationMillis, source)) return true;
            } catch (Throwable error) {
                logOnce(provider, "grant", error);
            }
        }
        return false;
    }

    public boolean revoke(UUID playerId, String titleId) {
        for (ExternalTitleProvider provider : providers()) {
            try {
                if (provider.revokeTitle(playerId, titleId)) return true;
            } catch (Throwable error) {
                logOnce(provider, "revoke", error);
            }
        }
        return false;
    }

    /**
     * Calls clearTitle on every provider, mirroring or not, without stopping early; true when any
     * reported a change.
     */
    public boolean clearAll(UUID playerId) {
        boolean changed = false;
        for (ExternalTitleProvider provider : providers()) {
            try {
                changed |= provider.clearTitle(playerId);
            } catch (Throwable error) {
                logOnce(provider, "clear", error);
            }
        }
        return changed;
    }

    /**
     * Lowercases with the root locale and turns each character outside a-z, 0-9, '_', '.' and '-'
     * into '-', e.g. "Fox Ranks!" becomes "fox-ranks-".
     */
    private String normalize(String providerId) {
        return providerId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "-");
    }

    private void logOnce(ExternalTitleProvider provider, String operation, Throwable error) {
        String providerId;
        try {
            // The id is read again under try because this may be the provider whose providerId()
            // threw; its class name is used then.
            providerId = provider.providerId();
        } catch (Throwable ignored) {
            providerId = provider.getClass().getName();
        }
        String key = providerId + ':' + operation + ':' + error.getClass().getName();
        if (loggedFailures.add(key)) {
            plugin.getLogger().log(Level.WARNING, "External title provider '" + providerId + "' failed during " + operation, error);
        }
    }

    public record MirrorResult(boolean selected, boolean created, String title) {
        /**
         * Returned for every failure: nothing selected, nothing created, empty title.
         */
        public static final MirrorResult UNAVAILABLE = new MirrorResult(false, false, "");
    }
}
