/*
 * Static registry of game modes and servers decoded from the proxy's data message. readData
 * expects this layout: an int count of modes followed by each mode, an int count of servers each
 * prefixed by a UTF class name that picks its decoder, and finally the UTF id of the server this
 * plugin runs on. Modes resolve their server ids only after every server is registered, since
 * resolving looks servers up in SERVERS. Lookups go through checkInitialized, which reads the flag
 * kept by BukkitGames.
 */
package ixririo.plugins.forine.games.bukkit.api;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import ixririo.plugins.forine.games.bukkit.BukkitGames;
import ixririo.plugins.forine.games.bukkit.api.modes.BukkitGameMode;
import ixririo.plugins.forine.games.bukkit.api.servers.BukkitForineServer;
import ixririo.plugins.forine.games.bukkit.api.servers.impl.BukkitArenaServer;
import ixririo.plugins.forine.games.bukkit.api.servers.impl.BukkitGameHubServer;
import ixririo.plugins.forine.games.bukkit.api.servers.impl.BukkitHubServer;
import ixririo.plugins.forine.games.bukkit.api.servers.impl.BukkitOtherServer;

public class BukkitGamesAPI {
    private static final Map<String, BukkitGameMode> GAMES = new HashMap<>();
    private static final Map<String, BukkitForineServer> SERVERS = new HashMap<>();

    public static void readData(DataInputStream in) throws IOException {
        // Only GAMES is emptied; servers are replaced by id through put.
        GAMES.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            BukkitGameMode mode = new BukkitGameMode(in);
            GAMES.put(mode.getId(), mode);
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            String className = in.readUTF();
            BukkitForineServer server;
            switch (className) {
                case "ArenaServer": server = new BukkitArenaServer(in); break;
                case "HubServer": server = new BukkitHubServer(in); break;
                case "GameHubServer": server = new BukkitGameHubServer(in); break;
                case "OtherServer": server = new BukkitOtherServer(in); break;
                // The entry is decoded only to keep the stream aligned for the next server and is
                // not registered.
                default: System.err.println("Unknown server class " + className); new BukkitOtherServer(in); continue; // reads past its id and name
            }
            SERVERS.put(server.getId(), server);
        }
        // An id not in SERVERS leaves thisServer null.
        BukkitGames.getInstance().setThisServer(getServer(in.readUTF()));
        GAMES.values().forEach(BukkitGameMode::resolve);
    }

    public static void checkInitialized() {
        if (!BukkitGames.getInstance().isInit())
            throw new IllegalStateException("No data about servers received yet");
    }

    /**
     * Tries the id as a key first, then scans every mode comparing its display name; returns null
     * if neither matches.
     */
    public static BukkitGameMode findGame(@NonNull String id) {
        checkInitialized();
        BukkitGameMode mode = GAMES.get(id);
        if (mode != null)
            return mode;
        for (String key : GAMES.keySet()) {
            mode = GAMES.get(key);
            if (mode.getName().equals(id))
                return mode;
        }
        return null;
    }
    public static BukkitForineServer getServer(String id) {
        checkInitialized();
        return SERVERS.get(id);
    }

    public static Set<String> getGames() {
        return Collections.unmodifiableSet(GAMES.keySet());
    }
    /**
     * Matches the exact runtime class, so subclasses of cls are not included; the unchecked cast
     * holds because the class was compared first.
     */
    public static <T extends BukkitForineServer> List<T> getServers(Class<T> cls) {
        List<T> result = new ArrayList<>();
        for (BukkitForineServer server : SERVERS.values())
            if (server.getClass() == cls)
                result.add((T) server);
        return result;
    }
}
