package ixririo.plugins.forine.games.api.servers;

import java.io.DataOutputStream;
import java.io.IOException;

import lombok.Getter;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;

import ixririo.plugins.forine.games.ServerNotFoundException;

/**
 * A Bungee server known to the plugin, with the name it is shown under.
 */
@Getter
public abstract class ForineServer {
    protected final ServerInfo info;
    protected final String name;

    /**
     * Throws ServerNotFoundException when the proxy has no server with this id.
     */
    public ForineServer(String id, String name) {
        this(find(id), name);
    }

    public ForineServer(ServerInfo info, String name) {
        this.info = info;
        this.name = name;
    }

    private static ServerInfo find(String id) {
        ServerInfo info = BungeeCord.getInstance().getServerInfo(id);

        if (info == null) {
            throw new ServerNotFoundException("Server '" + id + "' not found in Bungee");
        }

        return info;
    }

    /**
     * Writes the class's simple name, which the backend switches on, then the Bungee id and the name.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(getClass().getSimpleName());
        out.writeUTF(info.getName());
        out.writeUTF(name);
    }
}
