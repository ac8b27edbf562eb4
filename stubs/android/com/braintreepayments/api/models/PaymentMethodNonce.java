/*
 * Stand-in for Braintree's drop-in payment UI: the payment method the drop-in screen hands back.
 * Billing services are not rebuilt here; see README.
 */
package com.braintreepayments.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentMethodNonce implements Parcelable {
    private final String nonce;
    private final String typeLabel;
    private final String description;

    /**
     * This stub is a concrete class built from three strings; Braintree's PaymentMethodNonce is
     * abstract, with card, PayPal and other subclasses.
     */
    public PaymentMethodNonce(String nonce, String typeLabel, String description) {
        this.nonce = nonce;
        this.typeLabel = typeLabel;
        this.description = description;
    }

    public String getNonce() {
        return nonce;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nonce);
        dest.writeString(typeLabel);
        dest.writeString(description);
    }

    public static final Creator<PaymentMethodNonce> CREATOR = new Creator<PaymentMethodNonce>() {
        @Override
        public PaymentMethodNonce createFromParcel(Parcel in) {
            return new PaymentMethodNonce(in.readString(), in.readString(), in.readString());
        }

        @Override
        public PaymentMethodNonce[] newArray(int size) {
            return new PaymentMethodNonce[size];
        }
    };
}
