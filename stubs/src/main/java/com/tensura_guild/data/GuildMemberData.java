// Stand-in for the Tensura Guild mod (not the real mod): only what FoxTitle's bridge calls.
package com.tensura_guild.data;

import java.util.Optional;

/**
 * A player's guild membership; here only the selected title, null when none.
 */
public record GuildMemberData(String selectedTitle) {
    public Optional<String> title() {
        return Optional.ofNullable(selectedTitle);
    }

    public GuildMemberData withTitle(String title) {
        return new GuildMemberData(title);
    }
}
