/*
 * Builds the last step of creating a group or a broadcast list: the user types a name, may pick a
 * group photo, and sees the contacts chosen on the previous screen, whose JIDs arrive in the
 * "result" argument. onFragmentCreate registers this fragment with CMPacketListener and turns
 * those JIDs into RosterDetails rows, which ListAdapter shows under a participant count built in
 * createView. For a broadcast list, the done handler writes the list and its members straight into
 * ContactDatabase. For a group, it runs a CreateGroup task and waits for that task's delegate to
 * report back. Either path then replaces this screen with MessagesActivity, through
 * on_didGroupCreate or on_didLoadGroupName called on the interface CMPacketListener holds, or
 * directly from didTaskDone.
 */
package com.quasatec.cooee.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.BaseFragmentAdapter;
import com.quasatec.cooee.Cells.GreySectionCell;
import com.quasatec.cooee.Cells.UserCell;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.Logs;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.AvatarUpdater;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.CreateGroup;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionManager;

public class CreateGroupFinalActivity extends BaseFragment implements MessageNotificationCenter.NotificationCenterDelegate, AvatarUpdater.AvatarUpdaterDelegate, PacketsRecieverCenter
{

    /**
     * Holds the typed list name; the done handler reads it, and saveSelfArgs persists it.
     */
    private EditText nameTextView;
    private CircularImageView avatarImage;
    private ListAdapter listAdapter;
    private ListView listView;

    /**
     * One row per selected JID, filled once in onFragmentCreate; ListAdapter reads it by index,
     * and onFragmentDestroy empties it.
     */
    private ArrayList<RosterDetails> rosterDetailses = new ArrayList<RosterDetails>();
    /**
     * JIDs passed in under "result". They build the rows and, on done, become the group or
     * broadcast members.
     */
    private ArrayList<String> selectedContacts;

    /**
     * Blocks a second done press while creation is in progress. The handler resets it only on the
     * unauthenticated paths.
     */
    private boolean donePressed = false;
    /**
     * Name restored before the view exists. createView applies it once and then clears it.
     */
    private String nameToSet = null;
    /**
     * Read from the "broadcast" argument; it picks the titles, hints, icon and which creation path
     * done takes.
     */
    private boolean isBroadcast = false;

    private AvatarUpdater avatarUpdater;

    /**
     * Menu item id passed to addItemWithWidth and matched in onItemClick.
     */
    private static final int done_button = 1;

    public CreateGroupFinalActivity(Bundle args)
    {
        super(args);
        // args must be non-null here. A missing "broadcast" key means a normal group.
        isBroadcast = args.getBoolean("broadcast", false);
    }

    @Override
    public boolean onFragmentCreate()
    {
        // Registers this fragment as the receiver that later creation callbacks are sent to
        // through CMPacketListener.
        CMPacketListener.getInstance().setInterface(this);
        avatarUpdater = new AvatarUpdater();
        // AvatarUpdater gets this fragment as parent, so it can start the image picker, and as
        // delegate, so didCropImage receives the cropped bitmap.
        avatarUpdater.parentFragment = this;
        avatarUpdater.delegate = this;

        selectedContacts = getArguments().getStringArrayList("result");

        try
        {
            // Each JID gets a row whose display name comes from ContactDatabase. A failure here,
            // including a missing "result" list, is caught and reported, and any rows already
            // added stay in the list.
            for (String contact : selectedContacts)
            {
                RosterDetails userRosterDetails = new RosterDetails();
                userRosterDetails.setJid(contact);
                userRosterDetails.setName(ContactDatabase.getInstance().contactName(contact));
                rosterDetailses.add(userRosterDetails);

                Logs.error("  " + ContactDatabase.getInstance().contactName(contact));
            }

        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

        // Returns whatever the base class decides, so creation can still be vetoed there.
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy()
    {
        super.onFragmentDestroy();
        try
        {
            // Releases the updater's state when the fragment goes away; errors are reported
            // instead of thrown, so the base teardown above has already run.
            avatarUpdater.clear();
            if (rosterDetailses != null)
                rosterDetailses.clear();

        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container)
    {
        // The view is built only once. Later calls reuse fragmentView and just detach it from its
        // previous parent.
        if (fragmentView == null)
        {
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);

            if (isBroadcast)
                actionBar.setTitle("New Broadcast");
            else
                actionBar.setTitle("New Group");

            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick()
            {
                @Override
                public void onItemClick(int id)
                {
                    // -1 is the back button's id, which simply closes this screen.
                    if (id == -1)
                    {
                        finishFragment();
                    } else if (id == done_button)
                    {
                        // Ignores repeated taps while a creation is already in progress.
                        if (donePressed)
                            return;

                        String name = nameTextView.getText().toString();
                        // An empty name stops here with a toast and leaves donePressed false, so
                        // the user can fix it and press again.
                        if (TextUtils.isEmpty(name))
                        {
                            if (isBroadcast)
                                Toast.makeText(getParentActivity(), "Enter broadcastlist name", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getParentActivity(), "Enter group name", Toast.LENGTH_LONG).show();

                            return;

                        }

                        // Set before any work starts, so a second tap during the network task is
                        // ignored.
                        donePressed = true;
                        if (isBroadcast)
                        {
                            try
                            {

                                // Without an authenticated connection the broadcast path clears
                                // the flag and returns silently, with no toast.
                                if (!ConnectionManager.getInstance().isAuthenticated())
                                {
                                    donePressed = false;
                                    return;
                                }

                                if (selectedContacts != null && !selectedContacts.isEmpty())
                                {
                                    RosterDetails broadcastRosterDetails = new RosterDetails();
                                    // The id is "br_" plus the current millis, e.g. 1234567 gives
                                    // "br_1234567". The message id uses a second millis reading,
                                    // which may differ by a tick.
                                    broadcastRosterDetails.setJid("br_" + System.currentTimeMillis());
                                    broadcastRosterDetails.setName(name);
                                    broadcastRosterDetails.setNickName(name);
                                    broadcastRosterDetails.setTime(CMTimeStamp.getCurrentTime());
                                    broadcastRosterDetails.setMessageid(System.currentTimeMillis() + "");

                                    // Stores the list as a roster entry and as profile data, so it
                                    // shows up like a contact.
                                    ContactDatabase.getInstance().addRoster(broadcastRosterDetails);
                                    ContactDatabase.getInstance().addUserProfileData(broadcastRosterDetails);

                                    // Each selected JID becomes a member row keyed by the
                                    // broadcast id; a duplicate JID would give a duplicate call
                                    // here.
                                    for (String contact : selectedContacts)
                                    {
                                        GroupDetails groupDetails = new GroupDetails(broadcastRosterDetails.getJid(), contact, null);
                                        ContactDatabase.getInstance().addGroupMember(groupDetails);
                                    }

                                    // Notifies the interface held by CMPacketListener, which
                                    // onFragmentCreate set to this fragment, so on_didGroupCreate
                                    // below opens MessagesActivity.
                                    CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didGroupCreate();
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            }
                        } else
                        {
                            try
                            {
                                // The group path needs at least one contact and an authenticated
                                // connection before a task is created.
                                if (selectedContacts != null && !selectedContacts.isEmpty())
                                {
                                    if (ConnectionManager.getInstance().isAuthenticated())
                                    {
                                        // The task gets the activity, the typed name and all
                                        // selected JIDs; its delegate below reacts to the result.
                                        CreateGroup createGroupTask = new CreateGroup(getParentActivity(), name, selectedContacts);
                                        createGroupTask.setDelegate(new CreateGroup.CreateGroupDelegate()
                                        {
                                            @Override
                                            public void didGroupCreate(String stMessageId)
                                            {
                                                // An empty message id means creation failed. The
                                                // toast is shown, but on_didLoadGroupName is still
                                                // called, so the screen is left either way.
                                                if (TextUtils.isEmpty(stMessageId))
                                                    Toast.makeText(getParentActivity(), "Group not created, Try again", Toast.LENGTH_LONG).show();

                                                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didLoadGroupName();

                                            }

                                            @Override
                                            public void didTaskDone()
                                            {
                                                // Opens MessagesActivity with an empty bundle,
                                                // passing true to presentFragment, and then closes
                                                // this screen.
                                                Bundle args = new Bundle();
                                                presentFragment(new MessagesActivity(args), true);
                                                finishFragment();
                                            }
                                        });

                                        // executeOnExecutor exists only from API 11. The thread
                                        // pool lets the task run alongside other AsyncTasks
                                        // instead of queuing behind them.
                                        if (Build.VERSION.SDK_INT >= 11)
                                            createGroupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        else
                                            createGroupTask.execute();

                                    } else
                                    {
                                        // The unauthenticated branch clears the flag again, so
                                        // the user can retry once the connection returns.
                                        donePressed = false;
                                        Toast.makeText(getParentActivity(), "Network not available, try again", Toast.LENGTH_SHORT).show();

                                    }
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            }
                        }
                    }
                }
            });

            // Adds the done item as a 56dp-wide button; its clicks arrive in onItemClick as
            // done_button.
            actionBar.createMenu().addItemWithWidth(done_button, R.drawable.ic_action_next, AndroidUtilities.dp(56));

            // The layout is a vertical stack: a header FrameLayout with avatar and name field, a
            // grey section with the participant count, then the member list.
            fragmentView = new LinearLayout(getParentActivity());
            LinearLayout linearLayout = (LinearLayout) fragmentView;
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            FrameLayout frameLayout = new FrameLayout(getParentActivity());
            linearLayout.addView(frameLayout);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            frameLayout.setLayoutParams(layoutParams);

            avatarImage = new CircularImageView(getParentActivity());
            avatarImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Broadcast lists show a volume icon and no photo picker; groups show a camera icon
            // that opens the picker.
            avatarImage.setImageResource(isBroadcast ? R.drawable.ic_action_volume_up : R.drawable.ic_action_camera);

            try
            {

                // If the background drawable is missing, the error is reported and the avatar
                // keeps its default look.
                avatarImage.setBackground(getParentActivity().getResources().getDrawable(R.drawable.group_create_dr));
            } catch (Resources.NotFoundException e)
            {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }

            frameLayout.addView(avatarImage);
            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) avatarImage.getLayoutParams();
            // A 64dp avatar with a 16dp left margin ends at 80dp, and the name field starts at
            // 96dp, which leaves a 16dp gap between them.
            layoutParams1.width = AndroidUtilities.dp(64);
            layoutParams1.height = AndroidUtilities.dp(64);
            layoutParams1.topMargin = AndroidUtilities.dp(12);
            layoutParams1.bottomMargin = AndroidUtilities.dp(12);
            layoutParams1.leftMargin = AndroidUtilities.dp(16);
            layoutParams1.rightMargin = 0;
            layoutParams1.gravity = Gravity.LEFT | Gravity.TOP;
            avatarImage.setLayoutParams(layoutParams1);
            if (!isBroadcast)
            {
                avatarImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The activity can be gone once the fragment detaches; opening the picker
                        // without it would fail.
                        if (getParentActivity() == null)
                        {
                            return;
                        }
                        avatarUpdater.openImageIntent(getParentActivity(), "Group photo");
                    }
                });
            }

            nameTextView = new EditText(getParentActivity());
            nameTextView.setHint(isBroadcast ? "Enter broadcast list name" : "Enter group name");

            // Applies a name restored by restoreSelfArgs before this view existed, then clears it
            // so it is used only once.
            if (nameToSet != null)
            {
                nameTextView.setText(nameToSet);
                nameToSet = null;
            }
            nameTextView.setMaxLines(4);
            nameTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            nameTextView.setHintTextColor(0xff979797);
            // Stops the keyboard from opening a full-screen editor in landscape.
            nameTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // The input type has only the sentence-capitalisation flag and no class bits.
            nameTextView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            nameTextView.setPadding(0, 0, 0, AndroidUtilities.dp(8));

            AndroidUtilities.clearCursorDrawable(nameTextView);
            nameTextView.setTextColor(0xff212121);
            frameLayout.addView(nameTextView);

            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) nameTextView.getLayoutParams();
            layoutParams2.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams2.leftMargin = AndroidUtilities.dp(96);
            layoutParams2.rightMargin = AndroidUtilities.dp(16);
            layoutParams2.gravity = Gravity.CENTER_VERTICAL;
            nameTextView.setLayoutParams(layoutParams2);

            if (!isBroadcast)
            {
                // The watcher's three callbacks have empty bodies, so typing triggers nothing
                // beyond the default behaviour.
                nameTextView.addTextChangedListener(new TextWatcher()
                {
                    public void afterTextChanged(Editable editable)
                    {
                    }

                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
                    {
                    }

                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
                    {
                    }
                });
            }

            GreySectionCell greySectionCell = new GreySectionCell(getParentActivity());
            // The header shows the count of passed JIDs, e.g. 3 contacts give "3 participants".
            greySectionCell.setText(selectedContacts.size() + " participants");
            linearLayout.addView(greySectionCell);

            listView = new ListView(getParentActivity());
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setVerticalScrollBarEnabled(false);
            // The adapter reads rosterDetailses, which is already filled in onFragmentCreate.
            listView.setAdapter(listAdapter = new ListAdapter(getParentActivity()));

            linearLayout.addView(listView);
            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) listView.getLayoutParams();
            layoutParams3.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams3.height = LinearLayout.LayoutParams.MATCH_PARENT;
            listView.setLayoutParams(layoutParams3);

        } else
        {
            // A view can have only one parent, so the reused view is removed from the old one
            // before the caller adds it again.
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
            {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (listAdapter != null)
        {
            // Redraws the rows, e.g. after returning from another screen.
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // Forwards picker and crop results to AvatarUpdater, which ends in didCropImage;
            // errors are reported rather than thrown.
            avatarUpdater.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    @Override
    public void saveSelfArgs(Bundle args)
    {
        if (nameTextView != null)
        {
            String text = nameTextView.getText().toString();
            // An empty name is not saved, so restoreSelfArgs then finds null and leaves the field
            // alone.
            if (text != null && text.length() != 0)
            {
                args.putString("nameTextView", text);
            }
        }
    }

    @Override
    public void restoreSelfArgs(Bundle args)
    {
        String text = args.getString("nameTextView");
        if (text != null)
        {
            // If the view already exists the text is set now; otherwise it waits in nameToSet for
            // createView.
            if (nameTextView != null)
            {
                nameTextView.setText(text);
            } else
            {
                nameToSet = text;
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args)
    {
        // The chatDidCreated branch has an empty body, so no notification changes this screen.
        if (id == MessageNotificationCenter.chatDidCreated)
        {
        }
    }

    @Override
    public void didCropImage(Bitmap bitmap)
    {

        if (bitmap == null)
            return;

        try
        {
            // Replaces the camera icon and background with the cropped photo before trying to save
            // it.
            if (avatarImage != null && bitmap != null)
            {
                avatarImage.setBackground(null);
                avatarImage.setImageBitmap(bitmap);

                // The bitmap is written to a file named after the current millis. An empty path or
                // a missing file returns early, so the stored preference keeps its previous value.
                String filePath = FileUtils.getInstance().saveBitmapToFile(bitmap, 5, System.currentTimeMillis() + "");
                if (TextUtils.isEmpty(filePath))
                    return;

                File file = new File(filePath);
                if (!file.exists())
                    return;

                // The saved path goes under "GroupImageURL" in the private "MyPrefs" file. commit
                // writes it synchronously before returning.
                SharedPreferences sharedpreferences = getParentActivity().getSharedPreferences("MyPrefs", getParentActivity().MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedpreferences.edit();
                edit.putString("GroupImageURL", filePath);
                edit.commit();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    @Override
    public void on_didLoadGroupName(Object... args)
    {
        Log.e("on_didLoadGroupName", "on_didLoadGroupName");
        // The callback may arrive off the main thread, so navigation is posted to the UI thread.
        AndroidUtilities.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle args = new Bundle();
                presentFragment(new MessagesActivity(args));
                finishFragment();
                // Also drops this screen from the back stack, so going back from MessagesActivity
                // does not return here.
                removeSelfFromStack();
            }
        });
    }

    /**
     * Empty; the done handler checks authentication itself at the moment of the press.
     */
    @Override
    public void on_didUpdatedConnectionState(Object... args)
    {

    }

    @Override
    public void on_mainUserInfoChanged(Object... args)
    {

    }

    @Override
    public void on_didGroupInfoMessage(Object... args)
    {

    }

    @Override
    public void on_didGroupCreate(Object... args)
    {
        Log.e("on_didGroupCreate", "on_didGroupCreate");
        // Same navigation as on_didLoadGroupName; the broadcast path reaches it through
        // CMPacketListener.
        AndroidUtilities.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle args = new Bundle();
                presentFragment(new MessagesActivity(args));
                finishFragment();
                removeSelfFromStack();
            }
        });
    }

    /**
     * Empty callback; recording does not affect this screen.
     */
    @Override
    public void on_recordStopped(Object... args)
    {
    }

    @Override
    public void on_updateInterfaces(Object... args)
    {
    }

    @Override
    public void on_didGroupContact(Object... args)
    {
    }

    @Override
    public void on_didAvatarLoaded(Object... args)
    {
    }

    @Override
    public void on_closeChats(Object... args)
    {
    }

    @Override
    public void on_didLoadGroupMembers(Object... args)
    {
    }

    @Override
    public void on_didLeftGroup(Object... args)
    {
    }

    /**
     * Read-only list of the chosen members, drawn from the outer rosterDetailses.
     */
    private class ListAdapter extends BaseFragmentAdapter
    {
        private Context mContext;

        public ListAdapter(Context context)
        {
            mContext = context;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int i)
        {
            // Every row is disabled, so members cannot be tapped or selected here.
            return false;
        }

        @Override
        public int getCount()
        {
            return rosterDetailses.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if (view == null)
            {
                // Reuses a recycled cell when one is given; a new UserCell is created only when
                // none is available.
                view = new UserCell(mContext, 1);
            }
            RosterDetails userRosterDetails = rosterDetailses.get(i);
            ((UserCell) view).setData(userRosterDetails, R.drawable.avatar, false);
            return view;
        }

        @Override
        public int getItemViewType(int i)
        {
            // A single view type, matching getViewTypeCount, so any recycled view is a UserCell
            // and the cast above holds.
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }
    }

    /**
     * Like the callbacks above it, this one has an empty body; among the PacketsRecieverCenter
     * methods, only on_didGroupCreate and on_didLoadGroupName act on this screen.
     */
    @Override
    public void on_contactsDidLoaded(Object... args)
    {

    }

    @Override
    public void on_filePreparingStarted(Object... args)
    {

    }

    @Override
    public void on_fileNewChunkAvailable(Object... args)
    {

    }

    @Override
    public void on_filePreparingFailed(Object... args)
    {

    }

    @Override
    public void on_fileUploadProgressChanged(Object... args)
    {

    }

    @Override
    public void on_fileDidFailUpload(Object... args)
    {

    }

    /**
     * Empty; file events have no effect here, since the group photo is handled by didCropImage.
     */
    @Override
    public void on_fileDidLoaded(Object... args)
    {

    }

    @Override
    public void on_messageState(Object... args)
    {

    }

    @Override
    public void on_emojiDidLoaded(Object... args)
    {

    }

    @Override
    public void on_chatDidCreated(Object... args)
    {

    }

    @Override
    public void on_recentImagesDidLoaded(Object... args)
    {

    }

    @Override
    public void on_stopEncodingService(Object... args)
    {

    }

    @Override
    public void on_didNotificationSettingChanged(Object... args)
    {

    }

    @Override
    public void on_videoFileDidLoaded(Object... args)
    {

    }

    @Override
    public void on_albumsDidLoaded(Object... args)
    {

    }

    /**
     * Empty; incoming messages are not shown on this screen.
     */
    @Override
    public void on_didReceivedNewMessages(Object... args)
    {

    }

    @Override
    public void on_chatBackgroundChanged(Object... args)
    {

    }

    @Override
    public void on_didReceivedChatNewMessages(Object... args)
    {

    }

    @Override
    public void on_typing(Object... args)
    {

    }

    @Override
    public void on_typingClose(Object... args)
    {

    }

    @Override
    public void on_onContactSelect(Object... args)
    {

    }

    @Override
    public void on_restoreCompleted(Object... args)
    {

    }

    @Override
    public void on_offlineMessage(Object... args)
    {

    }

    @Override
    public void on_didReceiveSmsCode(Object... args)
    {

    }

    /**
     * Empty; presence changes do not update the member rows.
     */
    @Override
    public void on_didReceiveNewPresence(Object... args)
    {

    }

    @Override
    public void on_hideEmojiKeyboard(Object... args)
    {

    }

    /**
     * Empty; this is the last interface callback, with no effect here.
     */
    @Override
    public void on_onTranslation(Object... args)
    {

    }
}
