/*
 * Stand-in for Braintree's drop-in payment UI: the request for the payment screen. It keeps what
 * it is given and starts the stand-in payment screen, which answers unpaid.
 */
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

import com.braintreepayments.api.dropin.PaymentActivity;

public class PaymentRequest {
    private final Intent intent = new Intent();

    public PaymentRequest actionBarTitle(String title) {
        intent.putExtra("actionBarTitle", title);
        return this;
    }

    public PaymentRequest actionBarLogo(int logo) {
        intent.putExtra("actionBarLogo", logo);
        return this;
    }

    public PaymentRequest primaryDescription(String description) {
        intent.putExtra("primaryDescription", description);
        return this;
    }

    public PaymentRequest secondaryDescription(String description) {
        intent.putExtra("secondaryDescription", description);
        return this;
    }

    public PaymentRequest amount(String amount) {
        intent.putExtra("amount", amount);
        return this;
    }

    public PaymentRequest submitButtonText(String text) {
        intent.putExtra("submitButtonText", text);
        return this;
    }

    public PaymentRequest collectDeviceData(boolean collect) {
        intent.putExtra("collectDeviceData", collect);
        return this;
    }

    public PaymentRequest clientToken(String clientToken) {
        intent.putExtra("clientToken", clientToken);
        return this;
    }

    /**
     * Setters only store extras; the returned intent opens this stub's PaymentActivity, which
     * finishes unpaid, unlike Braintree's drop-in screen, which collects a payment method.
     */
    public Intent getIntent(Context context) {
        return new Intent(intent).setClass(context, PaymentActivity.class);
    }
}
