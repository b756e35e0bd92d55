// Stand-in for the PayPal Android SDK (a billing service that can't be had here): keeps the
// settings the app hands it; no payment is ever confirmed.
package com.paypal.android.sdk.payments;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class PayPalConfiguration implements Parcelable {

    /**
     * Only the production environment is defined here; the PayPal SDK also defines sandbox and
     * no-network environment constants.
     */
    public static final String ENVIRONMENT_PRODUCTION = "live";

    private String environment;
    private String clientId;
    private String merchantName;
    private Uri privacyPolicyUri;
    private Uri userAgreementUri;

    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public PayPalConfiguration merchantName(String merchantName) {
        this.merchantName = merchantName;
        return this;
    }

    public PayPalConfiguration merchantPrivacyPolicyUri(Uri uri) {
        privacyPolicyUri = uri;
        return this;
    }

    public PayPalConfiguration merchantUserAgreementUri(Uri uri) {
        userAgreementUri = uri;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(environment);
        dest.writeString(clientId);
        dest.writeString(merchantName);
        dest.writeParcelable(privacyPolicyUri, flags);
        dest.writeParcelable(userAgreementUri, flags);
    }

    public static final Creator<PayPalConfiguration> CREATOR = new Creator<PayPalConfiguration>() {
        @Override
        public PayPalConfiguration createFromParcel(Parcel in) {
            return new PayPalConfiguration().environment(in.readString()).clientId(in.readString())
                    .merchantName(in.readString())
                    .merchantPrivacyPolicyUri(in.<Uri>readParcelable(Uri.class.getClassLoader()))
                    .merchantUserAgreementUri(in.<Uri>readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public PayPalConfiguration[] newArray(int size) {
            return new PayPalConfiguration[size];
        }
    };
}
