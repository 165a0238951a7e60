/*
 * PROXY is built once, when the class is first used, and shared by every test in the JVM, so tests
 * call reset first to drop players and registry state left by earlier tests. Clients have to join
 * through join to be tracked for that reset, and await covers work that finishes after the calling
 * code returns.
 */
package ixririo.plugins.forine.games;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.Client;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import ixririo.plugins.forine.games.api.ForineGamesAPI;
import ixririo.plugins.forine.games.api.servers.impl.ArenaServer;
import ixririo.plugins.forine.games.commands.HubCommand;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stand-in proxy on the sample config, with the listener and /hub registered and the registry
 * loaded from the bundled config.yml as ForineGames.onEnable and loadConfig do. One per JVM.
 */
public final class Network {

    /**
     * A failure here surfaces as ExceptionInInitializerError, and every later use of the class
     * then fails with NoClassDefFoundError.
     */
    public static final BungeeCord PROXY = start();

    /**
     * Only clients made by join are listed here, so only those leave in reset.
     */
    private static final List<Client> CLIENTS = new ArrayList<>();

    private static BungeeCord start() {
        try {
            BungeeCord proxy = new BungeeCord(new File("stubs/sample"));
            // An empty anonymous Plugin gives the plugin manager an owner for the listener and the
            // command.
            Plugin plugin = new Plugin(proxy, new PluginDescription()) {
            };

            proxy.getPluginManager().registerListener(plugin, new ForineGamesListener());
            proxy.getPluginManager().registerCommand(plugin, new HubCommand());

            return proxy;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every client leaves, and the registry is loaded anew. */
    public static void reset() {
        CLIENTS.forEach(Client::leave);
        CLIENTS.clear();

        ForineGamesAPI.load(ConfigurationProvider.getProvider(YamlConfiguration.class).load(Network.class.getResourceAsStream("/config.yml")));
    }

    public static Client join(String name, String serverId, String... permissions) {
        Client client = PROXY.join(name, serverId, permissions);

        CLIENTS.add(client);

        return client;
    }

    public static ServerInfo info(String id) {
        return PROXY.getServerInfo(id);
    }

    public static String serverOf(Client client) {
        return client.player.getServer().getInfo().getName();
    }

    /** Pings every arena and waits for the answers. */
    public static void ping() {
        ForineGamesAPI.getModeIds().forEach(id -> ForineGamesAPI.getGame(id).getArenas().forEach(ArenaServer::update));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 50 checks 100 ms apart, about five seconds, then one last check is asserted so a
        // condition still false fails the test.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }

        assertTrue(condition.getAsBoolean());
    }

    private Network() {
    }

}
