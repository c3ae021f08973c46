/*
 * Holds one grant of a locally owned title: when it was given and when it expires, its source, an
 * optional custom display, and any title mirrored to an external provider with a flag for whether
 * the plugin created it. Instances are immutable; withMirror and withoutMirror return copies with
 * only the mirror fields changed.
 */
package cn.quadevan.foxtitle.model;

public record OwnedTitle(
    long grantedAtEpochMillis,
    long expiresAtEpochMillis,
    String source,
    String customDisplay,
    boolean mirroredByPlugin,
    String mirroredTitle
) {
    public OwnedTitle(long grantedAtEpochMillis, long expiresAtEpochMillis, String source) {
        this(grantedAtEpochMillis, expiresAtEpochMillis, source, "", false, "");
    }

    public OwnedTitle(long grantedAtEpochMillis, long expiresAtEpochMillis, String source, String customDisplay) {
        this(grantedAtEpochMillis, expiresAtEpochMillis, source, customDisplay, false, "");
    }

    public OwnedTitle(long grantedAtEpochMillis, long expiresAtEpochMillis, String source, String customDisplay, boolean mirroredByPlugin) {
        this(grantedAtEpochMillis, expiresAtEpochMillis, source, customDisplay, mirroredByPlugin, "");
    }

    /**
     * A null source becomes "unknown" and null display or mirror title become empty strings, so
     * readers need no null checks.
     */
    public OwnedTitle {
        source = source == null ? "unknown" : source;
        customDisplay = customDisplay == null ? "" : customDisplay;
        mirroredTitle = mirroredTitle == null ? "" : mirroredTitle;
    }

    public OwnedTitle withMirror(String title, boolean createdByPlugin) {
        return new OwnedTitle(grantedAtEpochMillis, expiresAtEpochMillis, source, customDisplay, createdByPlugin, title);
    }

    public OwnedTitle withoutMirror() {
        return new OwnedTitle(grantedAtEpochMillis, expiresAtEpochMillis, source, customDisplay, false, "");
    }

    /**
     * An expiry of 0 or below means never; otherwise the title is expired from that instant on,
     * e.g. expiry 1000 is expired at now 1000 but not at 999.
     */
    public boolean isExpired(long now) {
        return expiresAtEpochMillis > 0L && expiresAtEpochMillis <= now;
    }
}
