/*
 * Shows one location message as a chat bubble. setLocation binds a message, works out the location
 * text and the map raster from whichever fields hold them, then fills the picture, address, time
 * and sender row. The bound message is kept in cmMessage, which setChatDate and setSelectedVisible
 * read, so neither acts before a bind. Ownership is decided by comparing the sender with the
 * user's own JID, and it picks the text colour, the side and the bubble background. Gravity is
 * written into layout params the views already hold, and requestLayout makes that change take
 * effect.
 */
package com.quasatec.cooee.Cells;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Chat bubble for a shared location: the map picture sent with it (the message's raster) and the
 * address, then the time (with the delivery state of own messages) and, in groups, the sender.
 * The location text is "lat|lng|address"; own messages sit at the right.
 */
public class ChatLocationCell extends ChatBubbleCell {

    /**
     * Holds the map picture and the address; setSelectedVisible swaps its background between the
     * in, out and selected drawables.
     */
    private LinearLayout bubble;
    /**
     * Kept so setLocation can move the bubble left or right for each message without making new
     * params.
     */
    private LinearLayout.LayoutParams bubbleLayoutParams;
    private ImageView mapImageView;
    private TextView addressTextView;

    public ChatLocationCell(Activity context) {
        super(context);
        setOrientation(VERTICAL);

        bubble = new LinearLayout(context);
        bubble.setOrientation(VERTICAL);
        bubble.setBackgroundResource(R.drawable.chat_message_in);
        bubbleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bubbleLayoutParams.leftMargin = AndroidUtilities.dp(10);
        bubbleLayoutParams.rightMargin = AndroidUtilities.dp(10);
        bubbleLayoutParams.topMargin = AndroidUtilities.dp(10);
        addView(bubble, bubbleLayoutParams);

        mapImageView = new ImageView(context);
        mapImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Fixed at 200 by 120 dp, the same size the raster is sampled to in setLocation.
        bubble.addView(mapImageView, new LinearLayout.LayoutParams(AndroidUtilities.dp(200), AndroidUtilities.dp(120)));

        addressTextView = new TextView(context);
        addressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addressTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        // Long addresses stop at two lines with an ellipsis, inside the 200dp width of the map.
        addressTextView.setMaxLines(2);
        addressTextView.setEllipsize(TextUtils.TruncateAt.END);
        addressTextView.setMaxWidth(AndroidUtilities.dp(200));
        LinearLayout.LayoutParams addressLayoutParams = new LinearLayout.LayoutParams(AndroidUtilities.dp(200), LayoutParams.WRAP_CONTENT);
        addressLayoutParams.topMargin = AndroidUtilities.dp(4);
        bubble.addView(addressTextView, addressLayoutParams);

        // Added last, so in this vertical layout the time row sits under the bubble.
        addTimeRow(context);
    }

    public void setLocation(CMMessage message) {
        if (message == null) {
            return;
        }
        // Stored first because setChatDate and setSelectedVisible act only on the bound message.
        cmMessage = message;
        // The location text travels in the location field or, for stored messages, as the content;
        // a content without "|" is the map raster.
        String location = message.getLocation();
        String raster = message.getRaster();
        String content = message.getMessageContent();
        // Example: with location null and content "12.5|77.1|Main St", the content becomes the
        // location and the raster stays as given. With a location already holding "|", a content
        // with no "|" becomes the raster when none was set. Because of the else-if, the content
        // fills at most one of the two.
        if ((location == null || !location.contains("|")) && content != null && content.contains("|")) {
            location = content;
        } else if (raster == null && content != null && !content.contains("|")) {
            raster = content;
        }
        addressTextView.setText(addressOf(location));

        // Stays null when the raster is empty, is not valid Base64 (decode throws
        // IllegalArgumentException) or yields no bitmap; the place icon is then shown instead.
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(raster)) {
            try {
                byte[] bytes = Base64.decode(raster, Base64.DEFAULT);
                bitmap = ImageLoader.decodeSampledBitmapFromBytes(bytes, AndroidUtilities.dp(200), AndroidUtilities.dp(120));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) {
            mapImageView.setImageBitmap(bitmap);
        } else {
            mapImageView.setImageResource(R.drawable.ic_abd_place);
        }

        // Each bind resets every view it touches, because a cell can be reused for another
        // message; the sender row stays hidden unless a group message turns it on.
        chatTime.setText(CMTimeStamp.getTime(message.getMessageTime()));
        chatGroupUser.setVisibility(GONE);
        boolean own = message.getMessageFrom() != null && message.getMessageFrom().equals(UserConfig.getJid());
        addressTextView.setTextColor(own ? Color.WHITE : Color.BLACK);
        bubbleLayoutParams.gravity = own ? Gravity.RIGHT : Gravity.LEFT;
        timeLayoutParams.gravity = own ? Gravity.RIGHT : Gravity.LEFT;
        // For own messages the status icon is set through setChatDate, whose id check passes
        // because cmMessage is this message.
        if (own) {
            setChatDate(message.getMessageID(), message.getMessageStatus());
        } else {
            // Incoming messages carry no status icon, so any icon left from an earlier bind is
            // cleared.
            chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // A sender JID that isindivisualJid rejects marks a group chat, so the member's
            // contact name is shown.
            if (message.getMessageFrom() != null && !StringUtils.isindivisualJid(message.getMessageFrom())) {
                chatGroupUser.setText(ContactDatabase.getInstance().contactName(message.getGroupUserName()));
                chatGroupUser.setVisibility(VISIBLE);
            }
        }
        // Picks the bubble background, which also depends on ownership.
        setSelectedVisible(message.isRowSelected());
        // Needed because the gravity fields were changed in place on params the views already use.
        requestLayout();
    }

    /**
     * The address part of "lat|lng|address", or "lat, lng" when there is none.
     */
    private static String addressOf(String location) {
        // With no location text at all, the fixed label is shown.
        if (location == null) {
            return "Location";
        }
        // The limit of 3 keeps any further "|" inside the address, so "1|2|a|b" gives "a|b".
        // "12.5|77.1|Main St" gives "Main St", and "12.5|77.1|" or "12.5|77.1|null" gives "12.5,
        // 77.1". A text with no "|" is returned as it is.
        String[] parts = location.split("\\|", 3);
        if (parts.length == 3 && !TextUtils.isEmpty(parts[2]) && !parts[2].equals("null")) {
            return parts[2];
        }
        return parts.length >= 2 ? parts[0] + ", " + parts[1] : location;
    }

    /**
     * For the bound message only: "0" sending, "1" sent, "2" delivered, "3" no mark.
     */
    public void setChatDate(String messageId, String status) {
        // Updates for any other message id are ignored, so a status that arrives for a message
        // this cell no longer shows leaves it alone.
        if (cmMessage == null || status == null || messageId == null || !messageId.equals(cmMessage.getMessageID())) {
            return;
        }
        // Written back into the bound message, so a later bind of the same object shows the new
        // state.
        cmMessage.setMessageStatus(status);
        // Any other status value keeps the icon already shown.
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
        // With no bound message or no sender, the background is left as it was.
        if (cmMessage == null || cmMessage.getMessageFrom() == null) {
            return;
        }
        // A selected row uses the selected drawables and an unselected one the plain in and out
        // bubbles, each chosen by side.
        boolean own = cmMessage.getMessageFrom().equals(UserConfig.getJid());
        if (selected) {
            bubble.setBackgroundResource(own ? R.drawable.message_out_selected : R.drawable.message_in_selected);
        } else {
            bubble.setBackgroundResource(own ? R.drawable.chat_message_out : R.drawable.chat_message_in);
        }
    }
}
