package ixririo.plugins.forine.games.ping.streams;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adds the protocol's VarInt decoding to a DataInputStream.
 */
public class VarIntInputStream extends DataInputStream {

    public VarIntInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads 7 bits per byte, low group first, while the high bit is set. A VarInt takes at most five
     * bytes.
     */
    public final int readVarint() throws IOException {
        int value = 0;

        for (int i = 0; i < 5; i++) {
            int b = readUnsignedByte();

            value |= (b & 0x7F) << (7 * i);

            if ((b & 0x80) == 0) {
                return value;
            }
        }

        throw new IOException("VarInt is longer than 5 bytes");
    }

}
