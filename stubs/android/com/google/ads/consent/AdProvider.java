// Stand-in for the Google consent SDK's AdProvider (not served by any registry).
package com.google.ads.consent;

public class AdProvider {
    private final String id, name, privacyPolicyUrlString;

    public AdProvider(String id, String name, String privacyPolicyUrlString) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrlString = privacyPolicyUrlString;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPrivacyPolicyUrlString() { return privacyPolicyUrlString; }
}
