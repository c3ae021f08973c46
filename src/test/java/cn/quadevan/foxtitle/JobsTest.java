/*
 * Runs each command-level feature end to end. Each test starts a fresh server in its own temp
 * folder, types console lines through StandInRun, and checks the printed chat, menu, tab and
 * completion lines or the files written under FoxTitle. In these runs the console answers in zh_cn
 * text, and players joining without a locale get en_us text unless a setting says otherwise. Most
 * tests pass NO_BRIDGE, so only local titles are involved.
 */
package cn.quadevan.foxtitle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.quadevan.foxtitle.api.TitleManagerApi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 to 15, one test each, typed at the stand-in server's console with the guild bridge off.
 */
class JobsTest {
    /**
     * A setting in StandInRun's "path=value" form; the other test classes use it too to turn the
     * guild bridge off.
     */
    static final String NO_BRIDGE = "integrations.tensura-guild.enabled=false";

    @TempDir
    Path dir;

    @Test
    void enableWritesFilesAndRegisters() throws Exception {
        try (StandInRun run = new StandInRun(dir)) {
            // The default config ships three definitions (legend, newbie, vip); the reload test
            // appends a fourth.
            assertTrue(run.text().contains("[FoxTitle] FoxTitle enabled with 3 title definitions."));
            assertTrue(run.file("config.yml").isFile() && run.file("lang/zh_cn.yml").isFile() && run.file("lang/en_us.yml").isFile());
            assertNotNull(run.services().load(TitleManagerApi.class));
            // The bare command needs a player, so the console is refused, with the zh_cn prefix.
            assertTrue(run.run("titles").contains("[console] §6[狐狸称号] §r§c只有玩家可以这样做。"));
        }
    }

    @Test
    void disableRestoresTabSavesAndUnregisters() throws Exception {
        // No try-with-resources here, because the player, the saved file and the services are
        // checked after close stops the server.
        StandInRun run = new StandInRun(dir, NO_BRIDGE);
        run.run("join Steve", "titles give Steve newbie", "as Steve titles set newbie");
        assertEquals("§aNewbie §7| Steve", Bukkit.getPlayerExact("Steve").getPlayerListName());
        run.close();
        // Disabling puts the plain name back in the tab list and saves the active title to
        // players.yml.
        assertEquals("Steve", Bukkit.getPlayerExact("Steve").getPlayerListName());
        assertTrue(Files.readString(run.file("players.yml").toPath()).contains("active: newbie"));
        // The API is unregistered on disable, so the lookup returns null.
        assertNull(run.services().load(TitleManagerApi.class));
    }

    @Test
    void openMenu() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            run.run("join Steve", "join Alex", "op Alex");
            // With no titles, the menu holds a single PAPER marker in slot 22.
            assertTrue(run.run("as Steve titles", "menu Steve").contains("[menu] 22: PAPER §7You have no titles"));
            // Alex is op, so he may open Steve's menu. "1d30s" reads "Expires in 1d" because
            // seconds are not shown next to larger units.
            String menu = run.run("titles give Steve newbie 1d30s", "as Alex titles menu Steve", "menu Alex");
            assertTrue(menu.contains("[menu] 0: OAK_SAPLING §aNewbie | §7Everyone starts here. | §7Expires in 1d | §eClick to select"));
            assertTrue(menu.contains("[menu] 49: BARRIER §cClear title | §7Show no title"));
            // One page of titles needs no page arrows, and the empty-state PAPER item is gone.
            assertFalse(menu.contains("ARROW") || menu.contains("PAPER"));
            // Without op, naming another player's menu is refused.
            assertTrue(run.run("as Steve titles gui Alex").contains("[Steve] §6[FoxTitle] §r§cYou can only open your own titles."));
        }
    }

    @Test
    void useMenu() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            run.run("join Steve");
            // 46 titles fill the 45 title slots 0 to 44 of page 1 and put one on page 2, so the
            // next-page arrow appears in slot 53.
            for (int i = 1; i <= 46; i++) {
                run.run("titles give Steve Title " + i);
            }
            run.run("as Steve titles menu");
            assertTrue(run.run("menu Steve").contains("[menu] 53: ARROW §eNext page | §7Page 2"));
            // Slot 1 holds Title 2 because the menu keeps titles in the order 1 to 46. The click
            // selects it and is cancelled so the item stays put, and the redrawn menu marks it
            // Active.
            String clicked = run.run("click Steve 1", "menu Steve");
            assertTrue(clicked.contains("[Steve] §6[FoxTitle] §r§aTitle selected: Title 2"));
            assertTrue(clicked.contains("[server] click cancelled"));
            assertTrue(clicked.contains("[menu] 1: NAME_TAG Title 2 | §7Custom title | §7Permanent | §aActive"));
            assertTrue(run.run("click Steve 49").contains("Title cleared."));
            assertEquals("Steve", Bukkit.getPlayerExact("Steve").getPlayerListName());
            String second = run.run("click Steve 53", "menu Steve");
            // Page 2 starts again at slot 0 and puts the previous-page arrow in slot 45.
            assertTrue(second.contains("[menu] 0: NAME_TAG Title 46") && second.contains("[menu] 45: ARROW §ePrevious page | §7Page 1"));
            assertTrue(run.run("click Steve 45", "menu Steve").contains("[menu] 44: NAME_TAG Title 45"));
            // Slot 60 is past the last slot 53, yet the click is still cancelled, and so is any
            // drag.
            assertTrue(run.run("click Steve 60", "drag Steve").contains("[server] click cancelled\n[server] drag cancelled"));
        }
    }

    @Test
    void listTitles() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            run.run("join Steve");
            assertTrue(run.run("as Steve titles list").contains("[Steve] §6[FoxTitle] §r§7No titles yet."));
            // 2h30s is listed as "(2h)", and the selected title carries §a[active].
            String list = run.run("titles give Steve newbie", "titles give Steve legend 2h30s", "as Steve titles set newbie", "as Steve titles list");
            assertTrue(list.contains("[Steve] §6[FoxTitle] §r§eTitles:\n"
                    + "[Steve] §6[FoxTitle] §r§7- §aNewbie §8(permanent) §a[active]\n"
                    + "[Steve] §6[FoxTitle] §r§7- §d§oLegend §8(2h)\n"));
            // Listing from the console is refused in zh_cn, and naming another player needs admin
            // rights.
            assertTrue(run.run("titles list").contains("只有玩家可以这样做"));
            assertTrue(run.run("as Steve titles list Alex").contains("Only admins can do that."));
        }
    }

    @Test
    void selectAndClear() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            run.run("join Steve", "titles give Steve newbie", "titles give Steve vip");
            // legend was never given; vip is owned but needs a permission Steve lacks.
            assertTrue(run.run("as Steve titles set legend").contains("You do not own that title."));
            assertTrue(run.run("as Steve titles set vip").contains("You lack the permission for that title."));
            // Ids match regardless of case, and OFF clears the selection.
            assertTrue(run.run("as Steve titles set Newbie").contains("Title selected: §aNewbie"));
            assertTrue(run.run("as Steve titles set OFF").contains("Title cleared."));
            // The console may set a title for a named player, and the tab name changes at once.
            assertTrue(run.run("titles set Steve newbie").contains("[console] §6[狐狸称号] §r§a已选择称号：§aNewbie"));
            assertEquals("§aNewbie §7| Steve", Bukkit.getPlayerExact("Steve").getPlayerListName());
        }
    }

    @Test
    void give() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE, "language.default=en_us")) {
            run.run("join Steve", "join Alex", "op Alex");
            // "Fox King" is not a defined id, so it becomes a custom title and the last word is
            // read as its duration, as the "(1d 2h)" in the list shows.
            String given = run.run("as Alex titles give Steve Fox King 1d2h30s");
            assertTrue(given.contains("[Alex] §6[FoxTitle] §r§aGave Fox King §ato Steve."));
            assertTrue(given.contains("[Steve] §6[FoxTitle] §r§aYou received the title Fox King§a."));
            // Giving to oneself sends no separate "You received" message, and "perm" makes the
            // title permanent.
            assertFalse(run.run("as Alex titles give Alex newbie perm").contains("[Alex] §6[FoxTitle] §r§aYou received"));
            // Here the last word "5x" is refused as a bad duration instead of becoming title text.
            assertTrue(run.run("titles give Steve x 5x").contains("Invalid duration."));
            assertTrue(run.run("titles give Nobody newbie").contains("Player Nobody not found."));
            assertTrue(run.run("as Steve titles give Steve newbie").contains("Only admins can do that."));
            assertTrue(run.run("as Steve titles list").contains("Fox King §8(1d 2h)"));
        }
    }

    @Test
    void revoke() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            run.run("join Steve", "titles give Steve Fox King", "as Steve titles set Fox King");
            // Revoke finds the custom title by its text regardless of case and clears it from the
            // tab name.
            assertTrue(run.run("titles revoke Steve fox king").contains("已收回 Steve 的称号 Fox King"));
            assertEquals("Steve", Bukkit.getPlayerExact("Steve").getPlayerListName());
            assertTrue(run.run("as Steve titles list").contains("No titles yet."));
            // With the title gone, the remove form reports it as unknown.
            assertTrue(run.run("titles remove Steve Fox King").contains("未知称号：Fox King"));
        }
    }

    @Test
    void reload() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            run.run("join Steve");
            assertTrue(run.run("as Steve titles reload").contains("Only admins can do that."));
            // The two-space indent places hero under the definitions section that ends the default
            // file, which the reload count of 4 confirms.
            Files.writeString(run.file("config.yml").toPath(), "\n  hero:\n    display: '&bHero'\n", StandardCharsets.UTF_8,
                    StandardOpenOption.APPEND);
            assertTrue(run.run("titles reload").contains("已重新加载 4 个称号。"));
            assertTrue(run.run("titles give Steve hero").contains("已将 §bHero §a给予 Steve。"));
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            run.run("join Steve", "join Alex");
            // Completions are filtered by the typed prefix and sorted; player names follow "give",
            // and title ids follow the player.
            assertTrue(run.run("complete Steve titles g").contains("[complete] give, gui\n"));
            assertTrue(run.run("complete console titles give ").contains("[complete] Alex, Steve\n"));
            assertTrue(run.run("complete console titles give Steve L").contains("[complete] legend\n"));
            // For "set", all three defined ids are offered, even though Steve owns none of them.
            assertTrue(run.run("complete Steve titles set ").contains("[complete] legend, newbie, vip\n"));
        }
    }

    @Test
    void chatPrefix() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            run.run("join Steve", "titles give Steve 100% Fox", "as Steve titles set 100% Fox");
            // A "%" in both the title and the message must print as a single "%" in the chat line.
            assertTrue(run.run("chat Steve hello 100%").contains("[chat] 100% Fox §7| <Steve> hello 100%"));
        }
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE, "display.chat-prefix=false")) {
            run.run("join Steve");
            assertTrue(run.run("chat Steve hi").contains("[chat] <Steve> hi"));
        }
    }

    @Test
    void tabListName() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            run.run("join Steve", "titles give Steve newbie", "as Steve titles set newbie", "quit Steve", "join Steve");
            assertTrue(run.run("tab Steve").contains("[tab] §aNewbie §7| Steve"));
            run.run("as Steve titles set none");
            assertTrue(run.run("tab Steve").contains("[tab] Steve"));
        }
        // The second run reuses the folder, so Steve still owns newbie. With tab-list off the tab
        // name stays plain, and the quoted separator keeps its spaces in chat.
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE, "display.tab-list=false", "display.separator=' - '")) {
            // Changing world would refresh the tab name, so this proves tab-list=false keeps it
            // plain.
            run.run("join Steve", "as Steve titles set newbie", "world Steve");
            assertTrue(run.run("tab Steve").contains("[tab] Steve"));
            assertTrue(run.run("chat Steve hi").contains("[chat] §aNewbie - <Steve> hi"));
        }
    }

    @Test
    void expiry() throws Exception {
        // Expired titles are checked every second, so the 1s title is gone after "wait 2" and no
        // longer in players.yml.
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE, "storage.expiration-check-seconds=1")) {
            run.run("join Steve", "titles give Steve newbie 1s", "as Steve titles set newbie");
            assertTrue(run.run("tab Steve").contains("[tab] §aNewbie §7| Steve"));
            assertTrue(run.run("wait 2", "tab Steve").contains("[tab] Steve"));
            assertFalse(Files.readString(run.file("players.yml").toPath()).contains("newbie"));
        }
    }

    @Test
    void persistence() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            run.run("join Steve", "titles give Steve newbie", "titles give Steve Fox King 1d30s", "as Steve titles set Fox King");
            // restart stops and starts the server on the same folder, so only what was saved
            // carries over.
            run.restart();
            String after = run.run("join Steve", "tab Steve", "as Steve titles list");
            assertTrue(after.contains("[tab] Fox King §7| Steve"));
            // 1d30s leaves a little under a day after restart, so the list reads "(1d)".
            assertTrue(after.contains("§aNewbie §8(permanent)") && after.contains("Fox King §8(1d) §a[active]"));
        }
    }

    @Test
    void languages() throws Exception {
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE)) {
            // Writing the file replaces the English language file with a single message. After
            // reload that message is used, while keys it lacks, such as "You do not own that
            // title.", still appear.
            Files.writeString(run.file("lang/en_us.yml").toPath(), "messages:\n  no-titles: '&7Nothing here.'\n");
            // Alex joins with the zh_cn client locale, so his replies and the 90m30s wording come
            // in zh_cn.
            String text = run.run("titles reload", "join Steve", "join Alex zh_cn", "as Steve titles list", "as Alex titles list",
                    "as Steve titles set x", "titles give Alex newbie 90m30s", "as Alex titles list");
            assertTrue(text.contains("[Steve] §6[FoxTitle] §r§7Nothing here."));
            assertTrue(text.contains("[Alex] §6[狐狸称号] §r§7你还没有称号。"));
            assertTrue(text.contains("[Steve] §6[FoxTitle] §r§cYou do not own that title."));
            assertTrue(text.contains("§aNewbie §8(1小时 30分)"));
        }
        // The folder, with its edited en_us file, is reused. With use-client-locale off, Bob's
        // zh_cn locale is ignored and the en_us default is used.
        try (StandInRun run = new StandInRun(dir, NO_BRIDGE, "language.default=en_us", "language.use-client-locale=false")) {
            assertTrue(run.run("join Bob zh_cn", "as Bob titles list").contains("[Bob] §6[FoxTitle] §r§7Nothing here."));
        }
    }
}
