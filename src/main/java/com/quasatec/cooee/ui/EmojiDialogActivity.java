/*
 * Edits one line of text with an emoji panel beside the field: the user's own status, the user's
 * own nick name, a group's name, or a new preset message, chosen by the integer type in the
 * fragment arguments. createView builds the screen once and keeps the layout. The action bar's
 * next item calls next(), which checks the trimmed text, shows a blocking progress dialog and
 * sends the text on by type. Status and nick name go to the server as a profile IQ on a background
 * thread, and the reply is handled back on the UI thread. A group name is sent as a group message
 * and recorded locally at once, and a preset message is only passed to the delegate. The progress
 * dialog, edit field and emoji panel are shared fields, so createView must run before next() or
 * onBackPressed().
 */
package com.quasatec.cooee.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.component.EmojiDialog;
import com.quasatec.cooee.component.EmojiEditText;
import com.quasatec.cooee.component.EmojiTextView;
import com.quasatec.cooee.component.LayoutHelper;
import com.quasatec.cooee.component.SizeNotifierFrameLayout;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.SetOwnProfile;

/**
 * Screen that edits one text value and reports the accepted text through DialogActivityDelegate;
 * it is finished by itself after a successful update.
 */
public class EmojiDialogActivity extends BaseFragment {
    
    /**
     * Emoji panel bound to messageEditText; the measure and layout code below read its padding and
     * popup state, so it must be assigned before the first measure pass.
     */
    private EmojiDialog chatActivityEnterView;
    /**
     * Only the emoji button flips this flag, and the flag only picks which icon that button shows.
     */
    private boolean isKeyboardVisible=false;
    private EditTextCaption messageEditText;
    private ImageView emojiButton;
    /**
     * Optional listener; every use below checks it for null first.
     */
    private DialogActivityDelegate delegate;
    private LinearLayout linearLayout;
    private ProgressDialog progressDialog;
    /**
     * Selects the mode: 1 status, 2 nick name, 3 group name, 4 preset message; any other value
     * builds the screen with no prefill and no length limit.
     */
    private int type;
    /**
     * Group identifier used by mode 3; a conference suffix is added to it when the rename is sent.
     */
    private String jid;

    /**
     * Group name read from ContactDatabase in createView for mode 3 and checked again in next().
     */
    private String groupName;
    /**
     * Taken from the argument "c"; updateGroupName skips sending when the new text equals it.
     */
    private String currentString;
    /**
     * didUpdateName receives the new text after a status, nick name or group name update succeeds,
     * or right after a preset message is accepted.
     */
    public interface DialogActivityDelegate {
        void didUpdateName(String newName);
    }
    /**
     * With a null bundle, jid, type and currentString keep their defaults, so type 0 gives the
     * plain layout.
     */
    public EmojiDialogActivity(Bundle bundle) {
        super(bundle);
        if(bundle!=null) {
            jid = bundle.getString("jid");
            type = bundle.getInt("type");
        // Read from the fragment arguments, not from the bundle parameter itself.
        currentString = this.getArguments().
                 getString("c");

        }
    }

    public void setDelegate(DialogActivityDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Builds the view tree on the first call; on later calls it returns the same view after
     * detaching it from its old parent, so the typed text and the emoji panel survive.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {

        if (fragmentView == null) {
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Update Status");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Item -1 is the back arrow and item 1 is the next item added below with the
                    // same id.
                    if (id == -1) {
                        finishFragment();
                    } else if (id == 1) {
                        next();
                    }
                }
            });

            ActionBarMenu menu = actionBar.createMenu();
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            menu.addItemWithWidth(1, R.drawable.ic_action_next, AndroidUtilities.dp(56));

            // Custom frame that keeps the text row above the emoji panel and leaves room for the
            // panel when no soft keyboard is open.
            fragmentView = new SizeNotifierFrameLayout(getParentActivity()) {
                // Written in onMeasure and read in onLayout, so layout depends on a measure pass
                // having run first.
                int inputFieldHeight=0;
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

                    setMeasuredDimension(widthSize, heightSize);
                    heightSize -= getPaddingTop();

                    // A keyboard height of at most dp(20) counts as no soft keyboard; only then is
                    // the emoji panel's padding taken from the space for the content.
                    int keyboardSize = getKeyboardHeight();
                    int emojiPadding = 0;
                    if (keyboardSize <= AndroidUtilities.dp(20)) {
                        emojiPadding = chatActivityEnterView.getEmojiPadding();
                    }
                    heightSize -= emojiPadding;

                    int childCount = getChildCount();
                    // The emoji panel is measured before the loop so its height is known when the
                    // text row is sized.
                    measureChildWithMargins(chatActivityEnterView, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    inputFieldHeight=chatActivityEnterView.getMeasuredHeight();
                    for (int i = 0; i < childCount; i++) {
                        View child = getChildAt(i);
                        if (child == null || child.getVisibility() == GONE || child == chatActivityEnterView) {
                            continue;
                        }

                        try {
                            if (child == linearLayout) {
                                int contentWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                                int h = AndroidUtilities.dp(10);
                                // The text row gets the remaining height minus the panel height
                                // plus dp(2), but never less than dp(10); for example 1000 px left
                                // after padding, a 300 px panel padding and a 100 px panel at
                                // density 1 give 1000 - 300 - 100 + 2 = 602 px.
                                int contentHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(h, heightSize - inputFieldHeight + AndroidUtilities.dp(2)), MeasureSpec.EXACTLY);
                                child.measure(contentWidthSpec, contentHeightSpec);
                            } else if (chatActivityEnterView.isPopupView(child)) {
                                child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY));
                            } else {
                                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                            }
                        } catch (Exception e) {
                            // A child that fails to measure is reported and skipped, so the other
                            // children are still measured.
                            ExceptionHandlers.ServerExceptionNotifier(e);
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                protected void onLayout(boolean changed, int l, int t, int r, int b) {
                    final int count = getChildCount();

                    // Uses the same dp(20) keyboard test as onMeasure, so the bottom clip and the
                    // bottom-aligned children agree with the measured height.
                    int paddingBottom = getKeyboardHeight() <= AndroidUtilities.dp(20) ? chatActivityEnterView.getEmojiPadding() : 0;
                    setBottomClip(paddingBottom);

                    for (int i = 0; i < count; i++) {
                        final View child = getChildAt(i);
                        if (child.getVisibility() == GONE) {
                            continue;
                        }
                        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

                        final int width = child.getMeasuredWidth();
                        final int height = child.getMeasuredHeight();
                        int childLeft;
                        int childTop;

                        // A gravity of -1 means none was set, and it is treated as top-left.
                        int gravity = lp.gravity;
                        if (gravity == -1) {
                            gravity = Gravity.TOP | Gravity.LEFT;
                        }

                        final int absoluteGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                        final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                            case Gravity.CENTER_HORIZONTAL:
                                childLeft = (r - l - width) / 2 + lp.leftMargin - lp.rightMargin;
                                break;
                            case Gravity.RIGHT:
                                childLeft = r - width - lp.rightMargin;
                                break;
                            case Gravity.LEFT:
                            default:
                                childLeft = lp.leftMargin;
                        }

                        switch (verticalGravity) {
                            case Gravity.TOP:
                                childTop = lp.topMargin + getPaddingTop();
                                break;
                            case Gravity.CENTER_VERTICAL:
                                // Vertical centring and bottom alignment use the frame height
                                // minus the emoji padding, so such children sit above the panel
                                // and not behind it.
                                childTop = ((b - paddingBottom) - t - height) / 2 + lp.topMargin - lp.bottomMargin;
                                break;
                            case Gravity.BOTTOM:
                                childTop = ((b - paddingBottom) - t) - height - lp.bottomMargin;
                                break;
                            default:
                                childTop = lp.topMargin;
                        }
                        // Moving the text row up by half the panel height keeps the centred row
                        // clear of the bottom-aligned panel; for example a 100 px panel lifts it
                        // by 50 px.
                        if (child == linearLayout) {
                            childTop -= inputFieldHeight / 2;
                        } else if (chatActivityEnterView.isPopupView(child)) {
                            // Popup views start right at the panel's bottom edge, whatever their
                            // gravity.
                            childTop = chatActivityEnterView.getBottom();
                        }
                        child.layout(childLeft, childTop, childLeft + width, childTop + height);
                    }
                    // Reports the new size after every layout pass, since keyboard and panel
                    // changes move the content.
                    notifyHeightChanged();
                }
            };
            SizeNotifierFrameLayout frameLayout = (SizeNotifierFrameLayout) fragmentView;

            linearLayout = new LinearLayout(getParentActivity());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Weights out of 10: the edit field takes 8 and the emoji button takes 1.
            linearLayout.setWeightSum(10f);
            frameLayout.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

            messageEditText = new EditTextCaption(getParentActivity());
            messageEditText.setHint("Type here");
            messageEditText.setMaxLines(3);

            linearLayout.addView(messageEditText, LayoutHelper.createLinear(280, LayoutHelper.WRAP_CONTENT, 8.0f, Gravity.CENTER_VERTICAL, 22, 0, 0, 0));

            emojiButton = new ImageView(getParentActivity());
            emojiButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
            // Each tap flips the icon; if the emoji popup is hidden it is shown, otherwise the
            // soft keyboard is opened in its place.
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!isKeyboardVisible) {
                        isKeyboardVisible = true;
                        emojiButton.setImageResource(R.drawable.ic_msg_panel_kb);
                    }else {
                        isKeyboardVisible = false;
                        emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
                    }
                    if (!chatActivityEnterView.isPopupShowing()) {
                        chatActivityEnterView.showPopup(1, 0,0);
                    } else {
                        chatActivityEnterView.openKeyboardInternal();
                    }
                }
            });
            linearLayout.addView(emojiButton, LayoutHelper.createLinear(42, 42,1.0f,Gravity.CENTER_VERTICAL, 10, 5, 28, 0));
            // Hidden by default with placeholder text; only mode 1 shows it and replaces the text
            // with the stored status.
            final EmojiTextView emojiTextView = new EmojiTextView(getParentActivity());
            emojiTextView.setGravity(Gravity.CENTER);
            emojiTextView.setVisibility(View.GONE);
            emojiTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
            emojiTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            emojiTextView.setText("Current status\n Welcome to solapur university solapur");
            frameLayout.addView(emojiTextView,LayoutHelper.createFrame( LayoutHelper.MATCH_PARENT,LayoutHelper.WRAP_CONTENT,
                    Gravity.CENTER, 10, 25, 10, 0));


            // Each mode sets its title and its length limit; modes 1 to 3 prefill the field from
            // ContactDatabase and put the caret at the end.
            if(type==1){

                actionBar.setTitle("Update Status");
                emojiTextView.setVisibility(View.VISIBLE);
                emojiTextView.setText("New Status");
               String status= ContactDatabase.getInstance().loadStatus(UserConfig.getJid());
                // A missing status is shown as "Not Available" in the label, while the field
                // itself gets the raw value.
                emojiTextView.setText("Current status : \n"+(status ==null ?"Not Available":status));

                messageEditText.setText(status);
                messageEditText.setSelection(messageEditText.getText().length());
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(160);
                messageEditText.setFilters(FilterArray);

            }else if(type==2){
                // With no stored nick name the field is prefilled with the literal " No nick name"
                // text, which is then sent if the user does not change it.
                String nickName= ContactDatabase.getInstance().rosterName(UserConfig.getJid());
                messageEditText.setText(nickName!=null ?nickName:" No nick name");
                messageEditText.setSelection(messageEditText.getText().length());
                actionBar.setTitle("Update Nick Name");
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(40);
                messageEditText.setFilters(FilterArray);
            }else if(type==3){

                groupName= ContactDatabase.getInstance().loadGroupName(jid);
                messageEditText.setText(groupName);
                messageEditText.setSelection(messageEditText.getText().length());
                actionBar.setTitle("Update Group Name");
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(40);
                messageEditText.setFilters(FilterArray);
            }else if(type==4){
                // Preset messages start empty; they share mode 1's limit of 160 characters.
                actionBar.setTitle("Add preset message");

                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(160);
                messageEditText.setFilters(FilterArray);

            }

            // Created after the field is configured because the panel is tied to messageEditText.
            chatActivityEnterView = new EmojiDialog(getParentActivity(),frameLayout,messageEditText);
            // The index is the current child count minus one, so with the text row and the label
            // already added the panel goes between them and the label is drawn above it.
            frameLayout.addView(chatActivityEnterView, frameLayout.getChildCount() - 1, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));

        } else {
            // Detaching is needed because a view can have only one parent when the fragment is
            // shown again.
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }
    /**
     * Blank input does nothing and shows no dialog; failures are reported without leaving the
     * screen.
     */
    private void next() {
        try {
            String message = messageEditText.getText().toString();
            if (processSendingText(message)) {
                needShowProgressDialog();
                // Both sides of the single bar are always evaluated, but for these two comparisons
                // the result is the same as with a logical or.
                if (type == 1 | type == 2) {
                    updateUserStatusORNickName(message);

                }else if(type==3){
                    // When jid equals the stored group name the dialog is closed and nothing is
                    // sent; the screen stays open.
                    if(jid.equals(groupName)) {
                        needHideProgressDialog();
                        return;
                    }
                    updateGroupName(message);
                }else if(type==4){

                    needHideProgressDialog();

                    Toast.makeText(getParentActivity(),
                            "Preset message added successfully",
                            Toast.LENGTH_LONG).show();
                    // Mode 4 does no network or database work; the delegate alone receives the new
                    // preset text before the screen closes.
                    if (delegate != null) {
                        delegate.didUpdateName(message);
                    }
                    finishFragment();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }
    /**
     * Returns true only when the text still has characters after getTrimmedString; for example "
     * \n" gives false and " hi " gives true.
     */
    public boolean processSendingText(String text) {
        String textStr = getTrimmedString(text);
        if (textStr.length() != 0) {
            int count = (int) Math.ceil(textStr.length() / 4096.0f);
            for (int a = 0; a < count; a++) {
                String mes = textStr.substring(a * 4096, Math.min((a + 1) * 4096, textStr.length()));
            }
            return true;
        }
        return false;
    }
    /**
     * trim() removes leading and trailing characters up to U+0020, newlines included, so an
     * all-whitespace input becomes empty and is returned at once.
     */
    private String getTrimmedString(String src) {
        String result = src;
        try {
            result = result.trim();
            if (result.length() == 0) {
                return result;
            }
            while (result.startsWith("\n")) {
                result = result.substring(1);
            }
            while (result.endsWith("\n")) {
                result = result.substring(0, result.length() - 1);
            }

        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

        return result;
    }
    /**
     * Modes 1 and 2 share this path; the IQ carries either the status or the nick name, and the
     * same value is kept in a RosterDetails object to store locally once the server confirms it.
     */
    private void updateUserStatusORNickName(final String message) {

        try{

        if (!TextUtils.isEmpty(message)) {

            final SetOwnProfile setOwnProfile = new SetOwnProfile();
            // This copy is only written to ContactDatabase after a successful reply, so a failed
            // update leaves the stored profile unchanged.
            final RosterDetails userProfileData = new RosterDetails(UserConfig.getJid(), "0");
            // The IQ addresses the full JID, the user id with the domain appended.
            setOwnProfile.setJid(UserConfig.getJid() + UserConfig.getDomainName());
            setOwnProfile.setType(IQ.Type.se);

            if (type == 1) {
                setOwnProfile.setStatus(message);
                userProfileData.setStatus(message);
            } else if (type == 2) {
                setOwnProfile.setNickName(message);
                userProfileData.setNickName(message);
            }
            // Without an authenticated connection nothing is sent and the dialog is closed with a
            // network message.
            if (ConnectionManager.getInstance().isAuthenticated()) {

                    boolean is_in=false;
                    // The recent-entries list is updated for both status and nick name edits, and
                    // before the server replies, so it keeps the entry even if the update later
                    // fails.
                    ArrayList<String> statusListItems = ApplicationLoader.getTinyDB().getListString("statusListItems");
                    for (String checkedListItem : statusListItems)
                        if (checkedListItem.equals(message)) {
                            is_in = true;
                            break;
                        }

                    // most recently used entry goes first
                    if (is_in) {
                        // remove drops the first equal entry, then add puts it in front: [a, b, c]
                        // with b becomes [b, a, c]; a new d gives [d, a, b, c].
                        statusListItems.remove(message);
                        statusListItems.add(0, message);
                        ApplicationLoader.getTinyDB().putListString("statusListItems", statusListItems);
                    } else {
                        statusListItems.add(0, message);
                        ApplicationLoader.getTinyDB().putListString("statusListItems", statusListItems);
                    }




                // The blocking wait runs off the UI thread; all dialog, toast and view work is
                // posted back with runOnUIThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                // Waits on this thread for up to 20000 ms. A null result means no reply came
                // in that time, and only a reply of type rs counts as success.
                final IQ reply = (IQ) ConnectionManager.getInstance().sendAndWait(setOwnProfile, 20000);
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                // Toasts, the delegate and notifications only fire on a successful reply; a
                // timeout or any other reply type lands in the failure branch and keeps the screen
                // open.
                if (reply != null && reply.getType() == IQ.Type.rs) {

                    Toast.makeText(getParentActivity(),
                            (type == 1 ? "Status " : "Name ") + " updated successfully", Toast.LENGTH_LONG).show();
                    if (delegate != null) {
                        delegate.didUpdateName(message);
                    }
                    needHideProgressDialog();

                    // The local profile is stored before the notifications are posted, so
                    // listeners that reload it see the new value.
                    ContactDatabase.getInstance().addUserProfileData(userProfileData);
                    MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.onStatusUpdated, message);
                    MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.messageState, message);
                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_messageState(message);
                    MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.mainUserInfoChanged);
                    finishFragment();
                } else {
                    needHideProgressDialog();
                    Toast.makeText(getParentActivity(), "Update failed, Try again later", Toast.LENGTH_SHORT).show();
                }
                    }
                });
                    }
                }).start();

            } else {
                // The dialog must be closed here, because next() showed it before calling this
                // method.
                Toast.makeText(getParentActivity(), "Network not available, Try again later", Toast.LENGTH_SHORT).show();
                needHideProgressDialog();
            }
        }

        }catch (Exception e){
            // Any exception while building or sending closes the dialog and tells the user to
            // retry.
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            needHideProgressDialog();
            Toast.makeText(getParentActivity(), "Update failed, Try again later", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Each call creates a new dialog that the user cannot cancel, so every path after it must call
     * needHideProgressDialog.
     */
    private void needShowProgressDialog(){
        progressDialog = new ProgressDialog(getParentActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait");
        progressDialog.show();

    }
    /**
     * Only the most recent dialog is tracked; calling this when none is showing does nothing.
     */
    private void needHideProgressDialog(){
        if(progressDialog!=null && progressDialog.isShowing())
        progressDialog.dismiss();
    }
    /**
     * Returns 1 after sending and recording the rename and 0 when the name is unchanged or a step
     * throws; next() ignores the result.
     */
    private int updateGroupName(String message){
        try {
            // Returning here still runs the finally block, so the dialog closes and the screen
            // finishes without sending anything.
            if(currentString!=null && currentString.equals(message))
                return 0;
            // The rename goes to the group's conference address and is recorded locally right
            // after sendPacket, without waiting for a server reply.
            CMMessage cmMessage=new CMMessage(jid+UserConfig.getConference(), CMMessage.Type.f);
            cmMessage.setMessageMediaType(CMMessage.MessageType.gn);
            cmMessage.setMessageContent(message);
            ConnectionManager.getInstance().sendPacket(cmMessage);
            // The local copy shares the sent message's ID and is marked as the user's own, with
            // the new name in single quotes as its content.
            CMMessage cmMessage1=new CMMessage();
            cmMessage1.setMessageMediaType(CMMessage.MessageType.gn);
            cmMessage1.setMessageContent("'"+message+"'");
            cmMessage1.setMessageID(cmMessage.getMessageID());
            cmMessage1.setMessageTime(CMTimeStamp.getCurrentTime());
            cmMessage1.setMessageTo(jid);
            cmMessage1.setMessageMine(true);
            cmMessage1.setMessageFrom(UserConfig.getJid());
            cmMessage1.setGroupUserName(UserConfig.getJid());
            MessageDatabase.getInstance().addMessages(cmMessage1);
            // The group's roster row gets the new name as both name and nick name, with "You
            // changed group name." as its last message and message status "4".
            RosterDetails details=new RosterDetails();
            details.setJid(jid);
            details.setTime(CMTimeStamp.getCurrentTime());
            details.setMessage("You changed group name.");
            details.setMessageStatus("4");
            details.setNickName(message);
            details.setName(message);
            ContactDatabase.getInstance().updateRosterMessage(details);
            ContactDatabase.getInstance().addUserProfileData(details);
            if (delegate != null) {
                delegate.didUpdateName(message);
            }
            MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didLoadGroupName,jid,message,"");
            CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didLoadGroupName(jid,message,"");
        }catch (Exception e){
            // On failure the toast is shown and 0 returned, but the finally block still closes the
            // dialog and finishes the screen.
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            Toast.makeText(getParentActivity(), "Group name update failed, Try again later", Toast.LENGTH_SHORT).show();
            return 0;
        }finally {
            // Runs on every exit, including the early return, so this method always leaves the
            // screen.
            needHideProgressDialog();
            finishFragment();
        }

        return 1;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeAdjustResize in onFragmentDestroy, called with the same arguments.
        AndroidUtilities.requestAdjustResize(getParentActivity(), 1);


    }
    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        AndroidUtilities.removeAdjustResize(getParentActivity(), 1);
    }

    /**
     * A back press first closes an open emoji popup and returns false; only when no popup is
     * showing does it return true.
     */
    @Override
    public boolean onBackPressed() {
        if (chatActivityEnterView.isPopupShowing()) {
            chatActivityEnterView.hidePopup(true);
            return false;
        }

        return true;
    }
    /**
     * Inner class so touches on the field can reach the emoji panel and the emoji button of this
     * screen.
     */
    private class EditTextCaption extends EmojiEditText {

        public EditTextCaption(Context context) {
            super(context);
            // Emoji in the field are drawn at dp(24).
            setEmojiconSize(AndroidUtilities.dp(24));
        }       @SuppressLint("DrawAllocation")
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touching the field while the emoji popup is open switches back to the keyboard: the
            // popup mode is 0 with hardware input and 2 otherwise, and the button returns to the
            // smiley icon.
            if (chatActivityEnterView.isPopupShowing() && event.getAction() == MotionEvent.ACTION_DOWN) {
                int pickerViewSendButtonMode;
                if (AndroidUtilities.usingHardwareInput) {
                    pickerViewSendButtonMode = 0;
                } else {
                    pickerViewSendButtonMode = 2;
                }
                chatActivityEnterView.showPopup(pickerViewSendButtonMode,0);
                chatActivityEnterView.openKeyboardInternal();
                emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
            }
            // The event is always passed on, so caret placement and focus still work after the
            // popup switch.
            return super.onTouchEvent(event);
        }
    }
}
