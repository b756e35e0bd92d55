/*
 * Lets the user pick a contact to forward content to, then opens that contact's chat with the
 * content carried in its arguments. The constructor decides the mode from its arguments: an
 * internal forward of existing messages by packet id, or an external share of text (type 1) or of
 * a path (type 2). ForwardView reports the chosen contact through its delegate. A blocked contact
 * gets a toast; any other contact gets a confirmation dialog whose OK builds the ChatActivity
 * arguments and presents it.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.ForwardView;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;

public class MessageForwardActivity extends BaseFragment {
    private ArrayList<String> packetIdList;
    private boolean isExternalData = false;
    private int type;

    /**
     * Flag "ef" false means an internal forward, and only packetIdList is read; true means an
     * external share, and only type is read. With null args both defaults stay in place: internal
     * mode with a null packet list.
     */
    public MessageForwardActivity(Bundle args) {
        super(args);
        if (args != null) {
            isExternalData = args.getBoolean("ef");
            if (!isExternalData) {
                packetIdList = args.getStringArrayList("packetIdList"); //to forward message to another users
            } else type = args.getInt("type");
        }
    }

    @Override
    public void onFragmentDestroy() {
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.contactsDidLoaded);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if (fragmentView == null) {
            // The action bar is hidden; ForwardView fills the whole frame and offers its own exit
            // through needFinishFragment.
            actionBar.setVisibility(View.GONE);
            fragmentView = new FrameLayout(getParentActivity());
            ForwardView forwardView = new ForwardView(getParentActivity());
            forwardView.setDelegate(new ForwardView.ForwardViewDelegate() {
                @Override
                public void needFinishFragment() {
                    finishFragment();
                }

                @Override
                public void needForwardMessage(final RosterDetails user) {
                    try {
                        // Blocked contacts are refused here, before any dialog is shown.
                        if (Utilities.ownBlockedUsers(user.getJid())) {
                            Toast.makeText(getParentActivity(), "Failed! Please Unblock user to send message.", Toast.LENGTH_SHORT).show();
                        } else {
                            needShowAlert("Share with " + user.getName() + "?", user);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(ex);
                    }
                }
            });
            ((FrameLayout) fragmentView).addView(forwardView);
        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    /**
     * Asks for confirmation before opening the chosen contact's chat. Does nothing when the text
     * is null or no activity is attached.
     */
    public void needShowAlert(String text, final RosterDetails userDetails) {
        try {
            if (text == null || getParentActivity() == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle("Cooee");
            builder.setMessage(text);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen contact becomes the current user before the chat opens.
                    UserConfig.setCurrentUserJid(userDetails.getJid());
                    Bundle args = new Bundle();
                    args.putString("jid", userDetails.getJid());
                    args.putString("name", userDetails.getName());
                    args.putString("count", userDetails.getCount());
                    String path;
                    // "forward" is "if" for an internal forward and "ef" for an external one. Text
                    // and path come from this fragment's own arguments. A type other than 1 or 2
                    // passes only the contact fields.
                    if (!isExternalData) {
                        args.putString("forward", "if");
                        args.putStringArrayList("packetIdList", packetIdList);
                    } else if (type == 1) { //1 for text
                        String text = getArguments().getString("text");
                        args.putString("forward", "ef"); //ef for external forward
                        args.putInt("type", 1);
                        args.putString("text", text);
                    } else if (type == 2) { //2 for external forward of a path
                        path = getArguments().getString("path");
                        args.putString("forward", "ef");
                        args.putInt("type", 2);
                        args.putString("path", path);
                    }
                    // Other open chats are told to close before the new chat is presented.
                    MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.closeChats, 1);
                    ChatActivity chatActivity = new ChatActivity(args);
                    presentFragment(chatActivity, true);
                }
            });
            builder.setNegativeButton("Cancel", null);
            showAlertDialog(builder);
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }
}
