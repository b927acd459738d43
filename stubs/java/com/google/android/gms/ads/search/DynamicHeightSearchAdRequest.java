// Stand-in for the Google Play services ad SDK (search ads): no such service here. The request is
// never sent, so the builder keeps none of the query or styling it is given.
package com.google.android.gms.ads.search;

public final class DynamicHeightSearchAdRequest {

    private DynamicHeightSearchAdRequest() {
    }

    public static final class Builder {
        public Builder setQuery(String query) {
            return this;
        }

        public Builder setNumber(int number) {
            return this;
        }

        public Builder setIsTitleBold(boolean bold) {
            return this;
        }

        public Builder setIsTitleUnderlined(boolean underlined) {
            return this;
        }

        public Builder setFontSizeTitle(int size) {
            return this;
        }

        public Builder setFontSizeDomainLink(int size) {
            return this;
        }

        public Builder setFontSizeDescription(int size) {
            return this;
        }

        public Builder setFontSizeAttribution(int size) {
            return this;
        }

        public Builder setChannel(String channel) {
            return this;
        }

        public Builder setColorTitleLink(String color) {
            return this;
        }

        public Builder setColorText(String color) {
            return this;
        }

        public Builder setColorDomainLink(String color) {
            return this;
        }

        public Builder setColorBackground(String color) {
            return this;
        }

        public DynamicHeightSearchAdRequest build() {
            return new DynamicHeightSearchAdRequest();
        }
    }
}
