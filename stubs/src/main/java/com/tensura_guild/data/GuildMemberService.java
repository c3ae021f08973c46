// Stand-in for the Tensura Guild mod (not the real mod): only what FoxTitle's bridge calls.
package com.tensura_guild.data;

import java.util.ArrayList;
import java.util.List;

import com.tensura_guild.registry.GuildAttachments;
import net.minecraft.server.level.ServerPlayer;

public final class GuildMemberService {
    private GuildMemberService() {
    }

    /** Adds the title unless the player holds it already. */
    public static void grantTitle(ServerPlayer player, String title) {
        List<String> titles = new ArrayList<>(player.getData(GuildAttachments.GUILD_TITLES.get()).titles());
        if (titles.contains(title)) return;
        titles.add(title);
        player.setData(GuildAttachments.GUILD_TITLES.get(), new GuildTitleData(titles));
        player.syncData(GuildAttachments.GUILD_TITLES.get());
    }

    public static void setMemberData(ServerPlayer player, GuildMemberData data) {
        player.setData(GuildAttachments.GUILD_MEMBER.get(), data);
        player.syncData(GuildAttachments.GUILD_MEMBER.get());
    }
}
