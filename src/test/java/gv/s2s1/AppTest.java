/*
 * Checks where App.onCreate takes its password from: first the private "password" store, and when
 * that is empty the default preferences' "password" key and then "code", copying what it found
 * into the private store.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void passwordComesFromThePrivateStoreElseFromTheOldKeys() {
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences store = app.getSharedPreferences("password", Context.MODE_PRIVATE);

        defaults.edit().putString("code", "C0DE").commit();
        // onCreate is called again by hand so the app reads the preference just written.
        app.onCreate();
        assertEquals("C0DE", app.password);
        assertEquals("C0DE", store.getString("password", null));

        // "password" is read before "code"
        store.edit().clear().commit();
        // Both old keys are now set, C0DE under "code" and PA55 under "password", so PA55 shows
        // which key is tried first.
        defaults.edit().putString("password", "PA55").commit();
        app.onCreate();
        assertEquals("PA55", app.password);

        // once migrated, the private store wins
        defaults.edit().putString("password", "OTHER").commit();
        // The previous onCreate copied PA55 into the private store, and that value wins over the
        // new OTHER.
        app.onCreate();
        assertEquals("PA55", app.password);
    }
}
