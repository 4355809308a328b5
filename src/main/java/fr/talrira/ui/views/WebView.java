/*
 * Both constructors end in the protected one, which creates the platform browser with JavaScript
 * on and loads the URL at once. Subclasses such as PanoramaView pass a URL of their own through
 * it.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Web;
import fr.talrira.ui.fragments.ItemFragment;

/**
 * Shows a web item, or a page that Version.createWeb built, in a browser view; its links open
 * in the same view.
 */
@SuppressLint({"ViewConstructor", "SetJavaScriptEnabled"})
public class WebView extends FrameLayout {

    public WebView(@NotNull Context context, @NotNull Web.Detailed web, @NotNull ItemFragment<?> fragment) {
        this(context, web.getUrl());
    }

    protected WebView(@NotNull Context context, @NotNull String url) {
        super(context);
        final android.webkit.WebView view = new android.webkit.WebView(context);
        view.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes link navigation load inside this view instead of handing the
        // URL to another app.
        view.setWebViewClient(new WebViewClient());
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        view.loadUrl(url);
    }
}
