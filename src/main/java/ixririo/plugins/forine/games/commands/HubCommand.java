/*
 * A proxy command that sends a player back to a hub, chosen by the server the player is on now. It
 * looks up the player's current server through ForineGamesAPI and then branches on the server's
 * type. On an arena server, the arena's game mode sends the player to that mode's hub. On a hub
 * server, the player is only told they are already there. On any other server, the player is
 * connected to the main hub. Senders that are not players get a refusal.
 */
package ixririo.plugins.forine.games.commands;

import java.util.Collections;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import ixririo.plugins.forine.games.api.ForineGamesAPI;
import ixririo.plugins.forine.games.api.modes.GameMode;
import ixririo.plugins.forine.games.api.servers.ForineServer;
import ixririo.plugins.forine.games.api.servers.impl.ArenaServer;
import ixririo.plugins.forine.games.api.servers.impl.HubServer;

public class HubCommand extends Command {

    public HubCommand() {
        // The permission argument is null, so no permission is needed, and "lobby" and "leave" are
        // aliases.
        super("hub", null, "lobby", "leave");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;

            // The player has no current server while switching between servers, so there is
            // nothing to look up and the player is asked to retry shortly.
            if (player.getServer() == null) {
                sender.sendMessage("§cВы переключаетесь между серверами, попробуйте через пару секунд");
            } else {
                ForineServer server = ForineGamesAPI.getServer(player.getServer().getInfo());

                if (server instanceof ArenaServer) {
                    GameMode mode = ((ArenaServer) server).getMode();
                    mode.sendHub(Collections.singletonList(player));

                    sender.sendMessage("§aТелепортирую в хаб " + mode.getName() + "...");
                } else if (server instanceof HubServer) {
                    sender.sendMessage("§aВы в хабе");
                } else {
                    sender.sendMessage("§aТелепортирую в главный хаб...");
                    ForineGamesAPI.connectToHub(player);
                }
            }
        } else {
            sender.sendMessage("§cNot a player");
        }
    }

}
