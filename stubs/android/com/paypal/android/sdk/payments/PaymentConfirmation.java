// Stand-in for the PayPal Android SDK (a billing service that can't be had here): the
// confirmation of a payment. The stand-in's PaymentActivity never hands one out.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {

    private final PayPalPayment payment;
    private final String state;

    PaymentConfirmation(PayPalPayment payment, String state) {
        this.payment = payment;
        this.state = state;
    }

    public PayPalPayment getPayment() {
        return payment;
    }

    public JSONObject toJSONObject() {
        try {
            // Gives only response.state; the PayPal SDK's confirmation JSON also holds the payment
            // id, create time, intent and client details.
            return new JSONObject().put("response", new JSONObject().put("state", state));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(payment, flags);
        dest.writeString(state);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.<PayPalPayment>readParcelable(PayPalPayment.class.getClassLoader()),
                    in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
