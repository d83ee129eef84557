/*
 * Opens ScoreActivity with hand-built intents and reads its result: the star count is the level of
 * the mouse_score drawable, and the sentence, time, buttons and uploads are checked for each game
 * type. identifyScore builds the extras that a GameActivity result carries, while pexeso results
 * carry only a turn count. Lesson scores are read back from the GameDefinition singleton, and
 * uploads from ResultsServer.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ResultsServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {

    private static Intent identifyScore(Context context, int lessonIdx, double ratio, int failures, int steps) {
        // game_type carries the Class of the game that replay starts, and total_time of 12500 ms
        // is shown as "00:12", with the half second dropped.
        return new Intent(context, ScoreActivity.class)
                .putExtra("game_type", GameActivity.class)
                .putExtra("lesson_idx", lessonIdx)
                .putExtra("test_id", 7L)
                .putExtra("failure_ratio", ratio)
                .putExtra("failures_count", failures)
                .putExtra("total_steps", steps)
                .putExtra("total_time", 12500);
    }

    private static ScoreActivity show(Intent intent) {
        return Host.launch(ScoreActivity.class, intent).get();
    }

    private static int stars(ScoreActivity score) {
        return ((ImageView) score.findViewById(R.id.mouse_score)).getDrawable().getLevel();
    }

    private static String sentence(ScoreActivity score) {
        return ((TextView) score.findViewById(R.id.result_text_stat)).getText().toString();
    }

    @Test
    public void identifyStarsFollowTheRatioAndTheSentenceItsCount() throws Exception {
        MainMenuActivity menu = Host.startApp();
        ScoreActivity score = show(identifyScore(menu, 0, 1.0, 0, 10));
        // A ratio of 1.0 with no failures gives three stars, and the lesson's score becomes 3.
        assertEquals(3, stars(score));
        assertEquals("MÁŠ 0 CHYB Z 10 OTÁZEK", sentence(score));
        assertEquals("CELKOVÝ ČAS 00:12", ((TextView) score.findViewById(R.id.result_text_time)).getText().toString());
        assertEquals(3, GameDefinition.getInstance().getLesson(0).score);

        // A ratio of 10 / 13 ≈ 0.77 gives two stars; the word after the count is different for 3
        // than the word used for 0 and 5.
        score = show(identifyScore(menu, 0, 10 / 13.0, 3, 10));
        assertEquals(2, stars(score));
        assertEquals("MÁŠ 3 CHYBY Z 10 OTÁZEK", sentence(score));
        // a worse result keeps the best score
        assertEquals(3, GameDefinition.getInstance().getLesson(0).score);

        // more steps than twice the cards
        score = show(identifyScore(menu, 1, 0.4, 5, 10));
        assertEquals(1, stars(score));
        assertEquals("MÁŠ 5 CHYB Z 10 OTÁZEK", sentence(score));
        assertEquals(1, GameDefinition.getInstance().getLesson(1).score);
    }

    @Test
    public void pexesoStarsFollowTheTurns() throws Exception {
        MainMenuActivity menu = Host.startApp();
        // Each pair holds turns and the expected stars: up to 20 turns earns 3, 21 to 28 earns 2,
        // and 29 earns 1.
        int[][] turnsToStars = {{20, 3}, {21, 2}, {28, 2}, {29, 1}};
        for (int[] t : turnsToStars) {
            ScoreActivity score = show(new Intent(menu, ScoreActivity.class)
                    .putExtra("game_type", PexesoActivity.class).putExtra("lesson_idx", 0).putExtra("nr_turns", t[0]));
            assertEquals("turns " + t[0], t[1], stars(score));
            // Pexeso results show no failure sentence and no detail button.
            assertEquals(View.GONE, score.findViewById(R.id.result_text_stat).getVisibility());
            assertEquals(View.GONE, score.findViewById(R.id.btn_stat_detail).getVisibility());
            // no later lesson has the ten cards of a pexeso
            assertEquals(View.GONE, score.findViewById(R.id.btn_next_level).getVisibility());
        }
    }

    @Test
    public void buttonsReplayGoOnToTheNextLessonAndOpenTheTest() throws Exception {
        MainMenuActivity menu = Host.startApp();
        ScoreActivity score = show(identifyScore(menu, 2, 1.0, 0, 4));

        // The next-level button opens the listing for lesson 3, one past the lesson just scored.
        score.findViewById(R.id.btn_next_level).performClick();
        Intent next = shadowOf(score).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("lesson_idx", -1));

        score.findViewById(R.id.btn_replay).performClick();
        Intent replay = shadowOf(score).getNextStartedActivity();
        // Replay starts the class passed as game_type, on the same lesson.
        assertEquals(GameActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(2, replay.getIntExtra("lesson_idx", -1));

        score.findViewById(R.id.btn_stat_detail).performClick();
        Intent detail = shadowOf(score).getNextStartedActivity();
        assertEquals(StatDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7L, detail.getLongExtra("test_id", 0));
        // Opening the detail also saves the test id under "mTestId" in the preferences file named
        // "2".
        assertEquals(7L, menu.getSharedPreferences("2", 0).getLong("mTestId", 0));

        // the last unlocked lesson has no next one
        assertEquals(View.GONE, show(identifyScore(menu, 6, 1.0, 0, 4)).findViewById(R.id.btn_next_level).getVisibility());
    }

    @Test
    public void resultIsSentToTheResultsServerOnlyWithAPassword() throws Exception {
        MainMenuActivity menu = Host.startApp();
        int before = ResultsServer.uploads().size();
        // With no password, no upload is made; the 300 ms pause gives any upload time to arrive
        // before the count is compared.
        show(identifyScore(menu, 1, 0.8, 1, 5));
        Thread.sleep(300);
        assertEquals(before, ResultsServer.uploads().size());

        ((App) menu.getApplication()).password = "A1B2";
        show(identifyScore(menu, 1, 0.8, 1, 5));
        // Waits for exactly one more upload than there were before.
        Host.waitFor(() -> ResultsServer.uploads().size() == before + 1);
        List<Map<String, String>> uploads = ResultsServer.uploads();
        Map<String, String> upload = uploads.get(uploads.size() - 1);
        assertEquals("/online/send_idea_W1.php", upload.get("path"));
        assertEquals("A1B2", upload.get("user"));
        // The results text joins failures, steps and time: "1 Errors From 5 in 00:12".
        assertEquals("1 Errors From 5 in 00:12", upload.get("results"));
        assertEquals("Numbers", upload.get("type"));
        // Only path, user, results and type are recorded for the upload.
        assertTrue(upload.size() == 4);
    }
}
