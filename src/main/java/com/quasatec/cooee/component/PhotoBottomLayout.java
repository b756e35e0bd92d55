package com.quasatec.cooee.component;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;

/**
 * The bottom bar of the photo viewers: a Cancel button on the left and a Send button on the
 * right, each half of the width once the caller sets a weight sum of 2.
 */
public class PhotoBottomLayout extends LinearLayout {

    public TextView cancelButton;
    public TextView sendButton;

    public PhotoBottomLayout(Activity activity) {
        super(activity);
        setOrientation(HORIZONTAL);
        setBackgroundColor(0xff333333);

        cancelButton = createButton(activity, "CANCEL");
        addView(cancelButton, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));

        sendButton = createButton(activity, "SEND");
        addView(sendButton, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

    private TextView createButton(Activity activity, String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextColor(0xffffffff);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"), Typeface.NORMAL);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.bar_selector_style);
        button.setClickable(true);
        return button;
    }
}
