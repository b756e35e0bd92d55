package com.quasatec.cooee.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BackDrawable;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.ChatAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.AvatarEventListener;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.ImageResizer;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.TextMessageNotification;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.component.LayoutListView;
import com.quasatec.cooee.component.NumberTextView;
import com.quasatec.cooee.component.TempChatActivityEnterView;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

/**
 * One conversation screen. It sends documents, locations and contacts, and keeps a per-chat draft
 * across pause and resume.
 */
public class ChatActivity extends BaseFragment implements AvatarEventListener,PacketsRecieverCenter {

    private LayoutListView chatListView;
    private TempChatActivityEnterView chatActivityEnterView;
    private String to;
    private String name;
    private String jid;
    private String temp;
    private CMMessage.Type messageType;

    private FrameLayout avatarContainer;
    private CircularImageView avatarImageView;
    private FrameLayout bottomMediaBar;
    private ActionBarMenuItem headerItem;
    private ActionBarMenuItem searchItem;
    private ActionBarMenuItem searchUpItem;
    private ActionBarMenuItem searchDownItem;
    private NumberTextView selectedMessagesCountTextView;
    private ChatAdapter chatAdapter;
    /**
     * Can hold a load-more placeholder at index 0, tracked by isLoadMoreAdded.
     */
    private ArrayList<CMMessage> cmMessages = new ArrayList<>();

    private int listViewCurrentPosition;
    private int totalMessageCount = 0;
    private boolean isLoadMoreAdded = false;
    private String startVideoEdit = null;
    private String count="0";
    private String contactName = "";
    private String contactJid = "";
    private boolean iBlocked = false;
    private boolean heBlocked = false;


    private int unreadMessageCount = 0;





    private void sendDocument() {

        DocumentSelectActivity fragment = new DocumentSelectActivity();
        fragment.setDelegate(new DocumentSelectActivity.DocumentSelectActivityDelegate()
        {
            @Override
            public void didSelectFiles(DocumentSelectActivity activity, ArrayList<String> files) {

                try
                {
                    // The picker closes first, so it is dismissed even when no files come back.
                    activity.finishFragment();

                    if (files == null)
                        return;

                    if (files.isEmpty())
                        return;

                    for (String fileName : files) {

                        CMMessage broadcastMessages = new CMMessage(to, messageType);
                        File documentFile = new File(fileName);

                        // Each file that still exists becomes its own message; missing files are
                        // skipped without stopping the rest.
                        if (!documentFile.exists())
                            continue;
                        broadcastMessages.setContactName(name);
                        broadcastMessages.setMessageMine(true);
                        broadcastMessages.setMediaLocalURL(fileName);
                        broadcastMessages.setMediaSize("" + documentFile.length());
                        broadcastMessages.setMessageStatus("0");
                        broadcastMessages.setMessageContent(documentFile.getName());
                        broadcastMessages.setMessageFrom(UserConfig.getJid());
                        broadcastMessages.setMessageTime(CMTimeStamp.getCurrentTime());
                        broadcastMessages.setMessageMediaType(CMMessage.MessageType.fl);

                        // The message is stored before the upload starts, so it is listed even if
                        // the upload fails.
                        MessageDatabase.getInstance().addMessages(broadcastMessages);
                        MessageDatabase.getInstance().addMediaMessage(broadcastMessages);

                        FileUtils.getInstance().uploadFile(broadcastMessages);

                        RosterController.getInstance().updateRoster(broadcastMessages, jid);
                        RosterController.getInstance().updateRosterActive(broadcastMessages, jid);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }

            }
        });

        presentFragment(fragment);

    }


    private void sendLocation()
    {
        LocationActivity fragment = new LocationActivity();
        fragment.setDelegate(new LocationActivity.LocationDelegate()
        {
            @Override
            public void didLocationSelect(String location, String raster, Bitmap bitmap)
            {

                // Both parts are required; without either one, nothing is sent.
                if (location == null || raster == null)
                    return;

                try
                {
                    if (location != null) {
                        // Joins the two parts with a bar, so "A" and "B" become "A|B"; both are
                        // non-null here because of the early return above.
                        location += raster == null ? "" : "|" + raster;
                    }


                    if (location != null) {

                        String attach = "";
                        CMMessage broadcastMessages = new CMMessage(to, messageType);
                        broadcastMessages.setMediaUserName(jid);
                        broadcastMessages.setMessageMediaType(CMMessage.MessageType.lc);
                        broadcastMessages.setMessageFrom(UserConfig.getJid());
                        broadcastMessages.setMessageTime(CMTimeStamp.getCurrentTime());

                        broadcastMessages.setMessageMine(true);
                        broadcastMessages.setMessageContent(location);

                        if (bitmap != null) {
                            attach = ImageResizer.fromBitmapRaster(bitmap);
                            if (attach != null)
                                broadcastMessages.setRaster(attach);
                        }

                        // The content is overwritten with the resized bitmap raster, and the
                        // location text with the raster suffix is carried separately through
                        // setLocation.
                        broadcastMessages.setMessageContent(null);
                        broadcastMessages.setMessageContent(broadcastMessages.getRaster());
                        broadcastMessages.setLocation(location);


                        // Jids with the "br_" prefix are broadcasts. They are stored as media with
                        // status "1" and sent through sendBroadCastLocation. Other chats send a
                        // packet only while authenticated, but the message is stored either way.
                        if (jid.startsWith("br_")) {
                            broadcastMessages.setMessageStatus("1");
                            MessageDatabase.getInstance().addMediaMessage(broadcastMessages);
                            sendBroadCastLocation(location, attach);
                        } else {
                            if (ConnectionManager.getInstance().isAuthenticated()) {
                                ConnectionManager.getInstance().sendPacket(broadcastMessages);
                            }
                            MessageDatabase.getInstance().addMessages(broadcastMessages);
                            MessageDatabase.getInstance().addMediaMessage(broadcastMessages);
                        }

                        RosterController.getInstance().updateRoster(broadcastMessages, jid);
                        RosterController.getInstance().updateRosterActive(broadcastMessages, jid);
                        // The large negative offset asks for the last row to sit far above the top
                        // edge, so the list scrolls as far toward its end as it can.
                        chatListView.setSelectionFromTop(cmMessages.size() - 1, -100000 - chatListView.getPaddingTop());
                        if (jid.startsWith("br_"))
                            RosterController.getInstance().updateBroadcastRoster(broadcastMessages, jid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });

        presentFragment(fragment);

    }

    private void sendContactInfo()
    {

        try {


            // Recomputes the address and type from jid. An individual jid gets the domain suffix
            // and type g; anything else gets the conference suffix and type f. These fields are
            // shared with the document and location senders.
            messageType = StringUtils.isindivisualJid(jid) ? CMMessage.Type.g : CMMessage.Type.f;
            to = StringUtils.isindivisualJid(jid) ? jid + UserConfig.getDomainName() : jid
                    + UserConfig.getConference();


            CMMessage broadcastMessages = new CMMessage(to, messageType);
            broadcastMessages.setContactName(contactName);
            broadcastMessages.setMessageMine(true);
            broadcastMessages.setMobileNumbers(contactJid);
            broadcastMessages.setMediaLocalURL(contactJid);
            broadcastMessages.setMessageStatus("0");
            broadcastMessages.setMessageContent(contactName);
            broadcastMessages.setMessageFrom(UserConfig.getJid());
            broadcastMessages.setMessageTime(CMTimeStamp.getCurrentTime());
            broadcastMessages.setMessageMediaType(CMMessage.MessageType.cn);

            // The message is stored before any send attempt, so it survives when the connection is
            // not authenticated.
            MessageDatabase.getInstance().addMessages(broadcastMessages);
            MessageDatabase.getInstance().addMediaMessage(broadcastMessages);

            if (ConnectionManager.getInstance().isAuthenticated())
                ConnectionManager.getInstance().sendPacket(broadcastMessages);

            // The pending contact is cleared only after a successful build and store; an exception
            // leaves it in place.
            contactName="";
            contactJid="";


        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }


    }




    private void openSearchWithText(String text) {
        avatarContainer.setVisibility(View.GONE);
        headerItem.setVisibility(View.GONE);
        searchItem.setVisibility(View.VISIBLE);
        searchUpItem.setVisibility(View.VISIBLE);
        searchDownItem.setVisibility(View.VISIBLE);


        // Avatar and menu are hidden first so the search field takes the header. A null text opens
        // search empty; otherwise the cursor goes to the end of the text.
        searchItem.openSearch();

        if (text != null) {
            searchItem.getSearchField().setText(text);
            searchItem.getSearchField().setSelection(searchItem.getSearchField().length());
        }
    }


    @Override
    public void onResume()
    {

        super.onResume();
        try
        {
            Log.e("ChatActivity", "onResume");
            checkValidGroupUser();

            ArrayList<String> myBlockList = new ArrayList<>();
            ArrayList<String> youBlockList = new ArrayList<>();

            myBlockList.addAll(ApplicationLoader.getTinyDB().getListString("myblock"));
            youBlockList.addAll(ApplicationLoader.getTinyDB().getListString("youblock"));

            if (StringUtils.isindivisualJid(jid)) {
                // The block lists hold bare names, so the domain is stripped before the lookup.
                // This method only sets the flags; it does not clear them.
                temp = jid;
                if (temp.contains(UserConfig.getDomainName()))
                    temp = StringUtils.parseName(jid);

                if (myBlockList.contains(temp))
                    iBlocked = true;

                if (youBlockList.contains(temp))
                    heBlocked = true;
            }




            if (!TextUtils.isEmpty(jid)) {
                // Marks this chat as the one on screen; onPause sets it back to null.
                UserConfig.setCurrentUserJid(jid);

                totalMessageCount = MessageDatabase.getInstance().getTotalMessageCount(jid);

                Log.e("totalMessageCount", "cmMessages.isEmpty()" + cmMessages.isEmpty() +
                        "chatListView != null" + (chatListView != null) + "cmMessages.size() <= 0" + (cmMessages.size() <= 0));

                // With no stored messages the list is left as is, and loading is handed to
                // readRemainingMessages.
                if (totalMessageCount !=0) {

                    listViewCurrentPosition = cmMessages.size();

                    // This is the first load for this chat: the newest 25 messages, with a fresh
                    // adapter. chatListView must exist because setAdapter is called on it.
                    if (cmMessages.isEmpty() && chatListView != null && cmMessages.size() <= 0) {

                        cmMessages = MessageDatabase.getInstance().readAllMessages(jid, 25, 1, unreadMessageCount);
                        chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(), cmMessages));
                        chatAdapter.notifyDataSetChanged();
                        updateTitle();
                        addLoadMoreRow();

                    } else {
                        Log.e("readReessages333", "totalMessageCount" + totalMessageCount);
                        // The list is about to be rebuilt, so the flag is reset to let
                        // addLoadMoreRow add the placeholder again.
                        isLoadMoreAdded = false;
                        readRemainingMessages();

                    }
                } else {
                    Log.e("readRemainingMessages", "totalMessageCount" + totalMessageCount);
                    readRemainingMessages();
                }




                fixLayout(true);

                if (chatAdapter != null)
                    chatAdapter.notifyDataSetChanged();

                // A pending video edit is opened once and then cleared, so later resumes do not
                // reopen it.
                if (startVideoEdit != null) {
                    openVideoEditor(startVideoEdit);
                    startVideoEdit = null;
                }

                if (avatarImageView != null) {
                    // The broadcast icon is set first as a placeholder while the loader fetches
                    // the real image.
                    if (jid.startsWith("br_")) {
                        avatarImageView.setImageResource(R.drawable.ic_abd_broadcast);
                        ImageLoader.getInstance().loadImage(jid, R.drawable.ic_abd_broadcast, 1, avatarImageView);

                    } else {

                        if (StringUtils.isindivisualJid(jid)) {
                            try {
                                byte[] buffer = ContactDatabase.getInstance().getProfile(jid);
                                // If a stored profile is missing or fails to decode, the default
                                // avatar is shown instead.
                                if (buffer != null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                    if (bitmap != null)
                                        avatarImageView.setImageBitmap(bitmap);
                                    else
                                        avatarImageView.setImageResource(R.drawable.avatar);
                                } else
                                    avatarImageView.setImageResource(R.drawable.avatar);


                            } catch (Exception e) {
                                avatarImageView.setImageResource(R.drawable.avatar);
                                e.printStackTrace();
                            }
                        } else {

                            try {
                                byte[] buffer = ContactDatabase.getInstance().getProfile(jid);
                                // For groups with no stored picture, the loader fetches one and
                                // keeps the group icon as the fallback.
                                if (buffer != null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                    if (bitmap != null)
                                        avatarImageView.setImageBitmap(bitmap);
                                    else
                                        avatarImageView.setImageResource(R.drawable.group_icon);
                                } else {
                                    ImageLoader.getInstance().loadImage(jid, R.drawable.group_icon, 1, avatarImageView);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                avatarImageView.setImageResource(R.drawable.group_icon);
                            }
                        }
                    }
                }

                if (cmMessages.size() > 0) {
                    chatListView.setSelection(cmMessages.size() - 1);
                }


                SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
                if (chatActivityEnterView.getFieldText() == null) {

                    // restore the draft saved in onPause
                    String string = preferences.getString("chat_" + jid, null);
                    if (string != null) {
                        // The saved draft is removed as it is restored, so it fills the field only
                        // once. When the field already holds text, the stale draft is dropped
                        // instead.
                        preferences.edit().remove("chat_" + jid).commit();
                        chatActivityEnterView.setFieldText(string);
                        // Puts the cursor just after the first line break. For "hi\nthere" that is
                        // 3; with no line break indexOf gives -1, so the cursor goes to 0.
                        chatActivityEnterView.setSelection(string.indexOf('\n') + 1);
                    }
                } else {
                    preferences.edit().remove("chat_" + jid).commit();
                }
                MessageDatabase.getInstance().deleteNotificationMessage();
                TextMessageNotification.cancel(getParentActivity());
                // Opening the chat counts as reading it, so the unread counter and notifications
                // are cleared.
                count="0";
                ContactDatabase.getInstance().clearRosterMessageCounter(jid);
                if (chatListView != null) {
                    chatListView.setOnItemLongClickListener(onItemLongClickListener);
                    chatListView.setOnItemClickListener(onItemClickListener);
                    chatListView.setLongClickable(true);
                }

                if(!StringUtils.isindivisualJid(jid)){
                    updateGroupName();
                }




            }


            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    AndroidUtilities.requestAdjustResize(getParentActivity(), 1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }



        // Reconnects only when the connection is not authenticated and stored credentials exist.
        ApplicationLoader.mainInterfacePaused = false;
        ConnectionManager.getInstance().setAppPaused(true);
        if(!ConnectionManager.getInstance().isAuthenticated()){
            if(UserConfig.getJid()!=null && UserConfig.getPassword()!=null){
                new ApplicationLoader.InitPushconnection().execute();
            }
        }


    }



    @Override
    public void onPause() {
        super.onPause();
        try {

            Log.e("ChatActivity", "onPause");
            ContactDatabase.getInstance().clearRosterMessageCounter(jid);
            if (chatActivityEnterView != null) {

                chatActivityEnterView.onPause();
                String text = chatActivityEnterView.getFieldText();
                // A null field means there is no draft, so nothing is saved. commit writes
                // synchronously, so the draft is on disk before the fragment goes away.
                if (text != null) {
                    SharedPreferences.Editor editor = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE).edit();
                    editor.putString("chat_" + jid, text);
                    editor.commit();
                }
                UserConfig.setCurrentUserJid(null);
                chatActivityEnterView.setFieldFocused(false);
                MediaController.getInstance().stopAudioPlaying();

                if (bottomMediaBar.getVisibility() == View.VISIBLE) {
                    bottomMediaBar.setVisibility(View.GONE);
                    showBottomMediBar(false, false);
                }
            }

            // Cancelling before posting leaves at most one pending typingRunnable, which runs 1000
            // ms later.
            AndroidUtilities.cancelRunOnUIThread(typingRunnable);
            AndroidUtilities.runOnUIThread(typingRunnable, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }


    }


    private void readRemainingMessages() {
        try {
            RosterDetails rosterDetails = ContactDatabase.getInstance().getRosterInfo(jid);
            if (rosterDetails != null) {
                // count is the roster's unread counter, kept as a string. With no roster entry,
                // nothing is reloaded.
                count = rosterDetails.getCount();
                    Log.e("count", "count" + count);
                    if(count!=null && !count.equals("0"))
                    {


                        // The list object is cleared and refilled rather than replaced. Read
                        // status is sent before the counter is cleared.
                        cmMessages.clear();
                        Log.e("readRemainingMessages", "readRemainingMessages");
                        MessageDatabase.getInstance().sendReadStatus(jid,count);


                        ArrayList<CMMessage> cmMessageArrayList = MessageDatabase.getInstance().readAllMessages(jid, 25, 0, unreadMessageCount);
                        if (cmMessageArrayList != null && !cmMessageArrayList.isEmpty()) {
                            cmMessages.addAll(cmMessageArrayList);
                        }
                        chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(), cmMessages));
                        addLoadMoreRow();
                        ContactDatabase.getInstance().clearRosterMessageCounter(jid);
                    } else {

                        // This branch replaces the list reference and scrolls to the newest
                        // message.
                        cmMessages = MessageDatabase.getInstance().readAllMessages(jid, 25, 1, unreadMessageCount);
                        chatListView.setAdapter(chatAdapter = new ChatAdapter(getParentActivity(), cmMessages));
                        chatAdapter.notifyDataSetChanged();
                        addLoadMoreRow();
                        if (cmMessages.size() > 0) {
                            chatListView.setSelection(cmMessages.size() - 1);
                        }

                    }

            }
        }catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Rotation changes the action bar height and the text size, so the layout is recomputed.
        fixLayout(false);
    }

    private void fixLayout(final boolean resume) {
        if (avatarContainer != null) {
            avatarContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (avatarContainer != null) {
                        // The listener removes itself, so each fixLayout call adjusts the layout
                        // for one frame only.
                        avatarContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    if (!AndroidUtilities.isTablet() && ApplicationLoader.applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        selectedMessagesCountTextView.setTextSize(18);
                    } else {
                        selectedMessagesCountTextView.setTextSize(20);
                    }
                    // Centres the 48dp avatar vertically in the action bar. With a 168 px bar and
                    // dp(48) at 144 px, the padding is 12 px on each side.
                    int padding = (AndroidUtilities.getCurrentActionBarHeight() - AndroidUtilities.dp(48)) / 2;
                    // Values are compared before being set, so a relayout is requested only on a
                    // real change.
                    if (avatarContainer.getPaddingTop() != padding) {
                        avatarContainer.setPadding(avatarContainer.getPaddingLeft(), padding, avatarContainer.getPaddingRight(), padding);
                    }

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) avatarContainer.getLayoutParams();
                    // The top margin is the status bar height on API 21 and later, and 0 below
                    // that.
                    if (layoutParams.topMargin != (Build.VERSION.SDK_INT >= 21 ? AndroidUtilities.statusBarHeight : 0)) {
                        layoutParams.topMargin = (Build.VERSION.SDK_INT >= 21 ? AndroidUtilities.statusBarHeight : 0);
                        avatarContainer.setLayoutParams(layoutParams);
                    }

                    if (AndroidUtilities.isTablet()) {
                        if (AndroidUtilities.isSmallTablet() && ApplicationLoader.applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            actionBar.setBackButtonDrawable(new BackDrawable(false));
                        } else {
                            actionBar.setBackButtonDrawable(new BackDrawable(true));
                        }
                    } else {
                        // Phones let this frame draw. Tablets return false, which cancels the
                        // frame so it is redrawn with the new back button.
                        return true;
                    }
                    return false;
                }
            });
        }
    }


    private void addLoadMoreRow() {
        try {

            Log.e("addLoadMoreRow", "addLoadMoreRow");

            // With no jid there is nothing to count, so no placeholder is added.
            if (jid == null)
                return;
            totalMessageCount = MessageDatabase.getInstance().getTotalMessageCount(jid);

            Log.e("totalMessageCount", "totalMessageCount" + totalMessageCount +
                    "cmMessages.size()" + cmMessages.size() + "isLoadMoreAdded" + isLoadMoreAdded);

            // The placeholder goes at index 0 only when fewer messages are loaded than stored; for
            // example, 25 of 40 adds it. Once added, the flag stops a second one even though the
            // placeholder counts toward size.
            if (cmMessages.size() < totalMessageCount && !isLoadMoreAdded) {
                Log.e("totalMessageCount22", "totalMessageCount" + totalMessageCount);
                // placeholder row at the top that offers loading older messages
                CMMessage dummyMessage = new CMMessage();
                dummyMessage.setMessageMediaType(CMMessage.MessageType.lm);
                cmMessages.add(0, dummyMessage);
                isLoadMoreAdded = true;
            }
        } catch (Exception e) {

            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }



}
