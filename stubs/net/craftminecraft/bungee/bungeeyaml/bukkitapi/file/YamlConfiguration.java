// Replacement for BungeeYAML's YamlConfiguration, which no registry serves: what the plug-in calls, on snakeyaml.
package net.craftminecraft.bungee.bungeeyaml.bukkitapi.file;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private boolean copyDefaults;

    public class Options {
        public void copyDefaults(boolean value) {
            copyDefaults = value;
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        try (InputStream in = new FileInputStream(file)) {
            Map<String, Object> read = new Yaml().load(in);
            cfg.values.putAll(read == null ? Map.of() : read);
        } catch (FileNotFoundException e) {
            // A missing file gives an empty configuration.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return cfg;
    }

    public String getString(String path) {
        // Each path is looked up as one flat key, while Bukkit's configuration splits a path on
        // dots into nested sections, which this stub does not.
        return Objects.toString(values.containsKey(path) ? values.get(path) : defaults.get(path), null);
    }

    public Options options() {
        return new Options();
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public void save(File file) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>(copyDefaults ? defaults : Map.of());
        out.putAll(values);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(out));
    }
}
