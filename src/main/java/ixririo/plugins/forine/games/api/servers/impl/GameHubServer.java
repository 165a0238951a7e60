/*
 * Lobby server of one game mode; the superclass constructor resolves the id through the proxy and
 * throws ServerNotFoundException when it is unknown.
 */
package ixririo.plugins.forine.games.api.servers.impl;

import ixririo.plugins.forine.games.api.modes.GameMode;
import ixririo.plugins.forine.games.api.servers.GameServer;

/**
 * A game mode's lobby.
 */
public class GameHubServer extends GameServer {
    public GameHubServer(String id, GameMode mode, String name) {
        super(id, mode, name);
    }
}
