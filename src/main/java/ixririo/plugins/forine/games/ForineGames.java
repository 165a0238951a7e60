/*
 * Wires the game-network logic into the proxy when the plugin is enabled. onEnable stores the
 * static instance and loads config.yml into ForineGamesAPI. It then starts a background task that
 * pings arenas about once a second, registers the two plugin message channels, and registers the
 * listener and the hub and where commands. getInstance returns null until onEnable has run.
 */
package ixririo.plugins.forine.games;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import ixririo.plugins.forine.games.api.ForineGamesAPI;
import ixririo.plugins.forine.games.api.modes.GameMode;
import ixririo.plugins.forine.games.api.servers.ForineServer;
import ixririo.plugins.forine.games.api.servers.GameServer;
import ixririo.plugins.forine.games.commands.HubCommand;

public class ForineGames extends Plugin {

	/**
	 * Text channel for slash-separated requests from backend servers; answers go back on the same
	 * channel.
	 */
	public static final String CHANNEL = "ForineGames";

	/**
	 * Evaluates to "ForineGamesData", the binary state channel.
	 */
	public static final String DATA_CHANNEL = CHANNEL + "Data";

	private static ForineGames instance;

	@Override
	public void onEnable() {
		// Assigned first so getInstance is non-null for everything that follows.
		instance = this;

		this.loadConfig();

		// Runs off the event thread; the loop exits when the thread is interrupted during its
		// one-second sleep.
		BungeeCord.getInstance().getScheduler().runAsync(this, () -> {
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}

				ForineGamesAPI.pingArenas();
			}
		});

		BungeeCord.getInstance().registerChannel(CHANNEL);
		BungeeCord.getInstance().registerChannel(DATA_CHANNEL);

		BungeeCord.getInstance().getPluginManager().registerListener(this, new ForineGamesListener());

		BungeeCord.getInstance().getPluginManager().registerCommand(this, new HubCommand());

		// Players without forine.admin only see their current server's name; admins and the
		// console can pass a Bungee server id or a player name and get the full info block.
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new Command("where") {

			@Override
			public void execute(CommandSender sender, String[] args) {
				if (sender instanceof ProxiedPlayer) {
					ProxiedPlayer player = (ProxiedPlayer) sender;

					// A null server means the player is between servers, so there is nothing to
					// report yet.
					if (player.getServer() == null) {
						player.sendMessage("§7Вы §eпереключаетесь §7между серверами");

						return;
					}

					if (!player.hasPermission("forine.admin")) {
						ForineServer server = ForineGamesAPI.getServer(player.getServer().getInfo());

						player.sendMessage("§7Вы находитесь на сервере §a" + server.getName());

						return;
					}

					// The argument is tried as a Bungee server id first, then as a player
					// nickname.
					if (args.length > 0) {
						ForineServer server = findServer(args[0]);

						if (server != null)
							this.printInfo(player, server);
						else
							this.findPlayer(sender, args[0]);
					} else {
						ForineServer server = ForineGamesAPI.getServer(player.getServer().getInfo());

						this.printInfo(player, server);
					}
				} else {
					// The console has no server of its own, so an argument is required.
					if (args.length > 0) {
						ForineServer server = findServer(args[0]);

						if (server != null)
							this.printInfo(sender, server);
						else
							this.findPlayer(sender, args[0]);
					} else
						sender.sendMessage("§cSpecify Bungee server id");
				}
			}

			private ForineServer findServer(String name) {
				ServerInfo info = BungeeCord.getInstance().getServerInfo(name);

				if (info != null)
					return ForineGamesAPI.getServer(info);
				else
					return null;
			}

			public void findPlayer(CommandSender sender, String nick) {
				ProxiedPlayer player = BungeeCord.getInstance().getPlayer(nick);

				if (player != null) {
					Server server = player.getServer();

					if (server == null)
						sender.sendMessage("§ePlayer " + nick + " is now connecting to server");
					else {
						sender.sendMessage("§ePlayer " + nick + " is on server:");

						this.printInfo(sender, ForineGamesAPI.getServer(server.getInfo()));
					}
				} else {
					// Both lookups have failed by now, so both are reported: the argument matched
					// neither a server id nor an online player.
					sender.sendMessage("§cServer '" + nick + "' not found in Bungee");
					sender.sendMessage("§cPlayer '" + nick + "' not found");
				}
			}

			// Game servers also get their mode's id and name, and arena counts split into
			// registered, available and in use.
			public void printInfo(CommandSender sender, ForineServer server) {
				sender.sendMessage("§7------- §fServer Info §7------");

				sender.sendMessage("§7Bungee Server ID = §a" + server.getInfo().getName());

				sender.sendMessage("§7Forine Server Type = §a" + server.getClass().getSimpleName());
				sender.sendMessage("§7Forine Server Name = §a" + server.getName());

				if (server instanceof GameServer) {
					GameMode mode = ((GameServer) server).getMode();

					sender.sendMessage("§7------- §fGame Mode Info §7------");
					sender.sendMessage("§7Game Mode Id = §b" + mode.getId());
					sender.sendMessage("§7Game Mode Name = §b" + mode.getName());
					sender.sendMessage("§7Arenas Registered §b= " + mode.getArenas().size());
					sender.sendMessage("§7Arenas Available §b= " + mode.getAvailable().size());
					sender.sendMessage("§7Arenas In Use §b= " + mode.getUsed().size());
				}
			}
		});
	}

	private void loadConfig() {
		// mkdir runs only if the folder is missing and creates just the last level; failure aborts
		// enabling.
		if (!super.getDataFolder().exists() && !super.getDataFolder().mkdir()) {
			throw new RuntimeException("Can't create data folder!");
		}

		File file = new File(super.getDataFolder(), "config.yml");

		Configuration config;

		ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);

		// An existing config.yml is used as is; otherwise the bundled default is read from the jar
		// and written out.
		if (file.exists()) {
			try {
				config = provider.load(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			try (InputStream in = getResourceAsStream("config.yml")) {
				config = provider.load(in);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			// A failed save is only logged; the in-memory default is still applied below.
			try {
				provider.save(config, file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Errors while applying the config are printed, not rethrown, so enabling continues with
		// whatever state ForineGamesAPI reached.
		try {
			ForineGamesAPI.load(config);
		} catch (Exception e) {
			System.err.println("Failed to load config:");
			e.printStackTrace();
		}
	}

	public static ForineGames getInstance() {
		return instance;
	}

}
