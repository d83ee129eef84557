package gv.s2s1;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's browser engine for POST loads, which Robolectric's WebView shadow leaves out: it
 * keeps the address and the body that the app posted, so a test can see what would be sent.
 */
@Implements(WebView.class)
public class BrowserShadow extends ShadowWebView {
    String postedUrl;
    String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData);
    }
}
