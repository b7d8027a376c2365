/*
 * Immutable holder for an ad provider's id, name and privacy policy address, all set once in the
 * constructor and only read afterwards.
 */
package app.media.adapter;

public class AdProvider2 {
    private final String id, name, privacyPolicyUrl;

    public AdProvider2(String id, String name, String privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPrivacyPolicyUrl() { return privacyPolicyUrl; }
}
