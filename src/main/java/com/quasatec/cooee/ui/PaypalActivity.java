/*
 * Runs a wallet screen: it shows a credit count in a tall action bar, lets the user pick one of
 * four credit packs from a radio group and pays for it through the PayPal SDK's PaymentActivity.
 * createView starts PayPalService with the shared static configuration before any payment can be
 * launched, and onFragmentDestroy stops it again. The displayed count comes first from
 * SharedPreferences, then from an Integer delivered either by the offlineMessage notification or
 * by the on_offlineMessage packet callback, and finally from the sum written back when a payment
 * is approved. The menu click sets Dollers before onBuyPressed reads it through getThingToBuy.
 */
package com.quasatec.cooee.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.Logs;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;
import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalProfileSharingActivity;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.OfflineMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener interfaces; of the PacketsRecieverCenter callbacks only
 * on_offlineMessage does any work, and the tab listener only forwards tab selection to the pager.
 */
public class PaypalActivity extends BaseFragment implements MessageNotificationCenter.NotificationCenterDelegate, PacketsRecieverCenter, TabLayout.OnTabSelectedListener {


    /**
     * Passed into the static config below, which is built once when the class loads and shared by
     * every instance of this fragment.
     */
    private static final String CONFIG_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";

    /**
     * Request codes matched in onActivityResultFragment; in this class only onBuyPressed launches
     * an activity for result, using REQUEST_CODE_PAYMENT.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;
    private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;
    private static final int REQUEST_CODE_PROFILE_SHARING = 3;

    /**
     * Sent as an intent extra to PayPalService in createView, so the service runs against the
     * production environment with this client id.
     */
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
            .clientId(CONFIG_CLIENT_ID)
            .merchantName("Hipster Store")
            .merchantPrivacyPolicyUri(
                    Uri.parse("https://www.example.com/privacy"))
            .merchantUserAgreementUri(Uri.parse("https://www.example.com/legal"));

    /**
     * Price string for the chosen pack, empty until the menu click sets it; getThingToBuy parses
     * it with BigDecimal, so it must hold a decimal number by the time onBuyPressed runs.
     */
    private String        Dollers = "";

    private RadioGroup    radioGroup;

    private FrameLayout   frameLayout;

    private RadioButton   radioButton;

    private TabLayout     tabLayout;
    private ViewPager     viewPager;
    private AppCompatActivity activity;

    private TextView      creditLimit;
    /**
     * Credit count read from the "PayPalCredits" preference in createView; used as the base when
     * an approved payment is added.
     */
    private int           currentCreditLimit;
    /**
     * Added to currentCreditLimit when a payment is approved; starts at 0.
     */
    private int           newCreditLimit            =   0;
    private TextView      creditTitle;

    @Override
    public boolean onFragmentCreate() {
        // Two registrations, one per delivery path: the packet listener reaches on_offlineMessage
        // and the notification observer reaches didReceivedNotification, and both update
        // creditLimit in the same way.
        CMPacketListener.getInstance().setInterface(this);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.offlineMessage);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        try {
            // Removing the observer first stops notifications from touching this fragment after it
            // is gone; a failure here is reported rather than rethrown, so super.onFragmentDestroy
            // still runs.
            MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.offlineMessage);
            // Stops the PayPalService that createView started.
            getParentActivity().stopService(new Intent(getParentActivity(), PayPalService.class));
        } catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

        super.onFragmentDestroy();
    }



    @Override
    public View createView(LayoutInflater inflater, ViewGroup container)
    {
        // The view tree is built only once; on later calls the else branch detaches the cached
        // view from its old parent so the caller can attach it again.
        if (fragmentView == null)
        {
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            // The extra 108dp makes room for the two text views placed below with top margins of
            // 92dp and 130dp.
            actionBar.setExtraHeight(AndroidUtilities.dp(108.0f), false);
            if (AndroidUtilities.isTablet()) {
                actionBar.setOccupyStatusBar(false);
            }

            activity = (AppCompatActivity)getParentActivity();

            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // -1 is the back button; 0 is the next-arrow item added with menu.addItem
                    // below.
                    if (id == -1) {
                        finishFragment();
                    } else if (id == 0) {
                        try {
                            // A null frameLayout means createView has not built the screen, so
                            // there is no radio group to read yet.
                            if (frameLayout == null)
                                return;

                            String item = "";
                            // Maps the checked pack to a price and label; for example pack2 sets
                            // Dollers to "3.5" and item to "100 Credits", which becomes a 3.5 EUR
                            // payment described as "Cooee Recharge - 100 Credits". If radioGroup
                            // is null because inflation failed, the resulting exception is caught
                            // below.
                            switch (radioGroup.getCheckedRadioButtonId()) {
                                case R.id.pack1:
                                    Dollers = "1";
                                    item = "25 Credits";
                                    break;
                                case R.id.pack2:
                                    Dollers = "3.5";
                                    item = "100 Credits";
                                    break;
                                case R.id.pack3:
                                    Dollers = "15";
                                    item = "500 Credits";
                                    break;
                                case R.id.pack4:
                                    Dollers = "137.50";
                                    item = "5000 Credits";
                                    break;
                                default:
                                    // With nothing checked getCheckedRadioButtonId returns -1,
                                    // which lands here: the user sees a toast and no payment is
                                    // started.
                                    Toast.makeText(getParentActivity(), "Please select credit", Toast.LENGTH_LONG).show();
                                    return;
                            }

                            onBuyPressed(item);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }
                }
            });

            ActionBarMenu menu = actionBar.createMenu();
            actionBar.setTitle("Wallet");
            menu.addItem(0, R.drawable.ic_action_next);

            // The root FrameLayout hosts the action bar itself (added below) because
            // needAddActionBar returns false.
            fragmentView = new FrameLayout(getParentActivity());
            frameLayout = (FrameLayout)fragmentView;

            creditTitle = new TextView(getParentActivity());
            creditTitle.setTextColor(0xffffffff);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the size is 26dp.
            creditTitle.setTextSize(1, 26);
            creditTitle.setEllipsize(TextUtils.TruncateAt.END);
            creditTitle.setGravity(Gravity.CENTER);
            creditTitle.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
            creditTitle.setText("You currently have");
            actionBar.addView(creditTitle);
            FrameLayout.LayoutParams layoutParams5 = (FrameLayout.LayoutParams)creditTitle.getLayoutParams();
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            layoutParams5.width = -1;
            layoutParams5.height = -2;
            layoutParams5.leftMargin = AndroidUtilities.dp(6);
            layoutParams5.rightMargin = AndroidUtilities.dp(6);
            layoutParams5.topMargin = AndroidUtilities.dp(92);
            creditTitle.setLayoutParams(layoutParams5);

            creditLimit = new TextView(getParentActivity());
            creditLimit.setTextColor(0xffffffff);
            creditLimit.setTextSize(1, 28);
            creditLimit.setEllipsize(TextUtils.TruncateAt.END);
            creditLimit.setGravity(Gravity.CENTER);
            creditLimit.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
            actionBar.addView(creditLimit);
            FrameLayout.LayoutParams layoutParams4 = (FrameLayout.LayoutParams)creditLimit.getLayoutParams();
            layoutParams4.width = -1;
            layoutParams4.height = -2;
            layoutParams4.leftMargin = AndroidUtilities.dp(6);
            layoutParams4.rightMargin = AndroidUtilities.dp(6);
            layoutParams4.topMargin = AndroidUtilities.dp(130);
            creditLimit.setLayoutParams(layoutParams4);

            frameLayout.addView(actionBar);

            // Shows the cached count at once, or 0 when nothing has been stored yet; the same
            // preference file and key are written in onActivityResultFragment.
            currentCreditLimit = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0).getInt("PayPalCredits", 0);
            creditLimit.setText(String.format(" %d credits", currentCreditLimit));

            // Ask the server for the current credit count
            if(ConnectionManager.getInstance().isAuthenticated())
            {
                // Sent only when the connection is authenticated; substring(1) drops the first
                // character of the domain name to form the recipient. The number shown is replaced
                // whenever either offline-message path delivers an Integer.
                OfflineMessage offlineMessage = new OfflineMessage();
                offlineMessage.setMessageTo(UserConfig.getDomainName().substring(1));
                ConnectionManager.getInstance().sendPacket(offlineMessage);
            }

            try
            {
                // The service has to be running with this configuration before PaymentActivity is
                // launched from onBuyPressed.
                Intent intent = new Intent(getParentActivity(), PayPalService.class);
                intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
                getParentActivity().startService(intent);

                // Inflated without a parent and added to frameLayout, so the findViewById calls on
                // frameLayout below can find the tab layout, pager and radio group.
                RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.pay_pal_activity, null);
                frameLayout.addView(root);

                tabLayout = (TabLayout) frameLayout.findViewById(R.id.walletTabLayout);
                tabLayout.addTab(tabLayout.newTab().setText("Buy Credits"));
                tabLayout.addTab(tabLayout.newTab().setText("Transfer Credits"));
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

                viewPager       =   (ViewPager)frameLayout.findViewById(R.id.walletPager);
                // The pager receives the tab count (two here) so its pages match the tabs one to
                // one.
                WalletPager pager =   new WalletPager(activity.getSupportFragmentManager(), tabLayout.getTabCount());
                viewPager.setAdapter(pager);

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                    {

                    }

                    @Override
                    public void onPageSelected(int position)
                    {
                        // Keeps the tab indicator in step with swipes; onTabSelected handles the
                        // other direction, from tab to page.
                        tabLayout.setScrollPosition(position, 0.0f, true);
                        tabLayout.setSelected(true);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {}
                });

                tabLayout.setOnTabSelectedListener(this);

                // If any earlier step in this try throws, the fields assigned after it stay null
                // and later menu clicks fall into their catch blocks.
                radioGroup = (RadioGroup) frameLayout.findViewById(R.id.radioGroup);

            } catch (Exception e)
            {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        } else
        {
            // Reached when the fragment is shown again with its cached view.
            ViewGroup parent = (ViewGroup)fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    public void onBuyPressed(String name) {
        // PAYMENT_INTENT_SALE asks for an immediate sale rather than an authorization.
        PayPalPayment thingToBuy = getThingToBuy(PayPalPayment.PAYMENT_INTENT_SALE, name);
        Intent intent = new Intent(getParentActivity(), PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
        // The outcome returns through onActivityResultFragment with REQUEST_CODE_PAYMENT.
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    private PayPalPayment getThingToBuy(String paymentIntent, String name) {
        // Trims and parses Dollers; for example "137.50" becomes 137.50 in EUR. The custom field
        // attaches UserConfig.getJid() to the payment.
        return new PayPalPayment(new BigDecimal(Dollers.trim()), "EUR",
                "Cooee Recharge - " + name, paymentIntent).custom(UserConfig.getJid());
    }

    /**
     * Does nothing until createView has built the view.
     */
    private void fixLayout() {
        if (fragmentView == null)
            return;

        ViewTreeObserver obs = fragmentView.getViewTreeObserver();
        // One-shot listener: it removes itself on the first pre-draw and returns false, which
        // cancels that single drawing pass so the next one happens after the new configuration has
        // been applied.
        obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (fragmentView != null)
                    fragmentView.getViewTreeObserver().removeOnPreDrawListener(this);

                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after the superclass has applied the new configuration.
        fixLayout();
    }

    @Override
    public void didReceivedNotification(int id, final Object... args) {
        // Only the offlineMessage id is handled; args[0] must be an Integer, and a wrong type or
        // missing argument ends up in the catch below.
        if (id == MessageNotificationCenter.offlineMessage) {

            // The TextView may only be touched on the UI thread, whichever thread posted the
            // notification.
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        if (creditLimit != null)
                        {
                            int   newCredits  =  (Integer) args[0];
                            creditLimit.setText(String.format(" %d credits", newCredits));
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try
        {
            // Same single-frame skip as after a configuration change.
            fixLayout();
        } catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                try
                {
                    // A null data intent on RESULT_OK throws here and is caught by the outer
                    // catch.
                    PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                    if (confirm != null)
                    {
                        try {
                            // Reads "state" from the confirmation's "response" object; only
                            // "approved" updates the stored count, and a missing key throws
                            // JSONException, which is caught below.
                            JSONObject response = confirm.toJSONObject().getJSONObject("response");
                            if (response.getString("state").equals("approved")) {
                                SharedPreferences        prefs             =   ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0);
                                SharedPreferences.Editor editor            =   prefs.edit();
                                // Writes currentCreditLimit plus newCreditLimit under
                                // "PayPalCredits" in "MyPrefs", the same place createView reads
                                // from; commit writes synchronously.
                                int                      updatedCredits    =   currentCreditLimit + newCreditLimit;
                                editor.putInt("PayPalCredits", updatedCredits);
                                editor.commit();

                                if(creditLimit != null)
                                    creditLimit.setText(String.format(" %d credits", currentCreditLimit + newCreditLimit));
                            }

                            // The payment JSON is built and its result discarded.
                            confirm.getPayment().toJSONObject();

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        } else if (requestCode == REQUEST_CODE_FUTURE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                try
                {
                    // Same shape as the payment branch: a null data intent throws and is caught by
                    // the outer catch.
                    PayPalAuthorization auth = data.getParcelableExtra(PayPalFuturePaymentActivity.EXTRA_RESULT_AUTHORIZATION);
                    if (auth != null) {
                        try {
                            // The authorization code is read but not kept; the user only sees the
                            // toast.
                            auth.getAuthorizationCode();

                            Toast.makeText(getParentActivity(), "Future Payment code received from PayPal", Toast.LENGTH_LONG).show();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        } else if (requestCode == REQUEST_CODE_PROFILE_SHARING) {
            // when the activity is completed
            if (resultCode == Activity.RESULT_OK) {
                PayPalAuthorization auth;
                try
                {
                    // Reading the extra is kept apart so that a failure is reported and ends the
                    // method before auth is used.
                    auth = data.getParcelableExtra(PayPalProfileSharingActivity.EXTRA_RESULT_AUTHORIZATION);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                    return;
                }
                if (auth != null) {
                    try {
                        // The code is read and dropped; an exception here only skips the toast.
                        auth.getAuthorizationCode();

                        Toast.makeText(getParentActivity(), "Profile Sharing code received from PayPal", Toast.LENGTH_LONG).show();

                    } catch (Exception e)
                    {
                        // failures here are ignored
                    }
                }
            }
        }
    }

    /**
     * These PacketsRecieverCenter callbacks have empty bodies; the fragment ignores those events.
     */
    @Override
    public void on_filePreparingStarted(Object... args) {

    }

    @Override
    public void on_fileNewChunkAvailable(Object... args) {

    }

    @Override
    public void on_filePreparingFailed(Object... args) {

    }

    @Override
    public void on_fileUploadProgressChanged(Object... args) {

    }

    @Override
    public void on_fileDidFailUpload(Object... args) {

    }

    @Override
    public void on_fileDidLoaded(Object... args) {

    }

    @Override
    public void on_didNotificationSettingChanged(Object... args) {

    }

    @Override
    public void on_messageState(Object... args) {

    }

    @Override
    public void on_videoFileDidLoaded(Object... args) {

    }

    @Override
    public void on_didUpdatedConnectionState(Object... args) {

    }

    @Override
    public void on_didReceivedNewMessages(Object... args) {

    }

    @Override
    public void on_didReceivedChatNewMessages(Object... args) {

    }

    @Override
    public void on_closeChats(Object... args) {

    }

    @Override
    public void on_updateInterfaces(Object... args) {

    }

    @Override
    public void on_mainUserInfoChanged(Object... args) {

    }

    @Override
    public void on_didGroupCreate(Object... args) {

    }

    @Override
    public void on_didLeftGroup(Object... args) {

    }

    @Override
    public void on_didReceiveSmsCode(Object... args) {

    }

    @Override
    public void on_didAvatarLoaded(Object... args) {

    }

    @Override
    public void on_didLoadGroupMembers(Object... args) {

    }

    @Override
    public void on_didLoadGroupName(Object... args) {

    }

    @Override
    public void on_didGroupContact(Object... args) {

    }

    @Override
    public void on_onTranslation(Object... args) {

    }

    @Override
    public void on_didGroupInfoMessage(Object... args) {

    }

    @Override
    public void on_hideEmojiKeyboard(Object... args) {

    }

    @Override
    public void on_recordStopped(Object... args) {

    }

    @Override
    public void on_recentImagesDidLoaded(Object... args) {

    }

    @Override
    public void on_contactsDidLoaded(Object... args) {

    }

    @Override
    public void on_albumsDidLoaded(Object... args) {

    }

    @Override
    public void on_onContactSelect(Object... args) {

    }

    @Override
    public void on_didReceiveNewPresence(Object... args) {

    }

    @Override
    public void on_restoreCompleted(Object... args) {

    }

    @Override
    public void on_stopEncodingService(Object... args) {

    }

    @Override
    public void on_typing(Object... args) {

    }

    @Override
    public void on_typingClose(Object... args) {

    }

    @Override
    public void on_emojiDidLoaded(Object... args) {

    }

    @Override
    public void on_chatDidCreated(Object... args) {

    }

    @Override
    public void on_chatBackgroundChanged(Object... args) {

    }

    /**
     * Same display update as didReceivedNotification, delivered through the packet listener
     * registered in onFragmentCreate; it logs first, then posts to the UI thread.
     */
    @Override
    public void on_offlineMessage(final Object... args) {
        Logs.info("TextNS Offline message count received ");

        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    if(creditLimit != null){
                        // args[0] must be an Integer; anything else throws and is reported by the
                        // catch.
                        int   newCredits  =  (Integer) args[0];
                        creditLimit.setText(String.format(" %d credits", newCredits));
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        });
    }

    /**
     * Returns false because createView adds actionBar into frameLayout itself.
     */
    @Override
    public boolean needAddActionBar() {
        return false;
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions and pager pages share indices, since the pager was created with the tab
        // count.
        viewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Unselecting a tab needs no action; the newly selected tab drives the pager.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
