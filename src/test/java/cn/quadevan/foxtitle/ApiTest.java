/*
 * Drives the plugin's public service the way another plugin would: TitleManagerApi is looked up
 * from the Bukkit services manager, and ExternalTitleProvider implementations are registered there
 * for the plugin to read. Each test starts a server with the guild bridge off and joins a player.
 * It then checks that API calls and typed commands see the same titles, selection and tab name.
 * The provider test also checks that a provider throwing from providerId or getTitles is logged
 * once and skipped, while a working provider is listed, selected and revoked.
 */
package cn.quadevan.foxtitle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.quadevan.foxtitle.api.ExternalTitle;
import cn.quadevan.foxtitle.api.ExternalTitleProvider;
import cn.quadevan.foxtitle.api.TitleManagerApi;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 16 and 17: another plugin's calls through the services manager, and the rules of grant and
 * revoke they rest on.
 */
class ApiTest {
    @TempDir
    Path dir;

    @Test
    void apiActsOnTheCommandsData() throws Exception {
        try (StandInRun run = new StandInRun(dir, JobsTest.NO_BRIDGE)) {
            run.run("join Steve");
            UUID steve = Bukkit.getPlayerExact("Steve").getUniqueId();
            TitleManagerApi api = run.services().load(TitleManagerApi.class);
            // A duration of 0 makes the grant permanent, which the list shows as "(permanent)".
            assertTrue(api.grant(steve, "legend", 0L, "quests"));
            assertTrue(run.run("as Steve titles list").contains("§d§oLegend §8(permanent)"));
            assertTrue(api.select(steve, "legend"));
            assertEquals("§d§oLegend", api.activeDisplay(steve));
            // run returns the output of both lines joined, so the tab line follows the list line
            // right after a newline.
            assertTrue(run.run("as Steve titles list", "tab Steve").contains("§d§oLegend §8(permanent) §a[active]\n[tab] §d§oLegend §7| Steve"));
            assertTrue(api.clear(steve));
            assertEquals("", api.activeDisplay(steve));
            // The title is selected again before revoking, so the checks below show that revoke
            // also clears the active title and the tab name.
            run.run("as Steve titles set legend");
            assertTrue(api.revoke(steve, "legend"));
            assertTrue(run.run("as Steve titles list", "tab Steve").contains("No titles yet.\n[tab] Steve"));
            assertEquals("", api.activeDisplay(steve));
        }
    }

    @Test
    void grantRules() throws Exception {
        try (StandInRun run = new StandInRun(dir, JobsTest.NO_BRIDGE)) {
            run.run("join Steve");
            UUID steve = Bukkit.getPlayerExact("Steve").getUniqueId();
            TitleManagerApi api = run.services().load(TitleManagerApi.class);
            // "Fox King" is not a defined title id, and the API refuses it instead of making a
            // custom title as the give command does.
            assertFalse(api.grant(steve, "Fox King", 0L, "quests"));
            // A negative duration is refused; only 0 means permanent.
            assertFalse(api.grant(steve, "newbie", -1L, "quests"));
            // Both refused grants left nothing behind, so there is nothing to revoke.
            assertFalse(api.revoke(steve, "newbie"));
            // Long.MAX_VALUE is accepted as a duration and a null source is allowed; the list then
            // shows a remaining time in brackets, not "permanent".
            assertTrue(api.grant(steve, "newbie", Long.MAX_VALUE, null));
            String list = run.run("as Steve titles list");
            assertTrue(list.contains("§aNewbie §8(") && !list.contains("permanent"), list);
        }
    }

    @Test
    void externalProviders() throws Exception {
        try (StandInRun run = new StandInRun(dir, JobsTest.NO_BRIDGE)) {
            Quests quests = new Quests();
            // This provider's getTitles always throws, so its read failure must be logged while
            // the other providers still show their titles.
            run.services().register(ExternalTitleProvider.class, new ExternalTitleProvider() {
                @Override
                public String providerId() {
                    return "broken";
                }

                @Override
                public Collection<ExternalTitle> getTitles(UUID playerId) {
                    throw new IllegalStateException("down");
                }
            }, () -> "Broken", ServicePriority.Normal);
            // The lambda takes no arguments, so it implements providerId, the interface's one
            // abstract method; because it throws, the log must show "failed during id" once.
            run.services().register(ExternalTitleProvider.class, () -> {
                throw new IllegalStateException("no id");
            }, () -> "Nameless", ServicePriority.Normal);
            // All three providers are registered before the player joins, so the join already sees
            // them.
            run.services().register(ExternalTitleProvider.class, quests, () -> "Quests", ServicePriority.Normal);
            run.run("join Steve");
            assertTrue(run.run("as Steve titles list").contains("§7- §4Dragon Slayer §8(permanent)"));
            // Slot 0 shows the provider's item and its "&4" display colourised; "Source: quests"
            // is the providerId, and the 0L expiry reads Permanent.
            assertTrue(run.run("as Steve titles", "menu Steve").contains("0: NAME_TAG §4Dragon Slayer | §7Source: quests | §7Permanent | §eClick to select | §bFrom another plugin"));
            // Selecting by display text is passed on to the provider, whose selectTitle records
            // the id checked on the next line.
            assertTrue(run.run("as Steve titles set Dragon Slayer").contains("Selected §4Dragon Slayer §a(from another plugin)."));
            assertEquals("dragon-slayer", quests.selected);
            assertTrue(run.run("tab Steve").contains("[tab] §4Dragon Slayer §7| Steve"));
            // The admin revoke calls the provider's revokeTitle, which removes the id, so
            // getTitles returns an empty list afterwards.
            assertTrue(run.run("titles revoke Steve dragon-slayer").contains("已收回 Steve 的称号 §4Dragon Slayer"));
            assertEquals(List.of(), quests.titles);
            // The number of split pieces minus one is the number of matches, so each failing
            // provider is logged exactly once across join, list, menu, select, tab and revoke.
            assertEquals(1, run.text().split("External title provider 'broken' failed during read", -1).length - 1);
            assertEquals(1, run.text().split("failed during id", -1).length - 1);
        }
    }

    /** The caller's own provider, as another plugin would write it. */
    private static final class Quests implements ExternalTitleProvider {
        /**
         * The list is mutable so that revokeTitle can remove from it; getTitles builds a new list
         * from it on each call.
         */
        private final List<String> titles = new ArrayList<>(List.of("dragon-slayer"));
        private String selected;

        @Override
        public String providerId() {
            return "quests";
        }

        @Override
        public Collection<ExternalTitle> getTitles(UUID playerId) {
            // Every id gets the same "&4" display, NAME_TAG item and 0L expiry, which the plugin
            // shows as permanent.
            return titles.stream().map(id -> new ExternalTitle(id, "&4Dragon Slayer", Material.NAME_TAG, 0L)).toList();
        }

        @Override
        public Optional<String> getSelectedTitle(UUID playerId) {
            return Optional.ofNullable(selected);
        }

        @Override
        public boolean selectTitle(UUID playerId, String titleId) {
            selected = titleId;
            return true;
        }

        @Override
        public boolean revokeTitle(UUID playerId, String titleId) {
            return titles.remove(titleId);
        }
    }
}
