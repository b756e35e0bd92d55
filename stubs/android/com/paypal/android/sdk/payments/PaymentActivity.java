// Stand-in for the PayPal Android SDK (a billing service that can't be had here): the payment
// screen. It answers unpaid: it says that payment is unavailable and returns RESULT_CANCELED,
// with no confirmation.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Payment is not available", Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
