package org.bukkit.entity;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for a player on the Bukkit server: keeps, in order, the plugin messages sent through it to
 * the proxy, for the proxy side to read.
 */
public class Player {

    private final List<Map.Entry<String, byte[]>> sent = new CopyOnWriteArrayList<>();

    /** Only on a channel that the plug-in registered as outgoing. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Outgoing channel " + channel + " is not registered");
        }

        sent.add(new AbstractMap.SimpleImmutableEntry<>(channel, message));
    }

    /** Channel and bytes of each message sent to the proxy. */
    public List<Map.Entry<String, byte[]>> getSent() {
        return sent;
    }

}
