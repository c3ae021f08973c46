/*
 * Brings the title plugin up and down and offers shared message helpers. On enable it saves the
 * default config, loads languages, builds the bridge registry and, when available, registers the
 * Tensura guild provider as an external title service. It then loads the title manager and wires
 * it to the `titles` command, both listeners and the `TitleManagerApi` service. It also schedules
 * expiry and autosave timers and refreshes players already online. On disable it restores tab
 * names, saves, and unregisters what it registered.
 */
package cn.quadevan.foxtitle;

import cn.quadevan.foxtitle.api.ExternalTitleProvider;
import cn.quadevan.foxtitle.api.TitleManagerApi;
import cn.quadevan.foxtitle.command.TitleCommand;
import cn.quadevan.foxtitle.gui.TitleMenuListener;
import cn.quadevan.foxtitle.i18n.LanguageManager;
import cn.quadevan.foxtitle.integration.TensuraGuildReflectionProvider;
import cn.quadevan.foxtitle.integration.TitleBridgeRegistry;
import cn.quadevan.foxtitle.listener.TitleListener;
import cn.quadevan.foxtitle.service.TitleManager;
import cn.quadevan.foxtitle.util.ColorUtil;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoxTitlePlugin extends JavaPlugin {
    private TitleManager titleManager;
    private TitleBridgeRegistry bridgeRegistry;
    private TensuraGuildReflectionProvider tensuraGuildProvider;
    private LanguageManager languageManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        this.languageManager = new LanguageManager(this);
        this.languageManager.load();
        this.bridgeRegistry = new TitleBridgeRegistry(this);
        // The provider field is only set when `tryCreate` yields one, so it stays null otherwise
        // and `onDisable` checks for that before unregistering.
        TensuraGuildReflectionProvider.tryCreate(this).ifPresent(provider -> {
            this.tensuraGuildProvider = provider;
            getServer().getServicesManager().register(ExternalTitleProvider.class, provider, this, ServicePriority.Normal);
        });
        // The bridge registry must already exist here because the manager receives it at
        // construction.
        this.titleManager = new TitleManager(this, bridgeRegistry);
        titleManager.load();

        TitleCommand command = new TitleCommand(this, titleManager);
        // `getCommand` returns null when the command is not declared in the plugin descriptor, so
        // wiring is skipped instead of failing.
        if (getCommand("titles") != null) {
            getCommand("titles").setExecutor(command);
            getCommand("titles").setTabCompleter(command);
        }

        getServer().getPluginManager().registerEvents(new TitleMenuListener(this, titleManager), this);
        getServer().getPluginManager().registerEvents(new TitleListener(this, titleManager), this);
        getServer().getServicesManager().register(TitleManagerApi.class, titleManager, this, ServicePriority.Normal);

        // The configured seconds are clamped to at least 1 and converted to ticks at 20 per
        // second. For example, the default 10 gives a 200-tick period, and a configured 0 becomes
        // 20 ticks. The first check runs after 20 ticks.
        long expirySeconds = Math.max(1L, getConfig().getLong("storage.expiration-check-seconds", 10L));
        getServer().getScheduler().runTaskTimer(this, titleManager::expireOnline, 20L, expirySeconds * 20L);

        // Autosave is clamped to at least 30 seconds; the default 300 gives 6000 ticks. Unlike
        // expiry, the first save waits one full interval.
        long autosaveSeconds = Math.max(30L, getConfig().getLong("storage.autosave-seconds", 300L));
        getServer().getScheduler().runTaskTimer(this, titleManager::save, autosaveSeconds * 20L, autosaveSeconds * 20L);

        // Players who joined before the listeners were registered are refreshed here, since no
        // join handling ran for them.
        getServer().getOnlinePlayers().forEach(titleManager::refreshPlayer);
        getLogger().info("FoxTitle enabled with " + titleManager.definitions().size() + " title definitions.");
    }

    @Override
    public void onDisable() {
        // The manager may be null if enabling stopped early, so shutdown work is skipped in that
        // case. Tab names are restored before the final save.
        if (titleManager != null) {
            titleManager.restoreManagedTabNames();
            titleManager.save();
            getServer().getServicesManager().unregister(TitleManagerApi.class, titleManager);
        }
        if (tensuraGuildProvider != null) {
            getServer().getServicesManager().unregister(ExternalTitleProvider.class, tensuraGuildProvider);
        }
    }

    public TitleManager titleManager() {
        return titleManager;
    }

    public TitleBridgeRegistry bridgeRegistry() {
        return bridgeRegistry;
    }

    public LanguageManager languages() {
        return languageManager;
    }

    /**
     * Looks up `messages.<key>` for the sender's language and replaces each `{name}` with its
     * value literally. For example, a `{title}` entry of "&aHero" inserts "&aHero". It then
     * prepends the prefix, colorizes and sends the text. The return value is the substituted text
     * without prefix or colors; a null map skips substitution.
     */
    public String message(CommandSender sender, String key, Map<String, String> placeholders) {
        String raw = languageManager.text(sender, "messages." + key);
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                raw = raw.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        String prefix = languageManager.text(sender, "messages.prefix");
        sender.sendMessage(ColorUtil.colorize(prefix + raw));
        return raw;
    }

    public void message(CommandSender sender, String key) {
        message(sender, key, Map.of());
    }

    /**
     * Uses the same placeholder substitution as `message`, but the key is used as given, without
     * the `messages.` prefix, and nothing is sent.
     */
    public String localized(CommandSender sender, String key, Map<String, String> placeholders) {
        String raw = languageManager.text(sender, key);
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                raw = raw.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return raw;
    }
}
