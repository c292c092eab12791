// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

/** A player is connecting, before he exists on the server; fired off the main thread. */
public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_BANNED }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public InetAddress getAddress() { return address; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public Component kickMessage() { return kickMessage; }

    /** Refuses the login with this screen. */
    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }
}
