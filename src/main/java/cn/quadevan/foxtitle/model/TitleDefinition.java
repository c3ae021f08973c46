/*
 * Immutable title definition whose lore is copied into an unmodifiable list, which rejects a null
 * list or null entries.
 */
package cn.quadevan.foxtitle.model;

import java.util.List;

import org.bukkit.Material;

public record TitleDefinition(
    String id,
    String display,
    Material icon,
    String permission,
    List<String> lore
) {
    public TitleDefinition {
        lore = List.copyOf(lore);
    }
}
