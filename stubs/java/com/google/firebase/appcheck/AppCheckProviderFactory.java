/* Stand-in for Firebase App Check, which no registry here serves: a provider factory. */
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
