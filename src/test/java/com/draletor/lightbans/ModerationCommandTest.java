package com.draletor.lightbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationCommandTest {
    @TempDir Path root;
    StandIn s;

    @BeforeEach
    void start() throws Exception {
        s = new StandIn(root);
        s.run("join Steve 10.0.0.5", "join Alex 10.0.0.5", "op Admin", "join Admin 10.0.0.9");
    }

    @AfterEach
    void stop() {
        s.close();
    }

    /** Warns Steve n more times, waiting for each warning to land before the next. */
    void warn(int from, int n) {
        for (int i = from; i < from + n; i++) {
            s.run("warn Steve w" + i);
            s.await("You were warned by CONSOLE. Reason: w" + i);
        }
    }

    @Test
    void banKicksWithTheScreenAndBroadcastsWithHover() {
        s.run("ban Steve spam");
        assertEquals("[kicked Steve] You are permanently banned from this server. / Reason: spam / Banned by: CONSOLE on ",
                s.await("[kicked Steve]").replaceAll("on \\d.*", "on "));
        assertTrue(s.await("[kicked Steve]").endsWith("/ Case: #1"));
        assertEquals("[Alex] [LightBans] Steve was banned by CONSOLE. (hover: Reason: spam / Expires in: Never / Case: #1)", s.await("[Alex]"));
    }

    @Test
    void banReachesAPlayerSeenBeforeAndRefusesAnUnknownName() {
        s.run("quit Alex", "wait 0.2", "ban Alex spam", "ban Nobody spam");
        s.await("[console] Punished offline player Alex.");
        s.await("[console] [LightBans] No player named Nobody has been seen.");
    }

    @Test
    void durationsAreTakenOutOfTheReason() {
        s.run("tempban Steve spam 1d2h again");
        String screen = s.await("[kicked Steve]");
        assertTrue(screen.contains("Reason: spam again") && screen.contains("Expires in: 1d 1h 59m"), screen);
        s.run("tempmute Alex 10m flood");
        assertTrue(s.await("[Alex] [LightBans] You were muted by CONSOLE for 9m 5").contains("s. Reason: flood"));
        s.run("muteip Admin perm loud");
        s.await("[Admin] [LightBans] You were muted by CONSOLE. Reason: loud");
        s.run("ipban Alex 1h");
        assertTrue(s.await("[kicked Alex]").startsWith("[kicked Alex] Your address is banned from this server. / Reason: No Reason"));
    }

    @Test
    void theThirdWarnTurnsIntoAMute() {
        warn(1, 3);
        s.await("[Alex] [LightBans] Steve was muted by LightBans. (hover: Reason: Reached 3 warnings (mute #1) / Expires in: 2h 59m");
        s.await("[Steve] [LightBans] You were muted by LightBans for 2h 59m");
        s.run("check Steve");
        s.await("MUTE [ACTIVE] Reached 3 warnings (mute #1) by LightBans");
        assertTrue(s.matching("WARN [ACTIVE]").isEmpty());
    }

    @Test
    void eachAutomaticMuteDoublesUnlessTheLastIsRecent() throws Exception {
        s.edit("config.yml", "permanent-after-days: 30", "permanent-after-days: 0");
        s.run("lightbans reload");
        warn(1, 6);
        s.await("You were muted by LightBans for 5h 59m");
        s.edit("config.yml", "permanent-after-days: 0", "permanent-after-days: 30");
        s.run("lightbans reload");
        warn(7, 3);
        s.await("[Steve] [LightBans] You were muted by LightBans. Reason: Reached 3 warnings (mute #3)");
    }

    @Test
    void revokesLiftAndBroadcast() {
        s.run("ban Steve x");
        s.await("[kicked Steve]");
        s.run("unban Steve sorry");
        s.await("[console] Revoked 1 punishment(s).");
        s.await("[Alex] [LightBans] Steve was unbanned by CONSOLE. (hover: Reason: sorry)");
        s.run("unmute Steve");
        s.await("[console] No active matching punishments.");
        s.run("warn Alex x");
        s.await("You were warned");
        s.run("unwarn Alex");
        s.await("[Alex] [LightBans] Your warnings were lifted by CONSOLE. Reason: No reason provided");
    }

    @Test
    void historyAndCheckListCases() {
        s.run("mute Steve 1h a");
        s.await("You were muted");
        s.run("warn Steve b");
        s.await("You were warned");
        s.run("history Steve", "history Steve x", "history Nobody");
        s.await("[console] #2 WARN [ACTIVE] b by CONSOLE");
        s.await("[console] #1 MUTE [ACTIVE] a by CONSOLE · 59m");
        s.await("[console] Page must be a number.");
        s.await("No player named Nobody has been seen.");
        s.run("unwarn Steve");
        s.await("Revoked 1");
        s.run("check Steve");
        s.await("[console] Active cases for Steve");
        s.await("[console] #1 MUTE", 2);
        assertEquals(1, s.matching("#2 WARN").size());
    }

    @Test
    void kickNeedsAnOnlinePlayer() {
        s.run("kick Steve afk", "kick Nobody");
        assertEquals("[kicked Steve] You were kicked from this server. / Reason: afk / Kicked by: CONSOLE", s.await("[kicked Steve]"));
        s.await("[Alex] [LightBans] Steve was kicked by CONSOLE. (hover: Reason: afk)");
        s.await("[console] Player must be online.");
    }

    @Test
    void reloadReadsEditedFiles() throws Exception {
        s.edit("messages.yml", "warn-message: \"", "warn-message: \"Edited ");
        s.edit("config.yml", "page-size: 8", "page-size: 1");
        s.run("lightbans reload", "warn Steve one");
        s.await("[console] LightBans configuration reloaded.");
        s.await("[Steve] Edited [LightBans] You were warned");
        s.run("warn Steve two", "history Steve");
        s.await("You were warned", 2);
        s.await("[console] History for Steve");
        s.run("wait 0.3");
        assertEquals(1, s.matching("WARN [ACTIVE]").size());
    }

    @Test
    void altsForAnyoneDupeIpForTheConsoleOnly() {
        s.run("wait 0.3", "as Admin alts Steve", "as Admin dupeip Steve", "dupeip Steve");
        s.await("[Admin] Alts for Steve: Alex");
        s.await("[Admin] For player privacy, /dupeip can only be run from the server console.");
        s.await("[console] Duplicate IP lookup for Steve (10.0.0.5): Alex");
    }

    @Test
    void tabCompletesOnlineNames() {
        s.run("tab console ban St");
        s.await("[tab] Steve");
    }

    @Test
    void aTempbanLapses() {
        s.run("tempban Steve 2s x", "wait 3", "check Steve", "history Steve");
        s.await("[console] #1 BAN [EXPIRED]");
        assertEquals(1, s.matching("#1 BAN").size());
    }

    @Test
    void usageWithoutArgumentsAndPermissionForPlayers() {
        s.run("ban", "as Steve ban Alex");
        s.await("[console] /ban <player> [duration] [reason]");
        s.await("[Steve] You do not have permission");
    }

    @Test
    void casesOutliveARestart() throws Exception {
        s.run("ban Steve x");
        s.await("[kicked Steve]");
        s.run("warn Alex a", "warn Alex b", "mute Alex 1h c");
        s.close();
        s.start();
        s.run("history Steve", "history Alex");
        s.await("[console] #1 BAN [ACTIVE] x by CONSOLE");
        s.await("MUTE [ACTIVE] c by CONSOLE");
    }
}
