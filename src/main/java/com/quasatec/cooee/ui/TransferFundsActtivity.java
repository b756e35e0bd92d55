/*
 * Screen for sending credits: an amount field, a contact field and a transfer button. Tapping the
 * contact field opens NewChatActivity. The pick returns as an onContactSelect notification, which
 * stores the jid in transfer_jid and shows it in the field. The button sends a ConnectionManager
 * request on a background thread and toasts the outcome on the UI thread. onFragmentCreate
 * registers both the CMPacketListener interface and the notification subscription;
 * onFragmentDestroy removes the subscription. The on_* PacketsRecieverCenter callbacks all have
 * empty bodies.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.messenger.CMPacketListener;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class TransferFundsActtivity extends BaseFragment implements MessageNotificationCenter.NotificationCenterDelegate ,PacketsRecieverCenter {

    private FrameLayout frameLayout;
    private EditText transfer_amts;
    private EditText transfer_acc;
    private Button transferCredits;
    /**
     * Jid of the picked contact, placed in the request's <jid> element; it stays null until an
     * onContactSelect notification arrives.
     */
    private String transfer_jid;
    boolean movet = false, moveb = false;
    private GestureDetector gestureDetector;

    /**
     * Treats every confirmed single tap as handled by returning true.
     */
    private class SingleTapConfirm extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return true;
        }

    }

    @Override
    public boolean onFragmentCreate() {
        // Makes this fragment the receiver of CMPacketListener's packet callbacks; this happens
        // before the base class setup runs.
        CMPacketListener.getInstance().setInterface(this);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.onContactSelect);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.onContactSelect);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view tree is built once and cached in fragmentView, so later calls reuse the same
        // fields and listeners.
        if (fragmentView == null) {
            actionBar.setTitle("Transfer Credits");
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            if (AndroidUtilities.isTablet()) {
                actionBar.setOccupyStatusBar(false);
            }
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            fragmentView = new FrameLayout(getParentActivity());
            frameLayout = (FrameLayout) fragmentView;
            try {
                // With a null root, the XML root's layout attributes are dropped. addView then
                // gives the layout FrameLayout's default params, which match the parent in both
                // directions.
                LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_transfercredits, null);
                frameLayout.addView(layout);

                gestureDetector = new GestureDetector(ApplicationLoader.applicationContext, new SingleTapConfirm());

                transfer_amts = (EditText) frameLayout.findViewById(R.id.transfer_amts);
                transfer_acc = (EditText) frameLayout.findViewById(R.id.transfer_accs);
                transferCredits = (Button) frameLayout.findViewById(R.id.btn_transfer);

                transfer_amts.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
                transfer_acc.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
                transferCredits.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));

                transfer_acc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same flags as TransferCreditTab's transfer button: no user or member
                        // filter, and isFromT set so the picker answers through onContactSelect.
                        Bundle bundle=new Bundle();
                        bundle.putBoolean("onlyUsers", false);
                        bundle.putBoolean("onlyMembers",false);
                        bundle.putBoolean("isFromT", true);
                        presentFragment(new NewChatActivity(bundle));
                    }
                });

                // Asks the server to move the typed count from the user to the picked contact:
                // <qr xmlns="oc"><jid/><count/></qr>. The reply carries the user's new <count>,
                // which CMPacketListener stores as it stores a balance; an error reply refuses.
                transferCredits.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is read on the UI thread before the worker starts, so the
                        // worker only holds an immutable String. An empty field is sent as an
                        // empty <count>.
                        final String count = transfer_amts.getText().toString();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // request returns the reply, so it waits on the network and must
                                // stay off the UI thread. For jid "a@b" and count "10", the body
                                // is <qr xmlns="oc"><jid>a@b</jid><count>10</count></qr>;
                                // escapeForXML turns characters such as & into entities.
                                IQ reply = ConnectionManager.getInstance().request("<qr xmlns=\"oc\"><jid>"
                                        + StringUtils.escapeForXML(transfer_jid) + "</jid><count>"
                                        + StringUtils.escapeForXML(count) + "</count></qr>");
                                // A null reply counts as a failure, and so does any type other
                                // than rs.
                                final boolean done = reply != null && reply.getType() == IQ.Type.rs;
                                // Toasts must be shown from the UI thread, so the result is posted
                                // back there.
                                AndroidUtilities.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ApplicationLoader.applicationContext,
                                                done ? "Credits transferred" : "Credits not transferred", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                    }
                });

            } catch (Exception e) {
                // Any failure while building the view is printed and reported, and the partly
                // built frame is still returned.
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }


        } else {
            // A view can have only one parent, so the cached view is detached before the caller
            // attaches it again; otherwise addView throws IllegalStateException.
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

@SuppressWarnings("deprecation")
private void onTransferCredits(LayoutInflater inflater) {
    Button btn_transfer;
    EditText edt_Acc, edt_amt;
    AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
    LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_transfercredits, null);

    btn_transfer = (Button)layout.findViewById(R.id.btn_transfer);
    edt_amt=(EditText) layout.findViewById(R.id.transfer_amts);
    edt_Acc=(EditText)layout.findViewById(R.id.transfer_accs);

    edt_Acc.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the field in createView, this picker bundle carries no isFromT flag.
            Bundle args = new Bundle();
            args.putBoolean("onlyUsers", false);
            args.putBoolean("onlyMembers",false);
            presentFragment(new NewChatActivity(args));
        }
    });

    builder.setView(layout);
    builder.setCancelable(true);
    builder.show();

    // Setting the listener after show still takes effect, because taps are only handled once the
    // dialog is on screen.
    btn_transfer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           Toast.makeText(ApplicationLoader.applicationContext," "+edt_amt.getText().toString(), Toast.LENGTH_SHORT).show();
        }
    });

}

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // args[0] is the picked contact's jid and args[1] its name, shown as TransferCreditTab
        // shows them.
        if (id == MessageNotificationCenter.onContactSelect) {
            // Sets transfer_acc directly, so the notification must reach this method on the UI
            // thread after createView has run. For args ("a@b", "Kim"), transfer_jid becomes "a@b"
            // and the field reads "a@b (Kim)".
            transfer_jid = args[0].toString();
            transfer_acc.setText(args[0] + " (" + args[1] + ")");

        }
    }

    /**
     * Each PacketsRecieverCenter callback below has an empty body, so packets routed here by
     * CMPacketListener change nothing on this screen.
     */
    public void on_albumsDidLoaded(Object... args) {

    }

    public void on_contactsDidLoaded(Object... args) {

    }

    public void on_offlineMessage(Object... args) {

    }

    public void on_filePreparingFailed(Object... args) {

    }

    public void on_recentImagesDidLoaded(Object... args) {

    }

    public void on_fileDidFailUpload(Object... args) {

    }

    public void on_recordStopped(Object... args) {

    }

    public void on_fileDidLoaded(Object... args) {

    }

    public void on_stopEncodingService(Object... args) {

    }

    public void on_fileUploadProgressChanged(Object... args) {

    }

    public void on_didReceiveSmsCode(Object... args) {

    }

    public void on_didReceiveNewPresence(Object... args) {

    }

    public void on_filePreparingStarted(Object... args) {

    }

    public void on_emojiDidLoaded(Object... args) {

    }

    public void on_fileNewChunkAvailable(Object... args) {

    }

    public void on_chatDidCreated(Object... args) {

    }

    public void on_didReceivedChatNewMessages(Object... args) {

    }

    public void on_videoFileDidLoaded(Object... args) {

    }

    public void on_didUpdatedConnectionState(Object... args) {

    }

    public void on_didReceivedNewMessages(Object... args) {

    }

    public void on_restoreCompleted(Object... args) {

    }

    public void on_closeChats(Object... args) {

    }

    public void on_updateInterfaces(Object... args) {

    }

    public void on_mainUserInfoChanged(Object... args) {

    }

    public void on_didAvatarLoaded(Object... args) {

    }

    public void on_typing(Object... args) {

    }

    public void on_messageState(Object... args) {

    }

    public void on_typingClose(Object... args) {

    }

    public void on_chatBackgroundChanged(Object... args) {

    }

    public void on_didNotificationSettingChanged(Object... args) {

    }

    public void on_onTranslation(Object... args) {

    }

    public void on_didLeftGroup(Object... args) {

    }

    public void on_didLoadGroupName(Object... args) {

    }

    public void on_hideEmojiKeyboard(Object... args) {

    }

    public void on_didGroupContact(Object... args) {

    }

    public void on_didGroupInfoMessage(Object... args) {

    }

    /**
     * Contact picks reach this screen through didReceivedNotification instead, so this callback
     * stays empty.
     */
    public void on_onContactSelect(Object... args) {


    }

    public void on_didGroupCreate(Object... args) {

    }

    public void on_didLoadGroupMembers(Object... args) {

    }


}
