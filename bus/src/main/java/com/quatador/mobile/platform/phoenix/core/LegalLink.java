/*
 * Holds the two links as given. The package-private constructor lets only code in this package
 * create one, and the values never change afterwards.
 */
package com.quatador.mobile.platform.phoenix.core;

/** The terms and privacy pages that the sign-in server names for this app and user. */
public class LegalLink {
    private final String termsLink;
    private final String privacyLink;

    LegalLink(String termsLink, String privacyLink) {
        this.termsLink = termsLink;
        this.privacyLink = privacyLink;
    }

    public String getTermsLink() {
        return termsLink;
    }

    public String getPrivacyLink() {
        return privacyLink;
    }
}
