// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the main thread, one tick being 50 ms (20 ticks a second), or on async threads.
 * A task that throws is logged.
 */
public final class BukkitScheduler {
    private static final long TICK_MILLIS = 50;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "Scheduler async"));

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static Runnable logged(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " threw", e);
            }
        };
    }

    /** Runs the task on the main thread, on the next tick. */
    public void runTask(Plugin plugin, Runnable task) {
        main.schedule(logged(plugin, task), TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        Runnable run = logged(plugin, task);
        main.scheduleAtFixedRate(() -> async.execute(run), delayTicks * TICK_MILLIS, periodTicks * TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Stand-in for the server's own work: runs it on the main thread and waits for it. */
    public <T> T callOnMain(Callable<T> work) throws Exception {
        try {
            return main.submit(work).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    /** Stops every thread; tasks still waiting are dropped. */
    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }
}
