// Stand-in for Firebase Instance ID (not served here): no Firebase messaging is reached, so no token is ever issued
// and getToken() answers null, as the real one does before registration completes.
package com.google.firebase.iid;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
