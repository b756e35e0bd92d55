/*
 * Shows one shared contact card as a chat bubble. setContactInfo binds a message, fills in a
 * missing number from the stored media row, then sets the name, the formatted number, the time and
 * the sender row. The bound message stays in cmMessage, which updateMessageState and
 * setSelectedVisible read, so neither acts before a bind. Ownership, decided by comparing the
 * sender with the user's own JID, picks the text colours, the side and the bubble background.
 * Gravity changes go into params already attached to the views, and requestLayout applies them.
 */
package com.quasatec.cooee.Cells;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.PhoneUtils;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Chat bubble for a shared contact card: an avatar, the contact's name and number, then the time
 * (with the delivery state of own messages) and, in groups, the sender. Own messages sit at the
 * right.
 */
public class ContactCell extends ChatBubbleCell {

    /**
     * A horizontal row of the avatar and the texts; setSelectedVisible swaps its background.
     */
    private LinearLayout bubble;
    /**
     * Reused on each bind to move the bubble to the sender's side.
     */
    private LinearLayout.LayoutParams bubbleLayoutParams;
    private TextView nameTextView;
    private TextView numberTextView;

    public ContactCell(Activity context) {
        super(context);
        setOrientation(VERTICAL);

        bubble = new LinearLayout(context);
        bubble.setOrientation(HORIZONTAL);
        bubble.setGravity(Gravity.CENTER_VERTICAL);
        bubble.setBackgroundResource(R.drawable.chat_message_in);
        bubbleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bubbleLayoutParams.leftMargin = AndroidUtilities.dp(10);
        bubbleLayoutParams.rightMargin = AndroidUtilities.dp(10);
        bubbleLayoutParams.topMargin = AndroidUtilities.dp(10);
        addView(bubble, bubbleLayoutParams);

        ImageView avatar = new ImageView(context);
        avatar.setImageResource(R.drawable.avatar);
        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The avatar is a fixed drawable, and no bind changes it.
        bubble.addView(avatar, new LinearLayout.LayoutParams(AndroidUtilities.dp(42), AndroidUtilities.dp(42)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        LinearLayout.LayoutParams textsLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textsLayoutParams.leftMargin = AndroidUtilities.dp(10);
        textsLayoutParams.rightMargin = AndroidUtilities.dp(6);
        bubble.addView(texts, textsLayoutParams);

        nameTextView = new TextView(context);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        nameTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
        nameTextView.setSingleLine(true);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        // Long names end in an ellipsis within 200dp.
        nameTextView.setMaxWidth(AndroidUtilities.dp(200));
        texts.addView(nameTextView);

        numberTextView = new TextView(context);
        numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        numberTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        numberTextView.setSingleLine(true);
        texts.addView(numberTextView);

        // Added after the bubble, so the time row sits below it.
        addTimeRow(context);
    }

    public void setContactInfo(CMMessage message) {
        if (message == null) {
            return;
        }
        // Kept first so that updateMessageState and setSelectedVisible, called below, act on this
        // message.
        cmMessage = message;
        // A card read back from the chat table has its number only in the media row.
        if (message.getMediaLocalURL() == null && message.getMessageID() != null) {
            CMMessage stored = MessageDatabase.getInstance().getSingleMediaRow(message.getMessageID());
            if (stored != null) {
                message.setMediaLocalURL(stored.getMediaLocalURL());
            }
        }
        // Each field falls back: the name to the message content, the number to the media URL. For
        // example, an empty contact name with content "Ann" shows "Ann". A null result shows as
        // empty text instead of going through the number formatter.
        String name = !TextUtils.isEmpty(message.getContactName()) ? message.getContactName() : message.getMessageContent();
        String number = !TextUtils.isEmpty(message.getMobileNumbers()) ? message.getMobileNumbers() : message.getMediaLocalURL();
        nameTextView.setText(name == null ? "" : name);
        numberTextView.setText(number == null ? "" : PhoneUtils.numberFormat(number));
        // Every view is reset on each bind because cells are reused; the sender row stays hidden
        // unless a group message shows it.
        chatTime.setText(CMTimeStamp.getTime(message.getMessageTime()));
        chatGroupUser.setVisibility(GONE);
        boolean own = message.getMessageFrom() != null && message.getMessageFrom().equals(UserConfig.getJid());
        nameTextView.setTextColor(own ? Color.WHITE : Color.BLACK);
        numberTextView.setTextColor(own ? 0xffe0f2f1 : 0xff757575);
        bubbleLayoutParams.gravity = own ? Gravity.RIGHT : Gravity.LEFT;
        timeLayoutParams.gravity = own ? Gravity.RIGHT : Gravity.LEFT;
        // For own messages the status icon comes from updateMessageState, whose id check passes
        // because cmMessage is this message.
        if (own) {
            updateMessageState(message.getMessageID(), message.getMessageStatus());
        } else {
            // Incoming cards show no status, so a leftover icon from a reused cell is cleared.
            chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // A sender that isindivisualJid rejects is treated as a group, and the member's
            // contact name is shown under the bubble.
            if (message.getMessageFrom() != null && !StringUtils.isindivisualJid(message.getMessageFrom())) {
                chatGroupUser.setText(ContactDatabase.getInstance().contactName(message.getGroupUserName()));
                chatGroupUser.setVisibility(VISIBLE);
            }
        }
        setSelectedVisible(message.isRowSelected());
        // Needed because the gravity values were changed on params already in use.
        requestLayout();
    }

    /**
     * For the bound message only: "0" sending, "1" sent, "2" delivered, "3" no mark.
     */
    public void updateMessageState(String messageId, String status) {
        // Updates for any other id are dropped, so a late status for a message this cell no longer
        // shows has no effect.
        if (cmMessage == null || status == null || messageId == null || !messageId.equals(cmMessage.getMessageID())) {
            return;
        }
        // Stored on the bound message so that a later bind of the same object shows it.
        cmMessage.setMessageStatus(status);
        // Unknown status values leave the current icon in place.
        if (status.equals("0")) {
            chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sending, 0);
        } else if (status.equals("1")) {
            chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sent, 0);
        } else if (status.equals("2")) {
            chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_delivered, 0);
        } else if (status.equals("3")) {
            chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public void setSelectedVisible(boolean selected) {
        // Without a bound message or a sender, the background stays as it was.
        if (cmMessage == null || cmMessage.getMessageFrom() == null) {
            return;
        }
        boolean own = cmMessage.getMessageFrom().equals(UserConfig.getJid());
        if (selected) {
            bubble.setBackgroundResource(own ? R.drawable.message_out_selected : R.drawable.message_in_selected);
        } else {
            bubble.setBackgroundResource(own ? R.drawable.chat_message_out : R.drawable.chat_message_in);
        }
    }
}
