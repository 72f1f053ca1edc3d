// Stand-in for the Facebook SDK Sharer (not served here).
package com.facebook.share;

public interface Sharer {

    final class Result {

        private Result() {
        }
    }
}
