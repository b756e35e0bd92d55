package com.quasatec.cooee.component;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quasatec.cooee.ui.emoji.EmojiconHandler;

/**
 * A TextView that shows the emoji of its text at the emoji size (by default the text size).
 */
public class EmojiTextView extends TextView {

    private int emojiconSize;

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor calls this before emojiconSize is set; the text size is used then.
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            EmojiconHandler.addEmojis(getContext(), builder, emojiconSize > 0 ? emojiconSize : (int) getTextSize());
            text = builder;
        }
        super.setText(text, type);
    }
}
