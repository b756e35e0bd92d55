/*
 * A lazily built TempEmojiView is kept in step with the soft keyboard through the size reports of
 * the SizeNotifierFrameLayout. showPopup sets the panel's visibility and emojiPadding, the space
 * getEmojiPadding reports, then asks the layout to re-measure. onSizeChanged records keyboard
 * heights, tracks whether the keyboard is open, closes the panel when the keyboard appears and
 * ends the retries of openKeyboardInternal. The panel always takes the last height recorded for
 * the current orientation.
 */
package com.quasatec.cooee.component;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.ui.emoji.EmojiconHandler;

/**
 * The emoji panel of a text field outside the chat (status, names, preset messages). It sits at
 * the bottom of the screen's SizeNotifierFrameLayout and opens the panel under itself in place
 * of the keyboard, keeping the panel as high as the keyboard last was (the heights are kept in
 * the "emoji" preferences, as the chat input bar does). Emoji picked on the panel go into the
 * field at the cursor.
 */
public class EmojiDialog extends FrameLayout implements SizeNotifierFrameLayout.SizeNotifierFrameLayoutDelegate {

    private Activity parentActivity;
    private SizeNotifierFrameLayout sizeNotifierLayout;
    private EmojiEditText messageEditText;
    private TempEmojiView emojiView;
    /**
     * Soft-keyboard heights in pixels for portrait and landscape; they default to dp(200) until a
     * real keyboard reports its height.
     */
    private int keyboardHeight;
    private int keyboardHeightLand;
    /**
     * True while the last size report had a height above 0.
     */
    private boolean keyboardVisible;
    /**
     * The space reserved under the content; 0 means none.
     */
    private int emojiPadding;
    /**
     * The last reported height and orientation, used to skip repeated reports.
     */
    private int lastSizeChangeValue1;
    private boolean lastSizeChangeValue2;
    /**
     * Set by openKeyboardInternal until the keyboard is seen open.
     */
    private boolean waitingForKeyboardOpen;
    private Runnable openKeyboardRunnable;

    public EmojiDialog(Activity activity, SizeNotifierFrameLayout sizeNotifierLayout, EmojiEditText messageEditText) {
        super(activity);
        this.parentActivity = activity;
        this.sizeNotifierLayout = sizeNotifierLayout;
        this.messageEditText = messageEditText;
        // Registering as delegate routes the layout's keyboard-height reports to onSizeChanged.
        sizeNotifierLayout.setDelegate(this);
        SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("emoji", 0);
        keyboardHeight = preferences.getInt("kbd_height", AndroidUtilities.dp(200));
        keyboardHeightLand = preferences.getInt("kbd_height_land3", AndroidUtilities.dp(200));
        // Retries showing the keyboard every 100 ms until onSizeChanged reports it open.
        openKeyboardRunnable = new Runnable() {
            @Override
            public void run() {
                if (waitingForKeyboardOpen && !keyboardVisible && !AndroidUtilities.usingHardwareInput) {
                    EmojiDialog.this.messageEditText.requestFocus();
                    AndroidUtilities.showKeyboard(EmojiDialog.this.messageEditText);
                    // Cancelling before reposting keeps at most one pending copy of the retry.
                    AndroidUtilities.cancelRunOnUIThread(openKeyboardRunnable);
                    AndroidUtilities.runOnUIThread(openKeyboardRunnable, 100);
                }
            }
        };
    }

    private void createEmojiView() {
        // Created on the first showPopup(1) and added to the size-notifier layout rather than to
        // this view.
        emojiView = new TempEmojiView(parentActivity);
        emojiView.setVisibility(GONE);
        emojiView.setListener(new TempEmojiView.Listener() {
            @Override
            public void onEmojiSelected(String emoji) {
                // getSelectionEnd is -1 when the field has no cursor, so the emoji then goes at
                // the start.
                int selectionEnd = Math.max(messageEditText.getSelectionEnd(), 0);
                SpannableStringBuilder builder = new SpannableStringBuilder(emoji);
                // Replaces the emoji text in builder with image spans 24 dp high before insertion.
                EmojiconHandler.addEmojis(parentActivity, builder, AndroidUtilities.dp(24));
                messageEditText.getText().insert(selectionEnd, builder);
                // Clamped so the cursor can't move past the end of the field.
                int position = Math.min(selectionEnd + builder.length(), messageEditText.length());
                messageEditText.setSelection(position, position);
            }

            @Override
            public boolean onBackspace() {
                // false tells the panel that nothing was deleted.
                if (messageEditText.length() == 0) {
                    return false;
                }
                // A DEL key event lets the field delete as the keyboard would, including a whole
                // emoji span.
                messageEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                return true;
            }

            @Override
            public void onPresetMessageSelected(String message) {
                if (message != null) {
                    messageEditText.setText(message);
                    messageEditText.setSelection(messageEditText.length());
                }
            }
        });
        sizeNotifierLayout.addView(emojiView);
    }

    public void showPopup(int popup, int contentType) {
        showPopup(popup, contentType, 0);
    }

    /**
     * popup 1 opens the panel (emojiType as EmojiView.setType) and reserves its height; 0 closes it
     * and frees the space; any other value closes it but keeps the space until the keyboard that
     * replaces it has opened.
     */
    public void showPopup(int popup, int contentType, int emojiType) {
        if (popup == 1) {
            if (emojiView == null) {
                createEmojiView();
            }
            emojiView.setType(emojiType);
            emojiView.setVisibility(VISIBLE);
            // The landscape height is used when the screen is wider than it is tall.
            int height = AndroidUtilities.displaySize.x > AndroidUtilities.displaySize.y ? keyboardHeightLand : keyboardHeight;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) emojiView.getLayoutParams();
            layoutParams.width = AndroidUtilities.displaySize.x;
            layoutParams.height = height;
            emojiView.setLayoutParams(layoutParams);
            AndroidUtilities.hideKeyboard(messageEditText);
            // Reserving the keyboard's height keeps the content from jumping when the panel
            // replaces the keyboard.
            emojiPadding = height;
        } else {
            if (emojiView != null) {
                emojiView.setVisibility(GONE);
            }
            if (popup == 0) {
                emojiPadding = 0;
            }
        }
        sizeNotifierLayout.requestLayout();
    }

    public void hidePopup(boolean animated) {
        if (isPopupShowing()) {
            showPopup(0, 0);
        }
    }

    public boolean isPopupShowing() {
        return emojiView != null && emojiView.getVisibility() == VISIBLE;
    }

    public boolean isPopupView(View view) {
        return view == emojiView;
    }

    public int getEmojiPadding() {
        return emojiPadding;
    }

    public void openKeyboardInternal() {
        // A hardware keyboard brings no soft keyboard, so the space is freed (0). Otherwise 2
        // keeps it until the soft keyboard opens.
        showPopup(AndroidUtilities.usingHardwareInput ? 0 : 2, 0);
        messageEditText.requestFocus();
        AndroidUtilities.showKeyboard(messageEditText);
        if (!AndroidUtilities.usingHardwareInput && !keyboardVisible) {
            waitingForKeyboardOpen = true;
            AndroidUtilities.cancelRunOnUIThread(openKeyboardRunnable);
            AndroidUtilities.runOnUIThread(openKeyboardRunnable, 100);
        }
    }

    @Override
    public void onSizeChanged(int height, boolean landscape) {
        // Heights of dp(50) or less are not stored, and a height is only stored once a report has
        // already shown the keyboard open. This check runs before the repeat check, so repeated
        // reports still refresh the stored height; commit writes synchronously.
        if (height > AndroidUtilities.dp(50) && keyboardVisible) {
            if (landscape) {
                keyboardHeightLand = height;
                ApplicationLoader.applicationContext.getSharedPreferences("emoji", 0).edit().putInt("kbd_height_land3", keyboardHeightLand).commit();
            } else {
                keyboardHeight = height;
                ApplicationLoader.applicationContext.getSharedPreferences("emoji", 0).edit().putInt("kbd_height", keyboardHeight).commit();
            }
        }
        // Identical consecutive reports change nothing else.
        if (lastSizeChangeValue1 == height && lastSizeChangeValue2 == landscape) {
            return;
        }
        lastSizeChangeValue1 = height;
        lastSizeChangeValue2 = landscape;
        boolean wasKeyboardVisible = keyboardVisible;
        keyboardVisible = height > 0;
        // A keyboard appearing closes the panel and frees its reserved space.
        if (keyboardVisible && isPopupShowing()) {
            showPopup(0, 0);
        }
        // The space kept while the keyboard was opening is freed once it has closed again.
        if (emojiPadding != 0 && !keyboardVisible && keyboardVisible != wasKeyboardVisible && !isPopupShowing()) {
            emojiPadding = 0;
            sizeNotifierLayout.requestLayout();
        }
        // The keyboard is open, so the retry loop of openKeyboardInternal stops.
        if (keyboardVisible && waitingForKeyboardOpen) {
            waitingForKeyboardOpen = false;
            AndroidUtilities.cancelRunOnUIThread(openKeyboardRunnable);
        }
    }
}
