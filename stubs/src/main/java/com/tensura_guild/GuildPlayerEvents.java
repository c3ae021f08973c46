// Stand-in for the Tensura Guild mod (not the real mod): only what FoxTitle's bridge calls.
package com.tensura_guild;

import net.minecraft.server.level.ServerPlayer;

public final class GuildPlayerEvents {
    private GuildPlayerEvents() {
    }

    /** The real mod redraws the player's name with the title; nothing is drawn here. */
    public static void refreshNames(ServerPlayer player) {
    }
}
