/*
 * Checks the rules below the commands. DurationUtil parsing and wording and the ColorUtil text
 * forms are tested as plain calls. Expiry, permission, language fallback and the players.yml
 * format are tested through a running server. Expiry and permission both act at display time: a
 * title past its time cannot be selected and drops out on the next refresh, and a selected title
 * whose permission is missing is kept but not drawn.
 */
package cn.quadevan.foxtitle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.quadevan.foxtitle.api.TitleManagerApi;
import cn.quadevan.foxtitle.util.ColorUtil;
import cn.quadevan.foxtitle.util.DurationUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: durations, title text, expiry, selection, languages and players.yml.
 */
class RulesTest {
    @TempDir
    Path dir;

    @Test
    void durationParsingAndWording() {
        // 1d2h is 86,400,000 + 7,200,000 = 93,600,000 ms.
        assertEquals(93_600_000L, DurationUtil.parseMillis("1d2h"));
        // Unit letters are accepted in upper case: 1W is 604,800,000 ms, plus 30,000 for 30s.
        assertEquals(604_800_000L + 30_000L, DurationUtil.parseMillis("1W30s"));
        // Both permanent words give 0.
        assertEquals(0L, DurationUtil.parseMillis("perm"));
        assertEquals(0L, DurationUtil.parseMillis("永久"));
        // -1 marks failure. The cases are an unknown unit, a space, a zero amount, no leading
        // number, a stray character, and a week count whose milliseconds overflow a long.
        for (String invalid : new String[] {"5x", "1h 30m", "0s", "h1", "1h!", "999999999999999999w"}) {
            assertEquals(-1L, DurationUtil.parseMillis(invalid), invalid);
        }
        // 90,061,000 ms is 1 day, 1 hour, 1 minute and 1 second, and the second is left out next
        // to the larger units.
        assertEquals("1天 1小时 1分", DurationUtil.humanize(90_061_000L));
        // 1 ms still reads as 1 second, and a negative value reads as 0 seconds.
        assertEquals("1秒", DurationUtil.humanize(1L));
        assertEquals("0秒", DurationUtil.humanize(-5L));
    }

    @Test
    void titleText() {
        // The text is trimmed, the tab and space runs become single spaces, and § becomes &.
        assertEquals("Fox &6 King", ColorUtil.normalizeTitle("  Fox\t§6  King "));
        // The lone "&" before a space has no code letter after it, so it stays.
        assertEquals("§6Fox & King", ColorUtil.colorize("&6Fox & King"));
        assertEquals("fox king", ColorUtil.titleKey(" &6Fox §lKing "));
        // A second pass must give the same text, including the "&&a" case.
        String once = ColorUtil.toTensuraTitle(" &a&&aNew ");
        assertEquals(once, ColorUtil.toTensuraTitle(once));
        assertEquals("", ColorUtil.toTensuraTitle(null));
        // Only the % is doubled, and the trailing space is kept.
        assertEquals("100%% ", ColorUtil.escapeFormat("100% "));
    }

    @Test
    void expiredTitlesLeaveAndClearTheActiveOne() throws Exception {
        try (StandInRun run = new StandInRun(dir, JobsTest.NO_BRIDGE)) {
            run.run("join Steve");
            UUID steve = Bukkit.getPlayerExact("Steve").getUniqueId();
            TitleManagerApi api = run.services().load(TitleManagerApi.class);
            // The grant lasts 300 ms and is selected at once; the 400 ms sleep outlasts it.
            assertTrue(api.grant(steve, "newbie", 300L, "test") && api.select(steve, "newbie"));
            assertEquals("§aNewbie", api.activeDisplay(steve));
            Thread.sleep(400L);
            assertTrue(run.run("as Steve titles set newbie").contains("You do not own that title."));
            // Changing world refreshes the tab name, which drops the expired title, and the API
            // then reports an empty display.
            assertTrue(run.run("world Steve", "tab Steve").contains("[tab] Steve"));
            assertEquals("", api.activeDisplay(steve));
        }
    }

    @Test
    void permissionIsCheckedOnlineAndHidesTheTitle() throws Exception {
        try (StandInRun run = new StandInRun(dir, JobsTest.NO_BRIDGE)) {
            // The console selects vip for the offline player without a permission check. After he
            // joins, neither tab nor chat shows it until foxtitle.title.vip is granted and the
            // world changes.
            run.run("join Steve", "titles give Steve vip", "quit Steve");
            assertTrue(run.run("titles set Steve vip").contains("已选择称号：§6§lVIP"));
            assertTrue(run.run("join Steve", "tab Steve", "chat Steve hi").contains("[tab] Steve\n[chat] <Steve> hi"));
            assertTrue(run.run("perm Steve foxtitle.title.vip", "world Steve", "tab Steve").contains("[tab] §6§lVIP §7| Steve"));
        }
    }

    @Test
    void languageFallback() throws Exception {
        try (StandInRun run = new StandInRun(dir, JobsTest.NO_BRIDGE, "language.default=auto")) {
            // zh_cn gets only a usage line, and the en_us file is written as EN-US with only the
            // hour wording.
            Files.writeString(run.file("lang/zh_cn.yml").toPath(), "messages:\n  usage: '&e用法'\n");
            Files.writeString(run.file("lang/EN-US.yml").toPath(), "duration:\n  hour: '{value} hours'\n");
            // None of zh_tw, fr_fr or en_gb has a file of its own. Li and Pierre get zh_cn text,
            // and Ann's en_gb uses the EN-US hour wording despite the case and dash.
            run.run("titles reload", "join Li zh_tw", "join Pierre fr_fr", "join Ann en_gb", "titles give Ann newbie 3h30s");
            assertTrue(run.run("as Li titles foo").contains("[Li] §6[狐狸称号] §r§e用法"));
            assertTrue(run.run("as Pierre titles list").contains("[Pierre] §6[狐狸称号] §r§7你还没有称号。"));
            assertTrue(run.run("as Ann titles list").contains("§aNewbie §8(3 hours)"));
        }
    }

    @Test
    void playersFileRoundTrip() throws Exception {
        // players.yml is written before the first start, so the plugin loads it instead of
        // starting empty.
        Path data = dir.resolve("FoxTitle/players.yml");
        Files.createDirectories(data.getParent());
        // The file holds an invalid UUID key and an expired title (expires-at 6), which must be
        // dropped; every other field must survive load and save unchanged.
        String stored = """
                players:
                  not-a-uuid: {}
                  5627dd98-e6be-3c21-b8a8-e92344183641:
                    last-name: Steve
                    active: custom-1
                    pending-external-revokes:
                    - §aOld
                    pending-external-clears:
                    - §aOld
                    titles:
                      custom-1:
                        granted-at: 5
                        expires-at: 0
                        source: Alex
                        custom-display: Fox 狐
                        mirrored-by-plugin: true
                        mirrored-title: Fox 狐
                      gone:
                        granted-at: 5
                        expires-at: 6
                        source: Alex
                """;
        Files.writeString(data, stored);
        try (StandInRun run = new StandInRun(dir, JobsTest.NO_BRIDGE)) {
            assertTrue(run.text().contains("Ignoring invalid player UUID in players.yml: not-a-uuid"));
            assertTrue(run.run("join Steve", "tab Steve").contains("[tab] Fox 狐 §7| Steve"));
        }
        String saved = Files.readString(data);
        // The saved file must hold the player's block, from its UUID down to the gone entry, word
        // for word.
        assertTrue(saved.contains(stored.substring(stored.indexOf("  5627dd98"), stored.indexOf("      gone:"))), saved);
        // Closing saved the file without the expired title and the invalid key.
        assertFalse(saved.contains("gone") || saved.contains("not-a-uuid"));
    }
}
