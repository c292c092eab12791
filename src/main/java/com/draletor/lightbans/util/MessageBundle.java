/*
 * Loads a YAML message file and renders its entries: list values join with newlines, {prefix}
 * becomes the file's prefix value, {hoverText:...} markers are removed, then each supplied key is
 * replaced literally before colouring.
 */
package com.draletor.lightbans.util;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/** Renders configurable messages while preserving YAML list line breaks. */
public final class MessageBundle {
    private final File file;
    private YamlConfiguration yaml;

    public MessageBundle(File file) {
        this.file = file;
        reload();
    }

    public void reload() {
        // Rereads the file; edits made after the last call are not seen until it runs again.
        yaml = YamlConfiguration.loadConfiguration(file);
    }

    public String get(String path, Map<String, String> values) {
        Object raw = yaml.get(path);
        List<String> lines = raw instanceof List<?> ? yaml.getStringList(path) : List.of(yaml.getString(path, ""));
        String output = String.join("\n", lines).replace("{prefix}", yaml.getString("prefix", "")).replaceAll("\\{hoverText:.*?}", "");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Null values leave their placeholder untouched.
            if (entry.getValue() != null) output = output.replace(entry.getKey(), entry.getValue());
        }
        return Texts.color(output);
    }

    public boolean bool(String path, boolean fallback) { return yaml.getBoolean(path, fallback); }
}
