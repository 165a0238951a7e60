package org.bukkit.event;

/**
 * Stand-in for an event type's handler list on the Bukkit server; the stand-in PluginManager keeps the
 * handlers itself.
 */
public class HandlerList {
}
