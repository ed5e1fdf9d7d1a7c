/*
 * Passes the tutorials page's title, URL and URL filter strings from resources to WebFragment
 * through setUrlParameters.
 */
package io.qualetor.otgcamera.fragments;

import io.qualetor.otgcamera.R;

public class TutorialFragment extends WebFragment {

    @Override
    protected void setUrlParameters() {
        setParameters(getString(R.string.tutorials_title), getString(R.string.tutorials_url), getString(R.string.tutorials_url_filter));
    }
}
