/*
 * Builds the app's single view tree, a drawer container holding an ActionBarLayout, and sends
 * every activity event into that layout. onCreate loads the user config, builds the views,
 * installs the crash handler, presents the first screen and then handles the launch intent.
 * onNewIntent sends later intents through the same handleIntent. The drawer list turns row
 * positions into screens or a database backup. Back, results, permissions, configuration changes
 * and low memory are each passed on to actionBarLayout.
 */
package com.quasatec.cooee.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.ActionBar.ActionBarLayout;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ActionBar.DrawerLayoutContainer;
import com.quasatec.cooee.Adapter.DrawerLayoutAdapter;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandler;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.GCMRegistration;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.LayoutHelper;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;

/**
 * The launcher and the only activity: an ActionBarLayout holding the screens, inside a
 * DrawerLayoutContainer with the drawer list. The first screen follows the saved sign-up state;
 * notification taps, shared-in content and crash reports arrive as intents.
 */
public class CMHomeActivity extends AppCompatActivity {

    /**
     * Given to actionBarLayout.init as the stack the presented screens are kept in.
     */
    private ArrayList<BaseFragment> mainFragmentsStack = new ArrayList<BaseFragment>();
    private ActionBarLayout actionBarLayout;
    private DrawerLayoutContainer drawerLayoutContainer;
    private DrawerLayoutAdapter drawerLayoutAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded first because firstFragment, the GCM check and handleIntent all read the saved
        // status and jid.
        UserConfig.loadConfig();

        actionBarLayout = new ActionBarLayout(this);
        drawerLayoutContainer = new DrawerLayoutContainer(this);
        setContentView(drawerLayoutContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The drawer container is the content root, and the screen layout fills it; the drawer
        // list is attached to it just below.
        drawerLayoutContainer.addView(actionBarLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        ListView listView = new ListView(this);
        listView.setBackgroundColor(0xffffffff);
        listView.setDivider(null);
        listView.setAdapter(drawerLayoutAdapter = new DrawerLayoutAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDrawerItemClick(position);
            }
        });
        // The container and the layout are linked both ways, the list to the container and the
        // container to the layout.
        drawerLayoutContainer.setDrawerLayout(listView);
        actionBarLayout.setDrawerLayoutContainer(drawerLayoutContainer);

        // Installed after actionBarLayout exists because the handler is given it; it catches
        // uncaught exceptions on any thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, actionBarLayout));

        // The stack is given to the layout before the first screen is presented onto it.
        actionBarLayout.init(mainFragmentsStack);
        presentFragment(firstFragment());
        // Play services registration is started only once an account jid is saved.
        if (UserConfig.getJid() != null) {
            new GCMRegistration().initPlayServices();
        }
        // Runs after the first screen is presented, so a chat or forward screen opened from the
        // intent lands on top of it.
        handleIntent(getIntent());
    }

    /**
     * None saved: sign-up; "1": the SMS code; "2": the name of a new account; "3" and "4": at the
     * first start after a sign-in ("islogin"), once, the backup found for the number, else the
     * conversations.
     */
    private BaseFragment firstFragment() {
        String status = UserConfig.getUserStatus();
        if (TextUtils.isEmpty(status)) {
            return new SignUpActivity();
        } else if (status.equals("1")) {
            return new LoginActivitySmsView();
        } else if (status.equals("2")) {
            return new UserNameActivity();
        } else if ((status.equals("3") || status.equals("4")) && ApplicationLoader.getTinyDB().getBoolean("islogin")) {
            // The flag is cleared before the backup check, so the restore offer is made at most
            // once per sign-in; with status "3" and no backup the conversations open.
            ApplicationLoader.getTinyDB().putBoolean("islogin", false);
            if (FileUtils.getInstance().checkBackupExists()) {
                return new RestoreActivity();
            }
        }
        // Reached for any other status, and for "3" or "4" when the flag is not set.
        return new MessagesActivity(new Bundle());
    }

    public void presentFragment(BaseFragment fragment) {
        actionBarLayout.presentFragment(fragment);
    }

    /**
     * Drawer positions 2, 3, 5, 6, 7 and 8 each have an action; any other position only closes the
     * drawer.
     */
    private void onDrawerItemClick(int position) {
        Bundle args = new Bundle();
        if (position == 2) {
            presentFragment(new ContactsActivity(args));
        } else if (position == 3) {
            // The same contacts screen as position 2, opened with the "onlyUsers" flag set.
            args.putBoolean("onlyUsers", true);
            presentFragment(new ContactsActivity(args));
        } else if (position == 5) {
            args.putInt("type", 1);
            args.putString("jid", UserConfig.getJid());
            presentFragment(new StatusListActivity(args));
        } else if (position == 6) {
            presentFragment(new WalletActivity());
        } else if (position == 7) {
            // The backup runs on searchQueue, off the UI thread, and only the toast is posted back
            // to the UI thread.
            Utilities.searchQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // The && stops early: if the first backup fails, the second is not tried and
                    // done is false; done is true only when both succeed.
                    final boolean done = FileUtils.getInstance().backupDatabase(1) && FileUtils.getInstance().backupDatabase(2);
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CMHomeActivity.this, done ? "Backup completed" : "Backup failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else if (position == 8) {
            presentFragment(new SettingsActivity());
        }
        // The drawer is closed for every position, including those with no action.
        drawerLayoutContainer.closeDrawer(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls return this intent and not the launch one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A notification tap for one sender opens that chat; shared-in text or an image goes to the
     * forward screen; a crash report is shown.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String jid = intent.getStringExtra("jid");
        // A notification tap opens ChatActivity only when "isSame" is true; a jid without it is
        // ignored here.
        if (jid != null && intent.getBooleanExtra("isSame", false)) {
            Bundle args = new Bundle();
            args.putString("jid", jid);
            args.putString("name", intent.getStringExtra("name"));
            args.putString("count", intent.getStringExtra("count"));
            presentFragment(new ChatActivity(args));
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && UserConfig.getJid() != null) {
            // Shared-in content is taken only when an account jid is saved; otherwise the share is
            // ignored.
            Bundle args = new Bundle();
            args.putBoolean("ef", true);
            String type = intent.getType();
            // An image type sends the stream's file path, which is null when no stream uri came;
            // any other type, or none, is sent as text.
            if (type != null && type.startsWith("image/")) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                args.putInt("type", 2);
                args.putString("path", uri == null ? null : Utilities.getPath(uri));
            } else {
                args.putInt("type", 1);
                args.putString("text", intent.getStringExtra(Intent.EXTRA_TEXT));
            }
            presentFragment(new MessageForwardActivity(args));
        }
        // Checked on every intent, after either branch above, so the crash dialog opens over
        // whatever screen is showing.
        String error = intent.getStringExtra("error");
        if (error != null) {
            new AlertDialog.Builder(this).setTitle("Cooee stopped unexpectedly").setMessage(error)
                    .setPositiveButton("OK", null).show();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called; what back does, including leaving the app, is left to
        // actionBarLayout.
        actionBarLayout.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        actionBarLayout.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        actionBarLayout.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        actionBarLayout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // FileUtils makes its folders on the card only when storage may be written at its first
        // use; once the user allows it, they are made.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            FileUtils.getInstance().createMediaPaths();
        }
        // Passed on after the media paths are made, so screens that handle the result find the
        // folders already there.
        actionBarLayout.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarLayout.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        actionBarLayout.onLowMemory();
    }
}
