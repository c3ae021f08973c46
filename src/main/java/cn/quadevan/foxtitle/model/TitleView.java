/*
 * Display-ready view of a local or external title; it counts as external only when a provider is
 * attached, and its lore is copied into an unmodifiable list.
 */
package cn.quadevan.foxtitle.model;

import cn.quadevan.foxtitle.api.ExternalTitleProvider;

import java.util.List;

import org.bukkit.Material;

public record TitleView(
    String key,
    String rawId,
    String display,
    Material icon,
    List<String> lore,
    long expiresAtEpochMillis,
    boolean active,
    ExternalTitleProvider provider
) {
    public TitleView {
        lore = List.copyOf(lore);
    }

    public boolean external() {
        return provider != null;
    }
}
