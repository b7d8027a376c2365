// Stand-in for Google Mobile Ads' AdSize (not served by any registry): only SMART_BANNER.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * The real class offers more sizes.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {}
}
