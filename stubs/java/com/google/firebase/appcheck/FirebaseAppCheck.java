/*
 * Stand-in for Firebase App Check, which no registry here serves. A plain stand-in: it keeps the
 * installed provider factory and attests nothing.
 */
package com.google.firebase.appcheck;

public class FirebaseAppCheck {
    private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();
    private AppCheckProviderFactory providerFactory;

    public static FirebaseAppCheck getInstance() {
        return INSTANCE;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        // Only stored; App Check would use it to obtain attestation tokens.
        providerFactory = factory;
    }
}
