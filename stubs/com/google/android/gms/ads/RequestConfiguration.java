// Stand-in for the ad SDK (not rebuilt): the request configuration, here only the maximum ad content
// rating. d() gives a Builder; the Builder's a(rating) sets the rating and a() builds.
package com.google.android.gms.ads;

public class RequestConfiguration {
    private final String maxAdContentRating;

    private RequestConfiguration(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    /** A Builder that starts from this configuration. */
    public Builder d() {
        // Carries only the rating over. The real configuration also holds other settings, such as
        // test device IDs.
        return new Builder().a(maxAdContentRating);
    }

    public static class Builder {
        private String maxAdContentRating;

        /** Sets the maximum ad content rating. */
        public Builder a(String maxAdContentRating) {
            this.maxAdContentRating = maxAdContentRating;
            return this;
        }

        /** Builds the configuration. */
        public RequestConfiguration a() {
            return new RequestConfiguration(maxAdContentRating);
        }
    }
}
