package com.quasatec.cooee.Cells;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.android.AndroidUtilities;

import org.jivesoftware.smack.packet.CMMessage;

/**
 * What the location and contact bubbles share: the message shown, and the row under the bubble
 * with its time and, in groups, its sender.
 */
public class ChatBubbleCell extends LinearLayout {

    protected LinearLayout.LayoutParams timeLayoutParams;
    protected TextView chatTime;
    protected TextView chatGroupUser;
    protected CMMessage cmMessage;

    public ChatBubbleCell(Activity context) {
        super(context);
    }

    /** Adds the time row under the bubble. */
    protected void addTimeRow(Activity context) {
        LinearLayout timeLinearLayout = new LinearLayout(context);
        timeLinearLayout.setOrientation(HORIZONTAL);
        timeLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeLayoutParams.leftMargin = AndroidUtilities.dp(8);
        timeLayoutParams.rightMargin = AndroidUtilities.dp(8);
        addView(timeLinearLayout, timeLayoutParams);

        chatTime = createShadowText(context);
        chatTime.setCompoundDrawablePadding(AndroidUtilities.dp(10));
        timeLinearLayout.addView(chatTime);

        chatGroupUser = createShadowText(context);
        // Limits the shown sender name to 16 characters, as the other chat cells do.
        chatGroupUser.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        chatGroupUser.setPadding(AndroidUtilities.dp(5), 0, 0, 0);
        chatGroupUser.setVisibility(GONE);
        timeLinearLayout.addView(chatGroupUser);
    }

    private TextView createShadowText(Activity context) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        textView.setShadowLayer(5.5f, 1.0f, 2.0f, Color.BLACK);
        return textView;
    }

    public CMMessage getCmMessage() {
        return cmMessage;
    }
}
