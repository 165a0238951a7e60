/*
 * Represents one configured game, holding its lobby servers and arena servers, which it creates
 * from a config section and registers in ForineGamesAPI while it is being constructed. send and
 * getConnectServer share one selection routine under dataLock. It drops offline or empty arenas
 * from used, tries the remaining used arenas round-robin from startIndex, and then claims the
 * first arena in available that can accept the group. update pings every arena asynchronously on a
 * thread pool shared by all modes.
 */
package ixririo.plugins.forine.games.api.modes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Data;
import lombok.NonNull;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

import ixririo.plugins.forine.games.ServerNotFoundException;
import ixririo.plugins.forine.games.api.ForineGamesAPI;
import ixririo.plugins.forine.games.api.servers.impl.ArenaServer;
import ixririo.plugins.forine.games.api.servers.impl.GameHubServer;

@Data
public class GameMode {
    /**
     * Static, so every mode's arena pings share these 16 threads.
     */
    private static final ExecutorService SERVICE = Executors.newFixedThreadPool(16);

    private final String id, name;

    private final List<GameHubServer> hubs = new ArrayList<>();
    private final List<ArenaServer> arenas = new ArrayList<>();

    /**
     * Guards available, used and startIndex; getOnline and the hub lookups read other lists
     * without it.
     */
    private final Object dataLock = new Object();

    private final List<ArenaServer> available = new ArrayList<>();
    private final List<ArenaServer> used = new ArrayList<>();

    /**
     * Round-robin position into used, which can run past the end after pruning or after an
     * increment, so each selection clamps it back to 0.
     */
    private int startIndex;

    private final Random random = new Random();

    public GameMode(String id, Configuration section, String lobbyFormat, String arenaFormat) {
        this.id = id;
        this.name = section.getString("name");

        int number = 1;

        List<String> list = section.getStringList("lobbys");

        // When no lobbies are listed the mode borrows its parent's lobby objects, which were
        // constructed with the parent mode, not this one.
        if (list != null && list.size() > 0) {
            for (String lobby : list) {
                try {
                    // The format receives the mode name and a running number, e.g. "%s Lobby %d"
                    // with name Duels gives "Duels Lobby 1".
                    GameHubServer server = new GameHubServer(lobby, this, String.format(lobbyFormat, name, number++));

                    hubs.add(server);

                    ForineGamesAPI.addServer(server);
                } catch (ServerNotFoundException e) {
                    System.err.println(e.getMessage());
                }
            }
        } else {
            String parent = section.getString("parent");

            if (parent == null) {
                throw new IllegalArgumentException("No lobbys specified and no parent");
            }

            GameMode mode = ForineGamesAPI.getGame(parent);

            if (mode == null) {
                throw new IllegalArgumentException("Parent " + parent + " not found");
            }

            hubs.addAll(mode.hubs);
        }

        // Arena numbering restarts at 1, independent of the lobby count.
        number = 1;

        List<String> arenas = section.getStringList("arenas");

        for (String arena : arenas) {
            try {
                ArenaServer server = new ArenaServer(arena, this, String.format(arenaFormat, name, number++));

                this.arenas.add(server);

                ForineGamesAPI.addServer(server);
            } catch (ServerNotFoundException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    public void update() {
        for (ArenaServer arena : arenas) {
            // Submitted tasks are not awaited, so an exception thrown by arena.update stays inside
            // its Future.
            SERVICE.submit(arena::update);
        }
    }

    public boolean send(@NonNull List<ProxiedPlayer> players) {
        synchronized (dataLock) {
            Iterator<ArenaServer> i = used.iterator();

            while (i.hasNext()) {
                ArenaServer arena = i.next();

                if (!arena.isOnline() || arena.getOnline() == 0) {
                    i.remove();
                }
            }

            if (used.size() > 0) {
                // Pruning may have shrunk used below startIndex.
                if (startIndex >= used.size()) {
                    startIndex = 0;
                }

                for (int offset = 0; offset < used.size(); offset++) {
                    int index = startIndex + offset;

                    // Wraps the scan, e.g. size 3 and startIndex 2 visit indices 2, 0, 1.
                    if (index >= used.size()) {
                        index -= used.size();
                    }

                    ArenaServer arena = used.get(index);

                    if (arena.canAccept(players.size())) {
                        arena.send(players);

                        // Advances by one whichever index matched, so the next group starts its
                        // scan one slot later.
                        startIndex++;

                        return true;
                    }
                }
            }

            // Only reached when no used arena fits; a newly claimed arena restarts the rotation at
            // its first entry.
            Iterator<ArenaServer> j = available.iterator();

            while (j.hasNext()) {
                ArenaServer arena = j.next();

                if (arena.canAccept(players.size())) {
                    used.add(arena);

                    startIndex = 0;

                    j.remove();

                    arena.send(players);

                    return true;
                }
            }
        }

        // False means no arena could take the whole group, and nobody was sent.
        return false;
    }

    /**
     * Same choice as send for count players, but only returns the server; the move into used and
     * the startIndex change still happen without anyone being sent.
     */
    public ServerInfo getConnectServer(int count) {
        synchronized (dataLock) {
            Iterator<ArenaServer> i = used.iterator();

            while (i.hasNext()) {
                ArenaServer arena = i.next();

                if (!arena.isOnline() || arena.getOnline() == 0) {
                    i.remove();
                }
            }

            if (used.size() > 0) {
                if (startIndex >= used.size()) {
                    startIndex = 0;
                }

                for (int offset = 0; offset < used.size(); offset++) {
                    int index = startIndex + offset;

                    if (index >= used.size()) {
                        index -= used.size();
                    }

                    ArenaServer arena = used.get(index);

                    if (arena.canAccept(count)) {
                        startIndex++;

                        return arena.getInfo();
                    }
                }
            }

            Iterator<ArenaServer> j = available.iterator();

            while (j.hasNext()) {
                ArenaServer arena = j.next();

                if (arena.canAccept(count)) {
                    used.add(arena);

                    startIndex = 0;

                    j.remove();

                    return arena.getInfo();
                }
            }
        }

        return null;
    }

    /**
     * Writes id, name, then a counted list of lobby names and a counted list of arena names.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(id);
        out.writeUTF(name);

        out.writeInt(hubs.size());

        for (GameHubServer server : hubs) {
            out.writeUTF(server.getInfo().getName());
        }

        out.writeInt(arenas.size());

        for (ArenaServer server : arenas) {
            out.writeUTF(server.getInfo().getName());
        }
    }

    /**
     * Sums only the arena counts; players in lobbies are not included.
     */
    public int getOnline() {
        int result = 0;

        for (ArenaServer server : arenas) {
            result += server.getOnline();
        }

        return result;
    }

    public ServerInfo getHubSendServer() {
        return getHubSendServer(null);
    }

    public ServerInfo getHubSendServer(ServerInfo exclude) {
        List<GameHubServer> hubs = new ArrayList<>(this.hubs);

        hubs.sort((x, y) -> Integer.compare(x.getInfo().getPlayers().size(), y.getInfo().getPlayers().size()));
        // Sorting before filtering keeps the emptiest lobby first; exclude is matched by identity,
        // and if nothing remains the method throws.
        hubs.removeIf(hub -> hub.getInfo() == exclude);

        if (hubs.size() < 1) {
            throw new IllegalArgumentException("No hubs found for '" + getName() + "', exclude = " + exclude);
        }

        return hubs.get(0).getInfo();
    }

    /**
     * One lobby is chosen for the whole batch, so all players go to the same server, and the
     * result is always true.
     */
    public boolean sendHub(List<ProxiedPlayer> proxiedPlayers) {
        ServerInfo target = getHubSendServer();

        for (ProxiedPlayer player : proxiedPlayers) {
            player.connect(target);
        }

        return true;
    }
}
