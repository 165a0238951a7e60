/*
 * Boots a whole proxy in a folder under target, with the packaged plugin jar copied into plugins/,
 * and checks the plugin as console and players meet it. start prepares the folder and returns a
 * started proxy, and answer isolates the messages that one command adds, so assertions never see
 * earlier output. The console, a plain player, one with forine.admin and one still connecting each
 * run the where command against that same proxy.
 */
package ixririo.plugins.forine.games;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.Client;
import net.md_5.bungee.Sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stand-in proxy enables the plug-in from the packaged jar, as the proxy does. No plug-in class is
 * on this test's class path.
 */
class EnableIT {

    /** A proxy on the sample config in a fresh folder, with the jar in plugins/ and this plugin config, if any. */
    static BungeeCord start(String name, String pluginConfig) throws IOException {
        File folder = new File("target", name), data = new File(folder, "plugins/ForineGames");

        data.mkdirs();
        Files.copy(new File("stubs/sample/config.yml").toPath(), new File(folder, "config.yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // System.getProperty returns null when plugin.jar is not set, and new File then throws
        // NullPointerException before the proxy starts.
        Files.copy(new File(System.getProperty("plugin.jar")).toPath(), new File(folder, "plugins/ForineGames.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Clearing an old plugin config lets a null pluginConfig stand for a first start, where
        // the plugin has to write config.yml itself.
        Files.deleteIfExists(new File(data, "config.yml").toPath());

        if (pluginConfig != null) {
            Files.write(new File(data, "config.yml").toPath(), pluginConfig.getBytes(StandardCharsets.UTF_8));
        }

        BungeeCord proxy = new BungeeCord(folder);
        proxy.start();

        return proxy;
    }

    static List<String> answer(Sender sender, String command) {
        int from = sender.getMessages().size();

        assertTrue(sender.command(command));

        return sender.getMessages().subList(from, sender.getMessages().size());
    }

    @Test
    void firstStartCopiesTheConfigRegistersTheServersAndAnswersWhere() throws Exception {
        BungeeCord proxy = start("first-start", null);
        Sender console = proxy.console();

        assertTrue(new File("target/first-start/plugins/ForineGames/config.yml").isFile());
        assertTrue(proxy.getChannels().containsAll(Arrays.asList("ForineGames", "ForineGamesData")));

        // The ping loop makes arenas available within a few seconds.
        for (int i = 0; i < 50 && !answer(console, "where swd-1").contains("§7Arenas Available §b= 1"); i++) {
            // At most 50 waits of 100 ms, about five seconds; a timeout fails at the next
            // assertion, not in this loop.
            Thread.sleep(100);
        }

        assertEquals(Arrays.asList("§7------- §fServer Info §7------", "§7Bungee Server ID = §asw-2", "§7Forine Server Type = §aArenaServer",
            "§7Forine Server Name = §aSkyWars #2", "§7------- §fGame Mode Info §7------", "§7Game Mode Id = §bskywars", "§7Game Mode Name = §bSkyWars",
            "§7Arenas Registered §b= 2", "§7Arenas Available §b= 2", "§7Arenas In Use §b= 0"), answer(console, "where sw-2"));
        // An unknown argument is looked up as a server id first and then as a player name, giving
        // both errors in that order.
        assertEquals(Arrays.asList("§cServer 'nobody' not found in Bungee", "§cPlayer 'nobody' not found"), answer(console, "where nobody"));
        assertEquals(Arrays.asList("§cSpecify Bungee server id"), answer(console, "where"));
        assertEquals(Arrays.asList("§cNot a player"), answer(console, "hub"));

        // Moving joins with a null server, as a player still switching servers.
        Client player = proxy.join("Player", "hub-2"), admin = proxy.join("Admin", "fallback", "forine.admin"), moving = proxy.join("Moving", null);

        // Without forine.admin the argument is ignored and the player only hears the name of their
        // own server, hub-2.
        assertEquals(Arrays.asList("§7Вы находитесь на сервере §aHub #2"), answer(player, "where sw-1"));
        // An OtherServer answer ends after the server block, with no game mode section.
        assertEquals(Arrays.asList("§7------- §fServer Info §7------", "§7Bungee Server ID = §afallback", "§7Forine Server Type = §aOtherServer",
            "§7Forine Server Name = §aFallback"), answer(admin, "where"));
        assertEquals("§ePlayer Player is on server:", answer(admin, "where Player").get(0));
        assertEquals("§7Forine Server Name = §aSkyWars Lobby #2", answer(console, "where sw-lobby-2").get(3));
        assertEquals(Arrays.asList("§ePlayer Moving is now connecting to server"), answer(console, "where Moving"));
        assertEquals(Arrays.asList("§7Вы §eпереключаетесь §7между серверами"), answer(moving, "where"));

        // A one-byte message on the data channel is answered with exactly one message back through
        // the player's server connection.
        player.fromServer("ForineGamesData", new byte[1]);
        assertEquals(1, player.getConnection().sent.size());
    }

}
