package ixririo.plugins.forine.games.bukkit.api.servers;

import java.io.DataInputStream;
import java.io.IOException;

import lombok.Getter;

/**
 * A server of the network as the proxy described it: its Bungee id and its name.
 */
@Getter
public abstract class BukkitForineServer {
    private final String id;
    private final String name;

    public BukkitForineServer(DataInputStream in) throws IOException {
        id = in.readUTF();
        name = in.readUTF();
    }
}
