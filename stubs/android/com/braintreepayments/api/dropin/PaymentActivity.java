/*
 * Stand-in for Braintree's drop-in payment screen. Billing is not rebuilt here: the screen
 * answers unpaid, finishing with RESULT_CANCELED. Only a test's own call delivers a payment
 * method (RESULT_OK with a PaymentMethodNonce under EXTRA_PAYMENT_METHOD_NONCE).
 */
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
