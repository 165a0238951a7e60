/*
 * Tests how GameMode.send places groups and what ForineGamesAPI.load keeps from a config it fails
 * on, all on the shared proxy. Players start on no server, so only send moves them, and a ping
 * before each send refreshes the arena counts it decides on. The last test loads a config whose
 * third mode names a missing parent.
 */
package ixririo.plugins.forine.games.api;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.md_5.bungee.Client;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import ixririo.plugins.forine.games.Network;
import ixririo.plugins.forine.games.api.modes.GameMode;

import static ixririo.plugins.forine.games.Network.PROXY;
import static ixririo.plugins.forine.games.Network.info;
import static ixririo.plugins.forine.games.Network.join;
import static ixririo.plugins.forine.games.Network.ping;
import static ixririo.plugins.forine.games.Network.serverOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameModeTest {

    @BeforeEach
    void reset() {
        Network.reset();
    }

    /**
     * Puts the clients' players into one group; send returns whether the whole group was placed.
     */
    private static boolean send(GameMode mode, Client... clients) {
        List<ProxiedPlayer> players = new ArrayList<>();

        for (Client client : clients) {
            players.add(client.player);
        }

        return mode.send(players);
    }

    @Test
    void sendNeverSplitsAGroupAndTakesUsedArenasInTurn() {
        GameMode skywars = ForineGamesAPI.getGame("skywars");
        Client a = join("A", null), b = join("B", null), c = join("C", null), d = join("D", null), e = join("E", null);
        ping();

        // With both arenas empty, A goes to sw-1, which becomes used.
        assertTrue(send(skywars, a));
        assertEquals("sw-1", serverOf(a));
        assertEquals(1, skywars.getUsed().size());

        ping();
        // sw-1 already holds A, so the pair is not split and goes whole to sw-2, leaving no arena
        // available.
        assertTrue(send(skywars, b, c));
        assertEquals("sw-2", serverOf(b));
        assertEquals("sw-2", serverOf(c));
        assertEquals(2, skywars.getUsed().size());
        assertTrue(skywars.getAvailable().isEmpty());

        // After C leaves and a ping, sw-1 holds A and sw-2 holds B, so D goes to sw-1 and E to
        // sw-2, the used arenas taken in turn.
        c.leave();
        ping();
        assertTrue(send(skywars, d));
        assertTrue(send(skywars, e));
        assertEquals("sw-1", serverOf(d));
        assertEquals("sw-2", serverOf(e));
    }

    @Test
    void sendDropsOfflineAndEmptyArenasAndRefusesAClosedOne() {
        GameMode skywars = ForineGamesAPI.getGame("skywars"), bedwars = ForineGamesAPI.getGame("bedwars");
        Client a = join("A", null), b = join("B", null);
        ping();
        send(skywars, a);
        ping();
        send(skywars, join("C", null), join("D", null));

        // A leaving empties sw-1 and sw-2 goes down, so after the ping send drops both from used
        // and fails; bw-1's Closed motd makes bedwars refuse too, and finally restores both
        // servers.
        a.leave();
        PROXY.server("sw-2").setDown(true);
        PROXY.server("bw-1").setMotd("§cClosed");

        try {
            ping();

            assertFalse(send(skywars, b));
            assertTrue(skywars.getUsed().isEmpty());
            assertFalse(send(bedwars, b));
        } finally {
            PROXY.server("sw-2").setDown(false);
            PROXY.server("bw-1").setMotd("BedWars");
        }
    }

    @Test
    void loadCountsPastMissingServersReusesParentLobbiesAndStopsAtAMissingParent() {
        // The hub list counts ghost as 1 though it is skipped, so hub-2 is Hub 2, and lobbies and
        // arenas format the mode name with their number, giving SW L2 and SW A2. duo reuses the
        // hub objects of skywars. orphan's missing parent throws, so after and the other section
        // are never read, and fallback keeps its Bungee id as its name.
        String yaml = "hubs: {format: 'Hub %d', servers: [ghost, hub-2]}\n"
            + "lobbyFormat: '%s L%d'\n"
            + "arenaFormat: '%s A%d'\n"
            + "games:\n"
            + "  skywars: {name: SW, lobbys: [ghost, sw-lobby-2], arenas: [ghost, sw-2]}\n"
            + "  duo: {name: Duo, parent: skywars, arenas: [swd-1]}\n"
            + "  orphan: {name: Orphan, parent: missing, arenas: [bw-1]}\n"
            + "  after: {name: After, lobbys: [bw-lobby-1]}\n"
            + "other: {fallback: Fallback}\n";

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> ForineGamesAPI.load(ConfigurationProvider.getProvider(YamlConfiguration.class).load(new StringReader(yaml))));

        assertEquals("Parent missing not found", e.getMessage());
        assertEquals("Hub 2", ForineGamesAPI.getServerName(info("hub-2")));
        assertEquals("SW L2", ForineGamesAPI.getServerName(info("sw-lobby-2")));
        assertEquals("SW A2", ForineGamesAPI.getServerName(info("sw-2")));
        assertSame(ForineGamesAPI.getGame("skywars").getHubs().get(0), ForineGamesAPI.getGame("duo").getHubs().get(0));
        assertNull(ForineGamesAPI.getGame("after"));
        assertEquals("fallback", ForineGamesAPI.getServerName(info("fallback")));
    }

}
