// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Enables and disables plugins and hands events to their listeners. */
public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler marks) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Registers each public method marked with EventHandler that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler marks = method.getAnnotation(EventHandler.class);
            if (marks != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, marks));
            }
        }
    }

    /** Runs, in priority order, every handler whose event class this event is; a handler that throws is logged. */
    public void callEvent(Event event) {
        handlers.stream().filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.marks().priority())).forEach(h -> {
                    try {
                        h.method().invoke(h.listener(), event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                        h.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), cause);
                    }
                });
    }

    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Calls onDisable and drops the plugin's listeners. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(h -> h.plugin() == plugin);
    }
}
