// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.entity;

/** Someone who can click in an inventory. */
public interface HumanEntity {
}
