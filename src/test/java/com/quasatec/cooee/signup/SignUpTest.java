/*
 * Robolectric tests of first-run sign-up. They cover the country choice and number entry, the
 * confirmation dialog, the activation code, which the test reads from the test server's printed
 * output, and the name screen for a new account. They also check which screen a fresh start opens
 * at each saved stage, a login again after the server restarts, and restoring a backup after the
 * user config is cleared. Tests steer the screens through helpers: fields gives the visible text
 * fields, next taps the action bar's menu item and runs the main looper, and register enters a
 * number and confirms it.
 */
package com.quasatec.cooee.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.DrawerLayoutContainer;
import com.quasatec.cooee.Adapter.CountryAdapter;
import com.quasatec.cooee.AppTestCase;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.messenger.UserConfig;
import com.quasatec.cooee.ui.CMHomeActivity;
import com.quasatec.cooee.ui.CountrySelectActivity;
import com.quasatec.cooee.ui.LoginActivitySmsView;
import com.quasatec.cooee.ui.MessagesActivity;
import com.quasatec.cooee.ui.RestoreActivity;
import com.quasatec.cooee.ui.SignUpActivity;
import com.quasatec.cooee.ui.UserNameActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.TestPeer;
import org.jivesoftware.smack.packet.CMMessage;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The first-run steps from the launcher, and the screen that each saved sign-up state opens
 * when the app starts again.
 */
public class SignUpTest extends AppTestCase {

    /**
     * A UK number with its 44 prefix; it serves both as the account name and as the number typed
     * on the sign-up screen.
     */
    private static final String NUMBER = "447400123456";

    @Test
    public void freshInstallShowsSignUpAndSendsTheCodeForANumberOfTheCountryPicked() throws Exception {
        CMHomeActivity app = startApp();
        assertTrue(topScreen(app) instanceof SignUpActivity);
        findText(topScreen(app).fragmentView, "Country");
        findText(topScreen(app).fragmentView, "Mobile Number");

        // Field 0 is the country field; tapping it opens the country list.
        fields(app).get(0).performClick();
        assertTrue(topScreen(app) instanceof CountrySelectActivity);
        ListView countries = find(topScreen(app).fragmentView, ListView.class);
        int uk = 0;
        // Scans the adapter's items by name to find the position of "United Kingdom".
        while (!"United Kingdom".equals(((CountryAdapter.Country) countries.getAdapter().getItem(uk)).name)) {
            uk++;
        }
        // Clicks by position and id alone, without a row view.
        countries.performItemClick(null, uk, uk);
        waitFor(() -> topScreen(app) instanceof SignUpActivity);
        assertEquals("United Kingdom", fields(app).get(0).getText().toString());

        // The number without its country code; the field reformats it into international form as
        // it is typed.
        fields(app).get(1).setText("7400123456");
        assertEquals("+44 7400 123456", fields(app).get(1).getText().toString());
        next(app);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("+44 7400 123456"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> topScreen(app) instanceof LoginActivitySmsView);
        findText(topScreen(app).fragmentView, "Activation Code");
        // The test server prints the code for the full number, prefix included.
        assertTrue(serverOutput().contains("SMS code for " + NUMBER + ": "));

        // a restart while the code is awaited opens the code screen again
        assertTrue(topScreen(startApp()) instanceof LoginActivitySmsView);
    }

    @Test
    public void aNumberThatLibphonenumberRejectsIsNotSent() throws Exception {
        // The SIM country preselects the United Kingdom, so only the number has to be typed.
        CMHomeActivity app = startAppWithSim();
        assertEquals("United Kingdom", fields(app).get(0).getText().toString());
        // A six-digit number, which is rejected before any code is requested.
        fields(app).get(1).setText("770090");
        next(app);
        assertEquals("Mobile number not valid", shownMessage());
        assertTrue(topScreen(app) instanceof SignUpActivity);
        assertFalse(serverOutput().contains("SMS code"));
    }

    @Test
    public void aKnownNumberWithTheRightCodeConnectsAndOpensTheConversations() throws Exception {
        TestPeer.createAccount(NUMBER, "annpw", "Ann Lee");
        CMHomeActivity app = startAppWithSim();
        register(app, NUMBER);

        // Chooses a code that is sure to be wrong: if the real code is "0000" it uses "1111",
        // otherwise "0000".
        fields(app).get(0).setText("0000".equals(smsCode(NUMBER)) ? "1111" : "0000");
        next(app);
        waitFor(() -> "Wrong Verification Code Provided".equals(shownMessage()));
        assertTrue(topScreen(app) instanceof LoginActivitySmsView);

        fields(app).get(0).setText(smsCode(NUMBER));
        next(app);
        waitFor(() -> topScreen(app) instanceof MessagesActivity);
        assertTrue(ConnectionManager.getInstance().isAuthenticated());
        findText(topScreen(app).actionBar, "Messages");

        // a restart once signed in opens the conversations
        assertTrue(topScreen(startApp()) instanceof MessagesActivity);
    }

    @Test
    public void aNewNumberNamesItsAccountAndOpensTheConversations() throws Exception {
        // No account exists for the number beforehand, so after the code the app asks for a name.
        CMHomeActivity first = startAppWithSim();
        register(first, NUMBER);
        fields(first).get(0).setText(smsCode(NUMBER));
        next(first);
        waitFor(() -> topScreen(first) instanceof UserNameActivity);

        // a restart before the name is given asks for it again
        CMHomeActivity app = startApp();
        assertTrue(topScreen(app) instanceof UserNameActivity);
        fields(app).get(0).setText("Ann");
        fields(app).get(1).setText("Lee");
        next(app);
        waitFor(() -> topScreen(app) instanceof MessagesActivity && ConnectionManager.getInstance().isAuthenticated());
        // The first and last names are joined with a space in the stored roster name.
        assertEquals("Ann Lee", ContactDatabase.getInstance().rosterName(NUMBER));
        waitFor(() -> shows(topScreen(app).actionBar, "Messages"));

        // the server goes away and comes back: the 15 s timer (real time, its own thread) logs in again
        server.stop();
        waitFor(() -> !ConnectionManager.getInstance().isConnected());
        startServer();
        // The account is created again with the password the app stored, so the app's own login is
        // accepted.
        TestPeer.createAccount(NUMBER, UserConfig.getPassword(), "Ann Lee");
        // Polls up to 300 × 100 ms, which is 30 s and twice the timer period, with real sleeps
        // because the timer runs on its own thread.
        for (int tenths = 0; tenths < 300 && !ConnectionManager.getInstance().isAuthenticated(); tenths++) {
            Thread.sleep(100);
        }
        assertTrue(ConnectionManager.getInstance().isAuthenticated());
    }

    @Test
    public void aBackupOfTheNumberIsRestoredAtTheNextStart() throws Exception {
        // a number of its own: the backup stays on the card for the tests after this one
        String ann = "447400123458";
        // Signs in directly without the sign-up screens, then mounts external storage, where the
        // backup is written.
        signIn(ann, "annpw", "Ann Lee");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a chat with Bob: its message and its row in the conversation list
        String bob = "447400123457";
        CMMessage message = new CMMessage(bob + UserConfig.getDomainName(), CMMessage.Type.g);
        message.setMessageFrom(ann);
        message.setMessageContent("kept in the backup");
        message.setMessageMine(true);
        message.setMessageStatus("1");
        message.setMessageMediaType(CMMessage.MessageType.t);
        message.setMessageTime(CMTimeStamp.getCurrentTime());
        // The message and its roster row are written straight into the databases, so the
        // conversation list has one chat to back up.
        MessageDatabase.getInstance().addMessages(message);
        RosterDetails chat = new RosterDetails();
        chat.setJid(bob);
        chat.setName("Bob");
        chat.setMessage(message.getMessageContent());
        chat.setMessageid(message.getMessageID());
        chat.setTime(message.getMessageTime());
        ContactDatabase.getInstance().addRoster(chat);

        CMHomeActivity app = startApp();
        // Grants whatever the first screen asked for before the drawer is used.
        allowPermissions(app);
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        DrawerLayoutContainer drawer = find(app.getWindow().getDecorView(), DrawerLayoutContainer.class);
        ListView rows = (ListView) drawer.getChildAt(drawer.getChildCount() - 1);
        // Drawer position 7 is expected to be the backup row; the "Backup completed" toast
        // confirms that it was.
        rows.performItemClick(null, 7, 7);
        waitFor(() -> "Backup completed".equals(ShadowToast.getTextOfLatestToast()));
        // a plain restart after the backup opens the conversations
        assertTrue(topScreen(startApp()) instanceof MessagesActivity);

        // a re-install: the phone loses the chat and the sign-up, the backup stays on the card
        MessageDatabase.getInstance().deleteParticularMessage(message.getMessageID());
        ContactDatabase.getInstance().deleteSingleRoster(bob);
        UserConfig.clearUserConfig();
        CMHomeActivity login = startAppWithSim();
        register(login, ann);
        fields(login).get(0).setText(smsCode(ann));
        next(login);
        waitFor(() -> topScreen(login) instanceof MessagesActivity);
        CMHomeActivity again = startApp();
        // A start after signing in again offers the restore screen because a backup exists.
        assertTrue(topScreen(again) instanceof RestoreActivity);
        // The first Button on the restore screen starts the restore.
        find(topScreen(again).fragmentView, Button.class).performClick();
        waitFor(() -> topScreen(again) instanceof MessagesActivity && ConnectionManager.getInstance().isAuthenticated());
        waitFor(() -> shows(topScreen(again).fragmentView, "kept in the backup"));
        assertEquals("kept in the backup", MessageDatabase.getInstance().readSingleMessage(message.getMessageID()).getMessageContent());
        assertFalse("Error while retrieving backup".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(topScreen(startApp()) instanceof MessagesActivity);
    }

    /** The user allows what the first screen asks for. */
    private static void allowPermissions(CMHomeActivity app) {
        // Grants every permission from the activity's last request, then reports the result with a
        // new int array. Its elements are 0, which is PERMISSION_GRANTED, so all of them count as
        // granted.
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    private CMHomeActivity startAppWithSim() {
        // A ready SIM with country ISO "gb" lets the sign-up screen preselect the United Kingdom.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimCountryIso("gb");
        return startApp();
    }

    /** Types the UK number on the sign-up screen and confirms it; returns when the code screen shows. */
    private void register(CMHomeActivity app, String number) throws Exception {
        // Drops the first two digits, the 44 prefix, so "447400123456" is typed as "7400123456".
        fields(app).get(1).setText(number.substring(2));
        next(app);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> topScreen(app) instanceof LoginActivitySmsView);
    }

    private String smsCode(String number) {
        // Captures the four digits printed after "SMS code for <number>: ". The first match in the
        // whole server output is used, and the test fails if there is none.
        Matcher m = Pattern.compile("SMS code for " + number + ": (\\d{4})").matcher(serverOutput());
        assertTrue("no SMS code printed", m.find());
        return m.group(1);
    }

    private static String shownMessage() {
        // Returns null when no dialog exists, when it is hidden or when it has no message, so it
        // can be polled inside waitFor without throwing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null ? null
                : shadowOf(dialog).getMessage().toString();
    }

    /** Taps the screen's Next item in the action bar. */
    private static void next(CMHomeActivity app) {
        // Taps the first ActionBarMenuItem in the action bar, then idles the main looper so the
        // work posted by the tap runs before the caller checks.
        find(topScreen(app).actionBar, ActionBarMenuItem.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text fields the top screen shows, top to bottom. */
    private static List<EditText> fields(CMHomeActivity app) {
        // Only direct children of the fragment's root view are looked at: visible EditTexts, in
        // child order. The root is cast to ViewGroup.
        List<EditText> fields = new ArrayList<EditText>();
        ViewGroup form = (ViewGroup) topScreen(app).fragmentView;
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof EditText && child.getVisibility() == View.VISIBLE) {
                fields.add((EditText) child);
            }
        }
        return fields;
    }
}
