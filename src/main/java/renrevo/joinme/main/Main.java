/*
 * Reads the plugin settings from a YAML file into static fields that the command class uses.
 * onEnable stores the instance, loads the config, prints a console banner and registers the
 * command. That order matters because the command's constructor reads the permission and its
 * scheduling uses the stored instance.
 */
package renrevo.joinme.main;

import java.io.File;
import java.io.IOException;

import renrevo.joinme.commands.JoinMe;

import net.craftminecraft.bungee.bungeeyaml.bukkitapi.file.YamlConfiguration;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin {

    public static Plugin plugin;
    public static String prefix;
    public static String disabled;
    public static String permission;

    @Override
    public void onEnable() {


        plugin = this;
        loadConfig();

        BungeeCord.getInstance().getConsole().sendMessage(prefix + "§8§m-------------------------------");
        BungeeCord.getInstance().getConsole().sendMessage("§a§lPlugin von: §6§lDemoDev");
        BungeeCord.getInstance().getConsole().sendMessage("§a§lVersion : §6§l1.0");
        BungeeCord.getInstance().getConsole().sendMessage("§a§lYT von: §6§lDemoDev");
        BungeeCord.getInstance().getConsole().sendMessage(prefix + "§8§m-------------------------------");
        BungeeCord.getInstance().getPluginManager().registerCommand(this, new JoinMe("joinme"));

    }
    private void loadConfig() {
        // The path is relative to the proxy's working directory.
        File file = new File("plugins//JoinME//config.yml");

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        // A missing Prefix is taken to mean a new config, so defaults for all three keys are added
        // and written to the file.
        if (cfg.getString("Prefix") == null) {
            cfg.options().copyDefaults(true);
            cfg.addDefault("Prefix", "§8[§5§lExampleNetwork§8]");
            cfg.addDefault("Disabled-Server", "Hub-1");
            cfg.addDefault("Permission", "clay.joinme");
            cfg.options().copyDefaults(true);
            try {
                cfg.save(file);
            } catch (IOException e) {
                // A failed save is only printed, and lookups still fall back to the in-memory
                // defaults for this run.
                e.printStackTrace();
            }
        }

        // These reads come after the defaults step, so each field holds either the file's value or
        // its default.
        prefix = cfg.getString("Prefix");
        permission = cfg.getString("Permission");
        disabled = cfg.getString("Disabled-Server");
    }

    @Override
    public void onDisable() {

    }
    public static String getPermission() {
        return permission;
    }

    public static String getPrefix() {
        return prefix;
    }

    public static Plugin getInstance() {
        return plugin;
    }

}
