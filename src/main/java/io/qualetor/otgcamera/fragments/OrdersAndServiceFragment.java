/*
 * Passes the orders and service page's title, URL and URL filter strings from resources to
 * WebFragment through setUrlParameters.
 */
package io.qualetor.otgcamera.fragments;

import io.qualetor.otgcamera.R;

public class OrdersAndServiceFragment extends WebFragment {

    @Override
    protected void setUrlParameters() {
        setParameters(getString(R.string.orders_and_service_title), getString(R.string.orders_and_service_url), getString(R.string.orders_and_service_url_filter));
    }
}
