/*
 * Backend view of any other server; the superclass reads the Bungee id, then the name, and this
 * class adds no fields.
 */
package ixririo.plugins.forine.games.bukkit.api.servers.impl;

import java.io.DataInputStream;
import java.io.IOException;

import ixririo.plugins.forine.games.bukkit.api.servers.BukkitForineServer;

/**
 * Any other server.
 */
public class BukkitOtherServer extends BukkitForineServer {
    public BukkitOtherServer(DataInputStream in) throws IOException {
        super(in);
    }
}
