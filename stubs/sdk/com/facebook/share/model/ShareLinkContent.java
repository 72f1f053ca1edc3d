// Stand-in for the Facebook SDK ShareLinkContent (not served here): a link to share, kept as set.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK class it has no getters, so the values set are held but never read back.
 */
public final class ShareLinkContent {

    private final Uri imageUrl;
    private final String contentDescription;
    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        imageUrl = builder.imageUrl;
        contentDescription = builder.contentDescription;
        contentUrl = builder.contentUrl;
    }

    public static final class Builder {

        private Uri imageUrl;
        private String contentDescription;
        private Uri contentUrl;

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
