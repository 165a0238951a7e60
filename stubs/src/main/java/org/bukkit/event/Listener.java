package org.bukkit.event;

/**
 * Stand-in for the Bukkit server's listener type.
 */
public interface Listener {
}
