// Stand-in for the Google Mobile Ads AdMob mediation adapter (not served by any registry): only a key for network extras.
package com.google.ads.mediation.admob;

/**
 * Has no members here, unlike the real mediation adapter.
 */
public final class AdMobAdapter {
}
