/*
 * Service interface the plugin registers so other plugins can grant, revoke, select and clear
 * titles and read a player's active display.
 */
package cn.quadevan.foxtitle.api;

import java.util.UUID;

public interface TitleManagerApi {
    boolean grant(UUID playerId, String titleId, long durationMillis, String source);

    boolean revoke(UUID playerId, String titleId);

    boolean select(UUID playerId, String titleId);

    boolean clear(UUID playerId);

    String activeDisplay(UUID playerId);
}
