/*
 * Draws a centred date box that shows either a formatted chat date from setTime or a one-line
 * group notice from setGroupMessage. setGroupMessage turns a group event into a sentence: the
 * media type picks the event, getGroupUserName names the member who acted, and the message content
 * holds the affected member or, for a subject change, the new subject. Names come from
 * ContactDatabase, except the local user, matched against UserConfig.getJid(), who is shown as
 * "You".
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

public class ChatTimeCell extends LinearLayout {

    private TextView textView;
    /**
     * Holds the notice built by the last call; it is reset to null each time, so an unlisted media
     * type leaves the box text as it was.
     */
    private String groupMessage;

    public ChatTimeCell(Context context) {

        super(context);

        setOrientation(VERTICAL);

        //Date Box
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        // Sized in DIP rather than SP, so the text does not follow the system font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        int padding = AndroidUtilities.dp(5.0f);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundResource(R.drawable.datebox);
        addView(textView);
        LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin= padding;
        layoutParams.rightMargin= padding;
        layoutParams.topMargin= AndroidUtilities.dp(5);
        textView.setLayoutParams(layoutParams);
    }

    public void setTime(long time) {
        if(textView != null) {
            textView.setText(CMTimeStamp.getChatDate(time));
        }
    }

    public void setGroupMessage(CMMessage cm){
        try{
            if(cm == null) {
                return;
            }
            // Logs every field at error level before any of them is checked for null.
            Log.e("setGroupMessage", "getGroupUserName  :"+cm.getGroupUserName());
            Log.e("setGroupMessage", "getMessageTo  :"+cm.getMessageTo());
            Log.e("setGroupMessage", "getMessageFrom  :"+cm.getMessageFrom());
            Log.e("setGroupMessage", "getMediaType  :"+cm.getMediaType());
            Log.e("setGroupMessage", "getMessageContent  :"+cm.getMessageContent());

            // A missing sender, media type or acting member ends the call without touching the
            // text.
            if(cm.getMessageFrom() == null ) {
                return;
            }
            if(cm.getMediaType() == null) {
                return;
            }
            if(cm.getGroupUserName() == null) {
                return;
            }
            groupMessage = null;
            // A null content throws on contains and lands in the catch, leaving the text
            // unchanged; content holding the domain name is shortened with StringUtils.parseName.
            String userName = cm.getMessageContent();
            if(userName.contains(UserConfig.getDomainName())) {
                userName = StringUtils.parseName(userName);
            }
            if (cm.getMediaType() == CMMessage.MessageType.gn) {
                // Subject change: the actor's contact name or "You ", then the subject, as in
                // "<name> changed group's subject to Trip.".
                groupMessage = (UserConfig.getJid().equals(cm.getGroupUserName()) ? "You " : ContactDatabase.getInstance().contactName(cm.getGroupUserName())) + " changed group's subject to " + userName + ".";
            } else if(cm.getMediaType() == CMMessage.MessageType.gv) {
                groupMessage = (UserConfig.getJid().equals(cm.getGroupUserName()) ? "You " : ContactDatabase.getInstance().contactName(cm.getGroupUserName())) + " changed group's icon.";
            } else if(cm.getMediaType() == CMMessage.MessageType.md) {
                // Removal: "You" when the user acted, and "removed you." when the user was the one
                // removed.
                String sourceName = (UserConfig.getJid().equals(cm.getGroupUserName()) ? "You" : ContactDatabase.getInstance().contactName(cm.getGroupUserName()));
                if (UserConfig.getJid().equals(userName)) {
                    groupMessage =  sourceName + " removed you.";
                } else {
                    groupMessage =  sourceName + " removed " + ContactDatabase.getInstance().contactName(userName) + ".";
                }
            } else if(cm.getMediaType() == CMMessage.MessageType.na) {
                // Admin change names only the affected member, never the actor.
                if (UserConfig.getJid().equals(userName)) {
                    groupMessage = "You are now an admin.";
                } else {
                    groupMessage = ContactDatabase.getInstance().contactName(userName) + " is now an admin.";
                }
            } else if (cm.getMediaType() == CMMessage.MessageType.ma) {
                // Addition: the actor is "You" or a contact name; the target is "you" or the
                // affected member's contact name.
                String sourceName ;
                if ((UserConfig.getJid().equals(cm.getGroupUserName()))){
                    sourceName = "You";
                    Log.e("@setGroupMessage", "you" + sourceName);
                } else {
                    sourceName = ContactDatabase.getInstance().contactName(cm.getGroupUserName());
                }
                if (UserConfig.getJid().equals(userName) ) {
                    groupMessage =  sourceName + " added you.";
                } else  {
                    groupMessage =  sourceName + " added " + ContactDatabase.getInstance().contactName(userName) + ".";
                }
            } else if(cm.getMediaType() == CMMessage.MessageType.ml || cm.getMediaType() == CMMessage.MessageType.al) {
                if (UserConfig.getJid().equals(userName) ) {
                    groupMessage =  "You left.";
                } else {
                    groupMessage =  ContactDatabase.getInstance().contactName(userName) + " was left group.";
                }
            }
            // The text is replaced only when one of the cases above built a notice.
            if( textView != null ) {
                if ( groupMessage != null ){
                    textView.setText(groupMessage);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
}
