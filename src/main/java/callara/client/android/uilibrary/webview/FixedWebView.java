/*
 * WebView subclass plus the two clients that give it file inputs and external-scheme handling.
 * CustomWebChromeClient stores the page's ValueCallback in the view and starts the system picker.
 * The host Activity forwards its result to onActivityResult, which answers and clears the
 * callback. Only one callback is pending at a time, and onDestroy answers any that is left before
 * tearing the view down.
 */
package callara.client.android.uilibrary.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView created in code that supports file inputs (the host forwards onActivityResult) and frees
 * itself fully in {@link #onDestroy()}.
 */
public class FixedWebView extends WebView {
    private static final int REQUEST_FILE_CHOOSER = 0x3f1;
    private ValueCallback<Uri[]> mFilePathCallback;

    public FixedWebView(Context context) {
        super(context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host may forward every result here; a cancelled
        // picker parses to null, which still answers the page.
        if (requestCode == REQUEST_FILE_CHOOSER && mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mFilePathCallback = null;
        }
    }

    public void onDestroy() {
        // A pending callback is answered with null before the view is destroyed.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        // Detaching from the parent comes before destroy(); after this call the view must not be
        // used again.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        stopLoading();
        removeAllViews();
        destroy();
    }

    /**
     * Lets the WebView load http(s) pages itself and hands other schemes (tel:, mailto:, app
     * links) to the system.
     */
    public static class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // false lets the WebView load the URL itself; a null URL is treated the same way.
            if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {
            }
            // true even when no app handles the scheme, so the WebView never tries to load it.
            return true;
        }
    }

    /**
     * Opens the system picker for file inputs; the hosting Activity must pass its results to
     * {@link FixedWebView#onActivityResult(int, int, Intent)}.
     */
    public static class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            if (!(webView instanceof FixedWebView) || !(webView.getContext() instanceof Activity)) {
                return false;
            }
            FixedWebView fixedWebView = (FixedWebView) webView;
            // An earlier unanswered callback is answered with null before being replaced, so every
            // callback gets exactly one answer.
            if (fixedWebView.mFilePathCallback != null) {
                fixedWebView.mFilePathCallback.onReceiveValue(null);
            }
            fixedWebView.mFilePathCallback = filePathCallback;
            try {
                ((Activity) webView.getContext()).startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER);
            } catch (ActivityNotFoundException e) {
                // No picker is available: the callback is dropped, and false tells the WebView
                // that this client did not take it.
                fixedWebView.mFilePathCallback = null;
                return false;
            }
            return true;
        }
    }
}
