package net.md_5.bungee.api.event;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

/**
 * Stand-in for the proxy fork's ServerWentDownEvent: the server a player was on went down. Whoever
 * fires it reads back where the player is to be sent.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ServerWentDownEvent extends Event {

    private final ProxiedPlayer player;

    private final ServerInfo wentDownServer;

    private ServerInfo sendTo;

}
