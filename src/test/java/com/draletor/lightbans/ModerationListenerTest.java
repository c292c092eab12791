package com.draletor.lightbans;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationListenerTest {
    @TempDir Path root;
    StandIn s;

    @BeforeEach
    void start() throws Exception {
        s = new StandIn(root);
        s.run("join Steve 10.0.0.5", "join Alex 10.0.0.5", "join Bob 10.0.0.7");
    }

    @AfterEach
    void stop() {
        s.close();
    }

    @Test
    void aBannedPlayerIsRefusedUntilUnbanned() {
        s.run("ban Steve cheating");
        // Waits for the kick so that the rejoin below comes after the ban has been applied.
        s.await("[kicked Steve]");
        s.run("join Steve 10.0.0.5");
        // await returns the whole first matching line, so startsWith checks the refusal screen
        // together with the ban reason.
        assertTrue(s.await("[refused Steve]").startsWith("[refused Steve] You are permanently banned from this server. / Reason: cheating"));
        s.run("unban Steve");
        s.await("Revoked 1");
        s.run("join Steve 10.0.0.5");
        assertNotNull(s.console.getPlayerExact("Steve"));
    }

    @Test
    void anIpBanRefusesOthersOnTheAddress() {
        s.run("ipban Steve");
        s.await("[kicked Steve]");
        // Alex and Bob were already online, so they leave and rejoin to pass the login check
        // again. Only Alex, on Steve's address, is refused.
        s.run("quit Alex", "quit Bob", "join Alex 10.0.0.5", "join Bob 10.0.0.7");
        assertTrue(s.await("[refused Alex]").startsWith("[refused Alex] Your address is banned from this server."));
        assertNotNull(s.console.getPlayerExact("Bob"));
    }

    @Test
    void aLapsedTempbanLetsThePlayerIn() {
        s.run("tempban Steve 2s x");
        s.await("[kicked Steve]");
        // The ban lasts 2s and the rejoin follows "wait 3", so the ban has lapsed by then.
        s.run("wait 3", "join Steve 10.0.0.5");
        assertNotNull(s.console.getPlayerExact("Steve"));
    }

    @Test
    void mutesAndIpMutesBlockChat() {
        s.run("mute Steve spam");
        s.await("You were muted");
        s.run("chat Steve hi", "chat Bob hello");
        s.await("[Steve] [LightBans] You are muted. Reason: spam Expires in: Never");
        s.await("[chat] <Bob> hello");
        s.run("muteip Alex");
        s.await("Alex was IP muted");
        s.run("unmute Steve");
        s.await("Revoked 1");
        s.run("chat Steve again", "chat Bob still here");
        // Steve is still blocked after the unmute, now by the IP mute on Alex, who shares his
        // address; that mute was given no reason.
        s.await("[Steve] [LightBans] You are muted. Reason: No Reason");
        s.await("[chat] <Bob> still here");
        assertTrue(s.matching("[chat] <Steve>").isEmpty());
    }

    @Test
    void aMutedPlayerIsToldOnJoining() {
        s.run("mute Steve 1h spam");
        s.await("You were muted", 1);
        s.run("quit Steve", "join Steve 10.0.0.5");
        // The second such line comes on joining. The 1h mute shows as 59m because some seconds
        // have already passed.
        s.await("[Steve] [LightBans] You were muted by CONSOLE for 59m", 2);
    }

    @Test
    void aPlayerWhoJoinedOnceIsKnown() {
        s.run("quit Bob", "wait 0.2", "alts Steve", "history Bob");
        s.await("[console] Alts for Steve: Alex");
        s.await("[console] History for Bob");
        s.await("[console] No cases on this page.");
        assertNull(s.console.getPlayerExact("Bob"));
    }
}
