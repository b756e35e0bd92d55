/*
 * Robolectric tests that start the app from its launcher and work its screens the way a user
 * would: drawer rows, list rows found by their shown label, action bar items and dialog choices.
 * Each test then checks where the change lands. That may be in what a second logged-in peer reads
 * from the user's vCard, in a chat screen's text size or wallpaper, in a posted notification, or
 * in stored preferences. Profile tests first call contactOfAnn so a peer has the user in its
 * roster, then startOnline so the app is connected. bobSees waits for a profile-changed event and
 * then asks for a fresh vCard.
 */
package com.quasatec.cooee.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.cooee.AppTestCase;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ActionBar.DrawerLayoutContainer;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.messenger.UserConfig;
import com.quasatec.cooee.ui.CMHomeActivity;
import com.quasatec.cooee.ui.ChatActivity;
import com.quasatec.cooee.ui.LanguageSettingActivity;
import com.quasatec.cooee.ui.MessagesActivity;
import com.quasatec.cooee.ui.PhotoCropActivity;
import com.quasatec.cooee.ui.SettingsActivity;
import com.quasatec.cooee.ui.StatusListActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.TestPeer;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Vcard;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Own status and profile and the settings screens. */
public class SettingsTest extends AppTestCase {

    /**
     * Phone-number account names for the signed-in user and for the contact peer; their passwords
     * are given at each signIn, createAccount and logIn call.
     */
    private static final String ANN = "447700900141", BOB = "447700900142";

    @Test
    public void statusPickedFromTheListReachesAContact() throws Exception {
        TestPeer bob = contactOfAnn();
        CMHomeActivity app = startOnline();
        // The "Update Status" drawer row opens the status list, where a preset row is sent by
        // tapping it.
        openDrawerRow(app, "Update Status");
        tapRow(topScreen(app), "Busy");
        // The success toast marks the end of the upload, so the peer's vCard is only fetched after
        // that.
        waitFor(() -> "Status  updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Matches quoted JSON text inside the vCard items, so the key, the colon and the quoting
        // must match exactly.
        assertTrue(bobSees(bob, "\"ss\":\"Busy\""));
    }

    @Test
    public void blankStatusIsNotSentAndOwnTextIs() throws Exception {
        TestPeer bob = contactOfAnn();
        CMHomeActivity app = startOnline();
        openDrawerRow(app, "Update Status");
        // The edit control on the status list pushes a separate text editor, which becomes the top
        // screen.
        topScreen(app).fragmentView.findViewById(R.id.status_edit).performClick();
        BaseFragment editor = topScreen(app);
        EditText text = find(editor.fragmentView, EditText.class);
        // Whitespace and a newline only, which must be treated as blank.
        text.setText("  \n ");
        // Menu item 1 is the confirming action on this editor, as on the other editors these tests
        // use.
        editor.actionBar.actionBarMenuOnItemClick.onItemClick(1);
        // assertSame checks identity: the rejected text leaves the same editor instance on top and
        // opens no other screen.
        assertSame(editor, topScreen(app));
        text.setText("Out walking");
        editor.actionBar.actionBarMenuOnItemClick.onItemClick(1);
        // the reply is awaited off the UI thread: the editor stays up until it comes
        assertSame(editor, topScreen(app));
        assertTrue(bobSees(bob, "\"ss\":\"Out walking\""));
        // Exactly one profile event reached the peer, so the blank attempt published nothing.
        assertEquals(1, eventsFor(bob));
        // Once the reply arrives, the status list is back on top and lists the typed text.
        waitFor(() -> topScreen(app) instanceof StatusListActivity);
        assertTrue(shows(topScreen(app).fragmentView, "Out walking"));
    }

    @Test
    public void newPhotoAndItsDeletionReachAContact() throws Exception {
        TestPeer bob = contactOfAnn();
        // Prepared before the app starts, so storage permissions and the gallery's ResolveInfo are
        // already in place when the app checks them.
        Uri picture = galleryPicture();
        CMHomeActivity app = startOnline();
        openDrawerRow(app, "Settings");
        tapRow(topScreen(app), "Profile");
        // Starts the picture chooser for a result, which pickAndCrop answers.
        topScreen(app).fragmentView.findViewById(R.id.prof_change_button).performClick();
        pickAndCrop(app, picture);
        waitFor(() -> "Profile picture updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The new picture shows up in the vCard as a link on the loopback host.
        assertTrue(bobSees(bob, "\"link\":\"http://127.0.0.1"));

        // Menu item 1 on the profile screen asks to remove the picture; the positive button of the
        // dialog confirms it.
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // bobSees only waits for some event, and the first one already arrived, so the second
        // event is awaited here before the vCard is read again.
        waitFor(() -> eventsFor(bob) == 2);
        // After the removal the vCard holds no "link" key at all.
        assertFalse(bobSees(bob, "\"link\""));
    }

    @Test
    public void nicknameReachesAContact() throws Exception {
        TestPeer bob = contactOfAnn();
        CMHomeActivity app = startOnline();
        openDrawerRow(app, "Settings");
        tapRow(topScreen(app), "Profile");
        BaseFragment profile = topScreen(app);
        // The name control pushes an editor; once it is saved the app returns to this same profile
        // instance.
        profile.fragmentView.findViewById(R.id.prof_edit_name).performClick();
        BaseFragment editor = topScreen(app);
        find(editor.fragmentView, EditText.class).setText("Annie");
        editor.actionBar.actionBarMenuOnItemClick.onItemClick(1);
        assertTrue(bobSees(bob, "\"nickname\":\"Annie\""));
        waitFor(() -> topScreen(app) == profile);
        assertTrue(shows(profile.fragmentView, "Annie"));
    }

    @Test
    public void fontSizeChosenInChatSettingsShowsInAChat() throws Exception {
        TestPeer bob = contactOfAnn();
        CMHomeActivity app = startOnline();
        openDrawerRow(app, "Settings");
        tapRow(topScreen(app), "Chat Settings");
        tapRow(topScreen(app), "Font size");
        // Picks "Large" in the font size dialog; the chat settings row then shows the chosen
        // label.
        chooseInDialog("Large");
        assertTrue(shows(topScreen(app).fragmentView, "Large"));
        ChatActivity chat = openChatFrom(app, bob, "hello Ann");
        // "Large" is expected to be 18 sp, converted to pixels with the device's display metrics
        // and compared within 0.01 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, app.getResources().getDisplayMetrics()),
                findText(chat.fragmentView, "hello Ann").getTextSize(), 0.01);
        app.onBackPressed();
    }

    @Test
    public void wallpaperChosenInChatSettingsShowsInAChat() throws Exception {
        TestPeer bob = contactOfAnn();
        Uri picture = galleryPicture();
        CMHomeActivity app = startOnline();
        openDrawerRow(app, "Settings");
        tapRow(topScreen(app), "Chat Settings");
        tapRow(topScreen(app), "Wallpaper");
        GridView grid = find(topScreen(app).fragmentView, GridView.class);
        // Waits until the grid has laid out at least four children, so child 3 exists before it is
        // clicked.
        waitFor(() -> grid.getChildCount() > 3);
        // Position 3 with id 3 is checked below against R.drawable.bg3.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        ChatActivity chat = openChatFrom(app, bob, "hello Ann");
        assertEquals(R.drawable.bg3, shadowOf(wallpaperOf(chat)).getCreatedFromResId());

        // Leaves the chat so the next message from the peer notifies again and the conversation
        // list can be reached.
        app.onBackPressed();
        openDrawerRow(app, "Settings");
        tapRow(topScreen(app), "Chat Settings");
        tapRow(topScreen(app), "Wallpaper");
        GridView ownGrid = find(topScreen(app).fragmentView, GridView.class);
        waitFor(() -> ownGrid.getChildCount() > 0);
        // Position 0 of the wallpaper grid starts a picture pick from the gallery instead of
        // choosing a built-in drawable.
        ownGrid.performItemClick(ownGrid.getChildAt(0), 0, 0);
        pickAndCrop(app, picture);
        // Uses new text so openChatFrom waits for this message and not the earlier one.
        chat = openChatFrom(app, bob, "hello again");
        // Samples pixel (5, 5) of the wallpaper bitmap. It must be almost pure red (red above 240,
        // green and blue below 16), which leaves room for scaling and cropping drift.
        int pixel = ((BitmapDrawable) wallpaperOf(chat)).getBitmap().getPixel(5, 5);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        app.onBackPressed();
    }

    @Test
    public void autoDownloadRulesForMobileData() throws Exception {
        // Only signs in: these settings are stored locally, so no connection is opened.
        signIn(ANN, "annpw", "Ann");
        CMHomeActivity app = startApp();
        openDrawerRow(app, "Settings");
        tapRow(topScreen(app), "Chat Settings");
        tapRow(topScreen(app), "Auto-download files");
        // By default the summary lists all three media types.
        assertTrue(shows(topScreen(app).fragmentView, "Image, Audio, Video"));
        tapRow(topScreen(app), "When using mobile data");
        // The choice list is multi-choice: tapping "Video" clears it, and the positive button
        // saves the selection.
        chooseInDialog("Video");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The changed row's summary is joined without spaces, while the spaced summary of another
        // row still lists all three types (checked next).
        waitFor(() -> shows(topScreen(app).fragmentView, "Image,Audio"));
        assertTrue(shows(topScreen(app).fragmentView, "Image, Audio, Video"));
        // The stored flags by key: "VM" is now off, while "IM" and "VW" stay on.
        assertFalse(UserConfig.getMediaDownloadSetting("VM"));
        assertTrue(UserConfig.getMediaDownloadSetting("IM") && UserConfig.getMediaDownloadSetting("VW"));
    }

    @Test
    public void presetMessageAddedThenDeleted() throws Exception {
        signIn(ANN, "annpw", "Ann");
        CMHomeActivity app = startApp();
        openDrawerRow(app, "Settings");
        tapRow(topScreen(app), "Chat Settings");
        tapRow(topScreen(app), "Presets");
        BaseFragment presets = topScreen(app);
        // Menu item 1 on the presets list opens an editor for a new preset.
        presets.actionBar.actionBarMenuOnItemClick.onItemClick(1);
        BaseFragment editor = topScreen(app);
        find(editor.fragmentView, EditText.class).setText("On my way home");
        editor.actionBar.actionBarMenuOnItemClick.onItemClick(1);
        waitFor(() -> topScreen(app) == presets);
        assertEquals("Preset message added successfully", ShadowToast.getTextOfLatestToast());
        // The preset is stored in TinyDB's "PresetMessages" string list.
        assertTrue(ApplicationLoader.getTinyDB().getListString("PresetMessages").contains("On my way home"));
        ListView list = find(presets.fragmentView, ListView.class);
        // tapRow only searches the rows currently shown, so the list scrolls to the last entry,
        // where the new preset is expected.
        list.setSelection(list.getCount() - 1);
        tapRow(presets, "On my way home");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shows(presets.fragmentView, "On my way home"));
        assertFalse(ApplicationLoader.getTinyDB().getListString("PresetMessages").contains("On my way home"));
    }

    @Test
    public void notificationToneVibrationAndLightApplyToANewMessage() throws Exception {
        TestPeer bob = contactOfAnn();
        CMHomeActivity app = startOnline();
        openDrawerRow(app, "Settings");
        tapRow(topScreen(app), "Notifications");
        // The tone row starts the system ringtone picker for a result.
        tapRow(topScreen(app), "Notification Tone");
        // Any media URI will do; it is only checked to come back unchanged as the notification's
        // sound.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Delivers RESULT_OK with the picked URI to the same intent, as the picker would.
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // Tapping the row toggles vibration off, which the row's check box shows.
        tapRow(topScreen(app), "Vibration Alert");
        assertFalse(((CheckBox) topScreen(app).fragmentView.findViewById(R.id.notification_check)).isChecked());
        tapRow(topScreen(app), "Notification Light");
        chooseInDialog("Green");

        // The message is addressed to the user's full JID: the number followed by the server
        // domain.
        CMMessage message = new CMMessage(ANN + UserConfig.getDomainName(), CMMessage.Type.g);
        message.setMessageMediaType(CMMessage.MessageType.t);
        message.setMessageContent("are you there?");
        bob.send(message);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the app to post a notification for the incoming message.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() > 0);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // 0xff00ff00 is opaque green in ARGB, the colour chosen above.
        assertEquals(0xff00ff00, notification.ledARGB);
        assertEquals(tone, notification.sound);
        // The DEFAULT_VIBRATE bit is clear in the notification defaults.
        assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void aboutContactUsTermsAndPrivacy() throws Exception {
        signIn(ANN, "annpw", "Ann");
        CMHomeActivity app = startApp();
        openDrawerRow(app, "Settings");
        tapRow(topScreen(app), "About");
        assertTrue(shows(topScreen(app).fragmentView, "Cooee Messenger"));
        app.onBackPressed();

        tapRow(topScreen(app), "Contact Us");
        View contact = topScreen(app).fragmentView;
        // The web link starts an ACTION_VIEW intent; the captured intent is the next one the
        // activity started.
        contact.findViewById(R.id.textViewWeb).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.company.example", web.getDataString());
        contact.findViewById(R.id.textViewInfoMail).performClick();
        // Each mail link starts a chooser; assertMailTo unwraps the send intent inside it.
        assertMailTo(shadowOf(app).getNextStartedActivity(), "info@company.example");
        contact.findViewById(R.id.textViewReportProblem).performClick();
        assertMailTo(shadowOf(app).getNextStartedActivity(), "support@company.example");
        app.onBackPressed();

        tapRow(topScreen(app), "Terms and Conditions");
        assertTrue(shows(topScreen(app).fragmentView, "TERMS AND CONDITIONS OF USE"));
        // The title is checked in the action bar, while the text is checked in the fragment's own
        // view.
        assertTrue(shows(topScreen(app).actionBar, "Terms And Conditions"));
        app.onBackPressed();
        tapRow(topScreen(app), "Privacy Policy");
        assertTrue(shows(topScreen(app).actionBar, "Privacy Policy"));
        assertTrue(((TextView) topScreen(app).fragmentView.findViewById(R.id.textViewTC)).getText().toString()
                .contains("Your Privacy is Important to Us"));
    }

    /**
     * No screen presents the translator settings; they are opened here on top of Settings and
     * used from there.
     */
    @Test
    public void translatorLanguagesFromAndTo() throws Exception {
        signIn(ANN, "annpw", "Ann");
        CMHomeActivity app = startApp();
        openDrawerRow(app, "Settings");
        // Pushed directly onto the stack above Settings, so going back must land on
        // SettingsActivity.
        app.presentFragment(new LanguageSettingActivity());
        BaseFragment languages = topScreen(app);
        // Tapping this row switches translation on; the "lang" flag is checked at the end.
        tapRow(languages, "Language Translater");
        tapRow(languages, "From");
        tapRow(topScreen(app), "Afrikaans");
        waitFor(() -> topScreen(app) == languages);
        tapRow(languages, "To");
        tapRow(topScreen(app), "Albanian");
        waitFor(() -> topScreen(app) == languages);
        // Menu item -1 acts as back on this screen.
        languages.actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        assertTrue(topScreen(app) instanceof SettingsActivity);
        SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("lang", false));
        // ISO 639-1 codes for the two languages picked in the lists.
        assertEquals("af", prefs.getString("translateFrom", null));
        assertEquals("sq", prefs.getString("translateTo", null));
    }

    /**
     * The captured intent is a chooser whose EXTRA_INTENT holds the ACTION_SEND intent. The first
     * EXTRA_EMAIL recipient and the subject are checked on it.
     */
    private static void assertMailTo(Intent chooser, String address) {
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(address, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Cooee Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Ann's phone holds a red picture that its gallery app offers; the app may use the storage.
     */
    private static Uri galleryPicture() throws Exception {
        // Grants both storage permissions on the application shadow, so runtime permission checks
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app writes its media folders and picks files only on mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as at a process start with the permission granted
        FileUtils.getInstance().createMediaPaths();
        // Registered for ACTION_PICK on external images, so a package manager lookup for that
        // intent finds an activity to handle the pick.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 120×80 opaque red image, saved as PNG, where the quality value 100 has no effect
        // because PNG is lossless; callers get a file: URI to it.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(photo);
    }

    /** From the chooser just opened the gallery hands back the picture; its crop is taken as it is. */
    private static void pickAndCrop(CMHomeActivity app, Uri picture) throws Exception {
        // The caller's click has just started the chooser for a result; it is answered with
        // RESULT_OK and the picture as the data.
        ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
        waitFor(() -> topScreen(app) instanceof PhotoCropActivity);
        // Menu item 1 on the crop screen accepts the crop as it is shown.
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);
    }

    /**
     * Bob writes text; back on the conversation list, Ann opens his chat. The test leaves it at
     * the end, so that Bob's next messages notify again.
     */
    private static ChatActivity openChatFrom(CMHomeActivity app, TestPeer bob, String text) throws Exception {
        // A text message to the user's JID, built the same way as in the notification test.
        CMMessage message = new CMMessage(ANN + UserConfig.getDomainName(), CMMessage.Type.g);
        message.setMessageMediaType(CMMessage.MessageType.t);
        message.setMessageContent(text);
        bob.send(message);
        // Backs out of whatever screens are open until the conversation list is on top.
        while (!(topScreen(app) instanceof MessagesActivity)) {
            app.onBackPressed();
        }
        // Waits for the new text to appear in the list before any row is clicked.
        waitFor(() -> shows(topScreen(app).fragmentView, text));
        ListView list = find(topScreen(app).fragmentView, ListView.class);
        // Clicks the first shown row at position 0, which the test counts on being the
        // conversation that was just written to.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Both checks are needed: the chat screen must be on top and must already show the new
        // text.
        waitFor(() -> topScreen(app) instanceof ChatActivity && shows(topScreen(app).fragmentView, text));
        return (ChatActivity) topScreen(app);
    }

    /** Taps the item of the dialog shown last. */
    private static void chooseInDialog(String item) throws Exception {
        // Reads the items of the latest dialog from its shadow. contentEquals compares each
        // CharSequence to the label by its characters, and the match is clicked by index. With no
        // match, the test fails and names the label.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                waitFor(() -> true);
                return;
            }
        }
        fail("no item \"" + item + "\"");
    }

    /**
     * Reads the chat view's private field "backgroundDrawable" by reflection, since the wallpaper
     * is not read through a public getter here.
     */
    private static Drawable wallpaperOf(ChatActivity chat) {
        return ReflectionHelpers.getField(chat.fragmentView, "backgroundDrawable");
    }

    /**
     * The app from its launcher, logged in: the push service that the Application starts for a
     * stored user at a process start was started here before the test signed in, so it is asked
     * directly.
     */
    private CMHomeActivity startOnline() throws Exception {
        // Starts the push connection directly and blocks until ConnectionManager reports that it
        // is authenticated.
        CMHomeActivity app = startApp();
        ConnectionManager.getInstance().initPushConnection();
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
        return app;
    }

    /** Ann signed in; Bob logged in, with Ann in his roster. */
    private TestPeer contactOfAnn() throws Exception {
        // Signs the user in, then creates the contact's account and logs it in as a separate peer.
        signIn(ANN, "annpw", "Ann");
        TestPeer.createAccount(BOB, "bobpw", "Bob");
        TestPeer bob = TestPeer.logIn(BOB, "bobpw");
        // A custom IQ whose child element carries the user's JID and display name; the peer sends
        // it with type se.
        IQ add = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<qr xmlns=\"cr\">" + ANN + UserConfig.getDomainName() + ",Ann</qr>";
            }
        };
        add.setType(IQ.Type.se);
        bob.send(add);
        // Waits for any IQ to reach the peer, so the roster request has had its answer before the
        // test goes on.
        waitFor(() -> bob.receivedOf(IQ.class).size() > 0);
        return bob;
    }

    /** Bob is told that Ann's profile changed, and Ann's vCard then holds text. */
    private static boolean bobSees(TestPeer bob, String text) throws Exception {
        waitFor(() -> eventsFor(bob) > 0);
        // Counts the vCards already received, so the reply to this request is the one at index
        // before.
        int before = bob.receivedOf(Vcard.class).size();
        bob.send(new Vcard(ANN + UserConfig.getDomainName()));
        waitFor(() -> bob.receivedOf(Vcard.class).size() > before);
        String items = bob.receivedOf(Vcard.class).get(before).getVcardItems();
        // Null items, as in a vCard with no items, count as not seen.
        return items != null && items.contains(text);
    }

    /** The profile-changed events that reached Bob. */
    private static int eventsFor(TestPeer bob) {
        // Counts the CMMessages the peer received that carry an extension named "event" in
        // namespace "ev" and that parse to an EventElement.
        int events = 0;
        for (CMMessage message : bob.receivedOf(CMMessage.class)) {
            if (message.getExtension("event", "ev") instanceof EventElement) {
                events++;
            }
        }
        return events;
    }

    private static void openDrawerRow(CMHomeActivity app, String label) throws Exception {
        // Action bar item -1 opens the navigation drawer on this screen.
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        // The drawer's rows are in a ListView, which is the last child of the
        // DrawerLayoutContainer.
        DrawerLayoutContainer container = find(app.getWindow().getDecorView(), DrawerLayoutContainer.class);
        tapRow((ListView) container.getChildAt(container.getChildCount() - 1), label);
    }

    private static void tapRow(BaseFragment screen, String label) throws Exception {
        // Uses the first ListView found in the screen's fragment view.
        tapRow(find(screen.fragmentView, ListView.class), label);
    }

    /** Taps the shown row of the list that says label. */
    private static void tapRow(ListView list, String label) throws Exception {
        // Waits until the list has laid out at least one row.
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), label)) {
                // Child indexes count from the first shown row, so they are shifted to adapter
                // positions: with first visible position 5, child 2 is position 7.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                waitFor(() -> true);
                return;
            }
        }
        // Only the rows shown at that moment are searched, so a row scrolled out of view fails
        // here.
        fail("no row \"" + label + "\"");
    }
}
