/*
 * Backend view of a main hub; the superclass reads the Bungee id first and then the name, with
 * nothing more added.
 */
package ixririo.plugins.forine.games.bukkit.api.servers.impl;

import java.io.DataInputStream;
import java.io.IOException;

import ixririo.plugins.forine.games.bukkit.api.servers.BukkitForineServer;

/**
 * A main hub.
 */
public class BukkitHubServer extends BukkitForineServer {
    public BukkitHubServer(DataInputStream in) throws IOException {
        super(in);
    }
}
