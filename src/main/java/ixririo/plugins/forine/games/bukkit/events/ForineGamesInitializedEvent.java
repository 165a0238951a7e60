/*
 * A Bukkit event that carries no data; getHandlers and getHandlerList return the same static
 * handler list, which Bukkit needs in order to register listeners.
 */
package ixririo.plugins.forine.games.bukkit.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ForineGamesInitializedEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }

}
