/*
 * Contract for an outside source of titles identified by `providerId`. Every operation except the
 * id has a default that returns an empty result or false. An implementation therefore overrides
 * only what it supports, and callers must treat false as "not done".
 */
package cn.quadevan.foxtitle.api;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

public interface ExternalTitleProvider {
    String providerId();

    default Collection<ExternalTitle> getTitles(UUID playerId) {
        return Collections.emptyList();
    }

    default Optional<String> getSelectedTitle(UUID playerId) {
        return Optional.empty();
    }

    default boolean selectTitle(UUID playerId, String titleId) {
        return false;
    }

    default boolean grantTitle(UUID playerId, String titleId, long durationMillis, String source) {
        return false;
    }

    default boolean supportsLocalMirroring() {
        return false;
    }

    default boolean revokeTitle(UUID playerId, String titleId) {
        return false;
    }

    default boolean clearTitle(UUID playerId) {
        return false;
    }
}
