/*
 * Fills the side menu header with the user's avatar, name and formatted number from UserConfig.
 * The three views are anchored to the bottom of a fixed 148dp frame and stacked only by their
 * bottom margins. The texts stay empty and the avatar unset until setUser is called.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.PhoneUtils;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.messenger.UserConfig;

/**
 * The head of the side menu: the user's own avatar, name and number on the app colour, 148dp
 * high.
 */
public class DrawerProfileCell extends FrameLayout {

    private CircularImageView avatarImageView;
    private TextView nameTextView;
    private TextView phoneTextView;

    public DrawerProfileCell(Context context) {
        super(context);
        setBackgroundColor(0xff009688);

        avatarImageView = new CircularImageView(context);
        avatarImageView.setScaleType(CircularImageView.ScaleType.CENTER_CROP);
        // A 64dp avatar whose bottom edge sits 67dp above the bottom of the frame, above the name
        // and number lines.
        LayoutParams avatarParams = new LayoutParams(AndroidUtilities.dp(64), AndroidUtilities.dp(64), Gravity.LEFT | Gravity.BOTTOM);
        avatarParams.leftMargin = AndroidUtilities.dp(16);
        avatarParams.bottomMargin = AndroidUtilities.dp(67);
        addView(avatarImageView, avatarParams);

        nameTextView = new TextView(context);
        nameTextView.setTextColor(0xffffffff);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        nameTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
        nameTextView.setSingleLine(true);
        LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
        nameParams.leftMargin = AndroidUtilities.dp(16);
        nameParams.rightMargin = AndroidUtilities.dp(16);
        // The name sits 28dp from the bottom and the phone 9dp; changing a text size or one of
        // these margins means moving the others so the lines don't overlap.
        nameParams.bottomMargin = AndroidUtilities.dp(28);
        addView(nameTextView, nameParams);

        phoneTextView = new TextView(context);
        phoneTextView.setTextColor(0xffc2e5e2);
        phoneTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        phoneTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        phoneTextView.setSingleLine(true);
        LayoutParams phoneParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
        phoneParams.leftMargin = AndroidUtilities.dp(16);
        phoneParams.rightMargin = AndroidUtilities.dp(16);
        phoneParams.bottomMargin = AndroidUtilities.dp(9);
        addView(phoneTextView, phoneParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to 148dp regardless of the parent, which the bottom-anchored
        // margins depend on.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(148), MeasureSpec.EXACTLY));
    }

    /**
     * Reads the name and JID on every call, so calling it again after a profile change refreshes
     * the header.
     */
    public void setUser() {
        String jid = UserConfig.getJid();
        nameTextView.setText(UserConfig.getName());
        // A null JID gives an empty number line; otherwise the JID is passed to
        // PhoneUtils.numberFormat.
        phoneTextView.setText(jid == null ? "" : PhoneUtils.numberFormat(jid));
        // The avatar is looked up by JID, with the default avatar drawable as placeholder.
        ImageLoader.getInstance().loadImage(jid, R.drawable.avatar, 1, avatarImageView);
    }
}
