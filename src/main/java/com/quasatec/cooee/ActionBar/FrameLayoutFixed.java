package com.quasatec.cooee.ActionBar;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The FrameLayout that the screens and the chat input bar build their rows from.
 */
public class FrameLayoutFixed extends FrameLayout {

    public FrameLayoutFixed(Context context) {
        super(context);
    }
}
