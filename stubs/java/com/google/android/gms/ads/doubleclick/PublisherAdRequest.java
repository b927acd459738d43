// Stand-in for the Google Play services ad SDK (publisher ads): no such service here. A request
// with no settings; nothing is sent.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
