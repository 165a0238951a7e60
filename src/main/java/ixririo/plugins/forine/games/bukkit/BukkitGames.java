/*
 * Waits for server and mode data from the proxy over a plugin-message channel, then lets the rest
 * of the plugin use it. Until data arrives, each joining player triggers, 20 ticks later, a
 * one-byte request sent through that player; a reply is parsed by BukkitGamesAPI.readData, after
 * which queued init tasks run in order and ForineGamesInitializedEvent is fired. runAfterInit lets
 * other code defer work until that point, and the init flag guards against handling a second
 * reply.
 */
package ixririo.plugins.forine.games.bukkit;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ixririo.plugins.forine.games.bukkit.api.BukkitGamesAPI;
import ixririo.plugins.forine.games.bukkit.api.servers.BukkitForineServer;
import ixririo.plugins.forine.games.bukkit.events.ForineGamesInitializedEvent;

public class BukkitGames extends JavaPlugin {
    public static final String DATA_CHANNEL = "ForineGamesData";
    private static BukkitGames instance;

    @Setter
    private BukkitForineServer thisServer;

    @Getter
    private boolean init;
    private final List<Runnable> initTasks = new ArrayList<>();

    @Override
    public void onEnable() {
        instance = this;

        // Ask the proxy for server data until it arrives
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPlayerJoin(PlayerJoinEvent e) {
                if (init)
                    return;
                Bukkit.getScheduler().scheduleSyncDelayedTask(BukkitGames.this, () -> {
                    // Plugin messages are sent over a player's connection, so the request goes
                    // through the player who just joined.
                    e.getPlayer().sendPluginMessage(BukkitGames.this, DATA_CHANNEL, new byte[1]);
                }, 20);
            }
        }, this);

        Bukkit.getMessenger().registerOutgoingPluginChannel(this, DATA_CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(this, DATA_CHANNEL, (channel, player, bytes) -> {
            if (init)
                return;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Set before parsing because readData calls getServer, which requires init to be true;
            // it is reset on failure so a later reply can retry.
            init = true;
            try {
                BukkitGamesAPI.readData(in);
            } catch (IOException e) {
                e.printStackTrace();
                init = false;
                return;
            }

            // Each task's exception is logged and the loop continues, so one failing task does not
            // stop the others.
            for (Runnable task : initTasks)
                try {
                    task.run();
                } catch (Exception e) {
                    System.err.println("When calling init task");
                    e.printStackTrace();
                }

            Bukkit.getPluginManager().callEvent(new ForineGamesInitializedEvent());
        });
    }
    public BukkitForineServer getThisServer() {
        // Throws IllegalStateException until the proxy's data has been received.
        BukkitGamesAPI.checkInitialized();
        return thisServer;
    }
    /**
     * Runs the task at once after initialization; before that it is queued and run when data
     * arrives.
     */
    public void runAfterInit(Runnable task) {
        if (init)
            task.run();
        else
            initTasks.add(task);
    }

    public static BukkitGames getInstance() {
        return instance;
    }
}
