/*
 * Immutable description of a title supplied by an external provider. The constructor rejects a
 * null or blank id, falls back to the id for a null display and to a name tag for a null icon, and
 * clamps negative expiry to 0, which means the title never expires.
 */
package cn.quadevan.foxtitle.api;

import java.util.Objects;

import org.bukkit.Material;

public final class ExternalTitle {
    private final String id;
    private final String display;
    private final Material icon;
    private final long expiresAtEpochMillis;

    public ExternalTitle(String id, String display) {
        this(id, display, Material.NAME_TAG, 0L);
    }

    public ExternalTitle(String id, String display, Material icon, long expiresAtEpochMillis) {
        this.id = requireText(id, "id");
        this.display = Objects.requireNonNullElse(display, id);
        this.icon = icon == null ? Material.NAME_TAG : icon;
        this.expiresAtEpochMillis = Math.max(0L, expiresAtEpochMillis);
    }

    public String id() {
        return id;
    }

    public String display() {
        return display;
    }

    public Material icon() {
        return icon;
    }

    public long expiresAtEpochMillis() {
        return expiresAtEpochMillis;
    }

    /**
     * An expiry of 0 never expires. Otherwise the title is expired once `now` reaches the expiry,
     * so an expiry of 1000 is expired at `now` 1000.
     */
    public boolean isExpired(long now) {
        return expiresAtEpochMillis > 0L && expiresAtEpochMillis <= now;
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }
}
