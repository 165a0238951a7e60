package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/**
 * Stand-in for the Bukkit server's listener of plugin messages that arrive from the proxy.
 */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);

}
