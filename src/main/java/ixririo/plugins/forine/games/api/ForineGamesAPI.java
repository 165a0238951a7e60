/*
 * Keeps a static registry of game modes keyed by id and of proxied servers keyed by their
 * ServerInfo, rebuilt from a BungeeCord Configuration by load. Game mode constructors register
 * their own lobby and arena servers back into this class through addServer. Connection checks, hub
 * balancing and name lookups all go through getServer, which registers any unknown server as an
 * OtherServer the first time it is seen. write serializes both maps as counted lists.
 */
package ixririo.plugins.forine.games.api;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

import ixririo.plugins.forine.games.ServerNotFoundException;
import ixririo.plugins.forine.games.api.modes.GameMode;
import ixririo.plugins.forine.games.api.servers.ForineServer;
import ixririo.plugins.forine.games.api.servers.impl.ArenaServer;
import ixririo.plugins.forine.games.api.servers.impl.GameHubServer;
import ixririo.plugins.forine.games.api.servers.impl.HubServer;
import ixririo.plugins.forine.games.api.servers.impl.OtherServer;

public class ForineGamesAPI {
    private static final Map<String, GameMode> MODES = new HashMap<>();
    private static final Map<ServerInfo, ForineServer> SERVERS = new HashMap<>();

    public static void load(Configuration config) {
        // Both maps are cleared before anything is built, so servers that game modes register
        // during construction are not wiped afterwards.
        SERVERS.clear();
        MODES.clear();

        Configuration hubs = config.getSection("hubs");

        String format = hubs.getString("format");

        // number++ runs before the constructor, so a hub that fails still uses up its number: with
        // servers [a, b] and a missing, b gets number 2.
        int number = 1;

        for (String hub : hubs.getStringList("servers")) {
            try {
                addServer(new HubServer(hub, String.format(format, number++)));
            } catch (ServerNotFoundException e) {
                System.err.println(e.getMessage());
            }
        }

        String lobbyFormat = config.getString("lobbyFormat"), arenaFormat = config.getString("arenaFormat");

        Configuration games = config.getSection("games");

        for (String key : games.getKeys()) {
            // A mode with a parent looks the parent up in MODES while it is being built, so the
            // parent's key must come earlier in this iteration.
            MODES.put(key, new GameMode(key, games.getSection(key), lobbyFormat, arenaFormat));
        }

        Configuration other = config.getSection("other");

        for (String key : other.getKeys()) {
            try {
                addServer(new OtherServer(key, other.getString(key)));
            } catch (ServerNotFoundException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    public static void pingArenas() {
        // Each mode hands its arena pings to a thread pool, so this returns without waiting for
        // the results.
        MODES.values().forEach(GameMode::update);
    }

    public static void addServer(ForineServer server) {
        SERVERS.put(server.getInfo(), server);
    }

    public static ForineServer getServer(ServerInfo info) {
        if (info == null) {
            return null;
        }

        ForineServer server = SERVERS.get(info);

        if (server == null) {
            // Lazy registration covers servers absent from the config, so later lookups never
            // return null for a non-null info.
            System.out.println("Server `" + info.getName() + "` was not registered, registering manually");

            SERVERS.put(info, server = new OtherServer(info, info.getName()));
        }

        return server;
    }

    public static List<String> getModeIds() {
        return new ArrayList<>(MODES.keySet());
    }

    public static GameMode findGame(String s) {
        for (GameMode mode : MODES.values()) {
            if (mode.getId().equalsIgnoreCase(s) || mode.getName().equalsIgnoreCase(s)) {
                return mode;
            }
        }

        return null;
    }

    public static GameMode getGame(String id) {
        return MODES.get(id);
    }

    public static boolean canConnect(ServerInfo info) {
        ForineServer server = getServer(info);

        // Hubs and game hubs are always joinable, and arenas only when they can take one more
        // player; OtherServer and a null info give false.
        return server instanceof HubServer || server instanceof GameHubServer ||
            (server instanceof ArenaServer && ((ArenaServer) server).canAccept(1));
    }

    public static boolean connect(ProxiedPlayer player, ServerInfo info) {
        ForineServer server = getServer(info);

        if (server instanceof HubServer || server instanceof GameHubServer) {
            player.connect(info);

            return true;
        } else if (server instanceof ArenaServer && ((ArenaServer) server).canAccept(1)) {
            player.connect(info);

            return true;
        }

        return false;
    }

    public static String getServerName(ServerInfo info) {
        // info must be non-null, because getServer returns null for it.
        return getServer(info).getName();
    }

    public static ServerInfo getHubConnectServer() {
        return getHubConnectServer(null);
    }

    public static ServerInfo getHubConnectServer(ServerInfo exclude) {
        List<ForineServer> hubs = new ArrayList<>(SERVERS.values());

        // exclude is compared by identity; a null exclude removes nothing beyond the non-hub
        // servers.
        hubs.removeIf(s -> !(s instanceof HubServer) || s.getInfo() == exclude);

        if (hubs.size() == 0) {
            throw new IllegalStateException("No hubs found");
        }

        // Sorting by fewest connected players picks the emptiest hub, e.g. hubs with 5, 2 and 9
        // players give the one with 2; ties follow HashMap order.
        hubs.sort(Comparator.comparing(srv -> srv.getInfo().getPlayers().size()));

        return hubs.get(0).getInfo();
    }

    public static void connectToHub(ProxiedPlayer player) {
        player.connect(getHubConnectServer());
    }

    public static void write(DataOutputStream out) throws IOException {
        // Layout is a mode count, each mode's record, then a server count and each server's
        // record; a reader must use the same order.
        out.writeInt(MODES.size());

        for (GameMode mode : MODES.values()) {
            mode.write(out);
        }

        out.writeInt(SERVERS.size());

        for (ForineServer server : SERVERS.values()) {
            server.write(out);
        }
    }
}
