// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
