/*
 * Game mode as seen on a game server, decoded from the proxy's stream in two phases. The
 * constructor reads id, name and two int-length-prefixed lists of hub and arena server ids;
 * resolve later turns those ids into server objects through BukkitGamesAPI, which works only once
 * all servers are registered.
 */
package ixririo.plugins.forine.games.bukkit.api.modes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import ixririo.plugins.forine.games.bukkit.api.BukkitGamesAPI;
import ixririo.plugins.forine.games.bukkit.api.servers.impl.BukkitArenaServer;
import ixririo.plugins.forine.games.bukkit.api.servers.impl.BukkitGameHubServer;

@Data
public class BukkitGameMode {
    private String id;
    private String name;
    private List<BukkitGameHubServer> hubs = new ArrayList<>();
    private List<BukkitArenaServer> arenas = new ArrayList<>();

    private List<String> hubIds = new ArrayList<>();
    private List<String> arenaIds = new ArrayList<>();

    public BukkitGameMode(DataInputStream in) throws IOException {
        id = in.readUTF();
        name = in.readUTF();
        int length = in.readInt();
        for (int i = 0; i < length; i++)
            hubIds.add(in.readUTF());
        length = in.readInt();
        for (int i = 0; i < length; i++)
            arenaIds.add(in.readUTF());
    }
    public void resolve() {
        // An id missing from the registry adds null, and an id of another server type fails the
        // cast with ClassCastException.
        hubIds.stream().map(id -> (BukkitGameHubServer) BukkitGamesAPI.getServer(id)).forEach(hubs::add);
        arenaIds.stream().map(id -> (BukkitArenaServer) BukkitGamesAPI.getServer(id)).forEach(arenas::add);
    }
}
