package com.quasatec.cooee.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quasatec.cooee.AppTestCase;
import com.quasatec.cooee.ActionBar.DrawerLayoutContainer;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.ui.CMHomeActivity;
import com.quasatec.cooee.ui.NewChatActivity;
import com.quasatec.cooee.ui.PaypalActivity;
import com.quasatec.cooee.ui.TransferFundsActtivity;
import com.quasatec.cooee.ui.WalletActivity;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.TestPeer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The wallet (issue 15) for Ann, signed in on the phone. */
public class WalletTest extends AppTestCase {

    private static final String ANN = "447700900150";

    private CMHomeActivity app;

    @Test
    public void walletShowsTheServersCreditCount() throws Exception {
        openWallet();
        View screen = topScreen(app).fragmentView;
        assertEquals("0.0", findText(screen, "0.0").getText().toString());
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

        wallet.actionBar.actionBarMenuOnItemClick.onItemClick(0);
        assertEquals("Please select credit", ShadowToast.getTextOfLatestToast());
        findText(wallet.fragmentView, "100 Credits - 3.50 EUR").performClick();
        wallet.actionBar.actionBarMenuOnItemClick.onItemClick(0);
        ShadowActivity.IntentForResult payment = shadowOf(app).getNextStartedActivityForResult();
        JSONObject order = ((PayPalPayment) payment.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject();
        assertEquals("3.5 EUR Cooee Recharge - 100 Credits " + ANN, order.getString("amount") + " " + order.getString("currency_code")
                + " " + order.getString("short_description") + " " + order.getString("custom"));
        PaymentActivity paypal = Robolectric.buildActivity(PaymentActivity.class, payment.intent).setup().get();
        shadowOf(app).receiveResult(payment.intent, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        waitFor(() -> true);
        assertEquals("Payment is not available", ShadowToast.getTextOfLatestToast());
        findText(wallet.fragmentView, " 0 credits");
        assertEquals(0, prefs().getInt("PayPalCredits", -1));
    }

    @Test
    public void transferScreensPickAContactAndSendNothing() throws Exception {
        String bob = "447700900151";
        TestPeer.createAccount(bob, "bobpw", "Bob");
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        PhoneBook.number = bob;
        openWallet();
        waitFor(() -> ContactDatabase.getInstance().getRegisteredContact().contains(bob));

        tap(findText(topScreen(app).fragmentView, "Transfer Credits"));
        waitFor(() -> topScreen(app) instanceof TransferFundsActtivity);
        TransferFundsActtivity transfer = (TransferFundsActtivity) topScreen(app);
        find(transfer.fragmentView, EditText.class).setText("5");
        pickContact(transfer.fragmentView.findViewById(R.id.transfer_accs));
        assertTrue(topScreen(app) == transfer);
        findText(transfer.fragmentView, "Transfer").performClick();
        assertTrue(topScreen(app) == transfer);
        assertEquals(0, prefs().getInt("PayPalCredits", -1));

        app.onBackPressed();
        tap(findText(topScreen(app).fragmentView, "Buy Credits"));
        waitFor(() -> topScreen(app) instanceof PaypalActivity);
        View wallet = topScreen(app).fragmentView;
        find(wallet, TabLayout.class).getTabAt(1).select();
        waitFor(() -> shows(wallet, "Credits to transfer"));
        pickContact(findText(wallet, "Transfer"));
        waitFor(() -> shows(wallet, bob + " (Bob)"));
    }

    /** Taps the view, and Bob in the contact picker it opens. */
    private void pickContact(View view) throws Exception {
        view.performClick();
        waitFor(() -> topScreen(app) instanceof NewChatActivity);
        View picker = topScreen(app).fragmentView;
        assertTrue(shows(app.getWindow().getDecorView(), "Select Contact"));
        ListView list = find(picker, ListView.class);
        waitFor(() -> shows(list, "Bob"));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), "Bob")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        waitFor(() -> !(topScreen(app) instanceof NewChatActivity));
    }

    /** A finger down and up on the view, as the wallet's buttons read it. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private void openWallet() throws Exception {
        prefs().edit().remove("PayPalCredits").commit();
        signIn(ANN, "annpw", "Ann");
        app = startApp();
        ConnectionManager.getInstance().initConnectionRunnable.run();
        waitFor(() -> ConnectionManager.getInstance().isAuthenticated());
        topScreen(app).actionBar.actionBarMenuOnItemClick.onItemClick(-1);
        DrawerLayoutContainer container = find(app.getWindow().getDecorView(), DrawerLayoutContainer.class);
        ((ListView) container.getChildAt(container.getChildCount() - 1)).performItemClick(null, 6, 6);
        waitFor(() -> topScreen(app) instanceof WalletActivity);
    }

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0);
    }

    /** The phone's address book: Bob under number. */
    public static class PhoneBook extends ContentProvider {
        static String number;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[]{1, "Bob", number});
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
