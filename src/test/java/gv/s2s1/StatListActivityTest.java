/*
 * Stores tests through StatisticsDbAdapter and opens StatListActivity the way the app does, from a
 * detail screen's list button. The first test checks which tests are listed, their order and row
 * fields, and the intents started by a row click and by the fixing button. The second test checks
 * the Results dialog the list shows: mailing needs a password in preferences, and the mail body
 * holds each shown row once.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatListActivityTest {

    /**
     * Stores three answers to the same question, with the first failures of them marked failed and
     * 3000 ms in total, and returns the new test's id.
     */
    static long store(Context context, int lessonId, int failures, boolean past) {
        List<UserAnswer> answers = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            UserAnswer answer = new UserAnswer("red [red]", "červená", 1000);
            answer.result = i < failures ? UserAnswer.RESULT_FAILED : UserAnswer.RESULT_OK;
            answers.add(answer);
        }
        return new StatisticsDbAdapter(context).storeTestResults(answers, lessonId, failures, 3000, past);
    }

    /** Opens the list the way the app does, from a test's detail screen. */
    private static StatListActivity openList(Context context, long testId) {
        StatDetailActivity detail = Host.launch(StatDetailActivity.class,
                new Intent(context, StatDetailActivity.class).putExtra("test_id", testId)).get();
        detail.findViewById(R.id.btn_stat_list).performClick();
        return Host.follow(detail, StatListActivity.class).get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTestsOfAvailableLessonsNewestFirstAndOpensThem() throws Exception {
        MainMenuActivity menu = Host.startApp();
        long colours = store(menu, 1, 2, true);
        // Lesson 99 is not one of the app's lessons, so its test must stay out of the list.
        store(menu, 99, 1, false);
        long numbers = store(menu, 2, 0, false);
        StatListActivity list = openList(menu, colours);
        ListView listView = list.findViewById(R.id.list);

        // There are two rows, because the lesson-99 test is left out.
        assertEquals(2, listView.getAdapter().getCount());
        View newest = listView.getAdapter().getView(0, null, listView);
        // Rows are newest first, so the Numbers test, stored last, is row 0.
        assertEquals("Numbers", text(newest, R.id.lbl_lesson_name));
        assertEquals("0", text(newest, R.id.lbl_nr_failures));
        // Zero failures are shown in white, and such a row gets no fixing button.
        assertEquals(Color.WHITE, ((TextView) newest.findViewById(R.id.lbl_nr_failures)).getCurrentTextColor());
        assertEquals(View.GONE, newest.findViewById(R.id.btn_fixing).getVisibility());

        View older = listView.getAdapter().getView(1, null, listView);
        // The list shows "Colours" without the past-tense mark that the detail screen adds.
        assertEquals("Colours", text(older, R.id.lbl_lesson_name));
        assertEquals("2", text(older, R.id.lbl_nr_failures));
        assertEquals(list.getResources().getColor(R.color.error_color_simple),
                ((TextView) older.findViewById(R.id.lbl_nr_failures)).getCurrentTextColor());
        // The steps are shown as "/3" after the failure count, and 3000 ms is shown as "00:03".
        assertEquals("/3", text(older, R.id.lbl_steps));
        assertEquals("00:03", text(older, R.id.lbl_duration));

        // A row click opens the detail screen for that row's test id.
        listView.performItemClick(newest, 0, listView.getAdapter().getItemId(0));
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(StatDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(numbers, detail.getLongExtra("test_id", 0));

        older.findViewById(R.id.btn_fixing).performClick();
        Intent fixing = shadowOf(list).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), fixing.getComponent().getClassName());
        // The row's fixing button starts GameActivity in fixing mode for the Colours test, lesson
        // 1, in past tense.
        assertTrue(fixing.getBooleanExtra("fixing_mode", false));
        assertEquals(colours, fixing.getLongExtra("test_id", 0));
        assertEquals(1, fixing.getIntExtra("lesson_id", 0));
        assertTrue(fixing.getBooleanExtra("USE_PAST_TENSE", false));
    }

    @Test
    public void resultsDialogMailsTheShownRowsOnceAPasswordIsStored() throws Exception {
        MainMenuActivity menu = Host.startApp();
        store(menu, 2, 0, false);
        long colours = store(menu, 1, 2, false);
        // Four speech errors stored for Colours appear in the mail as a "Speech 4 Errors" line.
        menu.getSharedPreferences("speecherrors", 0).edit().putInt("Colours", 4).commit();
        StatListActivity list = openList(menu, colours);
        // a row bound again, as scrolling does
        ListView listView = list.findViewById(R.id.list);
        // Binding row 0 a second time must not add it to the mail twice.
        listView.getAdapter().getView(0, null, listView);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Results", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // No password is stored yet, so mailing is refused with a toast.
        assertEquals("Enter Password First", ShadowToast.getTextOfLatestToast());

        // The password is read from preferences at the moment of the click, so the same dialog now
        // sends the mail.
        menu.getSharedPreferences("password", 0).edit().putString("password", "A1B2").commit();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent mail = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Colours, stored later, comes first; its block has the speech line followed by the date.
        assertTrue(body, body.contains("Lesson Colours\nErrors 2\nTime 00:03\nSpeech 4 Errors\nDate "));
        // every row once
        assertEquals(body, 2, body.split("Lesson ").length - 1);
        // The Numbers block has no speech count and ends at its Time line.
        assertTrue(body, body.endsWith("Lesson Numbers\nErrors 0\nTime 00:03\n"));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The negative button closes the dialog.
        assertFalse(dialog.isShowing());
    }
}
