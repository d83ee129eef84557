/*
 * Starts ErrorLogActivity with an exception message as the intent's EXTRA_TEXT and expects exactly
 * that text in its textview_log view.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorLogActivityTest {
    @Test
    public void showsTheTextHandedIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorLogActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "java.lang.IllegalStateException: boom");
        // Host.launch sets the activity up, gives it window focus and runs the main looper before
        // the view is read.
        ErrorLogActivity log = Host.launch(ErrorLogActivity.class, intent).get();
        assertEquals("java.lang.IllegalStateException: boom",
                ((TextView) log.findViewById(R.id.textview_log)).getText().toString());
    }
}
