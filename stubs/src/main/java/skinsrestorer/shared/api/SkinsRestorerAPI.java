package skinsrestorer.shared.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the skin plug-in's API: a skin name kept per player name.
 */
public class SkinsRestorerAPI {

    private static final Map<String, String> SKINS = new ConcurrentHashMap<>();

    /** Null when the player has no skin set. */
    public static String getSkinName(String player) {
        return SKINS.get(player);
    }

    /** Stands for the skin plug-in's own side, where a player picks a skin. */
    public static void setSkinName(String player, String skin) {
        SKINS.put(player, skin);
    }

}
