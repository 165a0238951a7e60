package ixririo.plugins.forine.games.api.servers.impl;

import net.md_5.bungee.api.config.ServerInfo;

import ixririo.plugins.forine.games.api.servers.ForineServer;

/**
 * Any other server, named in the config or met on the proxy.
 */
public class OtherServer extends ForineServer {
    public OtherServer(String id, String name) {
        super(id, name);
    }

    public OtherServer(ServerInfo info, String name) {
        super(info, name);
    }
}
