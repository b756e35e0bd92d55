// Stand-in for the PayPal Android SDK (a billing service that can't be had here): only the
// result key the app reads is kept; the stand-in never hands out an authorization.
package com.paypal.android.sdk.payments;

import android.app.Activity;

public class PayPalFuturePaymentActivity extends Activity {

    public static final String EXTRA_RESULT_AUTHORIZATION = "com.paypal.android.sdk.authorization";
}
