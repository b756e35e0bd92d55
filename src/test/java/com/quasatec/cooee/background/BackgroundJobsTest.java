/*
 * Runs the app's background work end to end under Robolectric. Each test signs a user in and often
 * logs a second account in through TestPeer. It then starts Home or sends the broadcast or intent
 * the system would, and polls with waitFor until the database, a screen, a notification or the
 * peer's received packets show the effect. State is shared through the app's singletons and
 * external storage, so onDeviceLayout replaces the two database singletons before
 * storage-dependent tests and dropBackups clears backup files after every test. Private helpers
 * build the packets the peer sends and inspect what reached the peer or the notification manager.
 */
package com.quasatec.cooee.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quasatec.cooee.AppTestCase;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.ActionBar.DrawerLayoutContainer;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.Model.RosterNotificationDetails;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.PhoneUtils;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.messenger.GcmIntentService;
import com.quasatec.cooee.messenger.UserConfig;
import com.quasatec.cooee.ui.CMHomeActivity;
import com.quasatec.cooee.ui.ChatActivity;
import com.quasatec.cooee.ui.MessagesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Scanner;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.TestPeer;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Chat;
import org.jivesoftware.smackx.ChatClose;
import org.jivesoftware.smackx.MessageDeliveryReport;
import org.jivesoftware.smackx.MessageReadReport;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs that run beside the screens: backup, share-in, notifications, staying connected,
 * incoming traffic, contact sync, push wake-up and crash recovery; each started as the app or the
 * system does.
 */
public class BackgroundJobsTest extends AppTestCase {

    /**
     * Bare account numbers for the signed-in user and two other accounts. Addresses on the wire
     * are these plus UserConfig.getDomainName(), while the contact and message stores are queried
     * with the bare number.
     */
    private static final String ME = "447700900161", PEER = "447700900162", THIRD = "447700900163";

    /** The backups would live on into the other tests of the run. */
    @After
    public void dropBackups() {
        // listFiles gives null when the folder was never created, and the loop guard covers that
        // for tests that never back up.
        File[] backups = new File(Environment.getExternalStorageDirectory(), "Cooee/Database Backup").listFiles();
        for (int i = 0; backups != null && i < backups.length; i++) {
            // Only files directly in the folder are removed; the folder itself stays.
            backups[i].delete();
        }
    }

    @Test
    public void backupFromTheDrawerWritesEncryptedFilesThatRestoreTheChats() throws Exception {
        // Must come before signIn so the databases that get backed up are the ones this test
        // writes.
        onDeviceLayout();
        signIn(ME, "mepw", "Me");
        CMMessage message = text(PEER, ME, "kept in the backup");
        // Stored straight into the database so the backup has a known message to carry.
        MessageDatabase.getInstance().addMessages(message);
        CMHomeActivity activity = startApp();
        // backUp returns once any toast shows; the next line checks that it is the success text.
        backUp(activity);
        assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());
        File backups = new File(Environment.getExternalStorageDirectory(), "Cooee/Database Backup");
        // Two backup files are expected, each named by the user's number plus a marker. The _M_
        // file is the one read back below.
        File messages = new File(backups, ME + "_M_.crypto8");
        assertTrue(new File(backups, ME + "_C_.crypto8").length() > 0);
        // Decoding as ISO-8859-1 maps each byte to one char, so the plain database header can only
        // be found if the file was written unencrypted.
        assertFalse(new String(Files.readAllBytes(messages.toPath()), "ISO-8859-1").contains("SQLite format"));

        // Deleting the message first shows that the later read comes from the restore and not from
        // the row left in place.
        MessageDatabase.getInstance().deleteParticularMessage(message.getMessageID());
        assertTrue(FileUtils.getInstance().checkBackupExists());
        // decryptFile on the messages file must bring the deleted row back into MessageDatabase.
        assertTrue(FileUtils.getInstance().decryptFile(messages));
        assertEquals("kept in the backup", MessageDatabase.getInstance().readSingleMessage(message.getMessageID()).getMessageContent());
        // with one of the two databases gone there is nothing to restore
        new File(backups, ME + "_C_.crypto8").delete();
        assertFalse(FileUtils.getInstance().checkBackupExists());
    }

    @Test
    public void aBackupOfAnotherNumberIsNotOfferedForRestore() throws Exception {
        // Backup is made under ME's number, then a different account signs in on the same storage.
        onDeviceLayout();
        signIn(ME, "mepw", "Me");
        backUp(startApp());
        signIn(PEER, "peerpw", "Peer");
        // Home landing straight on the chat list shows no restore step came up for Peer, since the
        // only backup files carry ME's number.
        assertTrue(topScreen(startApp()) instanceof MessagesActivity);
    }

    @Test
    public void anImageAndTextSharedFromAnotherAppGoIntoAChat() throws Exception {
        TestPeer peer = peerInContacts();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.png");
        // A real 40x30 PNG is written to the app's files folder so that EXTRA_STREAM points at a
        // readable file URI.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Home is built with an ACTION_SEND intent, as another app's share would start it, and
        // setup runs it through to resume.
        ActivityController<CMHomeActivity> app = Robolectric.buildActivity(CMHomeActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))).setup();
        // The connection is made after setup and before the forward, so the image can be sent to
        // the peer.
        connect();
        shareWithPeer(app.get());
        // Passes once the peer has received any message of media type i.
        waitFor(() -> received(peer, CMMessage.MessageType.i) != null);

        // newIntent hands a second share to the running Home instead of building a new activity.
        app.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        ChatActivity chat = shareWithPeer(app.get());
        // The shared text is expected in the chat's edit field.
        assertEquals("look at this", find(chat.fragmentView, EditText.class).getText().toString());
    }

    @Test
    public void aNewMessageIsNotifiedAsSetAndItsTapOpensTheChat() throws Exception {
        TestPeer peer = peerInContacts();
        // Clears stored notification messages so the summary's lines start from this test's
        // messages.
        MessageDatabase.getInstance().deleteNotificationMessage();
        ActivityController<CMHomeActivity> app = Robolectric.buildActivity(CMHomeActivity.class).setup();
        connect();
        peer.send(text(PEER, ME, "ping"));
        // notification waits until the summary's last line contains the text, so a note from an
        // earlier message is not returned.
        Notification note = notification("ping");
        assertEquals("Peer", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Unmuted: defaults hold exactly the sound and vibrate flags, and ledARGB has every
        // channel at full.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, note.defaults);
        assertEquals(0xffffffff, note.ledARGB);

        // Replaying the pending intent's saved intent into Home acts as the tap; the top screen
        // must be the chat with Peer as its jid argument.
        app.newIntent(shadowOf(note.contentIntent).getSavedIntent());
        assertEquals(PEER, ((ChatActivity) topScreen(app.get())).getArguments().getString("jid"));
        // Opening the chat removes the summary under tag TextNS, id 0.
        assertNull(shadowOf(notificationManager()).getNotification("TextNS", 0));

        // Back leaves the chat before the mute is set, so the next message arrives with that chat
        // not on top.
        app.get().onBackPressed();
        RosterNotificationDetails mute = new RosterNotificationDetails();
        mute.setJid(PEER);
        // 28800000 ms is eight hours, the value given to getUTCurrentTime for the mute time.
        mute.setMuteTime(CMTimeStamp.getUTCurrentTime(28800000L));
        mute.setShowNotification("1");
        ContactDatabase.getInstance().changeNotificationMute(mute);
        peer.send(text(PEER, ME, "pong"));
        note = notification("pong");
        // While muted, the sound flag is clear and no sound is set.
        assertEquals(0, note.defaults & Notification.DEFAULT_SOUND);
        assertNull(note.sound);

        // a second sender turns it into the summary, whose tap opens Home
        TestPeer.createAccount(THIRD, "thirdpw", "Third");
        // A third account logs in and sends, so the summary now covers two senders.
        TestPeer.logIn(THIRD, "thirdpw").send(text(THIRD, ME, "hi from Third"));
        note = notification("hi from Third");
        // The summary's intent, replayed the same way, must leave the chat list on top.
        app.newIntent(shadowOf(note.contentIntent).getSavedIntent());
        assertTrue(topScreen(app.get()) instanceof MessagesActivity);
    }

    @Test
    public void bootStartsTheTimerThatConnectsAndResendsAndANetworkChangeReconnects() throws Exception {
        TestPeer peer = peerInContacts();
        CMMessage queued = text(ME, PEER, "written offline");
        // Status "0" marks the outgoing message as not yet sent, the state the resend after boot
        // is expected to pick up.
        queued.setMessageStatus("0");
        MessageDatabase.getInstance().addMessages(queued);
        CMMessage read = text(PEER, ME, "read offline");
        MessageDatabase.getInstance().addMessages(read);
        // Records that the read report for this incoming message is still owed.
        MessageDatabase.getInstance().addOfflineReadStatus(read);

        // No connect call here: the peer receiving anything proves the boot broadcast alone led to
        // a connection.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> received(peer, CMMessage.MessageType.t) != null);
        assertEquals("written offline", received(peer, CMMessage.MessageType.t).getMessageContent());
        // Passes when any message to the peer carries a read-report extension naming the read
        // message's id.
        waitFor(() -> {
            for (CMMessage report : peer.receivedOf(CMMessage.class)) {
                MessageReadReport extension = (MessageReadReport) report.getExtension("rd", "xe");
                if (extension != null && extension.getId().equals(read.getMessageID())) {
                    return true;
                }
            }
            return false;
        });

        // the link drops; with the timer stopped only the network change can bring it back
        stopTimer();
        ConnectionManager.getInstance().disconnect();
        // Only the connectivity broadcast runs after the disconnect, so authentication returning
        // comes from that receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
    }

    @Test
    public void aPeersMessagesReportsPresenceTypingProfileAndBlocksReachTheAppAndHome() throws Exception {
        onDeviceLayout();
        TestPeer peer = peerInContacts();
        CMHomeActivity app = startApp();
        connect();
        // Clearing the roster state first means Online can only come from the nr packet sent next.
        RosterController.getInstance().clearRosterState();
        // An nr packet to me whose content is my own full address.
        peer.send(control(CMMessage.MessageType.nr, ME + UserConfig.getDomainName()));
        waitFor(() -> "Online".equals(RosterController.getInstance().getRosterState(PEER)));

        CMMessage hello = text(PEER, ME, "hello from Peer");
        peer.send(hello);
        // Requires both the Home list showing the text and a delivery report for that id reaching
        // the peer.
        waitFor(() -> shows(topScreen(app).fragmentView, "hello from Peer") && reported(peer, hello));
        assertEquals("hello from Peer", MessageDatabase.getInstance().readSingleMessage(hello.getMessageID()).getMessageContent());
        // A Chat extension must show typing... on Home; a ChatClose then brings the last message
        // text back.
        peer.send(typing(new Chat()));
        waitFor(() -> shows(topScreen(app).fragmentView, "typing..."));
        peer.send(typing(new ChatClose()));
        waitFor(() -> shows(topScreen(app).fragmentView, "hello from Peer"));

        // The content is a base64 thumbnail of an 8x8 bitmap, while the media URL points at three
        // uploaded bytes. A local file of exactly 3 bytes shows the download fetched the server's
        // bytes and did not save the thumbnail.
        CMMessage photo = control(CMMessage.MessageType.i, FileUtils.getInstance().encodeTobase64(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565)));
        photo.setMediaServerURL(upload(new byte[] {1, 2, 3}));
        peer.send(photo);
        waitFor(() -> {
            CMMessage media = MessageDatabase.getInstance().getSingleMediaRow(photo.getMessageID());
            return media != null && media.getMediaLocalURL() != null && new File(media.getMediaLocalURL()).length() == 3;
        });

        // An IQ whose child element carries Peer's number and the status Busy, which must then be
        // stored for Peer.
        IQ status = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<qr xmlns=\"op\"><jid>" + PEER + "</jid><ss>Busy</ss></qr>";
            }
        };
        status.setType(IQ.Type.se);
        status.setMessageTo("a.chat.example");
        peer.send(status);
        waitFor(() -> "Busy".equals(ContactDatabase.getInstance().loadStatus(PEER)));
        // The photo's base64 content is reused as the profile picture, so loadUserProfile must
        // return bytes.
        peer.send(control(CMMessage.MessageType.uv, photo.getMessageContent()));
        waitFor(() -> ContactDatabase.getInstance().loadUserProfile(PEER).getBytes() != null);

        // blck adds Peer to the youblock list in TinyDB and unb removes it again; each step waits
        // for the list to change.
        peer.send(control(CMMessage.MessageType.blck, null));
        waitFor(() -> ApplicationLoader.getTinyDB().getListString("youblock").contains(PEER));
        peer.send(control(CMMessage.MessageType.unb, null));
        waitFor(() -> !ApplicationLoader.getTinyDB().getListString("youblock").contains(PEER));

        // When the peer logs out, its roster state must go back to null.
        peer.logOut();
        waitFor(() -> RosterController.getInstance().getRosterState(PEER) == null);
    }

    @Test
    public void aGroupsInviteAndEventsReachTheAppAndHome() throws Exception {
        TestPeer peer = peerInContacts();
        CMHomeActivity app = startApp();
        connect();
        // The group address is Peer's number, g1 and the conference suffix. The stores and TinyDB
        // lists are checked with only Peer's number plus g1.
        String group = PEER + "g1" + UserConfig.getConference();
        // Initial presence to group/Peer as occupant, with a MUCInitialPresence extension.
        Presence create = new Presence();
        create.setMessageTo(group + "/" + PEER);
        create.addExtension(new MUCInitialPresence());
        peer.send(create);
        // The name event is sent before the invite, which then gives Team as its reason.
        peer.send(groupEvent(group, CMMessage.MessageType.gn, "Team"));
        CMMessage invite = new CMMessage(group);
        MUCUser user = new MUCUser();
        user.setInvite(new MUCUser.Invite());
        // The invite is addressed to my full address.
        user.getInvite().setTo(ME + UserConfig.getDomainName());
        user.getInvite().setReason("Team");
        invite.addExtension(user);
        peer.send(invite);
        waitFor(() -> shows(topScreen(app).fragmentView, "Team"));

        peer.send(groupEvent(group, CMMessage.MessageType.gn, "Team Two"));
        // A gn with a new name must add the subject-change line shown on Home.
        waitFor(() -> shows(topScreen(app).fragmentView, "Peer changed group subject to 'Team Two'."));
        // An ma naming Third must lead to stored members for the group.
        peer.send(groupEvent(group, CMMessage.MessageType.ma, THIRD + UserConfig.getDomainName()));
        waitFor(() -> ContactDatabase.getInstance().loadGroupMembers(PEER + "g1") != null);
        peer.send(groupEvent(group, CMMessage.MessageType.na, THIRD + UserConfig.getDomainName()));
        // The expected line uses PhoneUtils.numberFormat of Third's number, as Home shows it.
        waitFor(() -> shows(topScreen(app).fragmentView, PhoneUtils.numberFormat(THIRD) + " is now an admin."));
        // An md naming me must put the group into the TinyDB list called left.
        peer.send(groupEvent(group, CMMessage.MessageType.md, ME + UserConfig.getDomainName()));
        waitFor(() -> ApplicationLoader.getTinyDB().getListString("left").contains(PEER + "g1"));
    }

    @Test
    public void phoneContactsAreMatchedOnTheServerAndFollowedWhenTheyChange() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The test's PhoneBook provider is registered under the contacts authority, so the app's
        // contact queries reach it.
        PhoneBook phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // Peer's number is given in spaced international form; the second entry has no account on
        // the server.
        phoneBook.add("Peer", "+44 7700 900162");
        phoneBook.add("Nobody", "07700 900169");
        signIn(ME, "mepw", "Me");
        TestPeer.createAccount(PEER, "peerpw", "Peer");
        TestPeer.createAccount(THIRD, "thirdpw", "Third");
        connect();
        startApp();
        // Peer must be stored under the name from the phone book, while the number without an
        // account must not be stored as Nobody.
        waitFor(() -> "Peer".equals(ContactDatabase.getInstance().contactName(PEER))
                && !"Nobody".equals(ContactDatabase.getInstance().contactName("07700900169")));

        phoneBook.add("Third", "+447700900163");
        // Notifying on the contacts authority URI, as the provider does after an edit, must make
        // the app sync the newly added Third.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        waitFor(() -> "Third".equals(ContactDatabase.getInstance().contactName(THIRD)));
    }

    @Test
    public void aPushForTheUserWakesTheConnection() throws Exception {
        signIn(ME, "mepw", "Me");
        startApp();
        // A push broadcast for this package whose msTo extra names the signed-in user.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.quasatec.cooee").putExtra("msTo", ME));
        // Running the main looper delivers the broadcast, and the receiver records the service it
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the intent service is built from that
        // intent and handleIntent is called on this thread.
        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
    }

    @Test
    public void aCrashRestartsHomeWithItsReport() throws Exception {
        signIn(ME, "mepw", "Me");
        CMHomeActivity activity = startApp();
        // A one-element array so the security manager's callback can hand the exit status back.
        final int[] exit = {0};
        SecurityManager previous = System.getSecurityManager();
        // Every check passes except exit, which records the status and throws so the test's JVM
        // keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("the test's JVM stays");
            }
        });
        try {
            // The uncaught exception on a separate thread goes to the default uncaught handler, as
            // a crash in the app would.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("worker broke");
            });
            worker.start();
            worker.join();
        } finally {
            // Put back in finally so a failure here does not leave later tests running under this
            // manager.
            System.setSecurityManager(previous);
        }
        // The crash path must end with exit status 1 and a kill of this process.
        assertEquals(1, exit[0]);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The crash report travels in the restart intent's error extra and must hold the exception
        // message and a device section.
        String report = restart.getStringExtra("error");
        assertTrue(report, report.contains("worker broke") && report.contains("DEVICE INFORMATION"));

        // Starting Home with that same intent must show the whole report as an alert dialog's
        // message.
        Robolectric.buildActivity(CMHomeActivity.class, restart).setup();
        assertEquals(report, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Me signed in, Peer logged in and in my contacts. */
    private TestPeer peerInContacts() throws Exception {
        // Signs me in, then creates Peer's account, lists Peer as a registered contact, and only
        // then logs Peer in.
        signIn(ME, "mepw", "Me");
        TestPeer.createAccount(PEER, "peerpw", "Peer");
        RosterDetails contact = new RosterDetails();
        contact.setJid(PEER);
        contact.setName("Peer");
        contact.setRegistered(true);
        ContactDatabase.getInstance().addContacts(contact);
        return TestPeer.logIn(PEER, "peerpw");
    }

    private static void connect() throws Exception {
        // Runs the connection runnable directly on the test thread, then polls until the
        // connection is authenticated.
        ConnectionManager.getInstance().initConnectionRunnable.run();
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
    }

    private static CMMessage text(String from, String to, String content) {
        // The constructor takes the recipient's full address, while the sender is set as a bare
        // number.
        CMMessage message = new CMMessage(to + UserConfig.getDomainName(), CMMessage.Type.g);
        message.setMessageFrom(from);
        message.setMessageContent(content);
        message.setMessageMediaType(CMMessage.MessageType.t);
        message.setMessageTime(CMTimeStamp.getCurrentTime());
        return message;
    }

    /** A message of this kind from the peer to me, with this content. */
    private static CMMessage control(CMMessage.MessageType type, String content) {
        // Always addressed to me, so these packets stand for ones the peer sends.
        CMMessage message = new CMMessage(ME + UserConfig.getDomainName(), CMMessage.Type.g);
        message.setMessageMediaType(type);
        message.setMessageContent(content);
        return message;
    }

    private static CMMessage typing(PacketExtension extension) {
        CMMessage message = new CMMessage(ME + UserConfig.getDomainName(), CMMessage.Type.g);
        message.addExtension(extension);
        return message;
    }

    private static CMMessage groupEvent(String group, CMMessage.MessageType type, String content) {
        // Group events use type f and the group's address where one-to-one messages use type g.
        CMMessage message = new CMMessage(group, CMMessage.Type.f);
        message.setMessageMediaType(type);
        message.setMessageContent(content);
        return message;
    }

    /** Whether the app reported the message delivered to the peer. */
    private static boolean reported(TestPeer peer, CMMessage message) {
        // Scans every message the peer has received for a delivery-report extension naming this
        // id.
        for (CMMessage report : peer.receivedOf(CMMessage.class)) {
            MessageDeliveryReport extension = (MessageDeliveryReport) report.getExtension("re", "xr");
            if (extension != null && extension.getId().equals(message.getMessageID())) {
                return true;
            }
        }
        return false;
    }

    /** As the peer's app uploads a file: its URL on the server. */
    private static String upload(byte[] data) throws Exception {
        // Posts to the test server on port 8080 as a multipart form with boundary part and one
        // field named file.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8080/api/upload").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        try (OutputStream out = http.getOutputStream()) {
            out.write("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\n\r\n".getBytes("UTF-8"));
            out.write(data);
            out.write("\r\n--part--\r\n".getBytes("UTF-8"));
        }
        try (Scanner reply = new Scanner(http.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole reply as one token. The regex keeps the url field's
            // value, so {"url":"/f/1"} gives /f/1; a reply without that field comes back
            // unchanged.
            return reply.useDelimiter("\\A").next().replaceAll(".*\"url\":\"([^\"]*)\".*", "$1");
        }
    }

    private static CMMessage received(TestPeer peer, CMMessage.MessageType type) {
        for (CMMessage message : peer.receivedOf(CMMessage.class)) {
            // Returns the first match in arrival order, or null once the list is exhausted.
            if (message.getMediaType() == type) {
                return message;
            }
        }
        return null;
    }

    /** On the forward screen shown for shared content: the contacts tab, Peer, OK. */
    private static ChatActivity shareWithPeer(CMHomeActivity activity) throws Exception {
        // Letting the main looper run for 100 ms lets the forward screen build its pager before
        // the page is switched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Page index 2 is the contacts tab.
        find(topScreen(activity).fragmentView, ViewPager.class).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        clickPeer(topScreen(activity).fragmentView);
        // Confirms the forward dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> topScreen(activity) instanceof ChatActivity);
        return (ChatActivity) topScreen(activity);
    }

    private static void clickPeer(View view) {
        // Only a shown list is searched, since each pager page may hold its own list.
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Items are cast to RosterDetails, and every row whose jid is Peer is clicked, not
                // just the first.
                if (PEER.equals(((RosterDetails) list.getAdapter().getItem(i)).getJid())) {
                    list.performItemClick(null, i, i);
                }
            }
        } else if (view instanceof ViewGroup) {
            // Any other ViewGroup is searched depth-first through its children.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickPeer(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The drawer's Backup row, and its toast. */
    private static void backUp(CMHomeActivity activity) throws Exception {
        // Reset so the wait below can only be ended by the toast of this backup.
        ShadowToast.reset();
        // A click with id -1 goes to the action bar's menu handler before the drawer list is used.
        topScreen(activity).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        DrawerLayoutContainer container = find(activity.getWindow().getDecorView(), DrawerLayoutContainer.class);
        ((ListView) container.getChildAt(container.getChildCount() - 1)).performItemClick(null, 7, 7);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The summary notification once its last line tells of this text. */
    private static Notification notification(String text) throws Exception {
        Notification[] found = new Notification[1];
        waitFor(() -> {
            // The summary is always looked up under tag TextNS with id 0.
            found[0] = shadowOf(notificationManager()).getNotification("TextNS", 0);
            CharSequence[] lines = found[0] == null ? null : found[0].extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            // Only the last line is checked, so the wait ends once the newest message is in the
            // summary.
            return lines != null && lines[lines.length - 1].toString().contains(text);
        });
        return found[0];
    }

    /**
     * External storage mounted and writable, and the databases opened in this test's folder (the
     * singletons of earlier tests hold theirs).
     */
    private static void onDeviceLayout() {
        // Grants storage writes and mounts external storage before the media folders are made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Nulling both static instances makes the next getInstance call open fresh databases in
        // this test's folder.
        ReflectionHelpers.setStaticField(MessageDatabase.class, "messageDatabaseInstance", null);
        ReflectionHelpers.setStaticField(ContactDatabase.class, "ourInstance", null);
        // Called after storage is mounted, so the media folders are created on that storage.
        FileUtils.getInstance().createMediaPaths();
    }
}
