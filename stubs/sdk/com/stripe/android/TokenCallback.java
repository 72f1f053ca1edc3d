// Stand-in for Stripe's Android SDK TokenCallback (not served here): receives the one answer to createToken.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {

    void onError(Exception error);

    void onSuccess(Token token);
}
