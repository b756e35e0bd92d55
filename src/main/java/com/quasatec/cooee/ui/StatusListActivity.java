/*
 * Shows a list of preset status texts kept in TinyDB under "statusListItems", with the user's
 * current status from ContactDatabase shown above it. The list is seeded from the built-in array
 * when TinyDB holds none, and the row matching the current status shows a check button. Tapping a
 * row trims the text and, for type 1 or 2, sends a SetOwnProfile IQ on a background thread, waits
 * up to 20 seconds for the reply, and on a result saves the profile, posts onStatusUpdated and
 * closes the screen. The edit button opens EmojiDialogActivity with type 1. currentSatus is shared
 * by the notification callback, onResume, createView and the adapter, which compares every row
 * against it.
 */
package com.quasatec.cooee.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.component.EmojiTextView;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.SetOwnProfile;

public class StatusListActivity extends BaseFragment implements
        MessageNotificationCenter.NotificationCenterDelegate {

    private String groupName;
    /**
     * View above the list that shows the current status; looked up in createView and updated in
     * onResume and after a successful send.
     */
    EmojiTextView currentStatus;

    /**
     * Current status text that ListAdapter compares with each row to place the check button;
     * createView and onResume give it "No Status." when nothing is stored.
     */
    private String currentSatus;
    ListAdapter adapter;

    LinearLayout linearLayout;
    ListView listView;
    ImageButton status_edit;



    private int tabTextSize = 18;
    private String jid;
    /**
     * From the "type" argument: 1 sends the tapped text as the status, 2 as the nick name; the
     * toast text also depends on it.
     */
    private int type;

    private String currentString;
    /**
     * Array copy of the stored list handed to ListAdapter; rebuilt from TinyDB in createView and
     * again in onResume.
     */
    private String[] stringArray;

    /**
     * Default presets written to TinyDB when the stored list is empty, so a first run shows these
     * nine entries; the first entry contains a comma but is a single item.
     */
    private String[] statuslist = new String[]{
            "Can't Talk,Cooee Only","At Movies","Busy","At Work","Available",
            "Battery About to die","In a meeting","At the Gym","Sleeping"};

    private FrameLayout frameLayout;
    private ProgressDialog progressDialog;

    /**
     * With null args, jid and currentString stay null and type stays 0.
     */
    public StatusListActivity(Bundle args) {
        super(args);
        if (args != null) {
            jid = args.getString("jid");
            type = args.getInt("type");
            currentString = getArguments().getString("c");
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Ignores null or empty payloads; only the field changes here, so the check mark moves
        // when rows are next bound, for example by the new adapter built in onResume.
        if (id == MessageNotificationCenter.onStatusUpdated) {
            if (args != null && args.length > 0 && args[0] != null
                    && !TextUtils.isEmpty(args[0].toString())) {
                currentSatus = args[0].toString();
            }
        }
    }

    @Override
    public boolean onFragmentCreate() {
        // Paired with removeObserver in onFragmentDestroy so the notification center holds no
        // reference to this fragment after it is gone.
        MessageNotificationCenter.getInstance().addObserver(this,
                MessageNotificationCenter.onStatusUpdated);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        MessageNotificationCenter.getInstance().removeObserver(this,
                MessageNotificationCenter.onStatusUpdated);
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Status and list are read again on every resume, so values changed while another
            // screen was on top appear on return.
            currentSatus = ContactDatabase.getInstance().loadStatus(
                    UserConfig.getJid());
            // A null or empty stored status becomes "No Status." for the adapter's comparison, but
            // in that case the text view keeps whatever it showed before.
            if (TextUtils.isEmpty(currentSatus)) {
                currentSatus = "No Status.";
            } else {
                currentStatus.setText(currentSatus);
            }
            ArrayList<String> stringList =  ApplicationLoader.getTinyDB().getListString("statusListItems");
            stringArray = new String[stringList.size()];
            for(int i=0;i<stringList.size();i++){
                stringArray[i] = stringList.get(i);
            }
            // A new adapter over a fresh array replaces the old one. The resource id only goes to
            // ArrayAdapter, because getView inflates status_row itself.
            adapter = new ListAdapter(getParentActivity().getApplicationContext(), R.id.notification_title, stringArray);
            listView.setAdapter(adapter);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view is built once; on later calls it is detached from its old parent, because a
        // View can have only one parent and the caller attaches it again.
        if (fragmentView == null) {
            actionBar.setBackgroundColor(Color.parseColor("#4db6ac"));
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Status List");


            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            // Root FrameLayout holding the inflated layout_current_status, which supplies the
            // list, status text and edit button looked up below.
            fragmentView =new FrameLayout(getParentActivity());
            frameLayout = (FrameLayout)fragmentView;

            LinearLayout linearlayout = (LinearLayout) inflater.inflate(R.layout.layout_current_status, null);
            frameLayout.addView(linearlayout);

            linearLayout = new LinearLayout(getParentActivity());
            try {
                // On first run the defaults are stored and read back, so stringArray matches
                // exactly what TinyDB holds. Otherwise the stored list is copied and written back
                // unchanged.
                if(ApplicationLoader.getTinyDB().getListString("statusListItems").isEmpty()) {
                    //Saving the Array list to the TinyDB
                    ArrayList<String> mylist = new ArrayList<String>(Arrays.asList(statuslist));
                    ApplicationLoader.getTinyDB().putListString("statusListItems", mylist);
                    ArrayList<String> stringList = ApplicationLoader.getTinyDB().getListString("statusListItems");
                    stringArray = new String[stringList.size()];
                    for (int i = 0; i < stringList.size(); i++) {
                        stringArray[i] = stringList.get(i);
                    }
                }else{
                        ArrayList<String> sList = ApplicationLoader.getTinyDB().getListString("statusListItems");
                        stringArray = new String[sList.size()];
                        for(int i=0;i<sList.size();i++){
                            stringArray[i] = sList.get(i);
                        }
                    ApplicationLoader.getTinyDB().putListString("statusListItems", sList);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            listView = (ListView)frameLayout.findViewById(R.id.list_status);
            currentStatus = (EmojiTextView)frameLayout.findViewById(R.id.textview_currentstatus);
            status_edit = (ImageButton)frameLayout.findViewById(R.id.status_edit);




            // Unlike onResume, only null becomes "No Status." here, so an empty stored status is
            // shown as blank text.
            currentSatus = ContactDatabase.getInstance().loadStatus(
                    UserConfig.getJid());
            if (currentSatus == null) {
                currentSatus = "No Status.";
            }
            currentStatus.setText(currentSatus);
            currentStatus.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));


            // Phones in landscape get 18sp status text and a 48dp edit button. Tablets and
            // portrait phones get 16sp text and keep the layout's button size.
            if (!AndroidUtilities.isTablet() && ApplicationLoader.applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                currentStatus.setTextSize(18);
                status_edit.getLayoutParams().height = AndroidUtilities.dp(48);
                status_edit.getLayoutParams().width = AndroidUtilities.dp(48);
            }else{
                currentStatus.setTextSize(16);
            }

            listView.setVerticalScrollBarEnabled(false);
            adapter = new ListAdapter(getParentActivity().getApplicationContext(), R.id.notification_title, stringArray);
            listView.setAdapter(adapter);



            status_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putInt("type", 1);
                    presentFragment(new EmojiDialogActivity(args));

                }
            });
              listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                                // The tapped text is taken from TinyDB at click time, not from
                                // stringArray, so position indexes the list as it is stored now.
                                ArrayList<String> stringList =  ApplicationLoader.getTinyDB().getListString("statusListItems");
                                String[] list = new String[stringList.size()];
                                for(int i=0;i<stringList.size();i++){
                                    list[i] = stringList.get(i);
                                }
                            next(list[position]);
                            }
                        });

        }else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }

        return fragmentView;
    }

    /**
     * The progress dialog is shown whenever the trimmed text is non-empty. Only type 1 or 2 starts
     * the send that later hides the dialog.
     */
    private void next(String statusText) {
        try {

            if (processSendingText(statusText)) {
                needShowProgressDialog();
                if (type == 1 | type == 2) {
                    updateUserStatusORNickName(statusText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Returns true only when the text is non-empty after getTrimmedString. Example: 5000
     * characters give ceil(5000/4096.0) = 2 slices, [0,4096) and [4096,5000).
     */
    public boolean processSendingText(String text) {
        text = getTrimmedString(text);

        if (text.length() != 0) {
           int count = (int) Math.ceil(text.length() / 4096.0f);
            for (int a = 0; a < count; a++) {
                String mess = text.substring(a * 4096, Math.min((a + 1) * 4096, text.length()));

            }
            return true;
        }
        return false;
    }

    private String getTrimmedString(String src) {
        // trim() removes surrounding whitespace; the loops then strip any leading or trailing
        // newline characters still left. An all-whitespace input returns "".
        String result = src.trim();
        if (result.length() == 0) {
            return result;
        }
        while (result.startsWith("\n")) {
            result = result.substring(1);
        }
        while (result.endsWith("\n")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private void updateUserStatusORNickName(final String status) {
        try {
            if (!TextUtils.isEmpty(status)) {
                // The IQ is addressed to the user's jid with the domain appended. RosterDetails
                // mirrors the same field, status or nick name depending on type, for storing
                // locally once the server accepts it.
                final SetOwnProfile ownProfile = new SetOwnProfile();
                final RosterDetails rosterDetails = new RosterDetails(
                        UserConfig.getJid(), "0");
                ownProfile.setJid(UserConfig.getJid()
                        + UserConfig.getDomainName());
                ownProfile.setType(IQ.Type.se);
                if (type == 1) {
                    ownProfile.setStatus(status);
                    rosterDetails.setStatus(status);
                } else if (type == 2) {
                    ownProfile.setNickName(status);
                    rosterDetails.setNickName(status);
                }
                // The request runs on a new thread because collecting the reply blocks for up to
                // 20 seconds; every UI change goes back through runOnUIThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (ConnectionManager.getInstance().isAuthenticated()) {
                            // The collector is created before sending and filtered on the packet's
                            // id, so a reply that arrives just after sendPacket is still caught.
                            PacketCollector collector = ConnectionManager
                                    .getInstance().createPacketCollector(
                                            new PacketIDFilter(ownProfile
                                                    .getMessageID()));
                            ConnectionManager.getInstance().sendPacket(
                                    ownProfile);
                            // nextResult blocks up to 20000 ms and returns null on timeout; cancel
                            // releases the collector in both cases.
                            IQ iq = (IQ) collector
                                    .nextResult(20000L);
                            collector.cancel();
                            // Only a reply of type rs counts as success. Any other reply or a
                            // timeout just hides the dialog, with no message.
                            if (iq != null && iq.getType() == IQ.Type.rs) {
                                ContactDatabase.getInstance()
                                        .addUserProfileData(rosterDetails);
                                AndroidUtilities.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                currentStatus.setText(status);

                                Toast.makeText(
                                        getParentActivity(),
                                        (type == 1 ? "Status " : "Name ")
                                                + " updated successfully",
                                        Toast.LENGTH_LONG).show();
                                needHideProgressDialog();
                                // This post also reaches this fragment's own
                                // didReceivedNotification while it is still registered, before
                                // finishFragment closes the screen.
                                MessageNotificationCenter.getInstance()
                                        .postNotificationName(
                                                MessageNotificationCenter.onStatusUpdated,
                                                status);
                                finishFragment();
                                    }
                                });
                            } else {
                                AndroidUtilities.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                needHideProgressDialog();
                                    }
                                });
                            }
                        } else {
                            // Without an authenticated connection nothing is sent; the user gets a
                            // short toast and the dialog is hidden.
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                            Toast.makeText(getParentActivity(),
                                    "Network not available, Try again later",
                                    Toast.LENGTH_SHORT).show();
                            needHideProgressDialog();
                                }
                            });
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Show progress dialog
     */
    private void needShowProgressDialog() {
        // Built on the UI thread and made non-cancelable, so it stays until needHideProgressDialog
        // dismisses it through the stored reference.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(getParentActivity());
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please wait");
                progressDialog.show();
            }
        });

    }

    /**
     * Hide progress dialog
     */
    private void needHideProgressDialog() {
        // Does nothing when no dialog was created or it is already dismissed, so callers need not
        // check.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * Adapter over a fixed String array; the count comes from its own array reference and the item
     * id is the row position.
     */
    public class ListAdapter extends ArrayAdapter {

        private String[] objects;

        public ListAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            this.objects = objects;
        }

        @Override
        public int getCount() {
            return objects.length;

        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A row is inflated from status_row only when no recycled view is offered. A recycled
            // view brings its ViewHolder in its tag, so the lookups and styling run once per row
            // view.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                try {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.status_row, parent, false);
                    holder.tvTitle = (EmojiTextView) convertView.findViewById(R.id.status_text);
                    holder.btSend = (ImageButton) convertView.findViewById(R.id.checked);
                    holder.tvTitle.setGravity(17);
                    holder.tvTitle.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));

                    // Same size rule as the status text in createView: 18sp for phones in
                    // landscape, otherwise 16sp.
                    if (!AndroidUtilities.isTablet() && ApplicationLoader.applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        holder.tvTitle.setTextSize(18);
                    }else{
                        holder.tvTitle.setTextSize(16);
                    }

                    holder.tvTitle.setMaxLines(1);
                    convertView.setTag(holder);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvTitle.setText(objects[position]);
            // The check button shows only on rows whose text equals currentSatus exactly, case and
            // spacing included.
            if(currentSatus.equals(objects[position])){
                holder.btSend.setVisibility(View.VISIBLE);
            }else{
                holder.btSend.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
            return convertView;

        }

        private class ViewHolder {
            private TextView tvTitle;
            private ImageButton btSend;
        }

    }
}
