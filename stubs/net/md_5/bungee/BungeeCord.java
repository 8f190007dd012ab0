// Stand-in for the BungeeCord proxy, which no registry serves: players, servers and a clock in memory.
// Byte Buddy makes the members that nothing calls throw UnsupportedOperationException.
package net.md_5.bungee;

import java.io.*;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.chat.ComponentSerializer;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.ExceptionMethod;
import net.bytebuddy.matcher.ElementMatchers;

public abstract class BungeeCord extends ProxyServer {

    private final Set<String> permissions;
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>();
    private long clock;
    private final CommandSender console = answer(CommandSender.class, "CONSOLE", Map.of(
            "sendMessage", a -> print(a[0]),
            "hasPermission", a -> true));
    private final TaskScheduler scheduler = answer(TaskScheduler.class, "Scheduler", Map.of("schedule", a -> {
        // Tasks run only when a wait line advances the in-memory clock, on the reading thread, and
        // this ignores the owner plugin and returns null, while BungeeCord's scheduler runs tasks
        // on its own threads and returns a ScheduledTask.
        tasks.add(Map.entry(clock + ((TimeUnit) a[3]).toMillis((Long) a[2]), (Runnable) a[1]));
        return null;
    }));
    private final ProxyConfig config = answer(ProxyConfig.class, "Config", Map.of("isLogCommands", a -> false));
    private final PluginManager pluginManager;

    public BungeeCord(Set<String> permissions) {
        this.permissions = permissions;
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    /** Players have the permissions in args. Lines: NAME@SERVER, NAME /COMMAND, wait MINUTES, else console. */
    public static void main(String[] args) throws Exception {
        BungeeCord proxy = new ByteBuddy().subclass(BungeeCord.class)
                .method(ElementMatchers.isAbstract()).intercept(ExceptionMethod.throwing(UnsupportedOperationException.class))
                .make().load(BungeeCord.class.getClassLoader()).getLoaded().getConstructor(Set.class).newInstance(Set.of(args));
        PluginManager plugins = proxy.pluginManager;
        plugins.detectPlugins(new File("plugins"));
        plugins.loadPlugins();
        plugins.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split("[ @]", 2);
            ProxiedPlayer player = proxy.players.get(words[0]);
            if (line.matches("[^ @]+@[^ @]+")) {
                proxy.players.computeIfAbsent(words[0], proxy::player).connect(
                        proxy.servers.computeIfAbsent(words[1], name -> answer(ServerInfo.class, name, Map.of())));
            } else if (player != null && line.startsWith(words[0] + " /")) {
                plugins.dispatchCommand(player, words[1].substring(1));
            } else if (line.matches("wait \\d+")) {
                proxy.clock += TimeUnit.MINUTES.toMillis(Long.parseLong(words[1]));
                proxy.tasks.sort(Map.Entry.comparingByKey());
                while (!proxy.tasks.isEmpty() && proxy.tasks.get(0).getKey() <= proxy.clock) {
                    proxy.tasks.remove(0).getValue().run();
                }
            } else {
                plugins.dispatchCommand(proxy.console, line);
            }
        }
    }

    private ProxiedPlayer player(String name) {
        ServerInfo[] on = new ServerInfo[1];
        Server connection = answer(Server.class, name, Map.of("getInfo", a -> on[0]));
        // connect switches the player's server at once and never fails, while BungeeCord connects
        // asynchronously and changes the server only after the connection succeeds.
        return answer(ProxiedPlayer.class, name, Map.of(
                "sendMessage", a -> print(name + ": " + (a[0] instanceof BaseComponent c ? ComponentSerializer.toString(c) : a[0])),
                "hasPermission", a -> permissions.contains(a[0]),
                "getServer", a -> connection,
                "connect", a -> print(name + " -> " + (on[0] = (ServerInfo) a[0]).getName())));
    }

    private static Object print(Object line) {
        System.out.println(line);
        return null;
    }

    private static <T> T answer(Class<T> type, String name, Map<String, Function<Object[], Object>> methods) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> switch (m.getName()) {
            case "equals" -> p == a[0];
            case "hashCode" -> System.identityHashCode(p);
            case "toString", "getName" -> name;
            default -> Optional.ofNullable(methods.get(m.getName()))
                    .orElseThrow(() -> new UnsupportedOperationException(m.getName())).apply(a);
        }));
    }

    /**
     * Gives the key in red with no lookup and ignores the arguments, unlike BungeeCord, which
     * formats the translated message with them.
     */
    @Override public String getTranslation(String name, Object... args) { return "§c" + name; }
    @Override public Logger getLogger() { return Logger.getLogger("BungeeCord"); }
    @Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() { return config; }
}
