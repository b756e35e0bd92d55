package com.quasatec.cooee.ui.emoji;

/**
 * One emoji as the characters that make it up, e.g. "\uD83D\uDE00" for a grinning face.
 */
public class Emojicon {

    private String emoji;

    public static Emojicon fromChars(String chars) {
        Emojicon emojicon = new Emojicon();
        emojicon.emoji = chars;
        return emojicon;
    }

    public String getEmoji() {
        return emoji;
    }
}
