/*
 * Robolectric tests that drive CMHomeActivity as the signed-in user ANN, while other accounts made
 * with TestPeer send packets to it over their own connections. Each test starts the app through
 * startSignedIn, which signs in, grants the requested permissions and, if asked, runs connect() so
 * the app authenticates; only then do peers' messages reach the conversation list. Checks wait on
 * conditions over the view tree with waitFor and find rows by the text they show. The drawer,
 * contacts, invite and group tests reach their screens by clicking rows of the drawer ListView by
 * position, then act through the top screen's action bar handler with numeric item ids.
 */
package com.quasatec.cooee.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quasatec.cooee.AppTestCase;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.FrameLayoutFixed;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.messenger.UserConfig;
import com.quasatec.cooee.ui.CMHomeActivity;
import com.quasatec.cooee.ui.ChatActivity;
import com.quasatec.cooee.ui.ContactsInformation;
import com.quasatec.cooee.ui.CreateGroupActivity;
import com.quasatec.cooee.ui.ContactsActivity;
import com.quasatec.cooee.ui.CreateGroupFinalActivity;
import com.quasatec.cooee.ui.MessagesActivity;
import com.quasatec.cooee.ui.PhotoCropActivity;
import com.quasatec.cooee.ui.SettingsActivity;
import com.quasatec.cooee.ui.StatusListActivity;
import com.quasatec.cooee.ui.WalletActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.TestPeer;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.GroupVcard;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Chat;
import org.jivesoftware.smackx.ChatClose;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Home, the drawer, contacts and groups, for Ann signed in on the phone; the others
 * are TestPeers on their own connections.
 */
public class HomeTest extends AppTestCase {

    /**
     * The signed-in user's number; text() and typing() address their messages to it with
     * UserConfig.getDomainName() appended, so peers' packets arrive on the app's account.
     */
    private static final String ANN = "447911123401";

    /**
     * Starts unconnected so the "Connecting..." header can be seen before connect() switches it to
     * "Messages". Two texts follow, so the row is expected to show the latest text, the formatted
     * number and 2. A Chat extension turns the row to "typing...", and ChatClose brings back the
     * last text.
     */
    @Test
    public void conversationListShowsAnArrivingMessageWithTypingAndConnection() throws Exception {
        TestPeer bob = peer("447911123402");
        CMHomeActivity app = startSignedIn(false);
        View screen = app.getWindow().getDecorView();
        assertTrue(shows(screen, "Connecting..."));
        connect();
        waitFor(() -> shows(screen, "Messages"));

        bob.send(text("first"));
        bob.send(text("hello Ann"));
        waitFor(() -> shows(screen, "hello Ann"));
        assertTrue(shows(screen, "+44 7911 123402"));
        assertTrue(shows(screen, "2"));
        // typing() carries only the extension, with no media type or content.
        bob.send(typing(new Chat()));
        waitFor(() -> shows(screen, "typing..."));
        bob.send(typing(new ChatClose()));
        waitFor(() -> shows(screen, "hello Ann"));
    }

    /**
     * Typing the digits of one sender's number into the search field must hide the other sender's
     * row; closing the search must bring both rows back.
     */
    @Test
    public void searchFiltersTheConversations() throws Exception {
        CMHomeActivity app = startSignedIn(true);
        View screen = app.getWindow().getDecorView();
        peer("447911123403").send(text("from Bob"));
        peer("447911123404").send(text("from Cat"));
        waitFor(() -> shows(screen, "from Bob") && shows(screen, "from Cat"));

        ActionBarMenuItem search = find(screen, ActionBarMenuItem.class);
        search.performClick();
        search.getSearchField().setText("123404");
        waitFor(() -> shows(screen, "from Cat") && !shows(screen, "from Bob"));
        search.closeSearch();
        waitFor(() -> shows(screen, "from Cat") && shows(screen, "from Bob"));
    }

    /**
     * Item 1 of the long-press menu is confirmed by the positive button of the dialog that
     * follows, and the row must then disappear.
     */
    @Test
    public void longPressDeletesAChat() throws Exception {
        CMHomeActivity app = startSignedIn(true);
        View screen = app.getWindow().getDecorView();
        peer("447911123405").send(text("delete me"));
        waitFor(() -> shows(screen, "delete me"));

        longPress(screen, "delete me").clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shows(screen, "delete me"));
    }

    /**
     * Item 2 of the long-press menu shares the chat: a chooser wraps a send intent whose subject
     * names the formatted number and whose stream is a file read back as UTF-8, holding one
     * "number : text" line per message.
     */
    @Test
    public void emailChatSharesTheTranscript() throws Exception {
        CMHomeActivity app = startSignedIn(true);
        View screen = app.getWindow().getDecorView();
        peer("447911123406").send(text("mail this"));
        waitFor(() -> shows(screen, "mail this"));

        longPress(screen, "mail this").clickOnItem(2);
        // started() skips any other intents the app started before the chooser.
        Intent chooser = started(app, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Cooee chat with +44 7911 123406", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri transcript = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String text = new String(Files.readAllBytes(new File(transcript.getPath()).toPath()), "UTF-8");
        assertTrue(text, text.contains("+44 7911 123406 : mail this"));
    }

    /**
     * PhoneBook is registered under ContactsContract.AUTHORITY, so the app's contact queries and
     * the editor result refer to it.
     */
    @Test
    public void unknownNumberIsSavedToTheContacts() throws Exception {
        PhoneBook phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        CMHomeActivity app = startSignedIn(true);
        View screen = app.getWindow().getDecorView();
        peer("447911123407").send(text("who am I"));
        waitFor(() -> shows(screen, "who am I"));

        ShadowAlertDialog menu = longPress(screen, "who am I");
        // The first menu entry for a number not in the phone book is "Add to contacts", and it
        // starts an insert intent carrying the bare number.
        assertEquals("Add to contacts", menu.getItems()[0]);
        menu.clickOnItem(0);
        Intent editor = started(app, Intent.ACTION_INSERT);
        assertEquals("447911123407", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // the user saves the contact in the phone's contacts editor
        phoneBook.add("Dan Dare", "447911123407");
        // Hands the editor's result back to the activity, with the saved contact's uri as its
        // data.
        shadowOf(app).receiveResult(editor, Activity.RESULT_OK, new Intent().setData(phoneBook.contactUri(1)));
        // back from the editor, the app resumes and matches the phone's contacts again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app);
        waitFor(() -> shows(find(screen, ListView.class), "Dan Dare"));
    }

    /**
     * Each pair holds a drawer position and the screen it must open; positions 2 and 3 both open
     * ContactsActivity. The drawer is reopened on every pass because a click closes it, and back
     * returns to MessagesActivity before the next row.
     */
    @Test
    public void drawerShowsTheProfileAndOpensEachRow() throws Exception {
        CMHomeActivity app = startSignedIn(false);
        View screen = app.getWindow().getDecorView();
        Object[][] rows = {{2, ContactsActivity.class}, {3, ContactsActivity.class}, {5, StatusListActivity.class},
                {6, WalletActivity.class}, {8, SettingsActivity.class}};
        for (Object[] row : rows) {
            openDrawer(app);
            // The drawer ListView is reached as the grandparent of the "Settings" label, so this
            // depends on the row layout being two levels deep.
            ListView drawer = (ListView) findText(screen, "Settings").getParent().getParent();
            assertTrue(shows(drawer, "Ann"));
            assertTrue(shows(drawer, "+44 7911 123401"));
            for (String label : new String[]{"New Chat", "Contacts", "Update Status", "Wallet", "Backup"}) {
                assertTrue(label, shows(drawer, label));
            }
            int position = (Integer) row[0];
            // getChildAt(position) equals the adapter row only while the first visible row is row
            // 0; the position doubles as the id.
            drawer.performItemClick(drawer.getChildAt(position), position, position);
            waitFor(() -> ((Class<?>) row[1]).isInstance(topScreen(app)));
            assertFalse(drawer.isShown());
            app.onBackPressed();
            waitFor(() -> topScreen(app) instanceof MessagesActivity);
        }
    }

    /**
     * Of three phone-book entries, only the two with accounts must show after the sync, although
     * the phone book stores them in national form (07911...) and the accounts use the 44 form.
     */
    @Test
    public void newChatOpensTheContactCardAndTheChat() throws Exception {
        PhoneBook phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        phoneBook.add("Bob Brown", "07911123412");
        phoneBook.add("Cat Cole", "07911123411");
        phoneBook.add("Zed Zero", "07911123499");
        TestPeer.createAccount("447911123412", "pw", "Bob");
        TestPeer.createAccount("447911123411", "pw", "Cat");
        CMHomeActivity app = startSignedIn(true);
        View screen = app.getWindow().getDecorView();
        drawerRow(app, 2);
        syncContacts(app, "Bob Brown");
        assertTrue(shows(screen, "Cat Cole"));
        assertFalse(shows(screen, "Zed Zero"));

        clickRow(screen, "Bob Brown");
        waitFor(() -> topScreen(app) instanceof ContactsInformation);
        // The card shows the number in the account's 44 form, whereas the phone book holds it as
        // 07911...
        assertTrue(shows(screen, "447911123412"));
        assertTrue(shows(screen, "Cooee User"));
        assertTrue(shows(screen, "Send Cooee Message"));
        // The first Button in the card is "Send Cooee Message", which opens the chat with the
        // number as its jid argument.
        find(screen, Button.class).performClick();
        waitFor(() -> topScreen(app) instanceof ChatActivity);
        assertEquals("447911123412", topScreen(app).getArguments().getString("jid"));
        // Child 2 of the chat header's FrameLayoutFixed is the subtitle, which must come to read
        // "Last Seen" once the peer's presence is known.
        TextView header = (TextView) find(topScreen(app).actionBar, FrameLayoutFixed.class).getChildAt(2);
        waitFor(() -> header.getText().toString().startsWith("Last Seen"));
    }

    /**
     * The number is stored with a plus sign and spaces, yet it must still match the account; "Zed
     * Zero", which has no account, must still be listed after the sync.
     */
    @Test
    public void contactsListTheSyncedContactsAndShowACard() throws Exception {
        PhoneBook phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        phoneBook.add("Bob Brown", "+44 7911 123413");
        phoneBook.add("Zed Zero", "07911123499");
        // Only the account matters here: creating and logging in the peer lets the sync find it
        // registered, and the returned TestPeer is not kept.
        peer("447911123413");
        CMHomeActivity app = startSignedIn(true);
        View screen = app.getWindow().getDecorView();
        drawerRow(app, 3);
        assertTrue(shows(screen, "Contacts"));
        syncContacts(app, "Zed Zero");

        // the search finds a contact by the name as it is written, and its row opens the card
        View contacts = topScreen(app).fragmentView;
        ActionBarMenuItem search = find(topScreen(app).actionBar, ActionBarMenuItem.class);
        search.performClick();
        search.getSearchField().setText("Bob");
        waitFor(() -> shows(contacts, "Bob Brown") && !shows(contacts, "Zed Zero"));
        clickRow(screen, "Bob Brown");
        waitFor(() -> topScreen(app) instanceof ContactsInformation);
        assertTrue(shows(screen, "Cooee User"));
        assertTrue(shows(screen, "Send Cooee Message"));
    }

    /**
     * The "Invite Friends" row on the Contacts screen starts a chooser titled "Invite a friend
     * via..." around a text/plain send intent whose text holds the invite address.
     */
    @Test
    public void inviteFriendsSharesTheInviteText() throws Exception {
        CMHomeActivity app = startSignedIn(false);
        View screen = app.getWindow().getDecorView();
        drawerRow(app, 3);
        clickRow(screen, "Invite Friends");
        Intent chooser = started(app, Intent.ACTION_CHOOSER);
        assertEquals("Invite a friend via...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://invite.example/app"));
    }

    /**
     * Walks group creation: sync, pick the member, action item 1 to the final screen, a refused
     * confirm without a name, then a name and photo before action item 1 again. Home must then
     * list the group, and the member must get an invite and a group card with its name and photo
     * link.
     */
    @Test
    public void newGroupReachesItsMember() throws Exception {
        PhoneBook phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        phoneBook.add("Bob Brown", "07911123414");
        TestPeer bob = peer("447911123414");
        CMHomeActivity app = startSignedIn(true);
        View screen = app.getWindow().getDecorView();
        drawerRow(app, 2);
        syncContacts(app, "Bob Brown");
        clickRow(screen, "New Group");
        waitFor(() -> topScreen(app) instanceof CreateGroupActivity);
        clickRow(screen, "Bob Brown");
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);
        waitFor(() -> topScreen(app) instanceof CreateGroupFinalActivity);
        assertTrue(shows(screen, "1 participants"));

        // Without a name, confirming must only show the "Enter group name" toast and leave
        // CreateGroupFinalActivity on top.
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);
        // A condition that is already true, used as a settle step before the toast is read.
        waitFor(() -> true);
        assertEquals("Enter group name", ShadowToast.getTextOfLatestToast());
        assertTrue(topScreen(app) instanceof CreateGroupFinalActivity);

        find(screen, EditText.class).setText("Hikers");
        pickGroupPhoto(app);
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);
        waitFor(() -> topScreen(app) instanceof MessagesActivity && shows(screen, "Hikers"));

        // Bob is invited to the group by its name, and sees its photo in the group's card
        waitFor(() -> invite(bob) != null);
        // The invite is the packet carrying the "x"/"mu" extension, and its reason holds the group
        // name.
        MUCUser.Invite invite = ((MUCUser) invite(bob).getExtension("x", "mu")).getInvite();
        assertEquals("Hikers", invite.getReason());
        GroupVcard card = new GroupVcard();
        card.setType(IQ.Type.ge);
        // The group id is the name part of the invite's sender, and the card request is typed
        // IQ.Type.ge.
        card.setGroupID(StringUtils.parseName(invite(bob).getMessageFrom()));
        // getDomainName() is appended straight after numbers to form jids, so substring(1) drops
        // its first character to address the domain itself.
        card.setMessageTo(UserConfig.getDomainName().substring(1));
        // Resends the request every round with a 300 ms pause and checks only the newest card
        // received, so cards that came back before the photo link was stored are passed over.
        waitFor(() -> {
            bob.send(card);
            Thread.sleep(300);
            List<GroupVcard> cards = bob.receivedOf(GroupVcard.class);
            return !cards.isEmpty() && cards.get(cards.size() - 1).getvCard().contains("\"link\":\"http://127.0.0.1:8080/");
        });
        // The nickname is checked in the first card, so it must be there from the first reply.
        assertTrue(bob.receivedOf(GroupVcard.class).get(0).getvCard().contains("\"nickname\":\"Hikers\""));
    }

    /**
     * Returns the first received CMMessage that has an "x"/"mu" extension, or null while none has
     * arrived, so callers can poll it inside waitFor.
     */
    private static CMMessage invite(TestPeer peer) {
        for (CMMessage message : peer.receivedOf(CMMessage.class)) {
            if (message.getExtension("x", "mu") != null) {
                return message;
            }
        }
        return null;
    }

    /** The group photo: the user picks a picture in the gallery and crops it. */
    private void pickGroupPhoto(CMHomeActivity app) throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        find(topScreen(app).fragmentView, CircularImageView.class).performClick();
        Intent chooser = started(app, Intent.ACTION_CHOOSER);

        File picture = new File(app.getCacheDir(), "hills.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A single solid colour; its value is not checked anywhere.
        bitmap.eraseColor(0xff2e7d32);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> topScreen(app) instanceof PhotoCropActivity);
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);
        waitFor(() -> topScreen(app) instanceof CreateGroupFinalActivity);
    }

    /** The next activity the app started with this action (the permission dialogs aside). */
    private static Intent started(CMHomeActivity app, String action) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        assertTrue("no " + action, intent != null);
        return intent;
    }

    /**
     * Opens the drawer and clicks the row at position, like the drawer test but without checking
     * any labels.
     */
    private void drawerRow(CMHomeActivity app, int position) throws Exception {
        openDrawer(app);
        ListView drawer = (ListView) findText(app.getWindow().getDecorView(), "Settings").getParent().getParent();
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        waitFor(() -> true);
    }

    /** The refresh button of the contacts screens: the phone book is matched on the server. */
    private void syncContacts(CMHomeActivity app, String shownAfter) throws Exception {
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(0);
        waitFor(() -> "Contacts refresh successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(topScreen(app).fragmentView, shownAfter));
    }

    /**
     * Searches only the attached child views; adding getFirstVisiblePosition() turns a child index
     * into an adapter position, so the click and the id are right even when the list is scrolled.
     * It throws an AssertionError when no child shows the text.
     */
    private static void clickRow(View screen, String text) throws Exception {
        ListView list = find(screen, ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /**
     * Item id -1 on the action bar handler; InfoTest uses the same id to go back from a screen.
     */
    private void openDrawer(CMHomeActivity app) throws Exception {
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        waitFor(() -> true);
    }

    /** Long-presses the row that shows text; returns its menu. */
    private static ShadowAlertDialog longPress(View screen, String text) throws Exception {
        ListView list = find(screen, ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
            }
        }
        waitFor(() -> true);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Creates the account with the number as its display name and the password "pw", then logs it
     * in on its own connection.
     */
    private TestPeer peer(String jid) throws Exception {
        TestPeer.createAccount(jid, "pw", jid);
        return TestPeer.logIn(jid, "pw");
    }

    /**
     * The permissions that the started activity last requested are granted on the application, and
     * the result is then fed back to the activity. With connect false, the app stays
     * unauthenticated until connect() is called.
     */
    private CMHomeActivity startSignedIn(boolean connect) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn(ANN, "annpw", "Ann");
        // a new start has no user name cached yet
        UserConfig.setName(null);
        CMHomeActivity app = startApp();
        // the first build asks for its permissions; the user allows them
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
        // storage is one group: allowing writes allows reads
        shadowOf(app.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // new int[n] is all zeros, and each zero equals PackageManager.PERMISSION_GRANTED, so
        // every requested permission is reported as granted.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        if (connect) {
            connect();
        }
        return app;
    }

    /** The push service's tick, as at the start of a signed-in app. */
    private static void connect() throws Exception {
        ConnectionManager.getInstance().initConnectionRunnable.run();
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
    }

    /**
     * A text from a peer to ANN: message type CMMessage.Type.g with media type t and the given
     * content.
     */
    private static CMMessage text(String content) {
        CMMessage message = new CMMessage(ANN + UserConfig.getDomainName(), CMMessage.Type.g);
        message.setMessageMediaType(CMMessage.MessageType.t);
        message.setMessageContent(content);
        return message;
    }

    private static CMMessage typing(org.jivesoftware.smack.packet.PacketExtension state) {
        CMMessage message = new CMMessage(ANN + UserConfig.getDomainName(), CMMessage.Type.g);
        message.addExtension(state);
        return message;
    }
}
