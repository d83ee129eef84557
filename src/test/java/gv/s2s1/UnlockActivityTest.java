/*
 * Drives UnlockActivity under Robolectric through its password form. One test starts
 * StandInServer, whose licence handler refuses every password, and submits first an empty and then
 * a refused password. It then stops the server to get the network error, and restarts it in a
 * finally block so later tests in the same JVM can still reach it. The other test stores a
 * password in the "password" shared preferences and reruns App.onCreate before opening the
 * activity, then checks that the activity hands straight over to the main menu.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

    private static UnlockActivity open() {
        Context context = RuntimeEnvironment.getApplication();
        return Host.launch(UnlockActivity.class, new Intent(context, UnlockActivity.class)).get();
    }

    private static void submit(UnlockActivity unlock, String password) {
        ((EditText) unlock.findViewById(R.id.edit_password)).setText(password);
        unlock.findViewById(R.id.button_continue).performClick();
    }

    @Test
    public void passwordIsAskedForAndTheLicenceServerRefusesIt() throws Exception {
        StandInServer.start();
        UnlockActivity unlock = open();
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.unlock).getVisibility());

        // An empty field is answered with a toast, and the progress bar is only checked after the
        // next submit.
        submit(unlock, "");
        assertEquals("Enter the activation password", ShadowToast.getTextOfLatestToast());

        submit(unlock, "secret");
        // This runs straight after the click, before the server's answer arrives, so the progress
        // bar must show while the request is still in flight.
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.progress_bar).getVisibility());
        Host.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.unlock).getVisibility());
        assertEquals(View.GONE, unlock.findViewById(R.id.progress_bar).getVisibility());
        // A refused password leaves App.password null and starts no activity, so the user stays on
        // the form.
        assertNull(((App) unlock.getApplication()).password);
        assertNull(shadowOf(unlock).getNextStartedActivity());

        // With the server gone the same submit cannot connect; StandInServer.start only acts when
        // no server is running, so the finally block brings it back for the next test.
        StandInServer.stop();
        try {
            submit(unlock, "secret");
            Host.waitFor(() -> "Network error, try again later".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void storedPasswordGoesOnToTheMainMenu() {
        App app = (App) RuntimeEnvironment.getApplication();
        // commit writes at once, so the value is already stored when onCreate runs on the next
        // line.
        app.getSharedPreferences("password", Context.MODE_PRIVATE).edit().putString("password", "A1B2").commit();
        app.onCreate();
        UnlockActivity unlock = open();
        Intent menu = shadowOf(unlock).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(unlock.isFinishing());
    }
}
