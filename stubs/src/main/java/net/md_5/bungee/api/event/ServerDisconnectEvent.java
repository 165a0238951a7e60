package net.md_5.bungee.api.event;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

/**
 * Stand-in for the proxy fork's ServerDisconnectEvent, which replaces the api's class of this name (the
 * stubs jar comes first on every class path): a player's connection to target ended. An obsolete one
 * is fired while the player already moves on. Whoever fires it reads back where the player is to go.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ServerDisconnectEvent extends Event {

    private final ProxiedPlayer player;

    private final ServerInfo target;

    private final boolean obsolete;

    private ServerInfo connectTo;

}
