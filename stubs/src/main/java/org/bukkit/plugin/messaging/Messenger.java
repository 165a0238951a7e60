package org.bukkit.plugin.messaging;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit server's messenger: the channels a plug-in may send on, and the listeners
 * that a message arriving on a channel is delivered to.
 */
public class Messenger {

    private final Set<Map.Entry<Plugin, String>> outgoing = ConcurrentHashMap.newKeySet();

    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new AbstractMap.SimpleImmutableEntry<>(plugin, channel));
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new AbstractMap.SimpleImmutableEntry<>(plugin, channel));
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** The host's part: a message from the proxy arrives through a player on a channel. */
    public void deliver(Player player, String channel, byte[] message) {
        for (PluginMessageListener listener : incoming.getOrDefault(channel, Collections.emptyList())) {
            listener.onPluginMessageReceived(channel, player, message);
        }
    }

}
