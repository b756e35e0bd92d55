/*
 * Builds a fixed-height person row from five stacked children, and every left margin shifts by the
 * padding given to the constructor. setData binds a contact and decodes its stored picture bytes,
 * while setGroupMember binds a group member and hands its avatar to the image loader. Both reset
 * the group mark and the check box on every bind, and setChecked shows the box on demand.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.component.CheckBox;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.packet.LoadGroupMember;

/**
 * A person in a list: avatar, name and a status line, 64dp high. padding (dp) is the room left
 * of the avatar, where the first row of a member list shows the group mark. A check box over the
 * avatar's corner appears in the lists that pick contacts.
 */
public class UserCell extends FrameLayout {

    private ImageView markImageView;
    private CircularImageView avatarImageView;
    private TextView nameTextView;
    private TextView statusTextView;
    private CheckBox checkBox;
    private int statusColor = 0xffa8a8a8;
    private int statusOnlineColor = 0xff3b84c0;

    public UserCell(Context context, int padding) {
        super(context);
        markImageView = new ImageView(context);
        markImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Hidden until setGroupMember passes first, it sits 16dp from the left, inside the room
        // that padding leaves before the avatar.
        markImageView.setVisibility(GONE);
        LayoutParams markParams = new LayoutParams(AndroidUtilities.dp(24), AndroidUtilities.dp(24), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        markParams.leftMargin = AndroidUtilities.dp(16);
        addView(markImageView, markParams);

        avatarImageView = new CircularImageView(context);
        avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams avatarParams = new LayoutParams(AndroidUtilities.dp(48), AndroidUtilities.dp(48), Gravity.LEFT | Gravity.TOP);
        // With padding 0 the 48dp avatar spans 7dp to 55dp across and 8dp to 56dp down, and
        // padding shifts it right.
        avatarParams.leftMargin = AndroidUtilities.dp(7 + padding);
        avatarParams.topMargin = AndroidUtilities.dp(8);
        addView(avatarImageView, avatarParams);

        nameTextView = new TextView(context);
        nameTextView.setTextColor(0xff212121);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        nameTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        nameTextView.setSingleLine(true);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(20), Gravity.LEFT | Gravity.TOP);
        // 68dp leaves 13dp after the avatar's right edge at 55dp, and name and status keep that
        // same gap for any padding.
        nameParams.leftMargin = AndroidUtilities.dp(68 + padding);
        nameParams.rightMargin = AndroidUtilities.dp(16);
        nameParams.topMargin = AndroidUtilities.dp(11.5f);
        addView(nameTextView, nameParams);

        statusTextView = new TextView(context);
        statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        statusTextView.setSingleLine(true);
        statusTextView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(20), Gravity.LEFT | Gravity.TOP);
        statusParams.leftMargin = AndroidUtilities.dp(68 + padding);
        statusParams.rightMargin = AndroidUtilities.dp(16);
        // The 20dp name runs from 11.5dp to 31.5dp down, and the status runs from 34.5dp to
        // 54.5dp.
        statusParams.topMargin = AndroidUtilities.dp(34.5f);
        addView(statusTextView, statusParams);

        checkBox = new CheckBox(context);
        checkBox.setVisibility(GONE);
        LayoutParams checkParams = new LayoutParams(AndroidUtilities.dp(22), AndroidUtilities.dp(22), Gravity.LEFT | Gravity.TOP);
        // At 37dp plus padding across and 38dp down, the 22dp box spans 37dp to 59dp and 38dp to
        // 60dp, which puts it over the avatar's lower right corner.
        checkParams.leftMargin = AndroidUtilities.dp(37 + padding);
        checkParams.topMargin = AndroidUtilities.dp(38);
        addView(checkBox, checkParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(64), MeasureSpec.EXACTLY));
    }

    /**
     * The colours are only stored, so text already shown keeps its colour until the next setData
     * or setGroupMember.
     */
    public void setStatusColors(int color, int onlineColor) {
        statusColor = color;
        statusOnlineColor = onlineColor;
    }

    /**
     * Shows a contact. resId is the picture used when the contact has none; a checkable cell
     * shows the check box. The status line is the contact's status text (its number when it has
     * none), in the online colour for registered contacts.
     */
    public void setData(RosterDetails user, int resId, boolean checkable) {
        markImageView.setVisibility(GONE);
        checkBox.setVisibility(checkable ? VISIBLE : GONE);
        // A null contact blanks both lines and shows the fallback picture, and the status colour
        // stays as it was.
        if (user == null) {
            nameTextView.setText("");
            statusTextView.setText("");
            avatarImageView.setImageResource(resId);
            return;
        }
        // A null or empty name falls back to the jid, and the status line likewise falls back to
        // the jid.
        nameTextView.setText(!TextUtils.isEmpty(user.getName()) ? user.getName() : user.getJid());
        statusTextView.setText(!TextUtils.isEmpty(user.getStatus()) ? user.getStatus() : user.getJid());
        // Boolean.TRUE.equals treats a null registered flag as not registered, so no unboxing
        // error occurs.
        statusTextView.setTextColor(Boolean.TRUE.equals(user.getRegistered()) ? statusOnlineColor : statusColor);
        Bitmap bitmap = null;
        // Null or empty bytes skip decoding, and bytes that BitmapFactory cannot decode give null;
        // both cases fall back to resId.
        if (user.getBytes() != null && user.getBytes().length > 0) {
            bitmap = BitmapFactory.decodeByteArray(user.getBytes(), 0, user.getBytes().length);
        }
        if (bitmap != null) {
            avatarImageView.setImageBitmap(bitmap);
        } else {
            avatarImageView.setImageResource(resId);
        }
    }

    /**
     * Shows a group member (or a group in common): "You" or its name, and "admin" for the owner and
     * admins, else its status.
     * first marks the first member row with the group mark at the left.
     */
    public void setGroupMember(LoadGroupMember.Item item, boolean first) {
        // The mark is hidden on every row but the first, and the check box is always hidden here.
        markImageView.setVisibility(first ? VISIBLE : GONE);
        markImageView.setImageResource(R.drawable.group_icon);
        checkBox.setVisibility(GONE);
        // A null item returns after resetting the mark and the box, leaving name, status and
        // avatar as the last bind set them.
        if (item == null) {
            return;
        }
        String memberJid = item.getMemberJid();
        if (memberJid != null && memberJid.equals(UserConfig.getJid())) {
            nameTextView.setText("You");
        } else {
            // A member without a name of its own is named from the contact database by jid.
            nameTextView.setText(!TextUtils.isEmpty(item.getName()) ? item.getName() : ContactDatabase.getInstance().contactName(memberJid));
        }
        // Roles are compared exactly and case-sensitively, and any other role, or null, shows the
        // member's status.
        boolean admin = "admin".equals(item.getRole()) || "owner".equals(item.getRole());
        statusTextView.setText(admin ? "admin" : item.getStatus());
        statusTextView.setTextColor(admin ? statusOnlineColor : statusColor);
        // Avatar loading is handed to ImageLoader with the jid and R.drawable.avatar, and this
        // method decodes nothing itself.
        ImageLoader.getInstance().loadImage(memberJid, R.drawable.avatar, 1, avatarImageView);
    }

    public void setChecked(boolean checked, boolean animated) {
        // Even a cell bound with checkable false gets a visible box once this runs, and the next
        // bind sets its visibility again.
        if (checkBox.getVisibility() != View.VISIBLE) {
            checkBox.setVisibility(VISIBLE);
        }
        checkBox.setChecked(checked, animated);
    }
}
