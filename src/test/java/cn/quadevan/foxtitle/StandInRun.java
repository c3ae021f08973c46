/*
 * Boots the plugin on a StandInServer rooted in a JUnit temp folder, captures everything the
 * server prints into one UTF-8 buffer, and feeds it console lines. When settings are given, the
 * bundled config.yml is loaded, each "path=value" is parsed as YAML and set, and the file is saved
 * before the first start. run returns only the output its lines added, and text returns the whole
 * log. restart reuses the same folder, so saved files carry over.
 */
package cn.quadevan.foxtitle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicesManager;
import org.yaml.snakeyaml.Yaml;
import standin.StandInServer;

/**
 * The plugin from the class path, enabled on the stand-in server in a temporary folder and driven
 * by console lines. Settings ("path=value") are written into config.yml before the start.
 */
final class StandInRun implements AutoCloseable {
    private final File folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    StandInRun(Path folder, String... settings) throws IOException {
        this.folder = folder.toFile();
        if (settings.length > 0) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
            for (String setting : settings) {
                // A split limit of 2 keeps any later "=" in the value; SnakeYAML then turns
                // "false" into a boolean and "' - '" into a string with its spaces.
                String[] pair = setting.split("=", 2);
                config.set(pair[0], new Yaml().load(pair[1]));
            }
            file("config.yml").getParentFile().mkdirs();
            config.save(file("config.yml"));
        }
        start();
    }

    void start() throws IOException {
        // The print stream autoflushes into the shared buffer, which keeps the whole log across
        // restarts.
        server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8), getClass().getClassLoader());
        server.start();
    }

    void restart() throws IOException {
        server.stop();
        start();
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        // The buffer length is taken first, so the slice returned holds only what these lines
        // printed, in order.
        int start = text().length();
        for (String line : lines) {
            server.line(line);
        }
        return text().substring(start);
    }

    String text() {
        return output.toString(StandardCharsets.UTF_8);
    }

    File file(String path) {
        return new File(folder, "FoxTitle/" + path);
    }

    ServicesManager services() {
        return Bukkit.getServer().getServicesManager();
    }

    @Override
    public void close() {
        server.stop();
    }
}
