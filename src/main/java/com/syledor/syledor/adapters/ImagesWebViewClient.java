package com.syledor.syledor.adapters;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ImagesWebViewClient extends WebViewClient {

    private String currentUrl;
    private String searchElem;

    public ImagesWebViewClient(String url, String searchElem) {
        this.currentUrl = url;
        this.searchElem = searchElem;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only follow links that stay on the current page and match the search element
        if (url.contains(currentUrl) && url.contains(searchElem)) {
            view.loadUrl(url);
        }
        // Returning true means the WebView never loads the URL by itself, so links that fail the
        // check are dropped.
        return true;
    }

}
