/*
 * Backend view of an arena, read from a stream already past the class name the proxy writes first;
 * the superclass then reads id and name.
 */
package ixririo.plugins.forine.games.bukkit.api.servers.impl;

import java.io.DataInputStream;
import java.io.IOException;

import ixririo.plugins.forine.games.bukkit.api.servers.BukkitForineServer;

/**
 * A game mode's arena.
 */
public class BukkitArenaServer extends BukkitForineServer {
    public BukkitArenaServer(DataInputStream in) throws IOException {
        super(in);
    }
}
