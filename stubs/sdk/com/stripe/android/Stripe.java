// Stand-in for Stripe's Android SDK (not served here): no payment service is reached, so by default every card is
// refused: createToken answers onError once, on the main thread. Only a test's own call to
// setTokensSucceedForTest(true) makes it answer onSuccess once with a Token for the card instead.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {

    private static volatile boolean tokensSucceed;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String publishableKey;

    public Stripe(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    /**
     * For tests only: whether createToken answers with a token (true) or an error (false, the
     * default).
     */
    public static void setTokensSucceedForTest(boolean succeed) {
        tokensSucceed = succeed;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        // The flag is read at call time, so a later setTokensSucceedForTest call leaves an already
        // posted request unchanged; Stripe's SDK has no such switch.
        final boolean succeed = tokensSucceed;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (succeed) {
                    callback.onSuccess(new Token(card));
                } else {
                    callback.onError(new Exception("Card payments are not available: the card could not be tokenised."));
                }
            }
        });
    }
}
