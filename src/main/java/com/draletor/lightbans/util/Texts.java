package com.draletor.lightbans.util;

/** Text helpers for configurable messages. */
public final class Texts {
    private Texts() {}

    /** Turns {@code &} formatting codes (colours 0-9 and a-f, formats k-o, reset r) into {@code §} codes. */
    public static String color(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }
}
