/*
 * Loads YAML message files and resolves text and string lists for a sender's locale. Two maps are
 * kept: files found in the plugin's lang folder, and copies read from the jar's bundled resources
 * for the two built-in locales. Each lookup checks the folder copy before the bundled one. The
 * locale comes from the player's client locale when enabled, else the configured default, with
 * short aliases. Text falls back from the chosen locale to en_us, then zh_cn, then the key itself.
 * Public lookups synchronize on this instance.
 */
package cn.quadevan.foxtitle.i18n;

import cn.quadevan.foxtitle.FoxTitlePlugin;
import cn.quadevan.foxtitle.util.DurationUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LanguageManager {
    /**
     * zh_cn is the last fallback for text and the default locale; en_us is tried before it for any
     * other locale.
     */
    private static final String FALLBACK_LOCALE = "zh_cn";
    private static final String ENGLISH_FALLBACK_LOCALE = "en_us";
    private static final List<String> BUILTIN_LOCALES = List.of(FALLBACK_LOCALE, ENGLISH_FALLBACK_LOCALE);
    private final FoxTitlePlugin plugin;
    /**
     * Insertion order follows the directory listing, and the first entry is what firstLocale
     * returns when no configured locale resolves.
     */
    private final Map<String, FileConfiguration> languages = new LinkedHashMap<>();
    private final Map<String, FileConfiguration> bundledLanguages = new LinkedHashMap<>();
    private File languageDirectory;

    public LanguageManager(FoxTitlePlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void load() {
        languageDirectory = new File(plugin.getDataFolder(), "lang");
        reload();
    }

    public synchronized void reload() {
        // Built-in files are copied into the folder before it is listed so they load from there;
        // saveResource with false leaves existing edited copies untouched.
        ensureBuiltinResources();
        languages.clear();
        bundledLanguages.clear();
        loadBundledLanguages();
        if (languageDirectory == null) languageDirectory = new File(plugin.getDataFolder(), "lang");
        File[] files = languageDirectory.listFiles((dir, name) ->
                name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                // Strips the four-character extension, which matched case-insensitively, and
                // normalizes the rest: EN-US.YML becomes en_us. A file named only .yml gives a
                // blank locale and is skipped. When two files normalize to the same name, the
                // later one replaces the earlier.
                String locale = normalize(fileName.substring(0, fileName.length() - 4));
                if (!locale.isBlank()) languages.put(locale, YamlConfiguration.loadConfiguration(file));
            }
        }
        plugin.getLogger().info("Loaded languages: " + String.join(", ", languages.keySet())
                + "; default=" + configuredLocale());
    }

    public synchronized String locale(CommandSender sender) {
        // A client locale that resolves to no loaded file falls through to the configured default
        // instead of failing.
        if (sender instanceof Player player && plugin.getConfig().getBoolean("language.use-client-locale", true)) {
            String client = resolveAvailable(player.getLocale(), false);
            if (client != null) return client;
        }
        return configuredLocale();
    }

    public synchronized String configuredLocale() {
        // auto is only accepted here and means unset; an unresolvable value falls to zh_cn if it
        // is loaded, else to the first locale.
        String configured = plugin.getConfig().getString("language.default", FALLBACK_LOCALE);
        String resolved = resolveAvailable(configured, true);
        if (resolved != null) return resolved;
        return hasLocale(FALLBACK_LOCALE) ? FALLBACK_LOCALE : firstLocale();
    }

    public synchronized List<String> availableLocales() {
        return Collections.unmodifiableList(new ArrayList<>(languages.keySet()));
    }

    public synchronized String text(CommandSender sender, String key) {
        return textForLocale(locale(sender), key);
    }

    public synchronized String text(String key) {
        return textForLocale(configuredLocale(), key);
    }

    private String textForLocale(String locale, String key) {
        // A null or blank key gives an empty string rather than the key.
        if (key == null || key.isBlank()) return "";
        // For zh_cn only, messages. and gui. keys in the main config take precedence over every
        // language file.
        String value = legacyText(locale, key);
        if (value == null) value = valueForLocale(locale, key);
        if (value == null && !ENGLISH_FALLBACK_LOCALE.equals(locale)) {
            value = valueForLocale(ENGLISH_FALLBACK_LOCALE, key);
        }
        if (value == null && !FALLBACK_LOCALE.equals(locale)) {
            value = valueForLocale(FALLBACK_LOCALE, key);
        }
        // A key missing everywhere is returned as-is, so untranslated entries show their raw key.
        return value == null ? key : value;
    }

    public synchronized List<String> list(CommandSender sender, String key) {
        return list(locale(sender), key);
    }

    public synchronized List<String> list(String key) {
        return list(configuredLocale(), key);
    }

    /**
     * Unlike text, the main config is consulted last and only when the requested locale is zh_cn;
     * an empty list is returned when nothing is found.
     */
    private List<String> list(String locale, String key) {
        List<String> values = listForLocale(locale, key);
        if (values.isEmpty() && !ENGLISH_FALLBACK_LOCALE.equals(locale)) {
            values = listForLocale(ENGLISH_FALLBACK_LOCALE, key);
        }
        if (values.isEmpty() && !FALLBACK_LOCALE.equals(locale)) {
            values = listForLocale(FALLBACK_LOCALE, key);
        }
        if (values.isEmpty() && FALLBACK_LOCALE.equals(locale)) {
            List<String> legacy = plugin.getConfig().getStringList(key);
            if (!legacy.isEmpty()) return List.copyOf(legacy);
        }
        return values;
    }

    /**
     * DurationUtil receives a lookup that maps each unit key it passes to the sender's
     * duration.<key> text; this method is not synchronized itself, but text is.
     */
    public String duration(CommandSender sender, long millis) {
        return DurationUtil.humanize(millis, key -> text(sender, "duration." + key));
    }

    public String duration(long millis) {
        return DurationUtil.humanize(millis, key -> text("duration." + key));
    }

    /**
     * Tries the exact normalized locale, then an alias of its language part: zh-TW with no zh_tw
     * file resolves to zh_cn, and en_GB resolves to en_us. fr_fr with no fr_fr file returns null,
     * and so does a blank input.
     */
    private String resolveAvailable(String input, boolean allowAuto) {
        String normalized = normalize(input);
        if (normalized.isBlank() || allowAuto && normalized.equals("auto")) return null;
        if (hasLocale(normalized)) return normalized;
        String language = normalized.contains("_")
                ? normalized.substring(0, normalized.indexOf('_'))
                : normalized;
        String alias = switch (language) {
            case "zh", "chs", "cn" -> FALLBACK_LOCALE;
            case "en" -> ENGLISH_FALLBACK_LOCALE;
            default -> null;
        };
        return alias != null && hasLocale(alias) ? alias : null;
    }

    private void ensureBuiltinResources() {
        if (languageDirectory == null) languageDirectory = new File(plugin.getDataFolder(), "lang");
        // A failed mkdirs is only logged, and loading continues with whatever files exist.
        if (!languageDirectory.exists() && !languageDirectory.mkdirs()) {
            plugin.getLogger().warning("Unable to create language directory: " + languageDirectory);
        }
        for (String locale : BUILTIN_LOCALES) {
            File file = new File(languageDirectory, locale + ".yml");
            if (!file.isFile()) plugin.saveResource("lang/" + locale + ".yml", false);
        }
    }

    private void loadBundledLanguages() {
        for (String locale : BUILTIN_LOCALES) {
            String path = "lang/" + locale + ".yml";
            InputStream stream = plugin.getResource(path);
            // A built-in locale missing from the jar is skipped, leaving only the folder copy, if
            // any.
            if (stream == null) continue;
            try (InputStream input = stream;
                 Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                bundledLanguages.put(locale, YamlConfiguration.loadConfiguration(reader));
            } catch (IOException exception) {
                plugin.getLogger().warning("Unable to load bundled language " + path + ": " + exception.getMessage());
            }
        }
    }

    private String valueForLocale(String locale, String key) {
        String value = value(languages.get(locale), key);
        return value == null ? value(bundledLanguages.get(locale), key) : value;
    }

    private List<String> listForLocale(String locale, String key) {
        List<String> values = list(languages.get(locale), key);
        return values.isEmpty() ? list(bundledLanguages.get(locale), key) : values;
    }

    /**
     * Returns null only when the configuration is absent or lacks the key, which is what moves
     * lookup on to the next source.
     */
    private String value(FileConfiguration configuration, String key) {
        return configuration != null && configuration.contains(key)
                ? configuration.getString(key)
                : null;
    }

    private List<String> list(FileConfiguration configuration, String key) {
        return configuration != null && configuration.contains(key)
                ? List.copyOf(configuration.getStringList(key))
                : List.of();
    }

    private String legacyText(String locale, String key) {
        return FALLBACK_LOCALE.equals(locale)
                && (key.startsWith("messages.") || key.startsWith("gui."))
                ? plugin.getConfig().contains(key) ? plugin.getConfig().getString(key) : null
                : null;
    }

    /**
     * Prefers the first folder locale, then the first bundled one, and returns zh_cn when neither
     * map has any entry.
     */
    private String firstLocale() {
        if (!languages.isEmpty()) return languages.keySet().iterator().next();
        return bundledLanguages.isEmpty() ? FALLBACK_LOCALE : bundledLanguages.keySet().iterator().next();
    }

    private boolean hasLocale(String locale) {
        return languages.containsKey(locale) || bundledLanguages.containsKey(locale);
    }

    /**
     * Null becomes an empty string, and " EN-us " becomes en_us, so file names, config values and
     * client locales compare alike.
     */
    private String normalize(String input) {
        if (input == null) return "";
        return input.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
