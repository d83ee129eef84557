/*
 * Holds the app-wide password, which activities read through the public field, and offers a close
 * helper that accepts null and ignores IOException. onCreate loads the password once and moves a
 * value found only in default preferences into the private "password" store.
 */
package gv.s2s1;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * This Application takes care of PASSWORD.
 */
public class App extends BaseApp {
    public String password = null;

    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        password = getSharedPreferences("password", MODE_PRIVATE).getString("password", null);
        if (TextUtils.isEmpty(password)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            password = pref.getString("password", null);
            if (TextUtils.isEmpty(password)) {
                Log.d("App", "migrate code to password");
                // Falls back to the older "code" key only when no "password" entry exists in
                // either store.
                password = pref.getString("code", null);
            }
            if (!TextUtils.isEmpty(password)) {
                // commit writes synchronously, so the next start finds the value in the private
                // store and skips this whole lookup.
                getSharedPreferences("password", MODE_PRIVATE).edit().putString("password", password).commit();
            }
        }
    }

    public static void close(Closeable oos) {
        if (oos == null) {
            return;
        }
        try {
            oos.close();
        } catch (IOException e) {
        }
    }
}
