/*
 * Exercises WebResultsActivity, opened the way a user reaches it: by clicking the main menu's
 * action bar title after App.password is set. The page is the WebView held as the first child of
 * R.id.frameLayout. What it posts is read from the postedUrl and postedData fields of the
 * BrowserShadow that Shadow.extract returns for it. The tests call the WebView's WebViewClient and
 * WebChromeClient directly to check link routing, the built-in login form, pop-up windows with
 * back handling, and which origin may use the microphone.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class WebResultsActivityTest {

    /** Opens the web results the way the app does, from the activation id in the title. */
    private static WebResultsActivity open() throws Exception {
        MainMenuActivity menu = Host.startApp();
        ((App) menu.getApplication()).password = "A1B2";
        // The first menu was built before the password was set, so a second MainMenuActivity is
        // launched; clicking its action bar custom view is what starts the web results.
        MainMenuActivity titled = Host.launch(MainMenuActivity.class, new Intent(menu, MainMenuActivity.class)).get();
        titled.getActionBar().getCustomView().performClick();
        return Host.follow(titled, WebResultsActivity.class).get();
    }

    private static WebView page(WebResultsActivity web) {
        // Pop-up windows are added after the page in the same frame, so index 0 stays the main
        // page.
        return (WebView) ((FrameLayout) web.findViewById(R.id.frameLayout)).getChildAt(0);
    }

    private static BrowserShadow browser(WebView view) {
        return (BrowserShadow) Shadow.extract(view);
    }

    @Test
    public void postsTheActivationIdAndFollowsTheLinkRules() throws Exception {
        WebResultsActivity web = open();
        WebView page = page(web);
        assertEquals("https://lessons.example/result/resultsnew2.php", browser(page).postedUrl);
        // The body is form-encoded with spaces as %20, not +; the login post below encodes "@" as
        // %40 the same way.
        assertEquals("valueToSearch=A1B2&search=Get%20Results", browser(page).postedData);
        // a secure page loads no insecure content
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // false lets the WebView load further result pages itself.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://lessons.example/result/other.php"));

        // the login page is the app's own form
        assertTrue(client.shouldOverrideUrlLoading(page, "https://lessons.example/s2s-new-UI/index.php"));
        // Instead of loading the login page, the activity shows its own form and hides the
        // WebView; the login click then posts to login.php and swaps the two back.
        assertEquals(View.VISIBLE, web.findViewById(R.id.form).getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        ((EditText) web.findViewById(R.id.edit_email)).setText("pupil@mail.example");
        ((EditText) web.findViewById(R.id.edit_password)).setText("p w");
        web.findViewById(R.id.button_login).performClick();
        assertEquals("https://lessons.example/s2s-new-UI/login.php", browser(page).postedUrl);
        assertEquals("email=pupil%40mail.example&password=p%20w", browser(page).postedData);
        assertEquals(View.GONE, web.findViewById(R.id.form).getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());

        // Cleared so the next check proves that a new post was made, not the first one left over.
        browser(page).postedUrl = null;
        // results.html, even with a query, is handled by posting the activation id search again to
        // resultsnew2.php.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://lessons.example/result/results.html?x=1"));
        assertEquals("https://lessons.example/result/resultsnew2.php", browser(page).postedUrl);

        // other schemes go to another app
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:teacher@mail.example"));
        // The link goes out wrapped in a chooser, with the original intent and its URI in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("mailto:teacher@mail.example"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // the page stays to show the next one
        assertEquals(page, page(web));
    }

    @Test
    public void popUpWindowsOpenOverThePageAndBackClosesThem() throws Exception {
        WebResultsActivity web = open();
        FrameLayout frame = web.findViewById(R.id.frameLayout);
        WebView page = page(web);
        // onCreateWindow hands the new WebView back through a WebViewTransport carried as the
        // Message's obj, so the test reads the created window from the transport.
        WebView.WebViewTransport transport = page.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;

        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));
        // Returning true means a window was made; it sits on top of the page as the frame's second
        // child.
        assertEquals(2, frame.getChildCount());
        assertEquals(frame.getChildAt(1), transport.getWebView());

        // The first back press only removes the pop-up; the second one, with no pop-up left,
        // finishes the activity.
        web.onBackPressed();
        assertEquals(1, frame.getChildCount());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void onlyTheLessonsSiteMayUseTheMicrophone() throws Exception {
        WebResultsActivity web = open();
        WebView page = page(web);
        // A one-element array, because the anonymous request cannot assign to a local variable.
        final String[] answer = new String[1];
        // Only the first origin is granted; the third differs from it in both scheme and host, so
        // the test does not separate those two checks.
        for (String origin : new String[] {"https://www.lessons.example/", "https://elsewhere.example/", "http://lessons.example/"}) {
            // Reset each round, so a request that is neither granted nor denied stays null and
            // fails the check.
            answer[0] = null;
            shadowOf(page).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                @Override
                public String[] getResources() {
                    return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
                }

                @Override
                public void grant(String[] resources) {
                    answer[0] = "grant " + resources[0];
                }

                @Override
                public void deny() {
                    answer[0] = "deny";
                }
            });
            // The origin is the assertion message, so a failure names the origin that got the
            // wrong answer.
            assertEquals(origin, origin.equals("https://www.lessons.example/")
                    ? "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE : "deny", answer[0]);
        }
    }
}
