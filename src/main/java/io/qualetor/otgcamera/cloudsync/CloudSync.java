/*
 * Lists the providers for a spinner by their string resources and keeps the current provider in a
 * static field. ui_login maps a spinner index to a Provider, signs in with that provider's OAuth2
 * client ID through OAuth2SignIn, and only then makes it current. Choosing None, or calling
 * logout, resets the current provider to None. The login, logout and getter methods synchronize on
 * the class.
 */
package io.qualetor.otgcamera.cloudsync;

import android.content.Context;

import io.qualetor.otgcamera.BuildConfig;
import io.qualetor.otgcamera.R;

/**
 * The cloud storage provider that recordings are synced to, signed in with OAuth2.
 */
public class CloudSync {

    public enum ProviderType {None, OAuth2}

    /** In the order of the settings screen's provider spinner. */
    public enum Provider {
        None(R.string.cloud_provider_none, ProviderType.None, null),
        GoogleDrive(R.string.cloud_provider_google_drive, ProviderType.OAuth2, BuildConfig.googleOAuth2ClientId),
        OneDrive(R.string.cloud_provider_onedrive, ProviderType.OAuth2, BuildConfig.microsoftOAuth2ClientId);

        final int mLabelId;
        final ProviderType mType;
        final String mClientId;

        Provider(int labelId, ProviderType type, String clientId) {
            mLabelId = labelId;
            mType = type;
            mClientId = clientId;
        }
    }

    /**
     * Kept only in this field, so each process starts with None.
     */
    private static Provider sCurrentProvider = Provider.None;

    public static String[] ui_get_providers(Context context) {
        Provider[] providers = Provider.values();
        String[] labels = new String[providers.length];
        for (int i = 0; i < providers.length; ++i) {
            labels[i] = context.getString(providers[i].mLabelId);
        }
        return labels;
    }

    /** Signs in to the provider at index and makes it current; None signs out. */
    public static synchronized boolean ui_login(int index, Context context) {
        // An index outside the enum's range throws ArrayIndexOutOfBoundsException.
        Provider provider = Provider.values()[index];
        // Choosing the current provider again does not sign in again.
        if (provider == sCurrentProvider) {
            return true;
        }
        if (provider.mType == ProviderType.None) {
            logout();
            return true;
        }
        // A failed sign-in leaves the previous provider current.
        if (!OAuth2SignIn.signIn(context, provider.mClientId)) {
            return false;
        }
        sCurrentProvider = provider;
        return true;
    }

    public static synchronized void logout() {
        sCurrentProvider = Provider.None;
    }

    public static synchronized Provider ui_get_current_provider() {
        return sCurrentProvider;
    }
}
