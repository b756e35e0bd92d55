package com.quasatec.cooee.component;

import android.content.Context;
import android.widget.EditText;

import com.quasatec.cooee.ui.emoji.EmojiconHandler;

/**
 * An EditText that keeps the emoji of its text, typed or inserted, at the emoji size once one is
 * set.
 */
public class EmojiEditText extends EditText {

    private int emojiconSize;

    public EmojiEditText(Context context) {
        super(context);
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        if (getText() != null) {
            EmojiconHandler.addEmojis(getContext(), getText(), emojiconSize);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only spans change here, not the text, so no further text change follows.
        if (emojiconSize > 0 && getText() != null) {
            EmojiconHandler.addEmojis(getContext(), getText(), emojiconSize);
        }
    }
}
