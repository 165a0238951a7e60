/*
 * Queries a Minecraft server's status using the server list ping exchange and returns the parsed
 * reply. fetchDataSync connects with a timeout and sends a handshake whose last field is 1 (the
 * status state), followed by an empty status request. It reads the JSON status string, then sends
 * a ping carrying the current time and waits for the pong. Gson decodes the JSON, and the elapsed
 * milliseconds are stored in the result's time field. Null comes back when the status string is
 * empty or the second reply is not a pong.
 */
package ixririo.plugins.forine.games.ping;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import ixririo.plugins.forine.games.ping.status.StatusResponse;
import ixririo.plugins.forine.games.ping.streams.VarIntInputStream;
import ixririo.plugins.forine.games.ping.streams.VarIntOutputStream;

public class Pinger {

    private static final Gson GSON = new Gson();

    /**
     * Milliseconds, used both as the connect timeout and as the read timeout on every later read.
     */
    private static final int TIMEOUT = 600;

    /**
     * This limit is checked before the buffer is allocated, so a bad length prefix cannot force an
     * array larger than 131068 bytes.
     */
    private static final int MAX_STRING_BYTES = 32767 * 4;

    private final InetSocketAddress host;

    public Pinger(InetSocketAddress host) {
        this.host = host;
    }

    public StatusResponse fetchDataSync() throws IOException {
        try (Socket socket = new Socket()) {
            socket.setSoTimeout(TIMEOUT);
            socket.connect(host, TIMEOUT);

            VarIntOutputStream out = new VarIntOutputStream(new DataOutputStream(socket.getOutputStream()));
            VarIntInputStream in = new VarIntInputStream(new DataInputStream(socket.getInputStream()));

            {
                // The handshake is built in memory first because its byte count has to be sent as
                // a prefix before the body.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                VarIntOutputStream packet = new VarIntOutputStream(new DataOutputStream(bytes));
                packet.writeByte(0x00);
                packet.writeVarInt(47);
                // writeBytes sends one byte per char, so the char count from length() matches the
                // number of bytes that follow.
                packet.writeVarInt(host.getHostString().length());
                packet.writeBytes(host.getHostString());
                // writeShort sends the low 16 bits in big-endian order; a port such as 25565 fits
                // even though a Java short is signed.
                packet.writeShort(host.getPort());
                packet.writeVarInt(1);

                out.writeVarInt(bytes.size());
                out.write(bytes.toByteArray());

                // This is the status request: a length of 1 covering only packet id 0, with no
                // body.
                out.writeByte(0x1);
                out.writeByte(0x0);
            }

            {
                // The length prefix is not used, because the fields are read one by one.
                in.readVarint(); //Packet length

                int packetId = in.readVarint();

                if (packetId != 0x0) {
                    throw new IOException("invalid response id " + packetId);
                }

                int stringLength = in.readVarint();
                if (stringLength > MAX_STRING_BYTES) {
                    throw new IOException("invalid response length " + stringLength);
                }
                // An empty string skips the ping entirely and ends in the null return.
                if (stringLength > 0) {
                    byte[] stringBytes = new byte[stringLength];
                    in.readFully(stringBytes);
                    String response = new String(stringBytes, StandardCharsets.UTF_8);

                    long time = System.currentTimeMillis();

                    // The length of 9 covers the one-byte id 0x1 plus the eight-byte long written
                    // next.
                    out.writeByte(0x9);
                    out.writeByte(0x1);
                    out.writeLong(time);

                    in.readVarint(); //Packet length
                    packetId = in.readVarint();

                    // Any other id means the reply was not a pong, and the method returns null.
                    if (packetId == 0x1) {
                        long serverTime = in.readLong();

                        StatusResponse result = GSON.fromJson(response, StatusResponse.class);
                        // The round trip: now minus the timestamp the pong sends back.
                        result.time = (int) (System.currentTimeMillis() - serverTime);

                        return result;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Arguments: host, then port; without them the default server is pinged.
     */
    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "mc-server.example";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 25565;

        Pinger pinger = new Pinger(new InetSocketAddress(host, port));
        System.out.println(pinger.fetchDataSync());
    }

}
