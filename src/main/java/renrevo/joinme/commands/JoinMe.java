/*
 * Runs a network-wide /joinme command. With no argument, a player sends a clickable invitation
 * naming their current server to every online player and records that server. With one argument,
 * the caller is connected to the server recorded for the named player. The invitation's click runs
 * "/joinme <name>", so the broadcast feeds straight back into the one-argument branch. Records in
 * joinme are cleared ten minutes after a player's latest call, and expiry keeps each player's
 * current removal task so that older timers do nothing.
 */
package renrevo.joinme.commands;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import renrevo.joinme.main.Main;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class JoinMe extends Command {

    /**
     * Maps each player to the server name they were on when they ran /joinme. A repeat call
     * overwrites the name and replaces the earlier removal in expiry.
     */
    public ConcurrentHashMap<ProxiedPlayer, String> joinme = new ConcurrentHashMap<>();
    /**
     * Holds the most recently scheduled removal task for each player, and only that task may clear
     * the player's joinme entry.
     */
    private final ConcurrentHashMap<ProxiedPlayer, Runnable> expiry = new ConcurrentHashMap<>();

    /**
     * The permission is read from Main's static field, so Main.loadConfig must already have run
     * when this object is built.
     */
    public JoinMe(String name) {
        super("joinme", Main.getPermission());
    }

    @Override
    public void execute(final CommandSender commandSender, String[] args) {
        if (commandSender instanceof ProxiedPlayer) {
            final ProxiedPlayer p = (ProxiedPlayer) commandSender;
            if (args.length == 0) {
                // The check ignores case, so being on "hub-1" is blocked when the disabled server
                // is set to "Hub-1".
                if (!p.getServer().getInfo().getName().equalsIgnoreCase(Main.disabled)) {
                    // Every online player gets the same framed block, including the sender, and a
                    // new component is built for each recipient.
                    for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
                        TextComponent tc = new TextComponent("§8» §a§lKlicke hier um zu Joinen §8(§7" + p.getServer().getInfo().getName() + "§8)");
                        tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§8* §9Server Beitreten §8*").create()));
                        // Clicking runs the one-argument form with the sender's name, which is
                        // handled by the lookup branch below.
                        tc.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/joinme " + p.getName()));
                        all.sendMessage("§8§m--------------------------------------------");
                        all.sendMessage(" ");
                        all.sendMessage("§7Der Spieler §9" + p.getName() + " §7Spielt §9" + p.getServer().getInfo().getName());
                        all.sendMessage(tc);
                        all.sendMessage(" ");
                        all.sendMessage("§8§m--------------------------------------------");
                    }
                    joinme.put(p, p.getServer().getInfo().getName());
                    // The entry expires 10 minutes after the latest call, whether or not the
                    // player is still online.
                    Runnable removal = new Runnable() {
                        @Override
                        public void run() {
                            // remove(key, value) succeeds only while this task is still the mapped
                            // one. For example, calls at minute 0 and minute 5 schedule tasks for
                            // minutes 10 and 15, and only the second task clears the entry.
                            if (expiry.remove(p, this)) {
                                joinme.remove(p);
                            }
                        }
                    };
                    // The new task replaces the old one in expiry before it is scheduled, so the
                    // earlier task finds a mismatch when it fires.
                    expiry.put(p, removal);
                    BungeeCord.getInstance().getScheduler().schedule(Main.getInstance(), removal, 10, TimeUnit.MINUTES);
                } else {
                    p.sendMessage(Main.getPrefix() + "Dieser Server ist gesperrt.");
                }
            } else if (args.length == 1) {
                if (BungeeCord.getInstance().getPlayer(args[0]) != null) {
                    ProxiedPlayer target = BungeeCord.getInstance().getPlayer(args[0]);
                    if (joinme.containsKey(target)) {
                        // The stored server name is turned into a ServerInfo when the invitation
                        // is used, not when it is sent.
                        ServerInfo server = BungeeCord.getInstance().getServerInfo(joinme.get(target));
                        p.connect(server);
                    } else {
                        p.sendMessage(Main.getPrefix() + "Dieser Spieler hat kein Joinme ausgeführt oder es ist abgelaufen.");
                    }
                } else {
                    p.sendMessage(Main.getPrefix() + "Dieser Spieler ist nicht Online.");
                }
            } else {
                p.sendMessage(Main.getPrefix() + "§cSyntax: §7/joinme §9<opt. NAME>");
            }
        } else {
            // Only a player has a current server to share or can be connected somewhere.
            commandSender.sendMessage(Main.getPrefix() + "§cDu bist kein Spieler.");
        }
    }
}
