/*
 * Mutable per-player state: owned titles by id, the active title id, a last known name, and two
 * pending string sets for external revokes and clears.
 */
package cn.quadevan.foxtitle.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlayerTitleProfile {
    private final UUID playerId;
    /**
     * Insertion-ordered; titles(), pendingExternalRevokes() and pendingExternalClears() hand out
     * these live collections, so callers change the profile through them directly.
     */
    private final Map<String, OwnedTitle> titles = new LinkedHashMap<>();
    private final Set<String> pendingExternalRevokes = new LinkedHashSet<>();
    private final Set<String> pendingExternalClears = new LinkedHashSet<>();
    private String lastKnownName;
    /**
     * Null until set; nothing here checks it against the titles map.
     */
    private String activeTitleId;

    public PlayerTitleProfile(UUID playerId, String lastKnownName) {
        this.playerId = playerId;
        this.lastKnownName = lastKnownName == null ? "" : lastKnownName;
    }

    public UUID playerId() {
        return playerId;
    }

    public String lastKnownName() {
        return lastKnownName;
    }

    /**
     * Null or blank names are ignored, so a known name is never replaced by an empty one; the
     * constructor likewise turns null into "".
     */
    public void lastKnownName(String lastKnownName) {
        if (lastKnownName != null && !lastKnownName.isBlank()) this.lastKnownName = lastKnownName;
    }

    public String activeTitleId() {
        return activeTitleId;
    }

    public void activeTitleId(String activeTitleId) {
        this.activeTitleId = activeTitleId;
    }

    public Map<String, OwnedTitle> titles() {
        return titles;
    }

    public Set<String> pendingExternalRevokes() {
        return pendingExternalRevokes;
    }

    public Set<String> pendingExternalClears() {
        return pendingExternalClears;
    }
}
