package im.delight.android.webview;

import android.content.Context;
import android.webkit.WebView;

/** Stand-in for the AdvancedWebView library (not served): only the type is used. */
public class AdvancedWebView extends WebView {
    public AdvancedWebView(Context context) {
        super(context);
    }
}
