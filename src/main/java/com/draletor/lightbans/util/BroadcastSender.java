/*
 * Delivers one Adventure component to every audience in a collection, one sendMessage call per
 * element.
 */
package com.draletor.lightbans.util;

import java.util.Collection;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** Sends component messages through Adventure Audience instances. */
public final class BroadcastSender {
    private BroadcastSender() {}

    public static void sendToAll(Collection<? extends Audience> target, Component message) {
        // Sends in the collection's iteration order; an empty collection sends nothing.
        target.forEach(audience -> audience.sendMessage(message));
    }
}
