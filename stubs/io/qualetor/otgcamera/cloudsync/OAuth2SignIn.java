/*
 * STAND-IN for the OAuth2 sign-in services of the cloud storage providers, which are not rebuilt
 * here. A sign-in succeeds whenever the device has a network connection; no server is contacted
 * and no token is issued.
 */

package io.qualetor.otgcamera.cloudsync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class OAuth2SignIn {

    static boolean signIn(Context context, String clientId) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
