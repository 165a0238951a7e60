/*
 * Runs the backend plugin against the shared proxy: a backend player's join makes the plugin send
 * a data request, which is replayed into the proxy through a proxy client's server connection, and
 * the proxy's reply is delivered back to that player. Lookups throw until a reply arrives, and
 * afterwards they must match the proxy's registry.
 */
package ixririo.plugins.forine.games.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;

import net.md_5.bungee.Client;

import ixririo.plugins.forine.games.Network;
import ixririo.plugins.forine.games.bukkit.api.BukkitGamesAPI;
import ixririo.plugins.forine.games.bukkit.api.modes.BukkitGameMode;
import ixririo.plugins.forine.games.bukkit.api.servers.BukkitForineServer;
import ixririo.plugins.forine.games.bukkit.api.servers.impl.BukkitHubServer;
import ixririo.plugins.forine.games.bukkit.events.ForineGamesInitializedEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BukkitGamesTest {

    /**
     * Keeps list order, so the list comparisons below also check order.
     */
    private static List<String> ids(List<? extends BukkitForineServer> servers) {
        return servers.stream().map(BukkitForineServer::getId).collect(Collectors.toList());
    }

    /** The backend asks on its first join, the proxy answers through that backend's connection. */
    @Test
    void theProxysReplyToTheFirstRequestFillsTheApi() {
        Network.reset();

        BukkitGames plugin = new BukkitGames();
        plugin.onEnable();

        List<Object> initialized = new ArrayList<>();
        plugin.runAfterInit(() -> initialized.add("task"));
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onInitialized(ForineGamesInitializedEvent e) {
                initialized.add(e);
            }
        }, plugin);

        // Before any reply arrives, lookups throw.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> BukkitGamesAPI.findGame("skywars"));
        assertEquals("No data about servers received yet", refused.getMessage());

        Player player = new Player();
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));

        // The request waits 20 ticks after the join: after 19 nothing has been sent, and the 20th
        // tick sends it on DATA_CHANNEL.
        for (int i = 0; i < 19; i++) {
            Bukkit.getScheduler().tick();
        }

        assertTrue(player.getSent().isEmpty());
        Bukkit.getScheduler().tick();
        assertEquals(BukkitGames.DATA_CHANNEL, player.getSent().get(0).getKey());

        // Steve's connection carries the backend's own request from sw-lobby-1 and Alex's a
        // one-byte request from bw-lobby-1; both replies go to the same backend player.
        Client lobby = Network.join("Steve", "sw-lobby-1"), other = Network.join("Alex", "bw-lobby-1");
        lobby.fromServer(player.getSent().get(0).getKey(), player.getSent().get(0).getValue());
        other.fromServer(BukkitGames.DATA_CHANNEL, new byte[1]);

        Map.Entry<String, byte[]> reply = lobby.getConnection().sent.get(0);
        Bukkit.getMessenger().deliver(player, reply.getKey(), reply.getValue());
        reply = other.getConnection().sent.get(0);
        Bukkit.getMessenger().deliver(player, reply.getKey(), reply.getValue());

        // The first reply sets this server to sw-lobby-1, and the second, from bw-lobby-1, neither
        // changes it nor takes the recorded init callbacks past 2.
        assertEquals("sw-lobby-1", BukkitGames.getInstance().getThisServer().getId());
        assertEquals("SkyWars Lobby #1", BukkitGames.getInstance().getThisServer().getName());
        assertEquals(2, initialized.size());
        assertEquals(new HashSet<>(Arrays.asList("skywars", "skywars-duo", "bedwars")), BukkitGamesAPI.getGames());

        // The backend lookup matches the id or the exact display name, so skywars duo, which the
        // proxy's findGame accepts, gives null here.
        BukkitGameMode duo = BukkitGamesAPI.findGame("SkyWars Duo");
        assertEquals("skywars-duo", duo.getId());
        // duo carries the skywars lobbies as its hubs, in list order.
        assertEquals(Arrays.asList("sw-lobby-1", "sw-lobby-2"), ids(duo.getHubs()));
        assertEquals(Arrays.asList("swd-1"), ids(duo.getArenas()));
        assertEquals(duo, BukkitGamesAPI.findGame("skywars-duo"));
        assertNull(BukkitGamesAPI.findGame("skywars duo"));
        assertEquals("Fallback", BukkitGamesAPI.getServer("fallback").getName());
        assertEquals(new HashSet<>(Arrays.asList("hub-1", "hub-2")), new HashSet<>(ids(BukkitGamesAPI.getServers(BukkitHubServer.class))));
    }

}
