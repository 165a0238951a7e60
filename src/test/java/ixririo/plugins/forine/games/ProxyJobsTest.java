/*
 * Exercises the proxy plugin's jobs on the shared Network proxy: players join chosen servers,
 * plugin-channel messages are fired as if their server sent them, and events go straight through
 * the plugin manager. Results are read from where players end up, from their chat, or from the
 * replies recorded on their server connection. Each test starts from Network.reset, and a test
 * that takes a server down or stops the proxy restores it in finally, because later tests share
 * the proxy.
 */
package ixririo.plugins.forine.games;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.md_5.bungee.Client;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.event.ServerWentDownEvent;
import net.md_5.bungee.api.plugin.Event;

import ixririo.plugins.forine.games.api.ForineGamesAPI;
import ixririo.plugins.forine.games.api.modes.GameMode;
import ixririo.plugins.forine.games.api.servers.impl.ArenaServer;

import skinsrestorer.shared.api.SkinsRestorerAPI;

import static ixririo.plugins.forine.games.Network.PROXY;
import static ixririo.plugins.forine.games.Network.await;
import static ixririo.plugins.forine.games.Network.info;
import static ixririo.plugins.forine.games.Network.join;
import static ixririo.plugins.forine.games.Network.ping;
import static ixririo.plugins.forine.games.Network.serverOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyJobsTest {

    @BeforeEach
    void reset() {
        Network.reset();
    }

    /**
     * Sends a slash-separated UTF-8 command, such as connect/bedwars, on the plugin channel as if
     * the client's server sent it.
     */
    private static void send(Client client, String message) {
        client.fromServer(ForineGames.CHANNEL, message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes the newest message sent to the client's server; with none sent, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static String lastReply(Client client) {
        List<Map.Entry<String, byte[]>> sent = client.getConnection().sent;

        return new String(sent.get(sent.size() - 1).getValue(), StandardCharsets.UTF_8);
    }

    private static String lastMessage(Client client) {
        return client.getMessages().get(client.getMessages().size() - 1);
    }

    /**
     * callEvent hands back the same event after the listeners ran, so tests read whatever the
     * plugin set on it.
     */
    private static <T extends Event> T fire(T event) {
        return PROXY.getPluginManager().callEvent(event);
    }

    /**
     * The null is the cancel server, so any target read back afterwards was set by a listener.
     */
    private static ServerKickEvent kick(Client client, String from) {
        return fire(new ServerKickEvent(client.player, info(from), new BaseComponent[0], null, ServerKickEvent.State.CONNECTED));
    }

    @Test
    void arenasTurnAvailableFromPingsAndGoOfflineWhenTheyStopAnswering() throws Exception {
        GameMode bedwars = ForineGamesAPI.getGame("bedwars");
        ArenaServer arena = bedwars.getArenas().get(0);

        // Alex on bw-1 makes the ping report one player, the expected maximum of 2 is bw-1's own
        // report, and the answers are polled with await.
        join("Alex", "bw-1");
        ForineGamesAPI.pingArenas();

        await(() -> bedwars.getAvailable().contains(arena) && arena.getOnline() == 1);
        assertEquals(2, arena.getMaxOnline());

        // A down server makes the next ping fail and takes the arena offline; finally brings it
        // back up for later tests.
        PROXY.server("bw-1").setDown(true);

        try {
            ForineGamesAPI.pingArenas();

            await(() -> !arena.isOnline());
        } finally {
            PROXY.server("bw-1").setDown(false);
        }
    }

    @Test
    void hubCommandSendsToTheModesLobbyOrTheMainHub() {
        // Busy makes sw-lobby-1 the fuller skywars lobby, so /hub from the arena sw-1 lands on
        // sw-lobby-2; from a lobby, leave goes to hub-2 because InHub fills hub-1.
        join("Busy", "sw-lobby-1");
        Client arena = join("Arena", "sw-1"), hub = join("InHub", "hub-1"), lobby = join("Lobby", "bw-lobby-1");

        arena.command("hub");
        assertEquals("sw-lobby-2", serverOf(arena));
        assertEquals("§aТелепортирую в хаб SkyWars...", lastMessage(arena));

        hub.command("lobby");
        assertEquals("hub-1", serverOf(hub));
        assertEquals("§aВы в хабе", lastMessage(hub));

        lobby.command("leave");
        assertEquals("hub-2", serverOf(lobby));
        assertEquals("§aТелепортирую в главный хаб...", lastMessage(lobby));

        Client moving = join("Moving", null);
        moving.command("hub");
        assertEquals("§cВы переключаетесь между серверами, попробуйте через пару секунд", lastMessage(moving));
    }

    @Test
    void modeBroadcastReachesOnlyThatModesLobbiesAndArenas() {
        // skywars-duo shares the skywars lobbies but is its own mode, so D on swd-1 gets nothing,
        // while L and the sender A get Hello.
        Client lobby = join("L", "sw-lobby-1"), arena = join("A", "sw-2"), duo = join("D", "swd-1"), other = join("O", "bw-1"), hub = join("H", "hub-1");

        send(arena, "mode-broadcast/skywars/Hello");

        assertEquals(Arrays.asList("Hello"), lobby.getMessages());
        assertEquals(Arrays.asList("Hello"), arena.getMessages());
        assertTrue(duo.getMessages().isEmpty() && other.getMessages().isEmpty() && hub.getMessages().isEmpty());
    }

    @Test
    void onlineIsAnsweredWithArenaSums() {
        join("A", "sw-1");
        join("B", "sw-2");
        join("C", "sw-2");
        Client asking = join("Asking", "sw-lobby-1");
        // The ping refreshes counts: 1 on sw-1 plus 2 on sw-2 gives 3, Asking sits in a lobby and
        // is not counted, and the unknown mode answers -1; the 7 is echoed back.
        ping();

        send(asking, "online/skywars/nope");
        assertEquals("online/3/-1", lastReply(asking));

        send(asking, "id_online/7/skywars/bedwars");
        assertEquals("id_online/7/3/0", lastReply(asking));
    }

    @Test
    void connectSendsToAnArenaWithRoom() {
        ping();
        Client first = join("First", "bw-lobby-1");

        send(first, "connect/bedwars");
        assertEquals("bw-1", serverOf(first));
        assertEquals("§aТелепортирую на BedWars", lastMessage(first));

        join("Second", "bw-1");
        ping();
        Client third = join("Third", "bw-lobby-1");

        // The ping after Second joined counts 2 players on bw-1, its reported maximum, so bedwars
        // is full and Third stays in its lobby.
        send(third, "connect/bedwars");
        assertEquals("bw-lobby-1", serverOf(third));
        assertEquals("§cРежим BedWars заполнен", lastMessage(third));

        send(third, "connect/nope");
        assertEquals("§cИгровой режим nope не найден", lastMessage(third));
    }

    @Test
    void connectHubServerConnectAndHubConnect() {
        // Busy and Busier make sw-lobby-1 and hub-1 the fuller ones, so connect-hub picks
        // sw-lobby-2 and hub-connect picks hub-2; an unknown server-connect leaves the player in
        // place.
        join("Busy", "sw-lobby-1");
        join("Busier", "hub-1");
        Client client = join("Client", "sw-1");

        send(client, "connect-hub/skywars");
        assertEquals("sw-lobby-2", serverOf(client));
        assertEquals("§aТелепортирую на SkyWars", lastMessage(client));

        send(client, "server-connect/fallback");
        assertEquals("fallback", serverOf(client));
        assertEquals("§aТелепортирую на Fallback", lastMessage(client));

        send(client, "server-connect/nope");
        assertEquals("fallback", serverOf(client));
        assertEquals("§cСервер nope не найден", lastMessage(client));

        send(client, "hub-connect");
        assertEquals("hub-2", serverOf(client));
    }

    @Test
    void skinIsAnsweredWithTheSkinOrTheOwnName() {
        // A player with a stored skin name gets skin/ plus that name, and one without gets skin/
        // plus their own name.
        SkinsRestorerAPI.setSkinName("Skinned", "Notch");
        Client skinned = join("Skinned", "hub-1"), plain = join("Plain", "hub-1");

        send(skinned, "skin");
        send(plain, "skin");

        assertEquals("skin/Notch", lastReply(skinned));
        assertEquals("skin/Plain", lastReply(plain));
    }

    @Test
    void playerMessagesWithEitherTagAreCancelled() {
        Client client = join("Client", "hub-1");

        // From the player side both plugin tags are cancelled and any other tag passes; none of
        // the three reaches the server connection.
        assertTrue(client.fromPlayer(ForineGames.CHANNEL, new byte[1]).isCancelled());
        assertTrue(client.fromPlayer(ForineGames.DATA_CHANNEL, new byte[1]).isCancelled());
        assertFalse(client.fromPlayer("other:tag", new byte[1]).isCancelled());
        assertTrue(client.getConnection().sent.isEmpty());
    }

    @Test
    void kickRedirects() {
        // A kick from an arena lands on its mode's emptier lobby, and one from a lobby on the
        // emptier main hub; from hub-2 it goes to hub-1 though Busier is there, since the hub just
        // left is not chosen.
        join("Busy", "sw-lobby-1");
        join("Busier", "hub-1");
        Client client = join("Client", "build");

        assertEquals("sw-lobby-2", kick(client, "sw-1").getCancelServer().getName());
        assertEquals("hub-2", kick(client, "sw-lobby-1").getCancelServer().getName());
        assertEquals("hub-1", kick(client, "hub-2").getCancelServer().getName());

        // A kick from an OtherServer is cancelled and the player is sent to fallback with a chat
        // message; a kick from fallback itself is left as it is.
        ServerKickEvent other = kick(client, "build");
        assertTrue(other.isCancelled());
        assertEquals("fallback", other.getCancelServer().getName());
        assertEquals("§eУпс, что-то пошло не так.\nВведите §6/hub§e, чтобы попать в хаб!", lastMessage(client));

        ServerKickEvent fallback = kick(client, "fallback");
        assertFalse(fallback.isCancelled());
        assertNull(fallback.getCancelServer());
    }

    @Test
    void disconnectAndServerWentDownRedirectWhileThePlayerAndProxyAreThere() {
        join("Busier", "hub-1");
        Client client = join("Client", "hub-2");

        // Leaving hub-2 targets the other hub, hub-1, though Busier is there; with the event's
        // flag true no target is set.
        assertEquals("hub-1", fire(new ServerDisconnectEvent(client.player, info("hub-2"), false)).getConnectTo().getName());
        assertNull(fire(new ServerDisconnectEvent(client.player, info("hub-2"), true)).getConnectTo());
        // With both skywars lobbies empty, a down sw-1 sends the player to sw-lobby-1; with the
        // proxy not running, no target is set at all.
        assertEquals("sw-lobby-1", fire(new ServerWentDownEvent(client.player, info("sw-1"))).getSendTo().getName());

        PROXY.isRunning = false;

        try {
            assertNull(fire(new ServerWentDownEvent(client.player, info("sw-1"))).getSendTo());
        } finally {
            PROXY.isRunning = true;
        }

        client.leave();
        assertNull(fire(new ServerDisconnectEvent(client.player, info("hub-2"), false)).getConnectTo());
    }

    @Test
    void apiLooksUpAndConnects() {
        GameMode duo = ForineGamesAPI.getGame("skywars-duo");

        assertEquals(new HashSet<>(Arrays.asList("skywars", "skywars-duo", "bedwars")), new HashSet<>(ForineGamesAPI.getModeIds()));
        // findGame ignores case and takes a space in place of the dash, while an unknown name
        // gives null.
        assertSame(duo, ForineGamesAPI.findGame("SKYWARS-DUO"));
        assertSame(duo, ForineGamesAPI.findGame("skywars duo"));
        assertNull(ForineGamesAPI.findGame("nope"));
        assertEquals("SkyWars Duo #1", ForineGamesAPI.getServerName(info("swd-1")));

        Client client = join("Client", "hub-1");

        // Before any ping swd-1 is not connectable, and a connect to fallback returns false and
        // leaves the player on hub-1.
        assertFalse(ForineGamesAPI.canConnect(info("swd-1")));
        assertFalse(ForineGamesAPI.connect(client.player, info("fallback")));
        assertEquals("hub-1", serverOf(client));

        ping();
        assertTrue(ForineGamesAPI.canConnect(info("swd-1")));
        assertTrue(ForineGamesAPI.connect(client.player, info("swd-1")));
        assertEquals("swd-1", serverOf(client));

        // Busier makes hub-1 fuller, so the general choice is hub-2, while excluding hub-2 leaves
        // hub-1.
        join("Busier", "hub-1");
        assertEquals("hub-2", ForineGamesAPI.getHubConnectServer().getName());
        assertEquals("hub-1", ForineGamesAPI.getHubConnectServer(info("hub-2")).getName());

        ForineGamesAPI.connectToHub(client.player);
        assertEquals("hub-2", serverOf(client));

        // A group of 4 still fits swd-1, while a group of 5 gets null.
        assertEquals("swd-1", duo.getConnectServer(4).getName());
        assertNull(duo.getConnectServer(5));
    }

}
