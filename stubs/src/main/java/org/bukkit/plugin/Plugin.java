package org.bukkit.plugin;

/**
 * Stand-in for a plug-in on the Bukkit server.
 */
public interface Plugin {
}
