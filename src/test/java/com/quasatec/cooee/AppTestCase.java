package com.quasatec.cooee;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.quasatec.cooee.ActionBar.ActionBarLayout;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Model.GroupDetails;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.messenger.ScheduledExecutorServiceStart;
import com.quasatec.cooee.messenger.UserConfig;
import com.quasatec.cooee.ui.CMHomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.TestPeer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * What the app's tests share: the stand-in server on loopback, a signed-in user, the app started
 * from its launcher, and waiting for work that the app does off the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer server;
    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        server = new StubServer(5222, 8080, new PrintStream(serverOutput, true));
        server.start();
    }

    /** The 15 s timer, made once an account is saved, would live on into the other tests of the run. */
    @After
    public void stopServer() {
        closeScreens();
        stopTimer();
        ConnectionManager.getInstance().disconnect();
        server.stop();
    }

    protected static void stopTimer() {
        ScheduledExecutorServiceStart timer = ReflectionHelpers.getStaticField(ScheduledExecutorServiceStart.class, "Instance");
        if (timer != null) {
            ReflectionHelpers.<ScheduledExecutorService>getField(timer, "scheduler").shutdownNow();
            ReflectionHelpers.setStaticField(ScheduledExecutorServiceStart.class, "Instance", null);
        }
    }

    /**
     * Closes the screens the test left open, as the app closes a screen: a chat's last-seen timer
     * would otherwise reconnect while later tests run.
     */
    private static void closeScreens() {
        for (Stage stage : EnumSet.complementOf(EnumSet.of(Stage.DESTROYED))) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (activity instanceof CMHomeActivity) {
                    for (BaseFragment screen : find(activity.getWindow().getDecorView(), ActionBarLayout.class).fragmentsStack) {
                        screen.onFragmentDestroy();
                    }
                }
            }
        }
    }

    /** What the server printed so far (the SMS codes among it). */
    protected String serverOutput() {
        synchronized (serverOutput) {
            return serverOutput.toString();
        }
    }

    /**
     * The account on the server and what the sign-up flow leaves on the phone: the preferences
     * (status "3"), the own profile and the preset messages.
     */
    protected void signIn(String jid, String password, String name) throws Exception {
        TestPeer.createAccount(jid, password, name);
        UserConfig.saveConfig("session", jid, jid.substring(0, 2));
        UserConfig.saveUserPData(password, "3");
        UserConfig.loadConfig();
        RosterDetails profile = new RosterDetails();
        profile.setJid(jid);
        profile.setNickName(name);
        profile.setName(name);
        ContactDatabase.getInstance().addUserProfileData(profile);
        ApplicationLoader.getTinyDB().putListString("PresetMessages", new ArrayList<String>(Arrays.asList(
                ApplicationLoader.applicationContext.getResources().getStringArray(R.array.preset_messages))));
    }

    /** A broadcast list of the members, stored as New Broadcast stores one; its jid. */
    protected static String broadcastList(String name, String... members) {
        RosterDetails list = new RosterDetails();
        list.setJid("br_" + System.currentTimeMillis());
        list.setName(name);
        list.setNickName(name);
        list.setTime(CMTimeStamp.getCurrentTime());
        list.setMessageid(System.currentTimeMillis() + "");
        ContactDatabase.getInstance().addRoster(list);
        ContactDatabase.getInstance().addUserProfileData(list);
        for (String member : members) {
            ContactDatabase.getInstance().addGroupMember(new GroupDetails(list.getJid(), member, null));
        }
        return list.getJid();
    }

    protected CMHomeActivity startApp() {
        return Robolectric.buildActivity(CMHomeActivity.class).setup().get();
    }

    /** The screen on top of the app's stack. */
    protected static BaseFragment topScreen(CMHomeActivity activity) {
        ActionBarLayout layout = find(activity.getWindow().getDecorView(), ActionBarLayout.class);
        return layout.fragmentsStack.get(layout.fragmentsStack.size() - 1);
    }

    /**
     * Runs what is due on the UI thread until the condition holds, for at most 15 s; the app's
     * clock moves on with the wait, so delayed work (on the UI thread or a DispatchQueue) comes due.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The first shown view of this type, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        T view = findOrNull(root, type, null);
        if (view == null) {
            fail("no " + type.getSimpleName() + " shown");
        }
        return view;
    }

    /** The first shown text view that says text. */
    protected static TextView findText(View root, String text) {
        TextView view = findOrNull(root, TextView.class, text);
        if (view == null) {
            fail("\"" + text + "\" not shown");
        }
        return view;
    }

    protected static boolean shows(View root, String text) {
        return findOrNull(root, TextView.class, text) != null;
    }

    private static <T extends View> T findOrNull(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findOrNull(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The phone's address book: Robolectric brings no contacts provider. A contacts/<id> query answers that entry alone. */
    public static class PhoneBook extends ContentProvider {
        private final List<String[]> entries = new ArrayList<String[]>();

        public void add(String name, String number) {
            entries.add(new String[]{String.valueOf(entries.size() + 1), name, number});
        }

        public Uri contactUri(int id) {
            return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] entry : entries) {
                if (!uri.getPathSegments().get(0).equals("contacts") || uri.getLastPathSegment().equals(entry[0])) {
                    cursor.addRow(entry);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
