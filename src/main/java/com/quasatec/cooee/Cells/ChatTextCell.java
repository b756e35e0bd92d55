/*
 * Builds one chat-bubble row: a message text view above a horizontal strip that holds the time
 * and, for incoming group messages, the sender's contact name. setCmMessage is the entry point. It
 * stores the message and styles the bubble as outgoing or incoming by comparing the sender with
 * UserConfig's JID. It then draws the delivery-status icon through setChatDate, picks the
 * background through setSelectedVisible, and runs the text through setFontStyle so text between
 * asterisks shows bold with the asterisks removed. setChatDate, updateMessageState and
 * setSelectedVisible all read the stored message and return early until setCmMessage has stored
 * one.
 */
package com.quasatec.cooee.Cells;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.component.EmojiTextView;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

public class ChatTextCell extends LinearLayout {

    public EmojiTextView chatMessage;
    private TextView chatTime;
    private TextView chatGroupUser;
    /**
     * Layout parameters of the inner content column, kept so setCmMessage can set its gravity to
     * right for the user's own messages and to left for all others.
     */
    private LinearLayout.LayoutParams localLinearLayout;
    private boolean isLongClick = false;
    private CMMessage cmMessage;
    private int mFormatCounter;

    /**
     * Returns false whatever the children are, so any caller asking this row whether it has
     * focusable content is told it has none.
     */
    @Override
    public boolean hasFocusable() {
        return false;
    }

    public ChatTextCell(final Activity context) {
        super(context);
        setOrientation(VERTICAL);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        addView(content);
        // The cast holds because adding a child to a LinearLayout gives it default
        // LinearLayout.LayoutParams; reading them only works after addView, which is why each view
        // below is added before its params are fetched.
        this.localLinearLayout = (LinearLayout.LayoutParams) content.getLayoutParams();
        this.localLinearLayout.width = LinearLayout.LayoutParams.MATCH_PARENT;
        this.localLinearLayout.height = LinearLayout.LayoutParams.MATCH_PARENT;
        this.localLinearLayout.leftMargin = AndroidUtilities.dp(10);
        this.localLinearLayout.rightMargin = AndroidUtilities.dp(10);
        content.setLayoutParams(this.localLinearLayout);

        //Chat Text
        chatMessage = new EmojiTextView(getContext());
        // The font size is read from UserConfig.chatFontSize once, at construction, so a later
        // change to it only reaches cells built afterwards.
        chatMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, UserConfig.chatFontSize);
        chatMessage.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Light.ttf"));
        chatMessage.setTextColor(0xff212121);
        chatMessage.setPadding(AndroidUtilities.dp(5f), AndroidUtilities.dp(5f), AndroidUtilities.dp(5f), AndroidUtilities.dp(5f));
        // Default width cap of 310dp; the tablet check below runs later and replaces it with
        // 520dp.
        chatMessage.setMaxWidth(AndroidUtilities.dp(310));
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into links; the link colour is chosen per direction in setCmMessage.
        chatMessage.setAutoLinkMask(Linkify.ALL);
        chatMessage.setFocusable(false);
        content.addView(chatMessage);
        LinearLayout.LayoutParams layoutParams = (LayoutParams) chatMessage.getLayoutParams();
        layoutParams.width= LayoutParams.WRAP_CONTENT;
        layoutParams.height= LayoutParams.WRAP_CONTENT;
        layoutParams.topMargin= AndroidUtilities.dp(22);
        chatMessage.setLayoutParams(layoutParams);
        if (AndroidUtilities.isTablet()) {
            chatMessage.setMaxWidth(AndroidUtilities.dp(520));
        }

        //Chat Time
        LinearLayout content1 = new LinearLayout(getContext());
        content1.setOrientation(HORIZONTAL);
        content.addView(content1);
        LinearLayout.LayoutParams layoutParams1 = (LayoutParams) content.getLayoutParams();
        layoutParams1.width= LayoutParams.WRAP_CONTENT;
        layoutParams1.height= LayoutParams.WRAP_CONTENT;
        layoutParams1.gravity= Gravity.LEFT;
        content1.setLayoutParams(layoutParams1);

        chatTime = new TextView(getContext());
        chatTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        chatTime.setTextColor(Color.WHITE);
        chatTime.setShadowLayer(5.5f, 1, 2, Color.BLACK);
        chatTime.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        chatTime.setCompoundDrawablePadding((int) AndroidUtilities.dp(10));
        content1.addView(chatTime);
        LinearLayout.LayoutParams layoutParams2 = (LayoutParams) chatTime.getLayoutParams();
        layoutParams2.width= LayoutParams.WRAP_CONTENT;
        layoutParams2.height= LayoutParams.WRAP_CONTENT;
        layoutParams2.rightMargin= AndroidUtilities.dp(2f);
        layoutParams2.leftMargin= AndroidUtilities.dp(2f);
        chatTime.setLayoutParams(layoutParams2);

        //Group
        chatGroupUser = new TextView(getContext());
        chatGroupUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        chatGroupUser.setShadowLayer(5.5f, 1, 2, Color.BLACK);
        chatGroupUser.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        chatGroupUser.setTextColor(Color.WHITE);
        // TextView runs its input filters on setText too, so a sender name longer than 16
        // characters is shown cut to its first 16.
        chatGroupUser.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(16),
                });
        content1.addView(chatGroupUser);
        LinearLayout.LayoutParams layoutParams3 = (LayoutParams) chatGroupUser.getLayoutParams();
        layoutParams3.width= LayoutParams.WRAP_CONTENT;
        layoutParams3.height= LayoutParams.WRAP_CONTENT;
        layoutParams3.rightMargin= AndroidUtilities.dp(2f);
        layoutParams3.leftMargin= AndroidUtilities.dp(5f);
        chatGroupUser.setLayoutParams(layoutParams3);
    }

    /**
     * Picks the icon drawn to the right of the time from the message status string: "0" sending,
     * "1" sent, "2" delivered, "3" no icon, and "5" no icon with the time text rewritten with an
     * "SMS " prefix. Any other status, or a null one, leaves the icon and text the view already
     * had.
     */
    private void setChatDate() {
        if (chatTime == null) {
            return;
        }
        if (cmMessage == null) {
            return;
        }
        try {
            if (cmMessage.getMessageStatus() == null) {
                return;
            }
            if (cmMessage.getMessageStatus().equals("0")) {
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sending, 0);
            } else if (cmMessage.getMessageStatus().equals("1")) {
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sent, 0);
            } else if (cmMessage.getMessageStatus().equals("2")) {
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_delivered, 0);
            } else if (cmMessage.getMessageStatus().equals("3")) {
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else if (cmMessage.getMessageStatus().equals("5")) {
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                chatTime.setText("SMS " + CMTimeStamp.getTime(cmMessage.getMessageTime()));
            }
        } catch(Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Redraws the status icon from the stored message's own status with the same mapping as
     * setChatDate. Nothing changes when the status argument is null, no message is stored, or the
     * stored status is null.
     */
    public void updateMessageState(String id, String status) {
        if (chatTime == null) {
            return;
        }
        if (cmMessage == null) {
            return;
        }
        if (status == null) {
            return;
        }
        try {
            if (cmMessage.getMessageStatus() == null) {
                return;
            }
            if (cmMessage.getMessageStatus().equals("0")) {
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sending, 0);
            } else if (cmMessage.getMessageStatus().equals("1")) {
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sent, 0);
            } else if (cmMessage.getMessageStatus().equals("2")) {
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_delivered, 0);
            } else if (cmMessage.getMessageStatus().equals("3")) {
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else if (cmMessage.getMessageStatus().equals("5")) {
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                chatTime.setText("SMS " + CMTimeStamp.getTime(cmMessage.getMessageTime()));
            }
        } catch(Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Swaps the bubble background between its selected and normal drawable, using the out variants
     * when the sender equals the user's own JID and the in variants otherwise; requires a stored
     * message with a sender.
     */
    public void setSelectedVisible(boolean isSelected) {
        if (cmMessage == null) {
            return;
        }
        try{
            if (cmMessage.getMessageFrom() == null) {
                return;
            }
            if (chatMessage != null) {
                if (isSelected) {
                    chatMessage.setBackgroundResource(cmMessage.getMessageFrom().equals(UserConfig.getJid()) ? R.drawable.message_out_selected : R.drawable.message_in_selected);
                } else {
                    chatMessage.setBackgroundResource(cmMessage.getMessageFrom().equals(UserConfig.getJid()) ? R.drawable.chat_message_out : R.drawable.chat_message_in);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public CMMessage getCmMessage() {
        return cmMessage;
    }

    /**
     * obj must not be null, since it is dereferenced before any check. A message without a sender
     * is still stored, but none of the views are updated, so they keep whatever they showed
     * before.
     */
    public void setCmMessage(CMMessage obj) {
        cmMessage = obj;
        obj.getMessageContent();
        if(obj.getMessageFrom() == null ) {
            return;
        }
        // Loads the saved configuration when the own JID is empty, so the direction check below
        // has a JID to compare with.
        if(TextUtils.isEmpty(UserConfig.getJid())) {
            UserConfig.loadConfig();
        }
        try {
            // Hidden by default; only an incoming message from a non-individual sender makes the
            // group member name visible again.
            chatGroupUser.setVisibility(View.GONE);
            // The plain time is set first; for an own message with status "5", setChatDate then
            // replaces it with the SMS-prefixed text.
            chatTime.setText(CMTimeStamp.getTime(obj.getMessageTime()));
            if (obj.getMessageFrom().equals(UserConfig.getJid())) {
                setChatDate();
                chatMessage.setTextColor(0xfff5f5f5);
                chatMessage.setLinkTextColor(Color.parseColor("#B2EBF2"));
                // Minimum widths differ by case: 125dp for own messages, 86dp for incoming ones,
                // raised to 148dp when the group member name is shown.
                chatMessage.setMinWidth(AndroidUtilities.dp(125));
                chatMessage.setBackgroundResource(R.drawable.chat_message_out);
                if (this.localLinearLayout != null) {
                    this.localLinearLayout.gravity = Gravity.RIGHT;
                }
            } else {
                chatMessage.setTextColor(Color.BLACK);
                chatMessage.setLinkTextColor(Color.parseColor("#536DFE"));
                chatMessage.setMinWidth(AndroidUtilities.dp(86));
                chatMessage.setBackgroundResource(R.drawable.chat_message_in);
                // Incoming rows never show a status icon, so any icon left from an earlier
                // outgoing message is cleared here.
                chatTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (this.localLinearLayout != null) {
                    this.localLinearLayout.gravity = Gravity.LEFT;
                }
                // For a non-individual sender, the displayed name is looked up in ContactDatabase
                // from getGroupUserName, not from the sender address.
                if (!StringUtils.isindivisualJid(obj.getMessageFrom())) {
                    chatMessage.setMinWidth(AndroidUtilities.dp(148));
                    chatGroupUser.setText(ContactDatabase.getInstance().contactName(obj.getGroupUserName()));
                    chatGroupUser.setVisibility(View.VISIBLE);
                }
            }
            // Runs after the direction backgrounds above, so a selected row ends up with the
            // selected drawable instead.
            setSelectedVisible(obj.isRowSelected());
            // Empty or null content clears the text.
            if (!TextUtils.isEmpty(obj.getMessageContent())) {
                // Only the asterisk marker is applied: "see *this* now" is shown as "see this
                // now", with "this" in Roboto Bold.
                CharSequence charSequence = setFontStyle(obj.getMessageContent(), "*");
                chatMessage.setText(charSequence);
            } else {
                chatMessage.setText("");
            }
        } catch(Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Styles only the first marker pair and removes its markers. For "a *b* c" with "*", indexOf
     * gives 2, so the span starts at 3 and the closing marker is found at 4. The styles cover
     * [3,4), then the closing marker is deleted before the opening one so the earlier index stays
     * valid. The result is "a b c" with the span shifted onto "b".
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token,
                                                    CharacterStyle... cs) {
        int startIndexOfSpan = token.length()+text.toString().indexOf(token);
        int endIndexOfSpan = text.toString().indexOf(token,startIndexOfSpan);
        // The token length is added before this check, so a missing opening marker gives a start
        // of token.length()-1, not -1; the end search then fails and the text is returned
        // unchanged.
        if(startIndexOfSpan>-1 && endIndexOfSpan>-1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            for (CharacterStyle c : cs)
                ssb.setSpan(c, startIndexOfSpan, endIndexOfSpan, 0);
            ssb.delete(endIndexOfSpan,endIndexOfSpan + token.length());
            ssb.delete(startIndexOfSpan-token.length(),startIndexOfSpan);
            text = ssb;
        }

        return  text;
    }

    /**
     * Walks every marker pair from left to right on one builder. A pair is rejected and keeps its
     * markers when its run is empty, starts with a space, contains a line break, or starts at the
     * last rejected closing index; rejected runs get the light face. Accepted runs get bold for
     * "*", light italic for "_", strikethrough for "~", or the light face otherwise, and lose both
     * markers.
     */
    private static CharSequence setFontStyle(CharSequence text, String token) {
        int lastEndIndex = 0;
        try {
            int startIndexOfSpan = token.length()+text.toString().indexOf(token);
            int endIndexOfSpan = text.toString().indexOf(token,startIndexOfSpan);
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            while((startIndexOfSpan>-1 && endIndexOfSpan>-1)){
                // Indices come from the builder, so the substring must read the builder's current
                // contents; that is why text is set to ssb at the end of each pass.
                String tempString = text.toString().substring(startIndexOfSpan,endIndexOfSpan);

                if(startIndexOfSpan == endIndexOfSpan || tempString.startsWith(" ") || tempString.contains("\n") || startIndexOfSpan == lastEndIndex) {
                    // Not a valid styled run: keep the tokens and move on to the next one
                    ssb.setSpan(new com.quasatec.cooee.component.TypefaceSpan(AndroidUtilities.getTypeface("fonts/Roboto-Light.ttf")), startIndexOfSpan, endIndexOfSpan, 0);
                    // The rejected closing marker becomes the opening marker of the next pair. In
                    // "a * b*c*", the run " b" is rejected for its leading space, then "c" between
                    // the last two asterisks is accepted, giving "a * bc" with "c" bold.
                    startIndexOfSpan = endIndexOfSpan+token.length();
                    lastEndIndex = endIndexOfSpan;
                    endIndexOfSpan = ssb.toString().indexOf(token,startIndexOfSpan);
                } else {
                    if (token.equals("*") )
                        ssb.setSpan(new com.quasatec.cooee.component.TypefaceSpan(AndroidUtilities.getTypeface("fonts/Roboto-Bold.ttf")), startIndexOfSpan, endIndexOfSpan, 0);
                    else if(token.equals("_"))
                        ssb.setSpan(new com.quasatec.cooee.component.TypefaceSpan(AndroidUtilities.getTypeface("fonts/Roboto-LightItalic.ttf")), startIndexOfSpan, endIndexOfSpan, 0);
                    else if(token.equals("~"))
                        ssb.setSpan(new StrikethroughSpan(), startIndexOfSpan, endIndexOfSpan, 0);
                    else
                        ssb.setSpan(new com.quasatec.cooee.component.TypefaceSpan(AndroidUtilities.getTypeface("fonts/Roboto-Light.ttf")), startIndexOfSpan, endIndexOfSpan, 0);
                    // The closing marker goes first, so deleting it leaves startIndexOfSpan, and
                    // the opening marker just before it, in place.
                    ssb.delete(endIndexOfSpan, endIndexOfSpan + token.length());
                    ssb.delete(startIndexOfSpan - token.length(), startIndexOfSpan);
                    // The search resumes at the last character of the run just styled, in the
                    // shortened text; no marker can lie inside that run. When none remain,
                    // indexOf's -1 plus the token length is not negative, so the loop ends only
                    // because the following end search also returns -1.
                    startIndexOfSpan = ssb.toString().indexOf(token,endIndexOfSpan-token.length()-token.length())+token.length();
                    endIndexOfSpan = ssb.toString().indexOf(token,startIndexOfSpan);
                }
                text = ssb;
            }

            return  text;
        } catch (Exception e){
            e.printStackTrace();
            return  text;
        }
    }

    /**
     * Runs the same walk with separate opening and closing markers; "*_" selects the bold-italic
     * face and any other opening marker the light face. It deletes firstToken.length() characters
     * at the closing position, so endToken has to be as long as firstToken.
     */
    private static CharSequence setFontStyle(CharSequence text, String firstToken, String endToken) {
        try {
            int startIndexOfSpan = firstToken.length()+text.toString().indexOf(firstToken);
            int endIndexOfSpan = text.toString().indexOf(endToken,startIndexOfSpan);
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            while((startIndexOfSpan>-1 && endIndexOfSpan>-1)) {
                // An empty run gets the light face, keeps its markers, and the search moves
                // forward one character.
                if((startIndexOfSpan-endIndexOfSpan) == 0){
                    ssb.setSpan(new com.quasatec.cooee.component.TypefaceSpan(AndroidUtilities.getTypeface("fonts/Roboto-Light.ttf")), startIndexOfSpan, endIndexOfSpan, 0);
                    startIndexOfSpan = startIndexOfSpan+1;
                    endIndexOfSpan = ssb.toString().indexOf(endToken,startIndexOfSpan);
                    text = ssb;
                    continue;
                }
                if (firstToken.equals("*_"))
                    ssb.setSpan(new com.quasatec.cooee.component.TypefaceSpan(AndroidUtilities.getTypeface("fonts/roboto.bold-italic.ttf")), startIndexOfSpan, endIndexOfSpan, 0);
                else
                    ssb.setSpan(new com.quasatec.cooee.component.TypefaceSpan(AndroidUtilities.getTypeface("fonts/Roboto-Light.ttf")), startIndexOfSpan, endIndexOfSpan, 0);
                if(startIndexOfSpan != endIndexOfSpan) {
                    ssb.delete(endIndexOfSpan, endIndexOfSpan + firstToken.length());
                    ssb.delete(startIndexOfSpan - firstToken.length(), startIndexOfSpan);
                    startIndexOfSpan = ssb.toString().indexOf(firstToken, endIndexOfSpan - firstToken.length() - firstToken.length()) + firstToken.length();
                    endIndexOfSpan = ssb.toString().indexOf(endToken, startIndexOfSpan);
                }
                text = ssb;
            }

            return  text;
        } catch (Exception e){
            e.printStackTrace();
            return  text;
        }
    }
}
