/*
 * Tracks one arena's live state by pinging its address and caching the latest status response, and
 * sends groups of players to it. update() fetches status synchronously, stores it with the player
 * cap, and offers the arena to its mode as available; a failed ping clears the cache so isOnline
 * reports false. Reads of the cached status go through dataLock, while CONNECTING is one set
 * shared by every arena, guarded by its own monitor and holding players whose connect call has not
 * completed yet.
 */
package ixririo.plugins.forine.games.api.servers.impl;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import ixririo.plugins.forine.games.api.modes.GameMode;
import ixririo.plugins.forine.games.api.servers.GameServer;
import ixririo.plugins.forine.games.ping.Pinger;
import ixririo.plugins.forine.games.ping.status.StatusResponse;

@Data
@EqualsAndHashCode(callSuper = true)
public class ArenaServer extends GameServer {
    public static final Set<ProxiedPlayer> CONNECTING = new HashSet<>();

    private final Object dataLock = new Object();
    /**
     * info comes from the superclass, whose constructor finishes before subclass field
     * initializers run, so the address is already set here.
     */
    private final Pinger pinger = new Pinger(info.getAddress());

    private StatusResponse lastResponse;
    private int maxOnline;

    public ArenaServer(String id, GameMode mode, String name) {
        super(id, mode, name);
    }

    /**
     * With no cached status the arena counts as empty rather than failing.
     */
    public int getOnline() {
        synchronized (dataLock) {
            if (lastResponse != null)
                return lastResponse.players.online;
            return 0;
        }
    }

    public void update() {
        try {
            StatusResponse response = pinger.fetchDataSync();
            if (response == null)
                throw new IOException("No status");
            synchronized (dataLock) {
                lastResponse = response;
                maxOnline = lastResponse.players.max;
                // Checking both lists keeps the arena from being listed twice and from reappearing
                // as available while in use; dataLock is taken before the mode's lock.
                if (!mode.getUsed().contains(this) && !mode.getAvailable().contains(this))
                    synchronized (mode.getDataLock()) {
                        mode.getAvailable().add(this);
                    }
            }
        } catch (IOException e) {
            lastResponse = null;
        }
    }
    public boolean isOnline() {
        synchronized (dataLock) {
            return lastResponse != null;
        }
    }
    public boolean canAccept(int count) {
        synchronized (dataLock) {
            // A description starting with the red color code marks the arena as closed
            return isOnline() && !lastResponse.description.startsWith("§c") && getOnline() + count <= maxOnline;
        }
    }
    public void send(List<ProxiedPlayer> players) {
        // Rejects the whole group before any player is marked as connecting.
        if (!canAccept(players.size()))
            throw new IllegalArgumentException("Arena can't accept " + players.size() + " players");
        players.forEach(player -> {
            synchronized (CONNECTING) {
                CONNECTING.add(player);
            }
            // The callback removes the player whether the connect succeeded or failed.
            player.connect(info, (result, throwable) -> {
                synchronized (CONNECTING) {
                    CONNECTING.remove(player);
                }
            });
        });
    }
}
