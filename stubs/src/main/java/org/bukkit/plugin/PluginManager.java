package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Stand-in for the Bukkit server's plug-in manager: registers listeners' @EventHandler methods and calls
 * each one whose parameter takes the event. As on the server, an event type without a static
 * getHandlerList() can't be listened to.
 */
public class PluginManager {

    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();

    /**
     * The plugin argument is ignored here.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            // Handlers run in registration order here, not by EventPriority as on Bukkit.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];

                try {
                    type.getMethod("getHandlerList");
                } catch (NoSuchMethodException e) {
                    throw new IllegalArgumentException(type.getSimpleName() + " has no static getHandlerList()", e);
                }

                method.setAccessible(true);

                handlers.add(new AbstractMap.SimpleImmutableEntry<>(listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Bukkit logs a failing handler and goes on to the rest; here the first
                    // failure stops the call and is thrown.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
                }
            }
        }
    }

}
