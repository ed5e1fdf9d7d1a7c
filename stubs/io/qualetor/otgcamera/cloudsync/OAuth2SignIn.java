/*
 * STAND-IN for the OAuth2 sign-in services of the cloud storage providers, which are not rebuilt
 * here. A sign-in succeeds whenever the device has a network connection and keeps the client id
 * as signed in; no server is contacted and no token is issued.
 */

package io.qualetor.otgcamera.cloudsync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

class OAuth2SignIn {

    private static final Set<String> sSignedInClients = new HashSet<>();

    static synchronized boolean signIn(Context context, String clientId) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        sSignedInClients.add(clientId);
        return true;
    }

    static synchronized void signOut(String clientId) {
        sSignedInClients.remove(clientId);
    }
}
