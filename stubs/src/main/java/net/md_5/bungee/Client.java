package net.md_5.bungee;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;

/**
 * Stand-in for a player on the proxy host. It joins under a name with a set of permissions, onto a
 * server or between servers, moves to a server at once when connected, and can leave. Its Server
 * connection keeps, in order, what is sent to the backend.
 */
public class Client extends Sender {

    public final ProxiedPlayer player;

    private volatile Connection connection;
    private volatile boolean connected = true;

    Client(String name, Collection<String> permissions) {
        super(ProxiedPlayer.class, name, permissions);

        this.player = (ProxiedPlayer) view;
    }

    public void connect(ServerInfo info) {
        connect(info, null);
    }

    public synchronized void connect(ServerInfo info, Callback<Boolean> callback) {
        if (connection != null) {
            connection.server.players.remove(player);
        }

        connection = new Connection(BungeeCord.getInstance().server(info.getName()));
        connection.server.players.add(player);

        if (callback != null) {
            callback.done(true, null);
        }
    }

    /** Null between servers. */
    public Server getServer() {
        Connection connection = this.connection;

        return connection == null ? null : connection.view;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void leave() {
        if (connection != null) {
            connection.server.players.remove(player);
        }

        connected = false;

        BungeeCord.getInstance().leave(this);
    }

    /** A plugin message from the player's server, on its way to the player. */
    public PluginMessageEvent fromServer(String tag, byte[] data) {
        return BungeeCord.getInstance().getPluginManager().callEvent(new PluginMessageEvent(connection.view, player, tag, data));
    }

    /** A plugin message from the player's client, on its way to its server. */
    public PluginMessageEvent fromPlayer(String tag, byte[] data) {
        return BungeeCord.getInstance().getPluginManager().callEvent(new PluginMessageEvent(player, connection.view, tag, data));
    }

    /** The player's connection to one server. */
    public static class Connection {

        public final Server view = StandIn.of(Server.class, this);

        /** What was sent to the backend: tag and bytes. */
        public final List<Map.Entry<String, byte[]>> sent = new CopyOnWriteArrayList<>();

        private final StandInServer server;

        Connection(StandInServer server) {
            this.server = server;
        }

        public ServerInfo getInfo() {
            return server.info;
        }

        public void sendData(String tag, byte[] data) {
            sent.add(new AbstractMap.SimpleImmutableEntry<>(tag, data));
        }

    }

}
