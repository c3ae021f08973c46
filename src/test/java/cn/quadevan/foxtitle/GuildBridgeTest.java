/*
 * Checks the bridge that copies titles into the guild mod's own title list, using the guild
 * provider on the test class path and the console's "guild" line to print what the guild holds. A
 * selected local title is mirrored into the guild and removed again on revoke or expiry, unless
 * the guild already had it. A guild title shows in the plugin as one "from another plugin". When
 * the guild's provider is gone, revokes and clears are queued in players.yml and sent once it is
 * back and the player changes world.
 */
package cn.quadevan.foxtitle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.quadevan.foxtitle.api.ExternalTitleProvider;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 18 and the bridge rules in TitleManager and TitleBridgeRegistry, with the Tensura Guild
 * stand-in on the class path.
 */
class GuildBridgeTest {
    @TempDir
    Path dir;

    @Test
    void guildBridge() throws Exception {
        try (StandInRun run = new StandInRun(dir)) {
            assertTrue(run.text().contains("[FoxTitle] Detected Tensura Guild; enabling reflective title bridge."));
            run.run("join Steve", "titles give Steve newbie", "as Steve titles set newbie");
            assertTrue(run.run("guild Steve").contains("[guild] Steve titles=[§aNewbie] selected=§aNewbie"));
            assertTrue(run.run("guild Steve grant Hero", "as Steve titles list").contains("§7- Hero §8(permanent)"));
            assertTrue(run.run("as Steve titles set Hero").contains("Selected Hero §a(from another plugin)."));
            // Hero is in slot 1 because the local newbie title takes slot 0.
            assertTrue(run.run("as Steve titles menu", "menu Steve").contains("1: EMERALD Hero | §7Source: tensura-guild | §7Permanent | §aActive | §bFrom another plugin"));
            // Revoking the guild's own Hero removes it and its selection, but leaves the mirrored
            // §aNewbie in place.
            assertTrue(run.run("titles revoke Steve Hero", "guild Steve").contains("titles=[§aNewbie] selected=none"));
        }
        // The same folder is started again with the bridge off: there is no detection message, and
        // nothing is mirrored into the guild.
        try (StandInRun run = new StandInRun(dir, JobsTest.NO_BRIDGE)) {
            assertFalse(run.text().contains("Detected Tensura Guild"));
            assertTrue(run.run("join Steve", "guild Steve").contains("titles=[] selected=none"));
        }
    }

    @Test
    void titleAlreadyInTheGuildIsNotClaimed() throws Exception {
        try (StandInRun run = new StandInRun(dir)) {
            // §aNewbie is already in the guild before the local title is selected, so it is not
            // marked mirrored-by-plugin, and revoking the local title leaves the guild's copy.
            run.run("join Steve", "guild Steve grant §aNewbie", "titles give Steve newbie", "as Steve titles set newbie");
            assertTrue(run.run("guild Steve").contains("selected=§aNewbie"));
            assertFalse(Files.readString(run.file("players.yml").toPath()).contains("mirrored-by-plugin"));
            assertTrue(run.run("titles revoke Steve newbie", "guild Steve").contains("titles=[§aNewbie] selected=none"));
        }
    }

    @Test
    void revokeWaitsForTheGuildAndIsRetried() throws Exception {
        try (StandInRun run = new StandInRun(dir)) {
            run.run("join Steve", "titles give Steve newbie", "as Steve titles set newbie");
            ExternalTitleProvider guild = run.services().load(ExternalTitleProvider.class);
            // With the guild's provider unregistered, the revoke cannot reach the guild, so the
            // guild still holds and shows the title.
            run.services().unregister(ExternalTitleProvider.class, guild);
            assertTrue(run.run("titles revoke Steve newbie", "guild Steve").contains("titles=[§aNewbie] selected=§aNewbie"));
            String queued = Files.readString(run.file("players.yml").toPath());
            // Both the removal and the selection clear are kept per player in players.yml, by
            // display text.
            assertTrue(queued.contains("pending-external-revokes:\n    - §aNewbie\n    pending-external-clears:\n    - §aNewbie"), queued);
            run.services().register(ExternalTitleProvider.class, guild, () -> "FoxTitle", ServicePriority.Normal);
            // Changing world after the provider is registered again sends the queued calls, and
            // the queue is then saved empty.
            assertTrue(run.run("world Steve", "guild Steve").contains("titles=[] selected=none"));
            assertTrue(Files.readString(run.file("players.yml").toPath()).contains("pending-external-revokes: []"));
        }
    }

    @Test
    void expiredMirrorIsRevoked() throws Exception {
        // A one-second check interval lets the 1s title expire during "wait 2", which removes the
        // mirror from the guild.
        try (StandInRun run = new StandInRun(dir, "storage.expiration-check-seconds=1")) {
            run.run("join Steve", "titles give Steve Short 1s", "as Steve titles set Short");
            assertTrue(run.run("guild Steve").contains("titles=[Short] selected=Short"));
            assertTrue(run.run("wait 2", "guild Steve").contains("titles=[] selected=none"));
        }
    }

    @Test
    void withoutMirroringALocalTitleClearsTheGuildSelection() throws Exception {
        // With mirroring off, selecting a local title clears the guild's selection instead of
        // copying the title, while the tab still shows the local title.
        try (StandInRun run = new StandInRun(dir, "integrations.tensura-guild.mirror-local-titles=false")) {
            run.run("join Steve", "guild Steve grant Hero", "as Steve titles set Hero", "titles give Steve newbie");
            assertTrue(run.run("as Steve titles set newbie", "guild Steve").contains("titles=[Hero] selected=none"));
            assertTrue(run.run("tab Steve").contains("[tab] §aNewbie §7| Steve"));
        }
    }
}
