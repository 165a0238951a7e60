/*
 * Backend view of a game mode's lobby; the superclass reads its Bungee id and then its name, in
 * the order the proxy writes them.
 */
package ixririo.plugins.forine.games.bukkit.api.servers.impl;

import java.io.DataInputStream;
import java.io.IOException;

import ixririo.plugins.forine.games.bukkit.api.servers.BukkitForineServer;

/**
 * A game mode's lobby.
 */
public class BukkitGameHubServer extends BukkitForineServer {
    public BukkitGameHubServer(DataInputStream in) throws IOException {
        super(in);
    }
}
