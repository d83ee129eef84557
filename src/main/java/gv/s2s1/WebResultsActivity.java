/*
 * Shows a results website inside stacked WebViews and steers navigation between web pages and a
 * native login form. onCreate builds the main WebView at the bottom of a FrameLayout and posts the
 * stored password to the results endpoint. Every WebView shares one chrome client and one view
 * client, so the same URL routing, dialogs, permissions and progress bar apply to pop-ups as well.
 * Pop-up windows are added as further WebViews on top of the main one, and back or Up closes the
 * topmost pop-up first. After that it steps back in history, and only then leaves. Downloads are
 * handed to the system download manager with the WebView's cookies.
 */
package gv.s2s1;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class WebResultsActivity extends BaseAbstractActivity {
    private static final String TAG = WebResultsActivity.class.getSimpleName();

    /**
     * Extra key built from the class name, giving "WebResultsActivity.activation_id".
     */
    public static final String ACTIVATION_ID = TAG + ".activation_id";

    private ProgressBar progressBar = null;
    private View form = null;

    private FrameLayout frame = null;
    private WebView webView = null;

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only an https origin on the lessons host or one of its subdomains gets any resource;
            // all others are denied.
            if (!isLessonsOrigin(request.getOrigin())) {
                request.deny();
                return;
            }
            // The first requested resource alone picks which single resource is granted.
            switch (request.getResources()[0]) {
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    break;
                case PermissionRequest.RESOURCE_MIDI_SYSEX:
                    request.grant(new String[]{PermissionRequest.RESOURCE_MIDI_SYSEX});
                    break;
                case PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID:
                    request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                    break;
                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    break;
            }
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            progressBar.setProgress(newProgress);
        }

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
            // Returning true tells the WebView the app shows the dialog and will resolve result
            // itself.
            jsAlert(url, message, result);
            return true;
        }

        @Override
        public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
            jsConfirm(url, message, result);
            return true;
        }

        @Override
        public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
            // False leaves prompts to the WebView's default handling.
            return false;
        }

        @Override
        public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {
            // The new WebView gets the shared clients from createWebView; handing it through the
            // transport and sending resultMsg is what lets the page's window-open call receive it.
            final WebView result = createWebView();
            if (false) {
                final AlertDialog dialog1 = new AlertDialog.Builder(WebResultsActivity.this)
                        .setView(result)
                        .create();
                dialog1.show();
                result.setTag(dialog1);
            } else {
                // Added after the main WebView, which sits at index 0, so it covers it and is the
                // last child that back and Up remove.
                frame.addView(result, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(result);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onRequestFocus(final WebView view) {
            super.onRequestFocus(view);
        }

        @Override
        public void onCloseWindow(final WebView window) {
            // A window tagged with a dialog is dismissed; a window in the frame is removed and
            // destroyed so it stops holding resources.
            Object dialog = window.getTag();
            if (dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).dismiss();
            } else {
                frame.removeView(window);
                window.destroy();
            }
        }
    };

    /**
     * Example: an https origin on a subdomain of the lessons host passes; the same host over http
     * fails on the scheme check. A host that only ends in the same letters, with no dot before
     * them, also fails. Locale.ROOT keeps lower-casing independent of the device language.
     */
    private static boolean isLessonsOrigin(final Uri origin) {
        if (origin == null || !"https".equalsIgnoreCase(origin.getScheme()))
            return false;
        final String host = origin.getHost();
        if (host == null)
            return false;
        final String lower = host.toLowerCase(java.util.Locale.ROOT);
        return lower.equals("lessons.example") || lower.endsWith(".lessons.example");
    }

    private void jsConfirm(final String url, final String message, final JsResult result) {
        // Not cancelable, so the page's script stays blocked until one of the two buttons resolves
        // result.
        new AlertDialog.Builder(WebResultsActivity.this)
            .setMessage(message)
            .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    result.confirm();
                }
            })
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    result.cancel();
                }
            })
            .setCancelable(false)
            .show();
    }

    private void jsAlert(final String url, final String message, final JsResult result) {
        // Alerts from the login page are confirmed at once without a dialog, so its script
        // continues with no user step.
        if (url.matches("^https?://(.*?\\.)?lessons\\.example/s2s-new-UI/login\\.php.*")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    result.confirm();
                }
            });
            return;
        }
        // Not cancelable so result is always confirmed by the button; otherwise the page's script
        // would wait forever.
        new AlertDialog.Builder(WebResultsActivity.this)
            .setMessage(message)
            .setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    result.confirm();
                }
            })
            .setCancelable(false)
            .show();
    }

    private void form() {
        webView.setVisibility(View.GONE);
        form.setVisibility(View.VISIBLE);
    }

    private void submit(final String email, final String password) {
        final Uri.Builder uri = new Uri.Builder();
        uri.appendQueryParameter("email", email);
        uri.appendQueryParameter("password", password);
        final String encoded = uri.build().getEncodedQuery();
        // The body is sent as the POST payload; the form is hidden and the WebView shown so the
        // response is visible.
        webView.postUrl("https://lessons.example/s2s-new-UI/login.php", encoded.getBytes());
        form.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
            // A reload of a POST page, such as the results query, is always resent without asking
            // the user.
            resend.sendToTarget();
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            url.matches("^https?://(.*?\\.)?lessons\\.example/s2s-new-UI/home\\.php.*");
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Non-web schemes go to another app through a chooser; returning true stops the
            // WebView from loading them itself.
            if (!url.matches("^https?://.*")) {
                // only a pop-up window is closed; the main view stays for the next page
                if (!view.canGoBack() && view != webView) {
                    view.destroy();
                    frame.removeView(view);
                }
                final Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                                                           "");
                startActivity(intent);
                return true;
            }
            // The site's index page is replaced by the native login form.
            if (url.matches("^https?://(.*?\\.)?lessons\\.example/s2s-new-UI/index\\.php.*")) {
                form();
                return true;
            }
            // The results page is reloaded through loadResults, so the stored password is posted
            // again instead of following the link.
            if (url.matches("^https?://(.*?\\.)?lessons\\.example/result/results.html.*")) {
                loadResults();
                return true;
            }
            if (url.startsWith("https://lessons.example/web/CDN/index.html")) {
                loadResultss();
                return true;
            }
            // False lets the WebView load every other web URL itself.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The newer overload is routed to the string version so both paths follow the same
            // rules.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Pages in every window drive this one bar, since all WebViews share these clients.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_results);
        frame = findViewById(R.id.frameLayout);
        progressBar = findViewById(R.id.progress_bar);
        form = findViewById(R.id.form);
        final EditText editEmail = findViewById(R.id.edit_email);
        final EditText editPassword = findViewById(R.id.edit_password);

        Button button = findViewById(R.id.button_login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Kept in fields as well as passed to submit.
                email = editEmail.getText().toString();
                password = editPassword.getText().toString();
                submit(email, password);
            }
        });

        webView = createWebView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 keeps the main WebView below the form and any pop-ups in the frame.
        frame.addView(webView, 0, lp);

        // The first page shown is the results query, not the login form.
        loadResults();
    }

    private String email = null;
    private String password = null;

    private void loadResults() {
        final App app = (App) getApplication();

        final Uri.Builder uri = new Uri.Builder();
        // The password stored by the unlock step is sent as the search value; encoding as in
        // submit gives valueToSearch=...&search=Get%20Results.
        uri.appendQueryParameter("valueToSearch", app.password);
        uri.appendQueryParameter("search", "Get Results");
        final String encoded = uri.build().getEncodedQuery();
        webView.postUrl("https://lessons.example/result/resultsnew2.php", encoded.getBytes());
    }

    private void loadResultss() {

    }

    private void download(final String url, final String agent, final String contentDisposition, final String mime, long length) {
        final DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The WebView's cookies for this URL are copied, so the download manager's request carries
        // the same session; the header is skipped when there are none.
        final String cookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookie))
            request.addRequestHeader("Cookie", cookie);
        request.addRequestHeader("User-Agent", agent);
        request.setMimeType(mime);
        request.setVisibleInDownloadsUi(true);
        // The notification stays after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        manager.enqueue(request);
    }

    private WebView createWebView() {
        final WebView webView = new WebView(this);
        // Every window gets the same two clients, so routing and permission checks also hold for
        // pop-ups.
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String agent, final String contentDisposition, final String mime, final long length) {
                download(url, agent, contentDisposition, mime, length);
            }
        });
        final WebSettings settings = webView.getSettings();
        final CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        // Cookies are accepted app-wide through the singleton, and third-party cookies per
        // WebView.
        manager.setAcceptThirdPartyCookies(webView, true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support is what makes the WebView call onCreateWindow; together with the
        // previous line it lets scripts open windows without a user gesture.
        settings.setSupportMultipleWindows(true);
        settings.setAllowContentAccess(true);
        // An https page may not load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 8.0; Pixel 2 Build/OPD3.170816.012) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.87 Mobile Safari/537.36");
        return webView;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // More than one child means a pop-up is open; the topmost is closed before any
                // history step.
                if (frame.getChildCount() > 1) {
                    // Close the last view
                    WebView web = (WebView) frame.getChildAt(frame.getChildCount() - 1);
                    frame.removeView(web);
                    web.destroy();
                    return true;
                }
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                // Up leaves only when no pop-up is open and the main WebView has no history left.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same order as the Up button: top pop-up, then history of the main WebView, then the
        // default back action.
        if (frame.getChildCount() > 1) {
            // Close the last view
            WebView web = (WebView) frame.getChildAt(frame.getChildCount() - 1);
            frame.removeView(web);
            web.destroy();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
