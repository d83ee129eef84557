/*
 * Drives the lesson menu through Robolectric: each test starts the app with Host.startApp, reads
 * lesson cells straight from the grid's adapter, and checks what the menu starts by reading the
 * intents the activity's shadow recorded. The helpers rebuild a cell with getView(position, null,
 * grid), so they see what the adapter binds now and not a recycled view. The tests cover lock
 * state, the password dialog and its three buttons against StandInServer, the help link, and two
 * ways lessons get unlocked: a password saved in preferences and a saved flag.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /**
     * Reports a cell's status icon by its resource entry name, such as "status_0star" or
     * "status_locked", using the resource id Robolectric remembers for the drawable.
     */
    private static String status(GridView grid, int position) {
        View item = grid.getAdapter().getView(position, null, grid);
        int icon = shadowOf(((ImageView) item.findViewById(R.id.lesson_status)).getDrawable()).getCreatedFromResId();
        return grid.getResources().getResourceEntryName(icon);
    }

    private static String name(GridView grid, int position) {
        View item = grid.getAdapter().getView(position, null, grid);
        return ((TextView) item.findViewById(R.id.lesson_name)).getText().toString();
    }

    private static void tap(GridView grid, int position) {
        // Clicks through the grid's own item-click path, so the menu's item listener runs as it
        // would on a real tap.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
    }

    @Test
    public void showsEveryLessonLockedFromTheEighthAndOpensAnUnlockedOne() throws Exception {
        MainMenuActivity menu = Host.startApp();
        GridView grid = menu.findViewById(R.id.grid_lessons);

        // Level 10000 is the top of a drawable's level range, so the loading indicator must be
        // full by the time the grid is shown.
        assertEquals(10000, ((ImageView) menu.findViewById(R.id.loading_progress)).getDrawable().getLevel());
        assertEquals(grid, ((ViewSwitcher) menu.findViewById(R.id.splash_switcher)).getCurrentView());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.header).getVisibility());
        assertEquals(9, grid.getCount());
        assertEquals("BARVY", name(grid, 0));
        assertEquals("NEPRAVIDELNÁ SLOVESA", name(grid, 2));
        for (int i = 0; i < 9; i++) {
            // Cells 0 to 6 show an empty star rating and cells 7 and 8 show a lock; the position
            // goes into the failure message.
            assertEquals("lesson " + i, i < 7 ? "status_0star" : "status_locked", status(grid, i));
        }

        tap(grid, 1);
        // The tap alone starts nothing, and the game selection screen appears only after
        // Host.pass(400), so the menu opens a lesson after a delay.
        assertNull(shadowOf(menu).getNextStartedActivity());
        Host.pass(400);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameSelectionActivity.class.getName(), next.getComponent().getClassName());
        // The chosen position travels as LESSON_IDX; the default of -1 makes a missing extra fail
        // the check.
        assertEquals(1, next.getIntExtra(MainMenuActivity.LESSON_IDX, -1));
    }

    @Test
    public void lockedLessonAsksForAPasswordThatTheLicenceServerRefuses() throws Exception {
        MainMenuActivity menu = Host.startApp();
        GridView grid = menu.findViewById(R.id.grid_lessons);

        tap(grid, 7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        Host.pass(400);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("status_locked", status(grid, 7));
        // TextUtils.isEmpty accepts both null and "", so this check holds whichever of the two the
        // app keeps when there is no password.
        assertTrue(android.text.TextUtils.isEmpty(((App) menu.getApplication()).password));

        // the network is down: the toast tells the exception
        StandInServer.stop();
        // Here the dialog is confirmed with an empty field, and the finally block starts the
        // server again even if the wait fails.
        try {
            tap(grid, 8);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("java.net."));
        } finally {
            StandInServer.start();
        }

        tap(grid, 7);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button does not unlock the lesson; it opens the site's front page in a
        // browser chooser.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://learnapp.example/", view.getDataString());

        tap(grid, 7);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog, which must no longer be showing after
        // Host.idle.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }


    @Test
    public void howToUseOpensABrowserChooser() throws Exception {
        MainMenuActivity menu = Host.startApp();
        // The help button opens a chooser around an ACTION_VIEW intent for the usage page, and the
        // space in the page name arrives encoded as %20.
        menu.findViewById(R.id.how_to_use).performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://learnapp.example/How%20to%20Use.html", view.getDataString());
    }

    @Test
    public void storedPasswordOpensLockedLessonsAndTheTitleOpensWebResults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, and App.onCreate runs again after the write so the
        // application's start-up sees the saved password before the menu starts.
        context.getSharedPreferences("password", Context.MODE_PRIVATE).edit().putString("password", "A1B2").commit();
        ((App) context).onCreate();
        MainMenuActivity menu = Host.startApp();
        GridView grid = menu.findViewById(R.id.grid_lessons);
        // With the password saved, lesson 8, which is locked in the first test, shows an empty
        // star rating.
        assertEquals("status_0star", status(grid, 8));

        tap(grid, 8);
        Host.pass(400);
        assertEquals(8, shadowOf(menu).getNextStartedActivity().getIntExtra(MainMenuActivity.LESSON_IDX, -1));

        Button title = (Button) menu.getActionBar().getCustomView();
        // The action bar title is a button that shows "ID: " followed by the stored password.
        assertEquals("ID: A1B2", title.getText().toString());
        title.performClick();
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebResultsActivity.class.getName(), web.getComponent().getClassName());
        // Clicking the title opens the web results screen with the password as ACTIVATION_ID.
        assertEquals("A1B2", web.getStringExtra(WebResultsActivity.ACTIVATION_ID));
    }

    @Test
    public void savedUnlockFlagUnlocksEveryLesson() throws Exception {
        // The menu's own preferences file, named after MainMenuActivity, holds the "soundsEnabled"
        // boolean; when it is set true before start-up, lessons 7 and 8 are unlocked.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainMenuActivity.class.getName(), Context.MODE_PRIVATE)
                .edit().putBoolean("soundsEnabled", true).commit();
        GridView grid = Host.startApp().findViewById(R.id.grid_lessons);
        assertEquals("status_0star", status(grid, 7));
        // The lock state is checked on the GameDefinition singleton as well as on the drawn cell.
        assertFalse(GameDefinition.getInstance().getLesson(8).locked);
    }
}
