/*
 * A DataOutputStream that adds VarInt output: seven bits per byte, lowest bits first, with the
 * high bit set on every byte except the last.
 */
package ixririo.plugins.forine.games.ping.streams;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VarIntOutputStream extends DataOutputStream {

    public VarIntOutputStream(OutputStream out) {
        super(out);
    }

    public final void writeVarInt(int value) throws IOException {
        while (true) {
            if ((value & ~0x7F) == 0) {
                write(value);

                return;
            } else {
                write(value & 0x7F | 0x80);
            }

            // The unsigned shift lets negative values end after five bytes; for example, 300 is
            // written as 0xAC and then 0x02.
            value >>>= 7;
        }
    }

}
