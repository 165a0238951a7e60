package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit server's entry point: the one plug-in manager, scheduler and messenger of the
 * stand-in server. The host's part (enabling a plug-in, a player joining, ticks passing, a message
 * arriving) is done through them by whoever runs it.
 */
public final class Bukkit {

    private static final PluginManager PLUGIN_MANAGER = new PluginManager();

    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();

    private static final Messenger MESSENGER = new Messenger();

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return PLUGIN_MANAGER;
    }

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }

    public static Messenger getMessenger() {
        return MESSENGER;
    }

}
