package com.quasatec.cooee.component;

import android.app.Activity;

/**
 * The emoji panel under a text field: the EmojiView with its emoji pages (type 0), preset
 * messages (type 1) and voice recorder (type 2). Its Listener also tells whether a backspace
 * removed anything.
 */
public class TempEmojiView extends EmojiView {

    public interface Listener {
        boolean onBackspace();

        void onEmojiSelected(String emoji);

        void onPresetMessageSelected(String message);
    }

    public TempEmojiView(Activity activity) {
        super(activity);
    }

    public void setListener(final Listener listener) {
        super.setListener(listener == null ? null : new EmojiView.Listener() {
            @Override
            public void onEmojiSelected(String emoji) {
                listener.onEmojiSelected(emoji);
            }

            @Override
            public void onBackspace() {
                listener.onBackspace();
            }

            @Override
            public void onPresetMessageSelected(String message) {
                listener.onPresetMessageSelected(message);
            }
        });
    }
}
