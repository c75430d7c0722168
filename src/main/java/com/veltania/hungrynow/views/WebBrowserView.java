/*
 * Shows a web page in a WebView that load creates inside the webViewLayout child, with JavaScript
 * on and a wide, zoomed-out viewport. The UrlClient keeps links and redirects in the same view.
 * The back button steps through the page history before calling the Listener stored by load and
 * cleared by clearListener.
 */
package com.veltania.hungrynow.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.veltania.hungrynow.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebBrowserView extends FrameLayout {

    public interface Listener {
        void onBack();
    }

    private Listener listener;

    public WebBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebBrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void load(final Listener listener, final String url) {

        this.listener = listener;

        final ViewGroup webViewLayout = (ViewGroup) findViewById(R.id.webViewLayout);

        // Each call to load creates and adds another WebView to webViewLayout.
        final WebView webView = new WebView(getContext().getApplicationContext());
        webView.setWebViewClient(new UrlClient());

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Together with the wide viewport, pages are laid out at the width their viewport tag asks
        // for and zoomed out to fit the view.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webViewLayout.addView(webView);

        // With a null url the web view is still added but stays empty.
        if (url != null) {
            webView.loadUrl(url);
        }

        final View backButton = findViewById(R.id.backButton);
        final FrameLayout backButtonLayout = (FrameLayout) findViewById(R.id.buttonLayout);

        // Goes back in the page history first, and only leaves the view when there is none.
        backButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks the back icon as pressed whenever the surrounding layout is clicked.
                backButton.setPressed(true);

                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Reads the field at click time, so a listener replaced by a later load or
                    // cleared by clearListener applies here.
                    WebBrowserView.this.listener.onBack();
                }
            }
        });
    }

    /**
     * Changes the field the back handler reads, not the listener parameter captured in load.
     */
    public void clearListener() {
        listener = null;
    }

    // Keeps every navigation inside this web view.
    private class UrlClient extends WebViewClient {

        /**
         * Returns false, so this view loads the url itself (a redirect included, without a history
         * entry of its own) and links never open outside it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        /**
         * From API 24 the platform calls this overload instead of the String one, and it returns
         * the same result.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }
    }
}
