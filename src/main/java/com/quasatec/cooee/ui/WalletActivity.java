/*
 * Shows a stored credit balance and two buttons that open the transfer and buy screens. createView
 * builds the screen once from R.layout.activity_credits inside a FrameLayout. It reads the balance
 * from the MyPrefs shared preferences and, when the shared connection is authenticated, sends an
 * OfflineMessage addressed to the domain name. Each button has a hand-written touch listener that
 * shares a per-button flag with the static outside() check, to tell a tap from a drag that left
 * the button. onTransferCredits builds a separate dialog with amount and account fields.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.OfflineMessage;

public class WalletActivity extends BaseFragment {


    private FrameLayout frameLayout;


    private TextView current_balance;

    private Button transferCredits;
    private Button buyCredits;

    private GestureDetector gestureDetector;

    // Set when a touch left the button, so its release does not open the next screen
    boolean movet = false;
    /**
     * Plays the same role as movet, for the buy button.
     */
    boolean moveb = false;


    @Override
    public boolean onFragmentCreate() {
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Built only once. Later calls detach the cached view from its old parent so it can be
        // attached again.
        if (fragmentView == null) {

            actionBar.setTitle("Credit");
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            if (AndroidUtilities.isTablet()) {
                actionBar.setOccupyStatusBar(false);
            }
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Id -1 is handled as the back press and closes this fragment.
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            fragmentView = new FrameLayout(getParentActivity());

            frameLayout = (FrameLayout) fragmentView;


            // Starts at 0, so the label shows "0.0" when the preference is missing.
            int credits_value=0;
            try {
                SharedPreferences settings = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                credits_value = settings.getInt("PayPalCredits", 0);

                // The packet is sent only over an authenticated shared connection. A send failure
                // is reported and does not stop the screen from being built.
                if (ConnectionManager.getInstance().isAuthenticated()) {
                    try {
                        OfflineMessage cq = new OfflineMessage();
                        // substring(1) drops the first character of the stored domain name before
                        // it is used as the recipient.
                        cq.setMessageTo(UserConfig.getDomainName().substring(1));
                        ConnectionManager.getInstance().sendPacket(cq);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
                // Inflated with a null root, so the XML root's own layout attributes are ignored.
                // addView then gives it FrameLayout's default match-parent params.
                LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.activity_credits, null);

                frameLayout.addView(linearLayout);

                gestureDetector = new GestureDetector(ApplicationLoader.applicationContext, new SingleTapConfirm());
                // Views are looked up through frameLayout after the layout has been added, so all
                // three come from activity_credits.
                current_balance = (TextView) frameLayout.findViewById(R.id.current_balance);


                transferCredits = (Button) frameLayout.findViewById(R.id.transfer_credits);
                buyCredits = (Button) frameLayout.findViewById(R.id.buy_credits);

                current_balance.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
                transferCredits.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
                buyCredits.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));

                // Credits are stored as a whole int and shown with ".0" appended, so 25 displays
                // as "25.0".
                current_balance.setText(String.valueOf(credits_value) + ".0");

                // Touch is handled by hand instead of a click listener. DOWN shows the pressed
                // look, and UP restores it and opens the transfer screen unless the finger left it.
                // Returning true on DOWN is what delivers the later MOVE and UP events.
                transferCredits.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // CANCEL, for example when a parent takes over the gesture, restores the
                        // normal look and clears the flag without opening anything.
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.ovalshape_bg);
                            ((Button) v).setTextColor(Color.parseColor("#009688"));
                            movet = false;
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.setBackgroundResource(R.drawable.ovalshape_bg);
                            ((Button) v).setTextColor(Color.parseColor("#009688"));
                            // A touch that left the button opens nothing and clears the flag, so
                            // the next clean tap works again.
                            if (!movet) {
                                presentFragment(new TransferFundsActtivity());


                            } else
                                movet = false;
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.drawable.ovalshape_bg_selected);
                            ((Button) v).setTextColor(Color.WHITE);
                            return true;

                        }

                        // A MOVE counts once the finger leaves the button.
                        if (event.getAction() == MotionEvent.ACTION_MOVE && outside(v, event)) {
                            movet = true;
                        }

                        // Other events return false. The stream is already claimed by the true
                        // returned on DOWN, so MOVE and UP still arrive.
                        return false;
                    }
                });

                // Mirrors the transfer listener, using moveb and opening PaypalActivity on a clean
                // release.
                buyCredits.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.ovalshape_bg);
                            ((Button) v).setTextColor(Color.parseColor("#009688"));
                            moveb = false;
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.setBackgroundResource(R.drawable.ovalshape_bg);
                            ((Button) v).setTextColor(Color.parseColor("#009688"));
                            if (!moveb) {
                                presentFragment(new PaypalActivity());

                            } else
                                moveb = false;
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.drawable.ovalshape_bg_selected);
                            ((Button) v).setTextColor(Color.WHITE);
                            return true;

                        }

                        if (event.getAction() == MotionEvent.ACTION_MOVE && outside(v, event)) {
                            moveb = true;
                        }

                        return false;
                    }
                });

            } catch (Exception e) {
                // Any failure while building the screen is printed and reported. The fragment
                // still returns its FrameLayout, possibly with no content.
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }

        }
        return fragmentView;
    }

    /**
     * Builds and shows a cancelable dialog from dialog_transfercredits. Its transfer button only
     * toasts the entered amount with a leading space, so "10" shows as " 10".
     */
    private void onTransferCredits(LayoutInflater inflater) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getParentActivity());
        LinearLayout linearlayout = (LinearLayout) inflater.inflate(R.layout.dialog_transfercredits, null);
        Button transfer = (Button) linearlayout.findViewById(R.id.btn_transfer);
        final EditText edt_amt = (EditText) linearlayout.findViewById(R.id.transfer_amts);
        EditText edt_accs = (EditText) linearlayout.findViewById(R.id.transfer_accs);

        edt_accs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        dialog.setView(linearlayout);
        dialog.setCancelable(true);
        dialog.show();

        // Attaching the listener after show() still works, because the button belongs to the
        // inflated view already set on the dialog.
        transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ApplicationLoader.applicationContext, " " + edt_amt.getText().toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Event coordinates are relative to the button, so a finger inside it stays in 0..width, 0..height.
    private static boolean outside(View v, MotionEvent event) {
        return event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight();
    }

    /**
     * Accepts confirmed single taps without acting on them. Returning true marks each one as
     * handled.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            return true;
        }
    }

}
