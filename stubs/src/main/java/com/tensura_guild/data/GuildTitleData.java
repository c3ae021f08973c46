// Stand-in for the Tensura Guild mod (not the real mod): only what FoxTitle's bridge calls.
package com.tensura_guild.data;

import java.util.List;

/**
 * The titles a player holds in the guild.
 */
public record GuildTitleData(List<String> titles) {
    public GuildTitleData {
        titles = List.copyOf(titles);
    }
}
