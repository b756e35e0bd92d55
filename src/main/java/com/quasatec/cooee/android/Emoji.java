package com.quasatec.cooee.android;

import com.quasatec.cooee.ui.emoji.Emojicon;

import java.util.ArrayList;

/**
 * The emoji panel's pages: 0 the recently used ones (filled from the "emoji" preferences by
 * EmojiView), then faces, nature, objects, places and symbols. Each page is one or more runs of
 * Unicode code points; the system font draws them.
 */
public class Emoji {

    public static Emojicon[][] data = {
            new Emojicon[0],
            pageOf(0x1F600, 0x1F64F),
            pageOf(0x1F330, 0x1F344, 0x1F400, 0x1F43E),
            pageOf(0x1F380, 0x1F393, 0x1F4BB, 0x1F4DA, 0x1F514, 0x1F514),
            pageOf(0x1F680, 0x1F6C5),
            pageOf(0x2764, 0x2764, 0x1F493, 0x1F49F, 0x2648, 0x2653)
    };

    /**
     * ranges holds pairs of first and last code point, both included.
     */
    private static Emojicon[] pageOf(int... ranges) {
        ArrayList<Emojicon> page = new ArrayList<Emojicon>();
        for (int a = 0; a + 1 < ranges.length; a += 2) {
            for (int codePoint = ranges[a]; codePoint <= ranges[a + 1]; codePoint++) {
                page.add(Emojicon.fromChars(new String(Character.toChars(codePoint))));
            }
        }
        return page.toArray(new Emojicon[page.size()]);
    }
}
