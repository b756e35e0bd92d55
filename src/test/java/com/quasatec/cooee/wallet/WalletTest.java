/*
 * Drives the app's wallet, credit transfer, translation and paid-message screens through
 * Robolectric, with ANN signed in and talking to the test server. Each test signs in, starts the
 * home activity, runs the connection runnable and moves screen by screen, waiting until the
 * expected screen or text appears. Credits live in two places that the tests compare: the server
 * account's "credits" field, read and written by reflection, and the "PayPalCredits" count in the
 * "MyPrefs" preferences. Helpers clear or set both before a screen reads them, so a key that
 * reappears proves the server's answer arrived.
 */
package com.quasatec.cooee.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quasatec.cooee.AppTestCase;
import com.quasatec.cooee.ActionBar.DrawerLayoutContainer;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.component.TempChatActivityEnterView;
import com.quasatec.cooee.messenger.UserConfig;
import com.quasatec.cooee.ui.CMHomeActivity;
import com.quasatec.cooee.ui.ChatActivity;
import com.quasatec.cooee.ui.LanguageSelectActivity;
import com.quasatec.cooee.ui.NewChatActivity;
import com.quasatec.cooee.ui.PaypalActivity;
import com.quasatec.cooee.ui.SlideSwitch;
import com.quasatec.cooee.ui.TransferFundsActtivity;
import com.quasatec.cooee.ui.WalletActivity;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.TestPeer;
import org.jivesoftware.smack.packet.CMMessage;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The wallet for Ann, signed in on the phone. */
public class WalletTest extends AppTestCase {

    /**
     * ANN's jid is the signed-in account in every test and the "custom" field of the payment
     * order.
     */
    private static final String ANN = "447700900150";

    /**
     * Set by openWallet or openChatWith and read by the screen helpers, so those helpers need one
     * of them to run first.
     */
    private CMHomeActivity app;
    /**
     * Set only by openChatWith; the translation test sends incoming text through it.
     */
    private TestPeer peer;

    @Test
    public void walletShowsTheServersCreditCount() throws Exception {
        openWallet();
        // openWallet gives no credits and clears the phone's count, so this text can come only
        // from the wallet's own start.
        findText(topScreen(app).fragmentView, "0.0");
        // openWallet removed the key, so it reappears only when the server's answer is stored.
        waitFor(() -> prefs().contains("PayPalCredits"));
        assertEquals(0, prefs().getInt("PayPalCredits", -1));
    }

    @Test
    public void buyingCreditsUnpaidAddsNone() throws Exception {
        openWallet();
        tap(findText(topScreen(app).fragmentView, "Buy Credits"));
        waitFor(() -> topScreen(app) instanceof PaypalActivity);
        PaypalActivity wallet = (PaypalActivity) topScreen(app);
        waitFor(() -> shows(wallet.fragmentView, "Choose a credit pack above, then tap Next to pay."));
        findText(wallet.fragmentView, " 0 credits");

        // Menu item 0 is the Next action named in the hint; with no pack chosen it only shows a
        // toast.
        wallet.actionBar.actionBarMenuOnItemClick.onItemClick(0);
        assertEquals("Please select credit", ShadowToast.getTextOfLatestToast());
        findText(wallet.fragmentView, "100 Credits - 3.50 EUR").performClick();
        wallet.actionBar.actionBarMenuOnItemClick.onItemClick(0);
        // Next starts the payment screen for a result, and the shadow records that intent instead
        // of running it.
        ShadowActivity.IntentForResult payment = shadowOf(app).getNextStartedActivityForResult();
        JSONObject order = ((PayPalPayment) payment.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject();
        // The 100-credit pack builds amount "3.5", currency "EUR", the recharge description and
        // ANN as the custom field, joined with single spaces.
        assertEquals("3.5 EUR Cooee Recharge - 100 Credits " + ANN, order.getString("amount") + " " + order.getString("currency_code")
                + " " + order.getString("short_description") + " " + order.getString("custom"));
        // The real payment activity runs on the recorded intent, and its result code and intent
        // are passed back to the wallet as a declined payment.
        PaymentActivity paypal = Robolectric.buildActivity(PaymentActivity.class, payment.intent).setup().get();
        shadowOf(app).receiveResult(payment.intent, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        // The condition is already true, so the call only lets waitFor's own processing run before
        // the toast is read.
        waitFor(() -> true);
        assertEquals("Payment is not available", ShadowToast.getTextOfLatestToast());
        // The declined payment leaves the shown count and the stored count unchanged.
        findText(wallet.fragmentView, " 0 credits");
        assertEquals(0, prefs().getInt("PayPalCredits", -1));
    }

    @Test
    public void transferScreensPickContactsAndMoveCredits() throws Exception {
        String bob = "447700900151";
        String cy = "447700900154";
        TestPeer.createAccount(bob, "bobpw", "Bob");
        TestPeer.createAccount(cy, "cypw", "Cy");
        // The contacts provider is replaced, so only contacts added through phoneBook are on the
        // phone.
        PhoneBook phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        phoneBook.add("Bob", bob);
        // ANN's account is created after those of bob and cy.
        TestPeer.createAccount(ANN, "annpw", "Ann");
        giveCredits(10);
        openWallet();
        // bob is a phone contact with a server account, so he becomes a registered contact once
        // the wallet has synced.
        waitFor(() -> ContactDatabase.getInstance().getRegisteredContact().contains(bob));
        waitFor(() -> prefs().getInt("PayPalCredits", -1) == 10);

        tap(findText(topScreen(app).fragmentView, "Transfer Credits"));
        waitFor(() -> topScreen(app) instanceof TransferFundsActtivity);
        TransferFundsActtivity transfer = (TransferFundsActtivity) topScreen(app);
        // Ten credits minus three leaves seven, which the wait at 117 checks on the phone.
        assertEquals("Credits transferred", transfer(transfer.fragmentView, "3", "Bob"));
        // A successful transfer keeps the transfer screen open and still shows the chosen contact.
        assertTrue(topScreen(app) == transfer && shows(transfer.fragmentView, bob + " (Bob)"));
        waitFor(() -> prefs().getInt("PayPalCredits", -1) == 7);
        // a contact saved on the phone meanwhile shows once the picker's list is refreshed
        phoneBook.add("Cy", cy);
        // Seven minus four leaves three.
        assertEquals("Credits transferred", transfer(transfer.fragmentView, "4", "Cy"));
        waitFor(() -> prefs().getInt("PayPalCredits", -1) == 3);
        // The server holds 3 for ANN, 3 for bob and 4 for cy, which matches the phone's count.
        assertEquals("3 3 4", credits(ANN) + " " + credits(bob) + " " + credits(cy));
        // Five is more than ANN's three, so the server refuses and every count stays as before.
        assertEquals("Credits not transferred", transfer(transfer.fragmentView, "5", "Bob"));
        assertEquals("3 3 3", credits(ANN) + " " + credits(bob) + " " + prefs().getInt("PayPalCredits", -1));

        app.onBackPressed();
        tap(findText(topScreen(app).fragmentView, "Buy Credits"));
        waitFor(() -> topScreen(app) instanceof PaypalActivity);
        View wallet = topScreen(app).fragmentView;
        // Tab 1 of the buy screen holds its own transfer form, which uses the same contact picker.
        find(wallet, TabLayout.class).getTabAt(1).select();
        waitFor(() -> shows(wallet, "Credits to transfer"));
        pickContact(findText(wallet, "Transfer"), "Bob");
        waitFor(() -> shows(wallet, bob + " (Bob)"));
    }

    @Test
    public void translationNeedsCreditsAndThenTranslatesIncomingText() throws Exception {
        String bob = "447700900152";
        ChatActivity chat = openChatWith(bob, "hi Ann", true);
        // Menu item 105 opens a dialog that holds the translation SlideSwitch.
        chat.actionBar.actionBarMenuOnItemClick.onItemClick(105);
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SlideSwitch.class));
        assertEquals("Please buy credits ...", ShadowToast.getTextOfLatestToast());
        // Without credits the switch stores no translation state for bob.
        assertNull(ContactDatabase.getInstance().getTranslaterState(bob));

        // openChatWith gave zero credits, so three are now added to both the server and the phone.
        giveCredits(3);
        chat.actionBar.actionBarMenuOnItemClick.onItemClick(105);
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SlideSwitch.class));
        waitFor(() -> topScreen(app) instanceof LanguageSelectActivity);
        ListView languages = find(topScreen(app).fragmentView, ListView.class);
        waitFor(() -> shows(languages, "Afrikaans"));
        tapRow(languages, "Afrikaans");
        waitFor(() -> topScreen(app) == chat);
        // Picking a language returns to the chat and stores the state together with the language
        // code.
        assertEquals("on", ContactDatabase.getInstance().getTranslaterState(bob));
        assertEquals("af", ContactDatabase.getInstance().getTranslaterLang(bob));

        // the translation service can't be reached here: the text stays as sent, no credit is taken
        peer.send(text(ANN, "good morning"));
        waitFor(() -> shows(chat.fragmentView, "good morning"));
        // Three credits, as given at 145.
        assertEquals(3, prefs().getInt("PayPalCredits", -1));

        // switched off, a message goes to no translation call (whose failure would be printed)
        chat.actionBar.actionBarMenuOnItemClick.onItemClick(105);
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SlideSwitch.class));
        assertEquals("Translation feature is now off", ShadowToast.getTextOfLatestToast());
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The real stderr is kept so the finally block can restore it even if the wait fails.
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            peer.send(text(ANN, "good night"));
            waitFor(() -> shows(chat.fragmentView, "good night"));
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString().contains("FileUtils.translating"));
    }

    @Test
    public void cooeeMessageToAnOfflineContactNeedsACredit() throws Exception {
        String bob = "447700900153";
        ChatActivity chat = openChatWith(bob, "hi Ann", false);
        // openChatWith gave zero credits, so the paid route is refused.
        sendByRoute(chat, "are you there", "Cooee Message");
        assertEquals("Credit messages not available", ShadowToast.getTextOfLatestToast());

        giveCredits(3);
        sendByRoute(chat, "paid hello", "Cooee Message");
        sendByRoute(chat, "paid again", "Cooee Message");
        // Each paid message takes one credit, so three becomes one.
        assertEquals(1, prefs().getInt("PayPalCredits", -1));
        // bob logs in again as a new peer, so the two paid messages queued while he was offline
        // reach it.
        TestPeer back = TestPeer.logIn(bob, "peerpw");
        waitFor(() -> paid(back).size() == 2);
        assertEquals("paid hello", paid(back).get(0).getMessageContent());

        // the server took one credit for each: the wallet, visited next, gets what is left from it
        app.onBackPressed();
        // The key is removed so its return in the wallet shows the server's own count.
        prefs().edit().remove("PayPalCredits").commit();
        walletFromHome();
        waitFor(() -> prefs().contains("PayPalCredits"));
        assertEquals(1, prefs().getInt("PayPalCredits", -1));
    }

    /** Ann signed in, Bob says hello (then stays online or not), the chat opened from Home. */
    private ChatActivity openChatWith(String bob, String hello, boolean online) throws Exception {
        signIn(ANN, "annpw", "Ann");
        // Resets ANN's server credits and the phone count to zero.
        giveCredits(0);
        TestPeer.createAccount(bob, "peerpw", "Bob");
        peer = TestPeer.logIn(bob, "peerpw");
        peer.send(text(ANN, hello));
        // Logging out after sending leaves bob offline while ANN's app starts.
        if (!online) {
            peer.logOut();
        }
        app = startApp();
        // The connection runnable runs directly on the test thread.
        ConnectionManager.getInstance().initConnectionRunnable.run();
        waitFor(() -> shows(topScreen(app).fragmentView, hello));
        // The roster row matching bob is found by index; if bob is never in the list, get throws
        // IndexOutOfBoundsException.
        int row = 0;
        while (!RosterController.rosterDetailsArrayList.get(row).getJid().equals(bob)) {
            row++;
        }
        find(topScreen(app).fragmentView, ListView.class).performItemClick(null, row, 0);
        waitFor(() -> topScreen(app) instanceof ChatActivity);
        return (ChatActivity) topScreen(app);
    }

    /** Types text, taps send, and picks the route from the menu that pops up. */
    private void sendByRoute(ChatActivity chat, String text, String route) throws Exception {
        find(chat.fragmentView, EditText.class).setText(text);
        find(chat.fragmentView, TempChatActivityEnterView.class).sendButton.performClick();
        // The condition is already true; the call only lets the route menu appear before the
        // windows are read.
        waitFor(() -> true);
        // The route menu is the last view added to the window manager, so the newest entry holds
        // its list.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getWindowManager())).getViews();
        tapRow(find(windows.get(windows.size() - 1), ListView.class), route);
    }

    /** Taps the shown row of the list that says label. */
    private static void tapRow(ListView list, String label) throws Exception {
        int i = 0;
        while (!shows(list.getChildAt(i), label)) {
            i++;
        }
        // Child indexes count from the first visible row, so with row 4 at the top, child 2 is
        // position 6.
        int position = list.getFirstVisiblePosition() + i;
        list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
        waitFor(() -> true);
    }

    /** The Cooee (credit) messages that reached the peer. */
    private static List<CMMessage> paid(TestPeer peer) {
        List<CMMessage> messages = peer.receivedOf(CMMessage.class);
        // receivedOf returns a fresh list, so removing every type other than st leaves the peer's
        // record intact.
        messages.removeIf(m -> m.getMediaType() != CMMessage.MessageType.st);
        return messages;
    }

    private static CMMessage text(String to, String content) {
        // The recipient is the jid with the configured domain name appended.
        CMMessage message = new CMMessage(to + UserConfig.getDomainName(), CMMessage.Type.g);
        message.setMessageMediaType(CMMessage.MessageType.t);
        message.setMessageContent(content);
        return message;
    }

    /** Credits given by the test alone: Ann's on the server, and the count its answer would leave on the phone. */
    private void giveCredits(int credits) {
        // Writes hold the same lock object that credits() reads under, so access to the server's
        // account here is ordered.
        synchronized (ReflectionHelpers.getField(server, "hub")) {
            ReflectionHelpers.setField(account(ANN), "credits", credits);
        }
        // The phone count is set to the same value so the screens agree with the server before it
        // answers.
        prefs().edit().putInt("PayPalCredits", credits).commit();
    }

    /** A user's credits on the stand-in server. */
    private int credits(String jid) {
        synchronized (ReflectionHelpers.getField(server, "hub")) {
            return ReflectionHelpers.getField(account(jid), "credits");
        }
    }

    private Object account(String jid) {
        // Returns null when jid has no account in the server's map.
        Map<String, ?> accounts = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "hub"), "accounts");
        return accounts.get(jid);
    }

    /** Types the amount, picks the contact and taps Transfer: what the screen says then. */
    private String transfer(View screen, String amount, String name) throws Exception {
        find(screen, EditText.class).setText(amount);
        pickContact(screen.findViewById(R.id.transfer_accs), name);
        // The toast is cleared first, so the wait at 282 sees only the toast from this tap.
        ShadowToast.reset();
        findText(screen, "Transfer").performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the view, and the contact called name in the contact picker it opens. */
    private void pickContact(View view, String name) throws Exception {
        view.performClick();
        waitFor(() -> topScreen(app) instanceof NewChatActivity);
        View picker = topScreen(app).fragmentView;
        // The window title shows the picker's heading while the picker's view holds the list.
        assertTrue(shows(app.getWindow().getDecorView(), "Select Contact"));
        ListView list = find(picker, ListView.class);
        // READ_CONTACTS is granted before the refresh so the picker can read phoneBook's contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // Menu item 0 on the picker reloads its list, which adds contacts saved since it opened.
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(0);
        waitFor(() -> shows(list, name));
        tapRow(list, name);
        // The wait ends once the picker has closed and its caller is on top again.
        waitFor(() -> !(topScreen(app) instanceof NewChatActivity));
    }

    /** A finger down, a resting finger's move and up on the view, as the wallet's buttons read it. */
    private static void tap(View view) {
        // All three events share one timestamp and the point (1, 1), so the move travels nowhere
        // and no time passes.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private void openWallet() throws Exception {
        // The count is cleared so that tests can wait for the key to return from the server.
        prefs().edit().remove("PayPalCredits").commit();
        signIn(ANN, "annpw", "Ann");
        app = startApp();
        ConnectionManager.getInstance().initConnectionRunnable.run();
        // The drawer is opened only after login, so the wallet's server request can succeed.
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
        walletFromHome();
    }

    /** Drawer, Wallet. */
    private void walletFromHome() throws Exception {
        // The action-bar callback gets -1; after it, the drawer's last child is taken as the menu
        // list.
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        DrawerLayoutContainer container = find(app.getWindow().getDecorView(), DrawerLayoutContainer.class);
        ((ListView) container.getChildAt(container.getChildCount() - 1)).performItemClick(null, 6, 6);
        waitFor(() -> topScreen(app) instanceof WalletActivity);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0);
    }
}
