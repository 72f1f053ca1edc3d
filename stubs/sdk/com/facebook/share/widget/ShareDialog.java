// Stand-in for the Facebook SDK ShareDialog (not served here): link content can be shown, so the app builds its
// share, but there is no Facebook app or service here, so the dialog shows nothing and nothing is shared.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    public ShareDialog(Fragment fragment) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
    }

    /**
     * Shows nothing and calls back nothing, where the SDK opens a share dialog.
     */
    public void show(ShareLinkContent content) {
    }
}
