// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit;

import java.util.Locale;

/**
 * The item types FoxTitle and its config.yml name.
 */
public enum Material {
    ARROW, BARRIER, DIAMOND, EMERALD, GOLDEN_HELMET, GRAY_STAINED_GLASS_PANE, NAME_TAG, OAK_SAPLING, PAPER;

    /**
     * "minecraft:name_tag", "name tag" and "NAME_TAG" all match; anything else gives null.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]+", "_");
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
