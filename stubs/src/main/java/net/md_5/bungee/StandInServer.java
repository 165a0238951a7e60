package net.md_5.bungee;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import lombok.Getter;
import lombok.Setter;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Stand-in for a game server behind the proxy host: the ServerInfo of a configured id, whose players
 * are the clients now on it, and a listener on its address that answers the Minecraft server-list ping
 * (handshake, status request and reply, ping and pong) with its motd, its max and its player count.
 */
public class StandInServer {

    private static final Gson GSON = new Gson();

    public final ServerInfo info = StandIn.of(ServerInfo.class, this);

    final Set<ProxiedPlayer> players = ConcurrentHashMap.newKeySet();

    @Getter
    private final String name;

    @Setter
    private volatile String motd;

    private final int max;

    private final ServerSocket socket;

    /** A server that is down takes connections and drops them unanswered. */
    @Setter
    private volatile boolean down;

    StandInServer(String name, String address, String motd, int max) throws IOException {
        this.name = name;
        this.motd = motd;
        this.max = max;

        String[] hostPort = address.split(":");

        // Port 0 takes a free port.
        this.socket = new ServerSocket(Integer.parseInt(hostPort[1]), 50, InetAddress.getByName(hostPort[0]));

        Thread thread = new Thread(this::listen, "Stand-in server " + name);
        thread.setDaemon(true);
        thread.start();
    }

    public InetSocketAddress getAddress() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }

    void close() throws IOException {
        socket.close();
    }

    private void listen() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                if (!down) {
                    client.setSoTimeout(2000);

                    answer(new DataInputStream(client.getInputStream()), new DataOutputStream(client.getOutputStream()));
                }
            } catch (IOException ignored) {
                // A ping cut short, or the socket closed.
            }
        }
    }

    private void answer(DataInputStream in, DataOutputStream out) throws IOException {
        // Handshake, then the status request: neither carries anything the reply needs.
        in.readFully(new byte[readVarInt(in)]);
        in.readFully(new byte[readVarInt(in)]);

        Map<String, Object> players = new LinkedHashMap<>();
        players.put("max", max);
        players.put("online", this.players.size());

        Map<String, Object> status = new LinkedHashMap<>();
        status.put("description", motd);
        status.put("players", players);

        byte[] json = GSON.toJson(status).getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        writeVarInt(reply, 0x00);
        writeVarInt(reply, json.length);
        reply.write(json);

        writeVarInt(out, reply.size());
        reply.writeTo(out);

        // The pong is the ping sent back: packet id 1 and the same long.
        byte[] ping = new byte[readVarInt(in)];
        in.readFully(ping);

        writeVarInt(out, ping.length);
        out.write(ping);
        out.flush();
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;

        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();

            value |= (b & 0x7F) << shift;

            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);

            value >>>= 7;
        }

        out.write(value);
    }

}
