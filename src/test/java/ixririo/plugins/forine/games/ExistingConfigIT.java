/*
 * Starts with a plugin config already in place: the unknown server ghost is skipped but still
 * counted, so hub-1 is named Main 2, and the file stays byte for byte as written.
 */
package ixririo.plugins.forine.games;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import net.md_5.bungee.BungeeCord;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExistingConfigIT {

    @Test
    void anExistingConfigIsReadAndItsUnknownServersSkipped() throws Exception {
        String config = "hubs: {format: 'Main %d', servers: [ghost, hub-1]}\ngames: {}\nother: {}\n";
        BungeeCord proxy = EnableIT.start("existing-config", config);

        assertEquals("§7Forine Server Name = §aMain 2", EnableIT.answer(proxy.console(), "where hub-1").get(3));
        assertEquals(config, new String(Files.readAllBytes(Paths.get("target/existing-config/plugins/ForineGames/config.yml")), StandardCharsets.UTF_8));
    }

}
