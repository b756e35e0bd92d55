/*
 * Robolectric tests that drive the chat screen end to end against a test server. Each test signs
 * Ann in, makes a second user who logs in on a connection of its own, and has that user send
 * messages. It then runs the app's connection runnable, starts Home and taps the conversation's
 * row. Assertions read both the ChatActivity's views and the packets the peer received. The fields
 * app and peer are shared by the helpers: peer() or chatFrom() must come first, launch() before
 * open(), and open() clears the peer's inbox, so later counts and lookups see only packets sent
 * after the chat opened.
 */
package com.quasatec.cooee.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.quasatec.cooee.AppTestCase;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.ActionBar.ActionBarLayout;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ActionBar.FrameLayoutFixed;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.component.TempChatActivityEnterView;
import com.quasatec.cooee.messenger.UserConfig;
import com.quasatec.cooee.ui.CMHomeActivity;
import com.quasatec.cooee.ui.ChatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.TestPeer;
import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Chat;
import org.jivesoftware.smackx.MessageDeliveryReport;
import org.jivesoftware.smackx.MessageReadReport;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The chat screen between the app's user (Ann) and second users on connections of their own.
 * Each test has peers of its own: the phone's databases live on across the tests of a run.
 */
public class ChatTest extends AppTestCase {

    /**
     * Ann's number is her login name; with UserConfig.getDomainName() appended it is the address
     * that messages, invitations and receipts are sent to.
     */
    private static final String ANN = "447700900110";

    /**
     * Set by launch(); it stays null in a test that fails before the app starts, which is why
     * leaveTheChats checks it.
     */
    private CMHomeActivity app;
    /**
     * The user whose inbox texts(), received() and mediaOf() read; reassigning it, as the
     * broadcast and offline tests do, switches whose received packets the assertions see.
     */
    private TestPeer peer;

    @Test
    public void opensAConversationAndReadsIt() throws Exception {
        // Thirty texts are enough that the first page of the chat does not reach "note 1", which
        // the test reaches only through "Load earlier messages".
        String[] texts = new String[30];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "note " + (i + 1);
        }
        ChatActivity chat = chatFrom("447700900120", texts);
        waitFor(() -> shows(chat.fragmentView, "note 30"));
        waitFor(() -> lastSeen().equals(" Online "));

        // the peer finds the chat read, and its typing shows
        waitFor(() -> received(MessageReadReport.class).size() == 30);
        CMMessage typing = toAnn(new Chat());
        // toAnn() leaves the type unset, so the typing notice gets type g here, the same type
        // say() uses for texts.
        typing.setType(CMMessage.Type.g);
        peer.send(typing);
        waitFor(() -> lastSeen().equals("typing..."));

        ListView list = find(chat.fragmentView, ListView.class);
        // Scrolling to the top makes the list build its first row, where the "Load earlier
        // messages" item sits.
        list.setSelection(0);
        waitFor(() -> shows(chat.fragmentView, "Load earlier messages"));
        list.performItemClick(findText(chat.fragmentView, "Load earlier messages"), 0, 0);
        // The earlier page is inserted above the current rows, so the list is scrolled to the top
        // again for "note 1" to be laid out.
        list.setSelection(0);
        waitFor(() -> shows(chat.fragmentView, "note 1"));

        field(chat).setText("see you at 5");
        // Item -1 is the header's back action; leaving with text in the field must keep it as a
        // draft that the reopened chat shows.
        chat.actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        waitFor(() -> !(topScreen(app) instanceof ChatActivity));
        ChatActivity again = open(peer.jid);
        assertEquals("see you at 5", field(again).getText().toString());
    }

    @Test
    public void showsTheGroupHeader() throws Exception {
        peer("447700900122");
        // the peer makes a group, names it and invites Ann, as CreateGroup does
        String room = peer.jid + "g1" + UserConfig.getConference();
        Presence join = new Presence();
        // Joining with the peer's jid as nickname and an initial MUC presence is what creates the
        // room on the server.
        join.setMessageTo(room + "/" + peer.jid);
        join.addExtension(new MUCInitialPresence());
        peer.send(join);
        IQ name = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<qr xmlns=\"cr\">" + room + ",Hikers</qr>";
            }
        };
        // An IQ of type se carrying the room address and name, comma-separated, names the group.
        name.setType(IQ.Type.se);
        peer.send(name);
        MUCUser invitation = new MUCUser();
        MUCUser.Invite invite = new MUCUser.Invite();
        invite.setTo(ANN + UserConfig.getDomainName());
        invite.setReason("Hikers");
        invitation.setInvite(invite);
        CMMessage message = new CMMessage(room);
        message.addExtension(invitation);
        peer.send(message);
        // Home is checked for "Hikers" because the group's row shows its name rather than a
        // message.
        launch(peer.jid + "g1", "Hikers");
        open(peer.jid + "g1");
        waitFor(() -> shows(screen(), "Hikers") && lastSeen().equals("Created by " + peer.jid));
    }

    @Test
    public void sendsTextWithEmojiAndTypingAndShowsItsMarks() throws Exception {
        ChatActivity chat = chatFrom("447700900121", "hi Ann");
        waitFor(() -> lastSeen().equals(" Online "));
        field(chat).setText("hello Bob ");
        // Selection 10 puts the cursor right after "hello Bob ", which is ten characters long, so
        // the emoji is added after the text.
        field(chat).setSelection(10);
        // Typing in the field must send the peer exactly one typing notice, a Chat extension,
        // before anything is sent.
        waitFor(() -> received(Chat.class).size() == 1);
        // the emoji button opens the panel; a tap on an emoji puts it after the text
        find(find(chat.fragmentView, TempChatActivityEnterView.class), ImageView.class).performClick();
        waitFor(() -> find(chat.fragmentView, GridView.class).getChildCount() > 0);
        find(chat.fragmentView, GridView.class).getChildAt(0).performClick();
        String typed = field(chat).getText().toString();
        // Typed text must keep its start and grow past ten characters, proving that an emoji was
        // appended.
        assertTrue(typed.startsWith("hello Bob ") && typed.length() > 10);
        send(chat);
        CMMessage text = waitForText(0);
        assertEquals(typed, text.getMessageContent());
        // The tick walks from sent to delivered as the peer's receipts arrive; after the read
        // report markOf returns 0, meaning no icon after the time.
        waitFor(() -> markOf(chat, text) == R.drawable.message_sent);
        peer.send(toAnn(new MessageDeliveryReport(text.getMessageID(), "g")));
        waitFor(() -> markOf(chat, text) == R.drawable.message_delivered);
        peer.send(toAnn(new MessageReadReport(text.getMessageID(), "g")));
        waitFor(() -> markOf(chat, text) == 0);
    }

    @Test
    public void keepsATextWhileOfflineAndSendsItWhenTheLinkComesBack() throws Exception {
        ChatActivity chat = chatFrom("447700900123", "are you up");
        waitFor(() -> lastSeen().equals(" Online "));
        // the server goes away (the chat's own 10 s poll would reconnect to a live one)
        server.stop();
        // Nothing below runs until the app sees its connection down, so the send that follows
        // happens offline.
        waitFor(() -> !ConnectionManager.getInstance().isConnected());
        // a text kept unsent for a broadcast list does not hold up the ones after it
        CMMessage toList = new CMMessage();
        toList.setMessageTo(broadcastList("Walkers", peer.jid));
        toList.setMessageFrom(ANN);
        toList.setMessageMediaType(CMMessage.MessageType.t);
        toList.setMessageContent("walk at 9");
        // This message is written straight to the database, not sent through the chat screen, so
        // the app finds it among unsent messages on reconnect.
        toList.setMessageStatus("0");
        toList.setMessageTime(CMTimeStamp.getCurrentTime());
        MessageDatabase.getInstance().addMessages(toList);
        field(chat).setText("yes, since six");
        send(chat);
        waitFor(() -> shows(chat.fragmentView, "yes, since six"));
        CMMessage kept = new CMMessage();
        // markOf() only reads the content, so a bare message holding the same text is enough to
        // find the row.
        kept.setMessageContent("yes, since six");
        assertEquals(R.drawable.message_sending, markOf(chat, kept));

        // The accounts are created again on the restarted server and the peer logs in anew; that
        // new TestPeer starts with an empty inbox, so index 0 is the resent text.
        startServer();
        TestPeer.createAccount(ANN, "annpw", "Ann");
        TestPeer.createAccount(peer.jid, "peerpw", "Bob");
        peer = TestPeer.logIn(peer.jid, "peerpw");
        // Running the runnable here reconnects at once instead of waiting for a poll to do it.
        ConnectionManager.getInstance().initConnectionRunnable.run();
        assertEquals("yes, since six", waitForText(0).getMessageContent());
        waitFor(() -> markOf(chat, kept) == R.drawable.message_sent);
    }

    @Test
    public void fansABroadcastOutToEachMember() throws Exception {
        peer("447700900124");
        TestPeer.createAccount("447700900125", "peerpw", "Cy");
        TestPeer cy = TestPeer.logIn("447700900125", "peerpw");
        // The broadcast list holds two members, and the conversation is opened by the list's
        // address.
        String list = broadcastList("Climbers", peer.jid, cy.jid);
        launch(list, "Climbers");
        ChatActivity chat = open(list);
        field(chat).setText("rope check at 8");
        send(chat);
        assertEquals("rope check at 8", waitForText(0).getMessageContent());
        // Switching peer makes waitForText read Cy's inbox, so each member is shown to get its own
        // copy.
        peer = cy;
        assertEquals("rope check at 8", waitForText(0).getMessageContent());
        waitFor(() -> shows(chat.fragmentView, "rope check at 8"));
    }

    @Test
    public void offersInternetOrDeviceSmsForAnOfflineContact() throws Exception {
        // Sending an SMS needs this permission granted; the service registered below lets
        // SmsManager.getDefault() work in the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // a phone with an SMS service
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        peer("447700900126");
        say("call me");
        // With the peer logged out, the header shows "Last Seen" instead of " Online ", and the
        // send button offers a choice of route.
        peer.logOut();
        launch(peer.jid, "call me");
        ChatActivity chat = open(peer.jid);
        waitFor(() -> lastSeen().startsWith("Last Seen"));

        field(chat).setText("on the train");
        send(chat);
        route("SMS");
        waitFor(() -> shows(chat.fragmentView, "on the train"));
        // Robolectric's SmsManager shadow keeps the last multipart send; the number gets a leading
        // "+" and the text goes as a single part.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+" + peer.jid, sms.getDestinationAddress());
        assertEquals(Arrays.asList("on the train"), sms.getParts());

        field(chat).setText("call you later");
        send(chat);
        route("Internet");
        waitFor(() -> shows(chat.fragmentView, "call you later"));
        peer = TestPeer.logIn(peer.jid, "peerpw");
        // Logging in again gives a fresh inbox that must fill with two texts, the second being the
        // one sent over the Internet.
        waitFor(() -> texts().size() == 2);
        assertEquals("call you later", texts().get(1).getMessageContent());
    }

    @Test
    public void sendsAPresetMessage() throws Exception {
        ChatActivity chat = chatFrom("447700900127", "where are you");
        waitFor(() -> lastSeen().equals(" Online "));
        menu(chat, "Send preset message");
        waitFor(() -> shows(chat.fragmentView, "Call you later"));
        // Tapping a preset and then the send button must deliver the preset's text to the peer.
        findText(chat.fragmentView, "Call you later").performClick();
        send(chat);
        assertEquals("Call you later", waitForText(0).getMessageContent());
    }

    @Test
    public void copiesTheTextOfSelectedMessages() throws Exception {
        ChatActivity chat = chatFrom("447700900128", "milk", "eggs");
        select(chat, "milk");
        ListView list = find(chat.fragmentView, ListView.class);
        View eggs = row(chat, "eggs");
        // Once a long press has started action mode, a plain tap on another row adds it to the
        // selection.
        list.performItemClick(eggs, list.getPositionForView(eggs), 0);
        // The action mode's item 1 copies the selected messages.
        chat.actionBar.createActionMode().getItem(1).performClick();
        ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds one line per message; the test compares them as a set because their
        // order is not fixed.
        List<String> copied = Arrays.asList(clipboard.getPrimaryClip().getItemAt(0).getText().toString().split("\n"));
        assertEquals(2, copied.size());
        assertTrue(copied.containsAll(Arrays.asList("milk", "eggs")));
        // Copying also ends action mode.
        assertFalse(chat.actionBar.isActionModeShowed());
    }

    @Test
    public void deletesSelectedMessages() throws Exception {
        ChatActivity chat = chatFrom("447700900129", "keep this", "drop this");
        select(chat, "drop this");
        // The action mode's item 3 deletes, after a confirmation dialog whose message counts the
        // selection.
        chat.actionBar.createActionMode().getItem(3).performClick();
        assertEquals("Delete 1 messages?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shows(chat.fragmentView, "drop this"));
        assertTrue(shows(chat.fragmentView, "keep this"));
        chat.actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        // Home must still show the kept message as the conversation's latest.
        waitFor(() -> shows(topScreen(app).fragmentView, "keep this"));
    }

    @Test
    public void searchesInsideTheConversation() throws Exception {
        ChatActivity chat = chatFrom("447700900130", "apple pie", "pears", "apple juice", "plums");
        menu(chat, "Search");
        // The header menu's item 0 holds the search field, and item 7 steps to the next match.
        EditText search = chat.actionBar.createMenu().getItem(0).getSearchField();
        search.setText("apple");
        // A match is shown by a background colour span on the message's text.
        waitFor(() -> isMarked(findText(chat.fragmentView, "apple juice")));
        chat.actionBar.createMenu().getItem(7).performClick();
        // With "apple" there is a match, so no "Not found" toast may appear; "kiwi" then must
        // produce one.
        assertFalse("Not found".equals(ShadowToast.getTextOfLatestToast()));
        search.setText("kiwi");
        chat.actionBar.createMenu().getItem(7).performClick();
        assertEquals("Not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearsTheConversationThenLoadsItsHistoryFromTheServer() throws Exception {
        ChatActivity chat = chatFrom("447700900131", "the old news");
        menu(chat, "Clear Chat");
        // After clearing, the chat shows its empty notice and Home drops the message.
        waitFor(() -> shows(chat.fragmentView, "Chat not available"));
        assertFalse(shows(chat.fragmentView, "the old news"));
        chat.actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        waitFor(() -> !(topScreen(app) instanceof ChatActivity));
        assertFalse(shows(topScreen(app).fragmentView, "the old news"));

        ChatActivity again = open(peer.jid);
        // Tapping the header's name area opens the contact's profile over the chat.
        find(again.actionBar, FrameLayoutFixed.class).performClick();
        waitFor(() -> topScreen(app) != again);
        menu(topScreen(app), "Load history");
        // Waiting until the latest dialog has closed is how the test knows the history has been
        // loaded.
        waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        // Going back must return to the same chat object, now showing the history fetched from the
        // server.
        waitFor(() -> topScreen(app) == again && shows(again.fragmentView, "the old news"));
    }

    @Test
    public void mutesAndUnmutesTheChat() throws Exception {
        ChatActivity chat = chatFrom("447700900132", "quiz tonight");
        mute(chat, 0);
        long muteTime = ContactDatabase.getInstance().checkMuted(peer.jid).getMuteTime();
        // The first mute choice must set an end time more than seven hours after the current UTC
        // time.
        assertTrue(muteTime > CMTimeStamp.getUTCurrentTime(0L) + 7 * 3600000L);
        menu(chat, "Cancel mute");
        assertTrue(shows(menuItems(chat), "Mute"));
        // Cancelling removes the contact's mute record, so checkMuted returns null and the menu
        // offers "Mute" again.
        assertNull(ContactDatabase.getInstance().checkMuted(peer.jid));

        // "until I turn it off", chosen in the chat and then in the profile, holds when the chat opens again
        mute(chat, 3);
        ChatActivity again = reopen(chat);
        menu(again, "Cancel mute");
        find(again.actionBar, FrameLayoutFixed.class).performClick();
        waitFor(() -> topScreen(app) != again);
        // Choice 3 is also set from the profile, so the reopened chat must offer "Cancel mute".
        mute(topScreen(app), 3);
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        waitFor(() -> topScreen(app) == again);
        assertTrue(shows(menuItems(reopen(again)), "Cancel mute"));
    }

    @Test
    public void blocksAndUnblocksTheContact() throws Exception {
        ChatActivity chat = chatFrom("447700900133", "hey");
        menu(chat, "Block User");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Blocking sends the peer a message of media type blck.
        waitFor(() -> mediaOf(CMMessage.MessageType.blck) != null);
        String unanswered = say("why no answer");
        // The blocked peer's text still gets a read report, matched by the id say() returned, yet
        // it must never show in the chat.
        waitFor(() -> {
            for (MessageReadReport report : received(MessageReadReport.class)) {
                if (report.getId().equals(unanswered)) {
                    return true;
                }
            }
            return false;
        });
        assertFalse(shows(chat.fragmentView, "why no answer"));

        menu(chat, "Unblock user");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> mediaOf(CMMessage.MessageType.unb) != null);
        say("hello again");
        waitFor(() -> shows(chat.fragmentView, "hello again"));
        // Unblocking sends an unb message; new texts show again, but the one sent while blocked
        // stays hidden.
        assertFalse(shows(chat.fragmentView, "why no answer"));

        // blocked again and the chat opened anew: a send offers the unblock, and the contact is told
        menu(chat, "Block user");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatActivity again = reopen(chat);
        field(again).setText("sorry");
        send(again);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // reopen() went through open(), which cleared the peer's inbox, so this unb can only come
        // from the unblock offered when sending.
        waitFor(() -> mediaOf(CMMessage.MessageType.unb) != null);
    }

    @Test
    public void sendsNothingForABlankMessage() throws Exception {
        ChatActivity chat = chatFrom("447700900134", "anyone there");
        waitFor(() -> lastSeen().equals(" Online "));
        field(chat).setText("   \n ");
        // The keyboard's send action is used instead of the button; whitespace and a newline alone
        // must send nothing.
        field(chat).onEditorAction(EditorInfo.IME_ACTION_SEND);
        field(chat).setText("yes");
        field(chat).onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("yes", waitForText(0).getMessageContent());
        // Exactly one text proves the blank one was dropped rather than sent.
        assertEquals(1, texts().size());
    }

    /** A chat left open keeps asking for last seen every 10 s, and reconnects when it can't. */
    @After
    public void leaveTheChats() {
        if (app != null) {
            // The stack is copied first because each removal shrinks fragmentsStack, the list the
            // loop would otherwise walk.
            for (BaseFragment screen : new ArrayList<BaseFragment>(find(screen(), ActionBarLayout.class).fragmentsStack)) {
                if (screen instanceof ChatActivity) {
                    screen.removeSelfFromStack();
                }
            }
        }
    }

    // ---- steps ----

    /** Ann signed in, and a second user with an account of its own, logged in. */
    private void peer(String jid) throws Exception {
        // Ann's account is signed in before the peer exists, so each test starts from the same
        // user.
        signIn(ANN, "annpw", "Ann");
        TestPeer.createAccount(jid, "peerpw", "Bob");
        peer = TestPeer.logIn(jid, "peerpw");
    }

    /** A new peer sends Ann the texts; Ann opens their conversation from Home once the last shows. */
    private ChatActivity chatFrom(String jid, String... texts) throws Exception {
        peer(jid);
        say(texts);
        // Home is awaited until the last text shows, so at least one text is needed: none at all
        // would index before the start of the array.
        launch(peer.jid, texts[texts.length - 1]);
        return open(peer.jid);
    }

    /** The peer sends Ann each text; the id of the last. */
    private String say(String... texts) {
        // With no texts the loop never runs and message stays null, so the final call would throw.
        CMMessage message = null;
        for (String text : texts) {
            // Every text is a g-type message of media type t, addressed to Ann's full address.
            message = new CMMessage(ANN + UserConfig.getDomainName(), CMMessage.Type.g);
            message.setMessageMediaType(CMMessage.MessageType.t);
            message.setMessageContent(text);
            peer.send(message);
        }
        return message.getMessageID();
    }

    /**
     * The app connected (as its scheduler does from the start) and the conversation with jid in,
     * then Home shown with text on it. Home comes after: the packet listener adds a conversation's
     * row from the connection's thread, under the list on screen.
     */
    private void launch(String jid, String text) throws Exception {
        // The runnable connects on the test's own thread; the roster check then waits for the
        // connection's thread to add the conversation.
        ConnectionManager.getInstance().initConnectionRunnable.run();
        waitFor(() -> ContactDatabase.getInstance().getRosterInfo(jid) != null);
        app = startApp();
        waitFor(() -> shows(topScreen(app).fragmentView, text));
    }

    /** Taps the conversation's row on Home. */
    private ChatActivity open(String jid) throws Exception {
        // The row index is found in RosterController's list and used as the position in Home's
        // list; a jid not in it runs past the end and throws.
        int row = 0;
        while (!RosterController.rosterDetailsArrayList.get(row).getJid().equals(jid)) {
            row++;
        }
        // The inbox is cleared while holding its monitor, as packets arrive on the peer's
        // connection thread.
        synchronized (peer.received) {
            peer.received.clear();
        }
        // A null view is passed because Home's click handling only needs the position.
        find(topScreen(app).fragmentView, ListView.class).performItemClick(null, row, 0);
        waitFor(() -> topScreen(app) instanceof ChatActivity);
        return (ChatActivity) topScreen(app);
    }

    /** Back to Home, and the conversation opened from it anew. */
    private ChatActivity reopen(ChatActivity chat) throws Exception {
        // Item -1 is the back action; open() then finds the row again by the peer's jid.
        chat.actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        waitFor(() -> !(topScreen(app) instanceof ChatActivity));
        return open(peer.jid);
    }

    private View screen() {
        // The decor view of Home's window is the root for view searches.
        return app.getWindow().getDecorView();
    }

    /** The line under the name in the chat's header. */
    private String lastSeen() {
        // The header frame's third child is the status line, showing " Online ", "typing...",
        // "Last Seen…" or a group's creator.
        ViewGroup header = find(topScreen(app).actionBar, FrameLayoutFixed.class);
        return ((TextView) header.getChildAt(2)).getText().toString();
    }

    private static EditText field(ChatActivity chat) {
        // The chat's text field is the EditText inside the enter view.
        return find(find(chat.fragmentView, TempChatActivityEnterView.class), EditText.class);
    }

    private static void send(ChatActivity chat) {
        // A click on the enter view's send button sends or, for an offline contact, opens the
        // route popup.
        find(chat.fragmentView, TempChatActivityEnterView.class).sendButton.performClick();
    }

    /** Mutes from the screen's menu with the choice at this place in "Mute duration". */
    private static void mute(BaseFragment screen, int choice) throws Exception {
        menu(screen, "Mute");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The choice is an index into the "Mute duration" list, and OK then confirms it.
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close lets callers read the stored mute at once.
        waitFor(() -> !dialog.isShowing());
    }

    /** Opens the screen's overflow menu and taps the item that says label. */
    private static void menu(BaseFragment screen, String label) {
        findText(menuItems(screen), label).performClick();
    }

    private static View menuItems(BaseFragment screen) {
        // Every menu item with sub items is clicked to open its popup; if several had them, the
        // last one opened would be returned.
        ActionBarMenu menu = find(screen.actionBar, ActionBarMenu.class);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (item instanceof ActionBarMenuItem && ((ActionBarMenuItem) item).hasSubItems()) {
                item.performClick();
            }
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Picks a route in the popup that the send button opened. */
    private static void route(String title) throws Exception {
        // The popup opens after the send click is handled, so the test waits for it before
        // searching its list.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = find(popup, ListView.class);
        View item = findText(items, title);
        // The item's position comes from the list itself so the click reaches the adapter row that
        // shows title.
        items.performItemClick(item, items.getPositionForView(item), 0);
    }

    private static View row(ChatActivity chat, String text) {
        View view = findText(chat.fragmentView, text);
        // Climbing parents until the direct child of the ListView gives the row view that
        // getPositionForView accepts; a view outside the list would climb to the root and fail.
        while (view.getParent() != find(chat.fragmentView, ListView.class)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A long press on the row that shows text. */
    private static void select(ChatActivity chat, String text) {
        View row = row(chat, text);
        ListView list = find(chat.fragmentView, ListView.class);
        // The long-click listener is called directly; selection must put the header into action
        // mode.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        assertTrue(chat.actionBar.isActionModeShowed());
    }

    private static boolean isMarked(TextView text) {
        // Search results are marked with a BackgroundColorSpan; plain text that is not Spanned
        // counts as unmarked.
        return text.getText() instanceof Spanned
                && ((Spanned) text.getText()).getSpans(0, text.length(), BackgroundColorSpan.class).length > 0;
    }

    /** A message to Ann that carries extension, as receipts are sent: no type. */
    private CMMessage toAnn(PacketExtension extension) {
        CMMessage message = new CMMessage(ANN + UserConfig.getDomainName());
        // Receipts and typing notices ride as extensions on a message with no type or body.
        message.addExtension(extension);
        return message;
    }

    private CMMessage waitForText(int index) throws Exception {
        // Waits until the peer has at least index + 1 texts; index 0 is the first text since the
        // inbox was last cleared.
        waitFor(() -> texts().size() > index);
        return texts().get(index);
    }

    /** The text messages the peer received. */
    private List<CMMessage> texts() {
        List<CMMessage> texts = new ArrayList<CMMessage>();
        for (CMMessage message : peer.receivedOf(CMMessage.class)) {
            // Only media type t counts, so receipts, typing notices and block messages are
            // skipped.
            if (message.getMediaType() == CMMessage.MessageType.t) {
                texts.add(message);
            }
        }
        return texts;
    }

    private CMMessage mediaOf(CMMessage.MessageType type) {
        // The first matching message wins, or null when none has arrived yet.
        for (CMMessage message : peer.receivedOf(CMMessage.class)) {
            if (message.getMediaType() == type) {
                return message;
            }
        }
        return null;
    }

    private <T extends PacketExtension> List<T> received(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (CMMessage message : peer.receivedOf(CMMessage.class)) {
            // Extensions of the given class are gathered across every message the peer received,
            // in the order they arrived.
            for (PacketExtension extension : message.getExtensions()) {
                if (type.isInstance(extension)) {
                    found.add(type.cast(extension));
                }
            }
        }
        return found;
    }

    /** The mark after the time of the row that shows message: its icon, or 0 for none. */
    private static int markOf(ChatActivity chat, CMMessage message) {
        // The message text's parent is the bubble; if two rows show the same text, the first one
        // found is used.
        ViewGroup bubble = (ViewGroup) findText(chat.fragmentView, message.getMessageContent()).getParent();
        TextView time = find(bubble.getChildAt(bubble.getChildCount() - 1), TextView.class);
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the icon to the
        // right of the time, mapped back to its resource id.
        Drawable icon = time.getCompoundDrawables()[2];
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }
}
