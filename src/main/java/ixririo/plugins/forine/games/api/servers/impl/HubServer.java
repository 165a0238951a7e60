/*
 * Main hub with no game mode, resolved by Bungee id through ForineServer's constructor.
 */
package ixririo.plugins.forine.games.api.servers.impl;

import ixririo.plugins.forine.games.api.servers.ForineServer;

/**
 * A main hub.
 */
public class HubServer extends ForineServer {
    public HubServer(String id, String name) {
        super(id, name);
    }
}
