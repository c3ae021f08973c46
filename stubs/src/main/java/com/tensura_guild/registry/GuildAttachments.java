// Stand-in for the Tensura Guild mod (not the real mod): only what FoxTitle's bridge calls.
package com.tensura_guild.registry;

import java.util.List;
import java.util.function.Supplier;

import com.tensura_guild.data.GuildMemberData;
import com.tensura_guild.data.GuildTitleData;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class GuildAttachments {
    /**
     * Built directly and never registered; NeoForge makes attachment types through
     * AttachmentType.builder and a registry.
     */
    private static final AttachmentType<GuildMemberData> MEMBER = new AttachmentType<>(() -> new GuildMemberData(null));
    private static final AttachmentType<GuildTitleData> TITLES = new AttachmentType<>(() -> new GuildTitleData(List.of()));
    public static final Supplier<AttachmentType<GuildMemberData>> GUILD_MEMBER = () -> MEMBER;
    public static final Supplier<AttachmentType<GuildTitleData>> GUILD_TITLES = () -> TITLES;

    private GuildAttachments() {
    }
}
