package com.quasatec.cooee.ui.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

/**
 * Sizes the emoji in a text: every pictograph (a symbol character from U+2190 on, such as the
 * ones of the emoji panel) gets an AbsoluteSizeSpan of the given pixel size. Other characters
 * keep the size of the view that shows them.
 */
public class EmojiconHandler {

    public static void addEmojis(Context context, Spannable text, int emojiSize) {
        if (text == null || emojiSize <= 0) {
            return;
        }
        // Spans left from an earlier pass are removed, so a text sized twice keeps one span per
        // emoji.
        AbsoluteSizeSpan[] oldSpans = text.getSpans(0, text.length(), AbsoluteSizeSpan.class);
        for (AbsoluteSizeSpan span : oldSpans) {
            if (span instanceof EmojiSizeSpan) {
                text.removeSpan(span);
            }
        }
        int index = 0;
        while (index < text.length()) {
            int codePoint = Character.codePointAt(text, index);
            int length = Character.charCount(codePoint);
            if (isEmoji(codePoint)) {
                text.setSpan(new EmojiSizeSpan(emojiSize), index, index + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            index += length;
        }
    }

    private static boolean isEmoji(int codePoint) {
        return codePoint >= 0x2190 && Character.getType(codePoint) == Character.OTHER_SYMBOL;
    }

    private static class EmojiSizeSpan extends AbsoluteSizeSpan {
        EmojiSizeSpan(int size) {
            super(size);
        }
    }
}
