// Stand-in for the Google consent SDK's ConsentStatus (not served by any registry).
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED, NON_PERSONALIZED, UNKNOWN
}
