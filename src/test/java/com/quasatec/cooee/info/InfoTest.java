/*
 * Tests of the contact and group info screens, in which the signed-in user shares a group with two
 * peers on their own connections. Each test calls start with a number prefix, which derives all
 * three numbers and the group name, so data left in the phone's databases by earlier tests does
 * not collide. createGroup then builds the group through CreateGroup, and groupInfo opens its info
 * screen from the chat header. The tests act through action bar item ids and dialog items, and
 * check the effect both on screen and in the packets a peer received, using received and ofType to
 * filter them by media type.
 */
package com.quasatec.cooee.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ActionBar.FrameLayoutFixed;
import com.quasatec.cooee.AppTestCase;
import com.quasatec.cooee.Cells.ChatTextCell;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.MediaActivity;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.android.UploadProfile;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.component.ForwardPagerSlidingTab;
import com.quasatec.cooee.component.TempChatActivityEnterView;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.CreateGroup;
import com.quasatec.cooee.messenger.UserConfig;
import com.quasatec.cooee.ui.CMHomeActivity;
import com.quasatec.cooee.ui.ChatActivity;
import com.quasatec.cooee.ui.GroupInviteActivity;
import com.quasatec.cooee.ui.MessageForwardActivity;
import com.quasatec.cooee.ui.MessageInfoActivity;
import com.quasatec.cooee.ui.MessagesActivity;
import com.quasatec.cooee.ui.PhotoCropActivity;
import com.quasatec.cooee.ui.RosterInfoActivity;
import com.quasatec.cooee.ui.UserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.TestPeer;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.SetOwnProfile;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.MessageDeliveryReport;
import org.jivesoftware.smackx.MessageReadReport;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Contact and group info between the app's user (Ann) and two users on their own connections (Bob,
 * Carl). Each test has numbers of its own: the phone's databases live on across the tests of a run.
 */
public class InfoTest extends AppTestCase {

    /**
     * Set by start(); JUnit makes a new instance for each test, so they never carry over between
     * tests.
     */
    private CMHomeActivity app;
    private String ann, bob, carl, group;
    private TestPeer bobPeer, carlPeer;

    /**
     * Dialog item 4 makes a member admin and sends them an na message holding their own jid; item
     * 3 removes a member with an md message, so the header drops from 3 to 2 members; item 0 opens
     * a private chat.
     */
    @Test
    public void ownerMakesAMemberAdminAndRemovesAnother() throws Exception {
        RosterInfoActivity info = groupInfo("44770090031");
        ShadowAlertDialog dialog = memberDialog(info, bob);
        assertEquals("Make group admin", dialog.getItems()[4]);
        dialog.clickOnItem(4);
        assertEquals(bob + UserConfig.getDomainName(), received(bobPeer, CMMessage.MessageType.na).getMessageContent());
        waitFor(() -> shows(memberRow(info, bob), "admin"));
        memberDialog(info, carl).clickOnItem(3);
        assertEquals(carl + UserConfig.getDomainName(), received(carlPeer, CMMessage.MessageType.md).getMessageContent());
        waitFor(() -> shows(info.actionBar, "2 Members"));
        memberDialog(info, bob).clickOnItem(0);
        waitFor(() -> topScreen(app) instanceof ChatActivity && shows(topScreen(app).actionBar, bob));
    }

    @Test
    public void messageForwardedToAGroupReachesItsMembers() throws Exception {
        // Uses start and createGroup rather than groupInfo, because the test works from Home and
        // the chats, not from the info screen.
        start("44770090038");
        createGroup();
        CMMessage hello = new CMMessage(ann + UserConfig.getDomainName(), CMMessage.Type.g);
        hello.setMessageMediaType(CMMessage.MessageType.t);
        hello.setMessageContent("hello Ann");
        bobPeer.send(hello);
        waitFor(() -> shows(topScreen(app).fragmentView, "hello Ann"));
        // Found by jid, since no display name is matched for the sender in the roster list.
        ChatActivity chat = open(bob);
        longPress(chat, "hello Ann");
        // Action item 2 on a selected message opens MessageForwardActivity.
        chat.actionBar.actionBarMenuOnItemClick.onItemClick(2);
        waitFor(() -> topScreen(app) instanceof MessageForwardActivity);

        View forward = topScreen(app).fragmentView;
        ((ViewGroup) find(forward, ForwardPagerSlidingTab.class).getChildAt(0)).getChildAt(1).performClick();
        ViewPager pager = find(forward, ViewPager.class);
        assertEquals(1, pager.getCurrentItem());
        // The pager keeps several pages as children, so the groups list is picked by its content;
        // groups stays null if no page shows the group.
        ListView groups = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ListView && shows(pager.getChildAt(i), group)) {
                groups = (ListView) pager.getChildAt(i);
            }
        }
        View row = (View) findText(groups, group).getParent();
        groups.performItemClick(row, groups.getPositionForView(row), 0);
        // Picking the group asks "Share with <group>?", and the positive button sends the text on
        // to every member.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Share with " + group + "?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ofType(carlPeer, CMMessage.MessageType.t).size() > 0);
        assertEquals("hello Ann", ofType(carlPeer, CMMessage.MessageType.t).get(0).getMessageContent());
        assertTrue(topScreen(app) instanceof ChatActivity && shows(topScreen(app).fragmentView, "hello Ann"));
    }

    /**
     * A group text gets a read report from one member and a delivery report from the other, and
     * the info screen must list each under its own heading. Then a private text shows "----" for
     * both times until its read report arrives, after which both fields show the read time.
     */
    @Test
    public void messageInfoShowsWhichMembersReadItAndWhichReceivedIt() throws Exception {
        start("44770090039");
        createGroup();
        ChatActivity chat = open(group);
        find(chat.fragmentView, EditText.class).setText("lunch?");
        find(chat.fragmentView, TempChatActivityEnterView.class).sendButton.performClick();
        String id = received(bobPeer, CMMessage.MessageType.t).getMessageID();
        CMMessage read = new CMMessage(ann + UserConfig.getDomainName());
        read.addExtension(new MessageReadReport(id, "f"));
        bobPeer.send(read);
        CMMessage delivered = new CMMessage(ann + UserConfig.getDomainName());
        delivered.addExtension(new MessageDeliveryReport(id, "f"));
        carlPeer.send(delivered);
        // Waits until the database holds one read entry and one delivered-only entry for the
        // message before opening the info screen.
        waitFor(() -> MessageDatabase.getInstance().readGroupReadDel(id, true).size() == 1
                && MessageDatabase.getInstance().groupMessageInfo(id, false).size() == 1);

        View info = info(chat, "lunch?");
        assertTrue(shows(info.findViewById(R.id.listViewRead), bob));
        assertTrue(shows(info.findViewById(R.id.listViewDeli), carl));

        // a message to Bob alone: no times before his report, its time for both after it
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        find(chat.actionBar, FrameLayoutFixed.class).performClick();
        waitFor(() -> topScreen(app) instanceof RosterInfoActivity && shows(topScreen(app).actionBar, "3 Members"));
        memberDialog((RosterInfoActivity) topScreen(app), bob).clickOnItem(0);
        // Both chats are ChatActivity, so checking against chat tells the new private chat apart
        // from the group chat.
        waitFor(() -> topScreen(app) instanceof ChatActivity && topScreen(app) != chat);
        ChatActivity toBob = (ChatActivity) topScreen(app);
        find(toBob.fragmentView, EditText.class).setText("tea?");
        find(toBob.fragmentView, TempChatActivityEnterView.class).sendButton.performClick();
        // Two because the peer already received the group's "lunch?" as a t message; index 1 is
        // "tea?".
        waitFor(() -> ofType(bobPeer, CMMessage.MessageType.t).size() == 2);
        String tea = ofType(bobPeer, CMMessage.MessageType.t).get(1).getMessageID();
        View before = info(toBob, "tea?");
        assertTrue(shows(before.findViewById(R.id.readTime), "----") && shows(before.findViewById(R.id.delTime), "----"));
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        waitFor(() -> topScreen(app) == toBob);
        CMMessage teaRead = new CMMessage(ann + UserConfig.getDomainName());
        teaRead.addExtension(new MessageReadReport(tea, "g"));
        bobPeer.send(teaRead);
        // readDate stays 0 until the read report has been stored.
        waitFor(() -> MessageDatabase.getInstance().singleMessageReadDel(tea).readDate != 0);
        // The expected text is formatted from the stored date with the same CMTimeStamp call the
        // screen is checked against.
        String time = CMTimeStamp.getMessageInfoTime(MessageDatabase.getInstance().singleMessageReadDel(tea).readDate);
        View after = info(toBob, "tea?");
        assertTrue(shows(after.findViewById(R.id.readTime), time) && shows(after.findViewById(R.id.delTime), time));
    }

    /**
     * The peer publishes a profile with a status, a base64 copy of the picture and an uploaded
     * url. The peer's info screen must then show that status, the shared group, a media row, a
     * phone row that dials, and a full photo whose saved file has the same bytes as the picture.
     */
    @Test
    public void contactProfileShowsStatusPhoneCommonGroupAndFullPhoto() throws Exception {
        RosterInfoActivity groupInfo = groupInfo("44770090032");
        File photo = picture("bob.png");
        SetOwnProfile profile = new SetOwnProfile();
        profile.setJid(bob + UserConfig.getDomainName());
        profile.setType(IQ.Type.se);
        profile.setStatus("At work");
        profile.setImageData(Base64.encodeBytes(Files.readAllBytes(photo.toPath())));
        profile.setUrl(new UploadProfile(photo.getPath()).addFilePart());
        bobPeer.send(profile);
        // The reply to the profile request is recognised by having the same message id.
        waitFor(() -> bobPeer.receivedOf(IQ.class).stream().anyMatch(iq -> iq.getMessageID().equals(profile.getMessageID())));

        memberDialog(groupInfo, bob).clickOnItem(2);
        // Dialog item 2 opens the member's own info screen, whose header shows their status.
        waitFor(() -> topScreen(app) != groupInfo && shows(topScreen(app).actionBar, "At work"));
        RosterInfoActivity info = (RosterInfoActivity) topScreen(app);
        assertTrue(shows(info.fragmentView, group));
        ListView list = find(info.fragmentView, ListView.class);
        View media = (View) findText(info.fragmentView, "0 files shared").getParent();
        list.performItemClick(media, list.getPositionForView(media), 0);
        waitFor(() -> topScreen(app) instanceof MediaActivity);
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        waitFor(() -> topScreen(app) == info);
        View phone = (View) findText(info.fragmentView, "Mobile").getParent();
        list.performItemClick(phone, list.getPositionForView(phone), 0);
        // The phone row starts an intent whose data is "tel:" followed by the bare number.
        assertEquals("tel:" + bob, shadowOf(app).getNextStartedActivity().getDataString());

        find(info.actionBar, CircularImageView.class).performClick();
        waitFor(() -> topScreen(app) instanceof UserActivity);
        // The photo file is saved after the screen opens, so the wait polls the stored local path.
        waitFor(() -> ContactDatabase.getInstance().loadUserProfile(bob).getLocalUrl() != null);
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(ContactDatabase.getInstance().loadUserProfile(bob).getLocalUrl()).toPath())));
    }

    /**
     * From a member's info screen, action item 1 shares that contact and returns to Home; the
     * other member must then receive a cn message whose numbers and name are both the shared
     * number.
     */
    @Test
    public void contactSharedIntoTheGroupReachesItsMembers() throws Exception {
        RosterInfoActivity groupInfo = groupInfo("44770090033");
        memberDialog(groupInfo, bob).clickOnItem(2);
        waitFor(() -> topScreen(app) != groupInfo);
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);
        waitFor(() -> topScreen(app) instanceof MessagesActivity);
        open(group);
        CMMessage card = received(carlPeer, CMMessage.MessageType.cn);
        assertEquals(bob, card.getMobileNumbers());
        assertEquals(bob, card.getContactName());
    }

    /**
     * Action item 5 opens the name editor. A whitespace-only name must leave the editor on top,
     * while "Pals" sends a gn message to the members and returns to the info screen. Carl
     * receiving exactly one gn message shows that the refused attempt sent nothing.
     */
    @Test
    public void renamingRefusesAnEmptyNameAndTellsTheMembersANewOne() throws Exception {
        RosterInfoActivity info = groupInfo("44770090034");
        info.actionBar.actionBarMenuOnItemClick.onItemClick(5);
        BaseFragment editor = topScreen(app);
        assertTrue(shows(editor.actionBar, "Update Group Name"));
        EditText name = find(editor.fragmentView, EditText.class);
        name.setText("  ");
        editor.actionBar.actionBarMenuOnItemClick.onItemClick(1);
        assertSame(editor, topScreen(app));
        name.setText("Pals");
        editor.actionBar.actionBarMenuOnItemClick.onItemClick(1);
        assertEquals("Pals", received(bobPeer, CMMessage.MessageType.gn).getMessageContent());
        waitFor(() -> topScreen(app) == info && shows(info.actionBar, "Pals"));
        assertEquals(1, ofType(carlPeer, CMMessage.MessageType.gn).size());
    }

    @Test
    public void leavingTheGroupTellsTheMembersAndClosesItsChat() throws Exception {
        RosterInfoActivity info = groupInfo("44770090035");
        // Action item 6 leaves the group: each member gets an al message holding the leaver's jid.
        info.actionBar.actionBarMenuOnItemClick.onItemClick(6);
        assertEquals(ann + UserConfig.getDomainName(), received(bobPeer, CMMessage.MessageType.al).getMessageContent());
        received(carlPeer, CMMessage.MessageType.al);
        // Waits for the newest dialog to stop showing before going back, so the chat is reached
        // only after leaving has finished.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        info.actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        waitFor(() -> topScreen(app) instanceof ChatActivity && shows(topScreen(app).fragmentView, "You left this group."));
    }

    @Test
    public void addedMemberIsInvitedAndAnnouncedToTheGroup() throws Exception {
        // The number start would give a fourth user: "44770090036" plus "4". The account is logged
        // in before the group exists.
        String dave = "447700900364";
        TestPeer.createAccount(dave, "pw", "Dave");
        TestPeer davePeer = TestPeer.logIn(dave, "pw");
        // Registered before the app starts, so the invite screen reads the phone's contacts from
        // it.
        PhoneBook phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        RosterInfoActivity info = groupInfo("44770090036");
        // Action item 7 opens GroupInviteActivity, where action item 0 refreshes the list; the
        // contact is added after the screen opened, so only the refresh can show it.
        info.actionBar.actionBarMenuOnItemClick.onItemClick(7);
        waitFor(() -> topScreen(app) instanceof GroupInviteActivity);
        BaseFragment invite = topScreen(app);
        // a contact saved on the phone meanwhile shows once the list is refreshed
        phoneBook.add("Dave", dave);
        invite.actionBar.actionBarMenuOnItemClick.onItemClick(0);
        waitFor(() -> shows(invite.fragmentView, dave));
        ListView list = find(invite.fragmentView, ListView.class);
        View row = (View) findText(invite.fragmentView, dave).getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Adding a member sends them an "x"/"mu" invite and tells existing members with an ma
        // message holding the new jid; the count rises from 3 to 4.
        waitFor(() -> davePeer.receivedOf(CMMessage.class).stream().anyMatch(m -> m.getExtension("x", "mu") != null));
        waitFor(() -> ofType(bobPeer, CMMessage.MessageType.ma).stream()
                .anyMatch(m -> m.getMessageContent().equals(dave + UserConfig.getDomainName())));
        waitFor(() -> topScreen(app) == info && shows(info.actionBar, "4 Members"));
    }

    @Test
    public void newGroupIconReachesTheMembers() throws Exception {
        File photo = picture("icon.png");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        // Registered on the application's package manager before the screen opens, so the pick
        // intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        RosterInfoActivity info = groupInfo("44770090037");
        ViewGroup screen = (ViewGroup) info.fragmentView;
        screen.getChildAt(screen.getChildCount() - 1).performClick(); // the camera button
        // Taken from the queue of activities started for a result, so the answer reaches the
        // request the button made.
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> topScreen(app) instanceof PhotoCropActivity);
        // Confirming the crop uploads the icon and sends a gv message to every member, with the
        // uploaded file's server URL.
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(1);
        CMMessage icon = received(bobPeer, CMMessage.MessageType.gv);
        assertTrue(icon.getServerURL().startsWith("http://127.0.0.1:8080/files/"));
        received(carlPeer, CMMessage.MessageType.gv);
        waitFor(() -> "Group icon changed successfully".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A small picture in the app's cache folder; external storage mounted, as the photo jobs need. */
    private static File picture(String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileUtils.getInstance().createMediaPaths();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Ann signed in, Bob and Carl online, the app started and connected. */
    private void start(String number) throws Exception {
        // Example: prefix "44770090031" gives the user "447700900311", the peers "...312" and
        // "...313", and the group "Friends 44770090031".
        ann = number + "1";
        bob = number + "2";
        carl = number + "3";
        group = "Friends " + number;
        signIn(ann, "pw", "Ann");
        TestPeer.createAccount(bob, "pw", "Bob");
        TestPeer.createAccount(carl, "pw", "Carl");
        bobPeer = TestPeer.logIn(bob, "pw");
        carlPeer = TestPeer.logIn(carl, "pw");
        app = startApp();
        // Runs the connection step directly and waits for authentication, as HomeTest's connect()
        // does.
        ConnectionManager.getInstance().initConnectionRunnable.run();
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
    }

    /** A group with Bob and Carl, made as CreateGroupFinalActivity makes it, on Home. */
    private void createGroup() throws Exception {
        // Runs CreateGroup on the thread pool with both peers as members; didGroupCreate calls
        // on_didLoadGroupName on CMPacketListener's receiver interface, and didTaskDone does
        // nothing.
        CreateGroup create = new CreateGroup(app, group, new ArrayList<>(Arrays.asList(bob, carl)));
        create.setDelegate(new CreateGroup.CreateGroupDelegate() {
            @Override
            public void didGroupCreate(String result) {
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didLoadGroupName();
            }

            @Override
            public void didTaskDone() {
            }
        });
        create.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Done once Home shows the group name.
        waitFor(() -> shows(topScreen(app).fragmentView, group));
    }

    /** The group's info screen, opened from its chat's header, its members loaded. */
    private RosterInfoActivity groupInfo(String number) throws Exception {
        start(number);
        createGroup();
        ChatActivity chat = open(group);
        find(chat.actionBar, FrameLayoutFixed.class).performClick();
        waitFor(() -> topScreen(app) instanceof RosterInfoActivity && shows(topScreen(app).actionBar, "3 Members"));
        return (RosterInfoActivity) topScreen(app);
    }

    /** Long-presses the chat's row that shows text. */
    private static void longPress(ChatActivity chat, String text) {
        View cell = findText(chat.fragmentView, text);
        while (!(cell instanceof ChatTextCell)) {
            cell = (View) cell.getParent();
        }
        ListView messages = find(chat.fragmentView, ListView.class);
        messages.getOnItemLongClickListener().onItemLongClick(messages, cell, messages.getPositionForView(cell), 0);
    }

    /** Message info of the chat's row that shows text: its screen. */
    private View info(ChatActivity chat, String text) throws Exception {
        longPress(chat, text);
        // After a long press selects the message, action item 5 opens MessageInfoActivity.
        chat.actionBar.actionBarMenuOnItemClick.onItemClick(5);
        waitFor(() -> topScreen(app) instanceof MessageInfoActivity);
        return topScreen(app).fragmentView;
    }

    /** Opens the conversation with this name or jid from Home. */
    private ChatActivity open(String name) throws Exception {
        int row = 0;
        while (!name.equals(RosterController.rosterDetailsArrayList.get(row).getName())
                && !name.equals(RosterController.rosterDetailsArrayList.get(row).getJid())) {
            row++;
        }
        find(topScreen(app).fragmentView, ListView.class).performItemClick(null, row, 0);
        waitFor(() -> topScreen(app) instanceof ChatActivity);
        return (ChatActivity) topScreen(app);
    }

    private static View memberRow(RosterInfoActivity info, String jid) {
        // The member row is the direct parent of the text view showing the jid.
        return (View) findText(info.fragmentView, jid).getParent();
    }

    /** Taps the member's row; the dialog of actions on it. */
    private static ShadowAlertDialog memberDialog(RosterInfoActivity info, String jid) {
        ListView list = find(info.fragmentView, ListView.class);
        View row = memberRow(info, jid);
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The click shows the member's actions dialog, and its shadow is returned so tests can
        // read and click its items.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
    }

    /** The first message of this type that the peer received. */
    private static CMMessage received(TestPeer peer, CMMessage.MessageType type) throws Exception {
        // Waits until at least one message of the type has arrived, then returns the earliest.
        waitFor(() -> ofType(peer, type).size() > 0);
        return ofType(peer, type).get(0);
    }

    private static List<CMMessage> ofType(TestPeer peer, CMMessage.MessageType type) {
        // Keeps only the received messages whose media type equals type, in the order receivedOf
        // gives them.
        List<CMMessage> messages = peer.receivedOf(CMMessage.class);
        messages.removeIf(m -> m.getMediaType() != type);
        return messages;
    }
}
