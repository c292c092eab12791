package com.draletor.lightbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.OnlinePlayer;

class MenuTest {
    @TempDir Path root;
    StandIn s;

    @BeforeEach
    void start() throws Exception {
        s = new StandIn(root);
        s.run("op Admin", "join Admin 10.0.0.9", "join Steve 10.0.0.5", "join Alex 10.0.0.6", "join Bob 10.0.0.7");
    }

    @AfterEach
    void stop() {
        s.close();
    }

    /** The item lines printed after the n-th menu shown to Admin. */
    List<String> menu(int n) {
        s.await("[menu Admin]", n);
        s.run("wait 0.1");
        int at = -1;
        for (int seen = 0; seen < n; at++) if (s.lines.get(at + 1).startsWith("[menu Admin]")) seen++;
        return s.lines.subList(at + 1, s.lines.size()).stream().takeWhile(l -> l.startsWith("  ")).toList();
    }

    void ban(String... names) {
        for (String name : names) {
            s.run("ban " + name + " grief");
            s.await("[kicked " + name + "]");
        }
    }

    @Test
    void banHistoryPagesThroughActiveBans() throws Exception {
        s.edit("config.yml", "page-size: 8", "page-size: 2");
        s.run("lightbans reload");
        ban("Steve", "Alex", "Bob");
        s.run("as Admin banhistory");
        assertEquals(List.of("  0: Bob |  | grief | CONSOLE |  |  | 3", "  1: Alex |  | grief | CONSOLE |  |  | 2", "  17: Next page"), menu(1));
        s.run("click Admin 17");
        assertEquals(List.of("  0: Steve |  | grief | CONSOLE |  |  | 1", "  9: Previous page"), menu(2));
    }

    @Test
    void muteHistoryListsActiveMutes() {
        s.run("tempmute Alex 1h spam");
        s.await("You were muted");
        s.run("as Admin mutehistory");
        assertEquals(List.of("  0: Alex |  | spam | CONSOLE | 59m 5?s |  | 1"), menu(1).stream().map(l -> l.replaceAll("59m 5\\ds", "59m 5?s")).toList());
    }

    @Test
    void userHistoryListsNewestFirst() {
        s.run("warn Steve first", "wait 0.2", "mute Steve second");
        s.await("You were muted");
        s.run("as Admin userhistory Steve", "as Admin userhistory Nobody");
        List<String> items = menu(1);
        assertTrue(items.get(0).contains("second") && items.get(1).contains("first"), items.toString());
        s.await("[Admin] [LightBans] No player named Nobody has been seen.");
    }

    @Test
    void modOpensBothLists() {
        s.run("as Admin mod");
        assertEquals(List.of("  11: Active bans", "  15: Active mutes"), menu(1));
        s.run("click Admin 11");
        s.await("[menu Admin]", 2);
        s.run("as Admin mod", "click Admin 15");
        s.await("[menu Admin]", 4);
        assertEquals(4, s.matching("[menu Admin]").size());
    }

    @Test
    void aClickOnABanLiftsIt() {
        ban("Steve", "Alex");
        s.run("as Admin banhistory");
        assertEquals(2, menu(1).size());
        s.run("click Admin 1");
        s.await("[Admin] [LightBans] Steve was unbanned by Admin.");
        assertEquals(List.of("  0: Alex |  | grief | CONSOLE |  |  | 2"), menu(2));
        s.run("join Steve 10.0.0.5");
        assertNotNull(s.console.getPlayerExact("Steve"));
    }

    @Test
    void menusAreForPlayersAndKeepTheirItems() {
        s.run("banhistory");
        s.await("[console] Only players can open menus.");
        s.run("warn Steve x");
        s.await("You were warned");
        s.run("as Admin userhistory Steve");
        menu(1);
        s.run("click Admin 0", "drag Admin 0");
        assertNotNull(((OnlinePlayer) s.console.getPlayerExact("Admin")).menu().getItem(0));
    }
}
