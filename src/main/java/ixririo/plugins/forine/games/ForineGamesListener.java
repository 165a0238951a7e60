/*
 * Answers backend-server requests and reroutes players who lose their server on the game network.
 * Plugin messages on both channels are handled only when they come from backend servers. The data
 * channel is answered with the serialized API state, and the text channel carries slash-separated
 * commands for broadcasts, online counts, teleports and skin lookups. Kicks, disconnects and
 * server shutdowns follow one routing rule based on the kind of server left: arena to its mode's
 * getHubSendServer, game hub to getHubConnectServer(), hub to getHubConnectServer for that hub,
 * and anything else to "fallback".
 */
package ixririo.plugins.forine.games;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.function.Consumer;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.event.ServerWentDownEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import ixririo.plugins.forine.games.api.ForineGamesAPI;
import ixririo.plugins.forine.games.api.modes.GameMode;
import ixririo.plugins.forine.games.api.servers.ForineServer;
import ixririo.plugins.forine.games.api.servers.GameServer;
import ixririo.plugins.forine.games.api.servers.impl.ArenaServer;
import ixririo.plugins.forine.games.api.servers.impl.GameHubServer;
import ixririo.plugins.forine.games.api.servers.impl.HubServer;

import skinsrestorer.shared.api.SkinsRestorerAPI;

public class ForineGamesListener implements Listener {

	@EventHandler
	public void onPluginMessage(PluginMessageEvent e) {
		// Messages on these channels from anything but a backend server are cancelled, so they are
		// neither handled nor passed on.
		if (!(e.getSender() instanceof Server)) {
			if (e.getTag().equals(ForineGames.DATA_CHANNEL) || e.getTag().equals(ForineGames.CHANNEL)) {
				e.setCancelled(true);
			}

			return;
		}

		// The reply is the API state followed by the requesting server's Bungee name; if writing
		// fails, the bytes written so far are still sent.
		if (e.getTag().equals(ForineGames.DATA_CHANNEL)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				ForineGamesAPI.write(out);

				out.writeUTF(((Server) e.getSender()).getInfo().getName());
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			((Server) e.getSender()).sendData(ForineGames.DATA_CHANNEL, bytes.toByteArray());
		} else if (e.getTag().equals(ForineGames.CHANNEL)) {
			// Decoded with the platform default charset and split on '/', so no field can contain
			// a slash; data[0] names the command.
			String[] data = new String(e.getData()).split("/");

			switch (data[0]) {
				// Sent to every player on a GameServer of that mode; with
				// "mode-broadcast/bw/Hi/all" only "Hi" is sent.
				case "mode-broadcast":
					GameMode mode = ForineGamesAPI.getGame(data[1]);
					String message = data[2];

					for (ProxiedPlayer player : BungeeCord.getInstance().getPlayers()) {
						Server server = player.getServer();

						if (server != null) {
							ForineServer forine = ForineGamesAPI.getServer(server.getInfo());

							if (forine instanceof GameServer && ((GameServer) forine).getMode() == mode) {
								player.sendMessage(message);
							}
						}
					}

					break;
				// Counts come back in request order, with -1 for an unknown mode: "online/bw/zz"
				// with bw reporting 12 gives "online/12/-1".
				case "online":
					StringBuilder result = new StringBuilder("online");

					for (int i = 1; i < data.length; i++) {
						result.append('/');

						mode = ForineGamesAPI.getGame(data[i]);

						if (mode != null) {
							result.append(mode.getOnline());
						} else {
							result.append("-1");
						}
					}

					((Server) e.getSender()).sendData(ForineGames.CHANNEL, result.toString().getBytes());

					break;

				// Like online, but the first field is an id echoed back so replies can be matched:
				// "id_online/7/bw" gives "id_online/7/12".
				case "id_online":
					String id = data[1];

					result = new StringBuilder("id_online/").append(id);

					for (int i = 2; i < data.length; i++) {
						result.append('/');

						mode = ForineGamesAPI.getGame(data[i]);

						if (mode != null) {
							result.append(mode.getOnline());
						} else {
							result.append("-1");
						}
					}

					((Server) e.getSender()).sendData(ForineGames.CHANNEL, result.toString().getBytes());
			    	break;

				case "connect":
					mode = ForineGamesAPI.getGame(data[1]);
                    // The receiver is the player whose connection carried the message; requests
                    // act on that player.
                    ProxiedPlayer player = (ProxiedPlayer) e.getReceiver();

                    if (mode != null) {
                        // A false result from send is reported to the player as the mode being
                        // full.
                        if (mode.send(Collections.singletonList(player))) {
                        	player.sendMessage("§aТелепортирую на " + mode.getName());
                        } else {
							player.sendMessage("§cРежим " + mode.getName() + " заполнен");
						}
                    } else {
						player.sendMessage("§cИгровой режим " + data[1] + " не найден");
					}

                    break;

				case "connect-hub":
					mode = ForineGamesAPI.getGame(data[1]);
					player = (ProxiedPlayer) e.getReceiver();

					if (mode != null) {
						if (mode.sendHub(Collections.singletonList(player))) {
							player.sendMessage("§aТелепортирую на " + mode.getName());
						} else {
							player.sendMessage("§cРежим " + mode.getName() + " заполнен");
						}
					} else {
						player.sendMessage("§cИгровой режим " + data[1] + " не найден");
					}

					break;

				// Only servers known to ForineGamesAPI can be targeted by Bungee id.
				case "server-connect":
					ServerInfo info = BungeeCord.getInstance().getServerInfo(data[1]);
					ForineServer server = ForineGamesAPI.getServer(info);
					player = (ProxiedPlayer) e.getReceiver();

					if (server != null) {
						player.sendMessage("§aТелепортирую на " + server.getName());

						player.connect(info);
					} else {
						player.sendMessage("§cСервер " + data[1] + " не найден");
					}

					break;

				case "hub-connect":
					player = (ProxiedPlayer) e.getReceiver();

					ForineGamesAPI.connectToHub(player);

					break;

				// Replies skin/<name> to the player's current server, using the player's own name
				// when SkinsRestorer has no skin set.
				case "skin":
					player = (ProxiedPlayer) e.getReceiver();

					String skin = SkinsRestorerAPI.getSkinName(player.getName());

					if (skin == null) {
						skin = player.getName();
					}

					player.getServer().sendData(ForineGames.CHANNEL, ("skin/" + skin).getBytes());

					break;
			}
		}
	}

	@EventHandler
	public void onServerKick(ServerKickEvent e) {
		// Cancelling the kick and setting a cancel server moves the player instead of
		// disconnecting them.
		ForineServer server = ForineGamesAPI.getServer(e.getKickedFrom());

		if (server instanceof ArenaServer) {
			e.setCancelled(true);

			e.setCancelServer(((ArenaServer) server).getMode().getHubSendServer());

			return;
		}

		if (server instanceof GameHubServer) {
			e.setCancelled(true);

			e.setCancelServer(ForineGamesAPI.getHubConnectServer());

			return;
		}

		// If choosing a hub throws, the error is swallowed and the fallback rule below applies.
		if (server instanceof HubServer) {
			try {
				e.setCancelled(true);

				e.setCancelServer(ForineGamesAPI.getHubConnectServer(server.getInfo()));

				return;
			} catch (Exception ignored) {
			}
		}

		// Skipping kicks from "fallback" avoids sending the player back to the server that kicked
		// them; without a fallback server the kick proceeds.
		if (!e.getKickedFrom().getName().equals("fallback")) {
			ServerInfo fallback = this.fallback();

			if (fallback != null) {
				e.setCancelled(true);

				e.setCancelServer(fallback);

				e.getPlayer().sendMessage("§eУпс, что-то пошло не так.\nВведите §6/hub§e, чтобы попать в хаб!");
			}
		}
	}

	@EventHandler
	public void onServerDisconnect(ServerDisconnectEvent e) {
		if (!e.isObsolete()) {
			this.handleServerDisconnect(e.getPlayer(), e.getTarget(), e::setConnectTo);
		}
	}

	@EventHandler
	public void onServerWentDown(ServerWentDownEvent e) {
		this.handleServerDisconnect(e.getPlayer(), e.getWentDownServer(), e::setSendTo);
	}

	/**
	 * Shared by disconnects and shutdowns: the caller passes the event's own setter, so one rule
	 * fills either setConnectTo or setSendTo. Nothing is done while the proxy is stopping or after
	 * the player has left.
	 */
	private void handleServerDisconnect(ProxiedPlayer player, ServerInfo from, Consumer<ServerInfo> sendToSetter) {
		if (!BungeeCord.getInstance().isRunning) {
			return;
		}

		if (!player.isConnected()) {
			return;
		}

		ForineServer server = ForineGamesAPI.getServer(from);

		if (server instanceof ArenaServer) {
			sendToSetter.accept(((ArenaServer) server).getMode().getHubSendServer());

			return;
		}

		if (server instanceof GameHubServer) {
			sendToSetter.accept(ForineGamesAPI.getHubConnectServer());

			return;
		}

		if (server instanceof HubServer) {
			try {
				sendToSetter.accept(ForineGamesAPI.getHubConnectServer(server.getInfo()));

				return;
			} catch (Exception ignored) {
			}
		}

		if (!from.getName().equals("fallback")) {
			ServerInfo fallback = this.fallback();

			if (fallback != null) {
				sendToSetter.accept(fallback);

				player.sendMessage("§eУпс, что-то пошло не так.\nВведите §6/hub§e, чтобы попать в хаб!");
			}
		}
	}

	/**
	 * The server registered as "fallback", or null if there is none.
	 */
	private ServerInfo fallback() {
		return BungeeCord.getInstance().getServerInfo("fallback");
	}

}
