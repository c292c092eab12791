// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
}
