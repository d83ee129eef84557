/*
 * Stores test results through StatisticsDbAdapter, opens StatDetailActivity on the returned id,
 * and checks its header and the one row shown per answer. One text() overload reads from the
 * activity's decor view and the other from a single row view. A second stored test without
 * failures checks that the fixing button is hidden.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatDetailActivityTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(StatDetailActivity detail, int id) {
        return text(detail.getWindow().getDecorView(), id);
    }

    @Test
    public void showsTheTestAndOneRowPerAnswer() throws Exception {
        MainMenuActivity menu = Host.startApp();
        // The third argument is the answer time in ms; 31000 ms is over the 30 s cut-off.
        UserAnswer slow = new UserAnswer("red [red]", "červená", 31000);
        UserAnswer wrong = new UserAnswer("blue [bluː]", "zelená", 4200);
        wrong.result = UserAnswer.RESULT_FAILED;
        // After the answers come lesson id 1, one failure, 35200 ms in total and past tense; the
        // returned row id is what opens the detail.
        long testId = new StatisticsDbAdapter(menu).storeTestResults(Arrays.asList(slow, wrong), 1, 1, 35200, true);
        menu.getSharedPreferences("speecherrors", 0).edit().putInt("Colours", 4).commit();

        StatDetailActivity detail = Host.launch(StatDetailActivity.class,
                new Intent(menu, StatDetailActivity.class).putExtra("test_id", testId)).get();
        assertEquals("Colours (past tense)", text(detail, R.id.lbl_lesson_name));
        assertTrue(text(detail, R.id.lbl_date).matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // The failure line gets a second line with the speech error count stored for "Colours".
        assertEquals("1 of 2\n4 (Errors in Speech)", text(detail, R.id.lbl_nr_failures));
        // 35200 ms is shown as "00:35".
        assertEquals("00:35", text(detail, R.id.lbl_duration));

        LinearLayout rows = detail.findViewById(R.id.list);
        assertEquals(2, rows.getChildCount());
        View first = rows.getChildAt(0);
        // The question is cut before its "[", which leaves the trailing space.
        assertEquals("red ", text(first, R.id.lbl_question));
        assertEquals(Color.WHITE, ((TextView) first.findViewById(R.id.lbl_question)).getCurrentTextColor());
        assertEquals("> 30 s", text(first, R.id.lbl_millis));
        View second = rows.getChildAt(1);
        int error = detail.getResources().getColor(R.color.error_color);
        assertEquals(error, ((TextView) second.findViewById(R.id.lbl_question)).getCurrentTextColor());
        // String.format uses the default locale, so the expected text follows that locale's
        // decimal separator.
        assertEquals(String.format("%.1f s", 4.2f), text(second, R.id.lbl_millis));
        ImageView bar = second.findViewById(R.id.img_bar);
        assertEquals(R.drawable.fg_answer_wrong, shadowOf(bar.getDrawable()).getCreatedFromResId());
        // The bar's level is the answer time in ms, 4200 here.
        assertEquals(4200, bar.getDrawable().getLevel());

        detail.findViewById(R.id.btn_fixing).performClick();
        Intent fixing = shadowOf(detail).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), fixing.getComponent().getClassName());
        assertEquals(testId, fixing.getLongExtra("test_id", 0));
        assertEquals(1, fixing.getIntExtra("lesson_id", 0));
        // The fixing button replays this test's lesson in past tense and passes the test id.
        assertTrue(fixing.getBooleanExtra("USE_PAST_TENSE", false));

        // a test without failures offers no fixing
        long clean = new StatisticsDbAdapter(menu).storeTestResults(Arrays.asList(slow), 2, 0, 1000, false);
        detail = Host.launch(StatDetailActivity.class, new Intent(menu, StatDetailActivity.class).putExtra("test_id", clean)).get();
        // Lesson 2 is "Numbers"; with no speech count stored for it, the failure line has only one
        // line.
        assertEquals("Numbers", text(detail, R.id.lbl_lesson_name));
        assertEquals("0 of 1", text(detail, R.id.lbl_nr_failures));
        assertEquals(View.GONE, detail.findViewById(R.id.btn_fixing).getVisibility());
    }
}
