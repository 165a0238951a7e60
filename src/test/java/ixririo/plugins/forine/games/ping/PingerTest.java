/*
 * Tests three parts of the pinger: Pinger.main pointed at the hub-2 server of Network.PROXY prints
 * its StatusResponse, Gson reads a description given as a plain string or as a component with
 * coloured extras, and VarIntOutputStream and VarIntInputStream agree on multi-byte and negative
 * values.
 */
package ixririo.plugins.forine.games.ping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

import ixririo.plugins.forine.games.Network;
import ixririo.plugins.forine.games.ping.status.StatusResponse;
import ixririo.plugins.forine.games.ping.streams.VarIntInputStream;
import ixririo.plugins.forine.games.ping.streams.VarIntOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PingerTest {

    @Test
    void mainPrintsTheStatusOfTheServerItIsPointedAt() throws IOException {
        InetSocketAddress address = Network.PROXY.server("hub-2").getAddress();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;

        // Autoflushing, so every print reaches out; the finally restores the real stream so a
        // failing main doesn't leave later output in the buffer.
        System.setOut(new PrintStream(out, true));

        try {
            Pinger.main(new String[] {address.getHostString(), String.valueOf(address.getPort())});
        } finally {
            System.setOut(console);
        }

        // Only the start is checked, so what follows the online count can vary; the whole output
        // is the failure message.
        assertTrue(out.toString().startsWith("StatusResponse(description=Hub, players=Players(max=100, online=0"), out.toString());
    }

    @Test
    void descriptionIsAPlainStringOrAComponentWithColouredExtras() {
        Gson gson = new Gson();

        assertEquals("§cClosed", gson.fromJson("{\"description\": \"§cClosed\"}", StatusResponse.class).description);
        assertEquals("§cFull§a soon!", gson.fromJson("{\"description\": {\"text\": \"\", \"extra\": ["
            + "{\"text\": \"Full\", \"color\": \"red\"}, {\"text\": \" soon\", \"color\": \"green\"}, {\"text\": \"!\", \"color\": \"blue\"}]}}",
            StatusResponse.class).description);
    }

    @Test
    void readVarintTakesMultiByteAndNegativeValuesAndAtMostFiveBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        VarIntOutputStream out = new VarIntOutputStream(bytes);

        // 300 needs more than seven bits, so it spans two bytes, and -1 has all 32 bits set, so it
        // needs the longest encoding.
        out.writeVarInt(300);
        out.writeVarInt(-1);

        VarIntInputStream in = new VarIntInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        assertEquals(300, in.readVarint());
        assertEquals(-1, in.readVarint());

        // Each -1 byte has its continuation bit set, so after five bytes the value still goes on
        // and reading must fail rather than take a sixth.
        VarIntInputStream tooLong = new VarIntInputStream(new ByteArrayInputStream(new byte[] {-1, -1, -1, -1, -1, 1}));

        assertThrows(IOException.class, tooLong::readVarint);
    }

}
