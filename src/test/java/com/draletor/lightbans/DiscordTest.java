package com.draletor.lightbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordTest {
    @TempDir Path root;
    StandIn s;
    HttpServer webhook;
    final List<String> posts = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        webhook.start();
        s = new StandIn(root);
        s.run("join Steve 10.0.0.5", "join Alex 10.0.0.6");
        point("http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook");
    }

    @AfterEach
    void stop() {
        s.close();
        webhook.stop(0);
    }

    void point(String url) throws Exception {
        s.edit("discord.yml", "webhook-url: \"\"", "webhook-url: \"" + url + "\"");
        s.run("lightbans reload");
    }

    /** Waits for the n-th notice; returns all received. */
    List<String> await(int n) throws InterruptedException {
        for (int i = 0; i < 500 && posts.size() < n; i++) Thread.sleep(20);
        Thread.sleep(300);
        return posts;
    }

    @Test
    void eachActionPostsOneNoticeWithItsPlaceholders() throws Exception {
        s.run("ban Steve spam");
        s.await("[kicked Steve]");
        s.run("tempban Alex 1h grief", "join Bob", "warn Bob loud", "kick Bob afk", "unban Steve sorry");
        List<String> got = await(5);
        assertEquals(5, got.size(), got.toString());
        assertTrue(got.contains("{\"embeds\":[{\"title\":\"Player banned\",\"description\":\"**Player:** Steve\\n**By:** CONSOLE\\n**Reason:** spam\\n**Duration:** Permanent\\n**Case:** #1\",\"color\":15158332}]}"), got.toString());
        assertTrue(got.stream().anyMatch(p -> p.contains("Player temporarily banned") && p.contains("**Duration:** 59m 5")), got.toString());
        assertTrue(got.stream().anyMatch(p -> p.contains("Player kicked") && p.contains("**Player:** Bob\\n**By:** CONSOLE\\n**Reason:** afk")), got.toString());
        assertTrue(got.stream().anyMatch(p -> p.contains("Player warned") && p.contains("**Player:** Bob")), got.toString());
        assertTrue(got.stream().anyMatch(p -> p.contains("Player unbanned") && p.contains("**Reason:** sorry")), got.toString());
    }

    @Test
    void withoutEmbedAPlainMessageIsSent() throws Exception {
        s.edit("discord.yml", "kick:\n", "kick:\n  embed: false\n");
        s.run("lightbans reload", "kick Steve afk");
        assertEquals(List.of("{\"content\":\"Player kicked\\n**Player:** Steve\\n**By:** CONSOLE\\n**Reason:** afk\"}"), await(1));
    }

    @Test
    void disabledOrRemovedSendsNothing() throws Exception {
        s.edit("discord.yml", "enabled: true", "enabled: false");
        s.run("lightbans reload", "kick Steve afk");
        s.await("Kicked Steve");
        s.edit("discord.yml", "enabled: false", "enabled: true");
        s.edit("discord.yml", "warn:\n  title: \"Player warned\"", "other:\n  title: \"Player warned\"");
        s.run("lightbans reload", "warn Alex x", "wait 0.3", "mute Alex y");
        List<String> got = await(1);
        assertEquals(1, got.size(), got.toString());
        assertTrue(got.get(0).contains("Player muted"));
    }

    @Test
    void anUnreachableWebhookIsLoggedAndTheCommandWorks() throws Exception {
        webhook.stop(0);
        s.run("ban Steve spam");
        s.await("[kicked Steve]");
        s.await("[LightBans] WARNING: Could not send Discord webhook");
    }
}
