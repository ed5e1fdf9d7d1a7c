package io.qualetor.otgcamera.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;

import java.util.regex.Pattern;

/** Base class for fragments that load web pages.
 * Implementers need to supply the fragment parameters.
 * If no URL filter is needed, just pass "" or null to setParameters function.
 *
 * URL filter is implemented as a regular expression. If pattern is specified and an attempt to
 * access URL that does not match that pattern is made, the web view will not load it.
 */
public abstract class WebFragment extends MainActivity.FragmentBase {

    private String title;
    private String url;
    /**
     * Null means every URL is allowed.
     */
    private Pattern urlFilter;
    private ProgressBar progressBar;
    private WebView webView;


    /** Specifies fragment parameters.
     * If pattern is null or empty, any URL is treated as OK.
     *
     * @param title fragment title.
     * @param url fragment URL.
     * @param urlFilter regular expression specifying URL filter.
     */
    public void setParameters(String title, String url, String urlFilter) {
        this.title = title;
        this.url = url;
        // A null or empty filter leaves any previously compiled pattern in place.
        if (urlFilter != null && !urlFilter.isEmpty()) {
            // An invalid expression makes Pattern.compile throw PatternSyntaxException.
            this.urlFilter = Pattern.compile(urlFilter);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses call setParameters here, before title and url are read below and in onStart.
        setUrlParameters();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        // set widget references
        Toolbar toolbar = view.findViewById(R.id.web_toolbar);
        webView = view.findViewById(R.id.web_browser);

        // set page title
        if (title != null) {
            toolbar.setTitle(title);
        }

        // numerous initializations
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.settings_text_foreground));
        toolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        toolbar.setNavigationOnClickListener((v) -> onBack());
        progressBar = view.findViewById(R.id.web_progress);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so a URL that fails the filter is not
                // loaded.
                return preprocessUrl(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest (final WebView view, WebResourceRequest request) {
                // Null lets the WebView load every resource itself; the filter applies only to
                // navigations.
                return null;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is hidden only at 100 percent and shown again when the next load begins.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // set button click listeners
        view.findViewById(R.id.web_button_home).setOnClickListener((v) -> popFragment());
        view.findViewById(R.id.web_button_forward).setOnClickListener((v) -> webView.goForward());
        view.findViewById(R.id.web_button_refresh).setOnClickListener((v) -> webView.reload());

        // return view
        return view;
    }

    /** Override to specify URL parameters. */
    protected abstract void setUrlParameters();

    /** Toolbar's back arrow; goes back in web history if there is one; otherwise pops the fragment. */
    protected void onBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            popFragment();
        }
    }

    /** Overrides back key press; goes back in web history. */
    @Override
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The URL is loaded on every start, so returning to the fragment reloads the starting
        // page.
        webView.loadUrl(url);
    }

    /** Called by WebView to see whether given URL may be loaded.
     *
     * @param url tested URL.
     *
     * @return true if the URL does not match the filter and must not be loaded; false to let the web view load it.
     */
    protected boolean preprocessUrl(String url) {
        // matches() requires the whole URL to fit the pattern; a match on only part of it is
        // rejected.
        return (urlFilter != null && !urlFilter.matcher(url).matches());
    }
}
