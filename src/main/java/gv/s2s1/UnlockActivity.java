/*
 * Gates entry to the main menu behind a password checked over the network. onCreate skips this
 * screen when the application object already holds a password. Otherwise the user types one and
 * presses continue, which starts an UnlockTask. The task hides the input, shows a spinner and logs
 * in on a background thread. On success it stores the returned value in the application object and
 * in private preferences, then opens the main menu; on failure it restores the input and shows a
 * message.
 */
package gv.s2s1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class UnlockActivity extends Activity
        implements View.OnClickListener {
    private static final String TAG       = UnlockActivity.class.getSimpleName();
    /**
     * Set in onCreate; its password field decides whether this screen is shown at all.
     */
    private        App          app       = null;
    /**
     * Container of the password input, hidden while an UnlockTask runs and shown again when it
     * fails.
     */
    private        View         unlock    = null;
    private ProgressBar progressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        // A password kept from an earlier unlock skips the login step; the return stops the layout
        // from being built on an activity that is already finishing.
        if (!TextUtils.isEmpty(app.password)) {
            Intent main = new Intent(UnlockActivity.this, MainMenuActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(main);
            finish();
            return;
        }

        setContentView(R.layout.activity_unlock);
        Button button = findViewById(R.id.button_continue);
        button.setOnClickListener(this);
        progressBar = findViewById(R.id.progress_bar);
        unlock =  findViewById(R.id.unlock);
        unlock.setVisibility(View.VISIBLE);
    }

    private void unlock(String code) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View layout = View.inflate(builder.getContext(), R.layout.dialog_password, null);
        final EditText editPassword = layout.findViewById(R.id.edit_password);
        builder.setTitle(R.string.input_password)
                .setView(layout)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty entry closes the dialog without any request.
                        final String password = editPassword.getText().toString();
                        if (TextUtils.isEmpty(password)) {
                            return;
                        }
                        // A non-empty code must equal the typed password exactly; with a null or
                        // empty code any non-empty password goes on to the server check.
                        if (!TextUtils.isEmpty(code) && !password.equals(code)) {
                            Toast.makeText(UnlockActivity.this,
                                    R.string.wrong_password, Toast.LENGTH_LONG).show();
                            return;
                        }
                        new UnlockTask().execute(password);
                    }
                }).show();
    }

    @Override
    public void onClick(final View v) {
        // R ids are not constants here, so an if stands where a switch would
        if (v.getId() == R.id.button_continue) {
                final EditText edit = findViewById(R.id.edit_password);
                final String password = edit.getText().toString();
                // Empty input is refused here with a hint, so no request is sent for it.
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this,
                            R.string.input_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                new UnlockTask().execute(password);
        }
    }

    private void report() {
        FileInputStream fis = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The whole log file is read into memory and offered as plain text through a share
            // chooser; a missing or unreadable file gives the same toast.
            fis = openFileInput("speak2speak.log");
            byte[] buffer = new byte[1024];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            bos.flush();
            String contents = new String(bos.toByteArray());
            Intent msg = new Intent(Intent.ACTION_SEND);
            msg.setType("text/plain");
            msg.putExtra(Intent.EXTRA_TEXT, contents);
            startActivity(Intent.createChooser(msg, "Report errors"));
        } catch (FileNotFoundException ex) {
            Toast.makeText(this, "No error log", Toast.LENGTH_LONG).show();
        } catch (IOException ex) {
            Toast.makeText(this, "No error log", Toast.LENGTH_LONG).show();
        } finally {
            App.close(fis);
            App.close(bos);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground; e carries the
     * background exception over so onPostExecute can tell a network failure from a rejected
     * password.
     */
    class UnlockTask extends AsyncTask<String, Void, String> {
        Exception e = null;

        @Override
        protected void onPreExecute() {
            unlock.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            // Both calls share one try, so if login returns a value but loginComplete then throws,
            // result becomes null and e is set, and the user sees the network error instead of
            // being let in.
            try {
                result = MainMenuActivity.login(params[0]);
                MainMenuActivity.loginComplete(params[0], "used");
            } catch (MalformedURLException ex) {
                e = ex;
                result = null;
            } catch (IOException ex) {
                e = ex;
                result = null;
            } catch (JSONException ex) {
                e = ex;
                result = null;
            }
            // Null with e still null means login itself returned null, which onPostExecute reports
            // as a wrong password.
            return result;
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
        }

        @Override
        public void onPostExecute(final String result) {
            // The task can end after the user has left; returning here avoids touching views or
            // starting the menu from a finishing or destroyed activity.
            if (UnlockActivity.this.isFinishing())
                return;
            if (UnlockActivity.this.isDestroyed())
                return;

            // The exception is checked first, so any failure restores the input with the
            // network-error message, whatever result holds.
            if (e != null) {
                Toast.makeText(UnlockActivity.this,
                        R.string.network_error, Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                unlock.setVisibility(View.VISIBLE);
                return;
            }
            if (result != null) {
                final App app = (App) getApplication();
                // The application field is what onCreate checks to skip this screen, and the
                // preferences entry under key "password" is kept on disk; commit writes it
                // synchronously before the menu opens.
                app.password = result;
                SharedPreferences perferences = getSharedPreferences("password", MODE_PRIVATE);
                perferences.edit().putString("password", result).commit();

                final Intent main = new Intent(UnlockActivity.this, MainMenuActivity.class);
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(main);
                // Finishing removes this screen, so back from the menu does not return to it.
                finish();
            } else {
                Toast.makeText(UnlockActivity.this,
                        R.string.wrong_password, Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                unlock.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closes a stream and only logs an IOException, so cleanup never throws; null is ignored.
     */
    private static void close(final Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ex) {
            Log.w(TAG, ex);
        }
    }
}
