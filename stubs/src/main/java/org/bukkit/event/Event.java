package org.bukkit.event;

/**
 * Stand-in for the base of the Bukkit server's events.
 */
public abstract class Event {

    public abstract HandlerList getHandlers();

}
