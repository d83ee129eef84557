/*
 * Plays the identify game through its screens: the helpers click the card whose tag's English name
 * matches the asked word, let the game's 400 ms step pause run, and read the ScoreActivity intent
 * the game starts when it ends. The tests check the step and failure counts passed to the score
 * screen, the test and answer rows stored through StatisticsDbAdapter, and the lesson's best score
 * in GameDefinition. They also check which words come back after a wrong pick or the question
 * mark, and fixing mode started from StatDetailActivity. One test checks that a tick left by a
 * collected TimerWidget runs without a crash.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Lesson indices as passed in "lesson_idx": NUMBERS is the lesson whose words are one to four,
     * VERBS the irregular verbs lesson.
     */
    private static final int NUMBERS = 1;
    private static final int VERBS = 2;

    /**
     * Collects the card views row by row from tbl_cards, casting every cell of every row to
     * ImageView.
     */
    private static List<ImageView> cards(GameActivity game) {
        List<ImageView> cards = new ArrayList<>();
        TableLayout table = game.findViewById(R.id.tbl_cards);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                cards.add((ImageView) row.getChildAt(c));
            }
        }
        return cards;
    }

    private static String word(GameActivity game) {
        return ((TextView) game.findViewById(R.id.lbl_word)).getText().toString();
    }

    /** The card whose English name, present or past, is the word asked, or else any other card. */
    private static ImageView card(GameActivity game, boolean right) {
        for (ImageView card : cards(game)) {
            Card shown = (Card) card.getTag();
            // Card names carry a transcription after a space and bracket, so adding " [" keeps a
            // word from matching a longer name that merely starts with it; the past name is
            // checked too so the past-tense game, which asks "went", finds its card.
            boolean asked = shown.name_en.startsWith(word(game) + " [") || shown.name_en_past.startsWith(word(game) + " [");
            // Only clickable cards count, so the helper never returns a card the game has made
            // unclickable.
            if (asked == right && card.isClickable()) {
                return card;
            }
        }
        throw new AssertionError("no such card for " + word(game));
    }

    /** Picks the right card at every step and returns what the game starts at its end. */
    private static Intent playToTheEnd(GameActivity game, List<String> asked) {
        // getNextStartedActivity stays null until the game finishes, so each pass records the
        // asked word, clicks its card and lets 400 ms run until the score intent appears.
        Intent score = null;
        while (score == null) {
            asked.add(word(game));
            card(game, true).performClick();
            Host.pass(400);
            score = shadowOf(game).getNextStartedActivity();
        }
        return score;
    }

    @Test
    public void identifyGameRecordsAnswersAndScores() throws Exception {
        MainMenuActivity menu = Host.startApp();
        GameSelectionActivity selection = Host.launch(GameSelectionActivity.class,
                new Intent(menu, GameSelectionActivity.class).putExtra("lesson_idx", NUMBERS)).get();
        selection.findViewById(R.id.btn_game_identify).performClick();
        // The button animates before starting the game, and 400 ms lets that finish so the started
        // intent is recorded.
        Host.pass(400);
        GameActivity game = Host.follow(selection, GameActivity.class).get();

        // the grid's six cells hold cards
        assertEquals(6, cards(game).size());
        // The first word must be one of the lesson's four, and the transcript label must show a
        // bracketed transcription.
        String first = word(game);
        assertTrue(Arrays.asList("one", "two", "three", "four").contains(first));
        assertTrue(((TextView) game.findViewById(R.id.lbl_transcript)).getText().toString().matches("\\[.+\\]"));

        // a wrong pick is recorded, then the right one moves on and the word is asked again later
        card(game, false).performClick();
        card(game, true).performClick();
        Host.pass(400);
        // The wrong pick and the right one count as a single step for the first word. The game
        // then asks the three others and repeats the missed word, so playToTheEnd sees 4 words.
        // That gives 5 steps and 1 failure, and failure_ratio is (5 - 1) / 5 = 0.8.
        List<String> asked = new ArrayList<>();
        Intent score = playToTheEnd(game, asked);
        assertEquals(4, asked.size());
        assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
        assertEquals(1, score.getIntExtra("failures_count", -1));
        assertEquals(5, score.getIntExtra("total_steps", -1));
        assertEquals(0.8, score.getDoubleExtra("failure_ratio", 0), 1e-9);

        // test_id names the row stored for this run, which holds lesson_id 2 for lesson index 1.
        StatisticsDbAdapter db = new StatisticsDbAdapter(game);
        gv.s2s1.Test test = db.getTest(score.getLongExtra("test_id", 0));
        assertEquals(2, test.lesson_id);
        assertEquals(1, test.nr_failures);
        assertEquals(5, test.steps);
        // One answer row per step; the first is the failed first word, stored with its
        // transcription after the word.
        Cursor answers = db.getAnswers(test.test_id);
        assertEquals(5, answers.getCount());
        answers.moveToFirst();
        assertEquals(1, answers.getInt(answers.getColumnIndex("failed")));
        assertTrue(answers.getString(answers.getColumnIndex("question")).startsWith(first + " ["));
        db.close();

        // Opening the score screen with the game's own intent shows drawable level 2 and the
        // summary for 1 failure in 5 questions.
        ScoreActivity scoreScreen = Host.launch(ScoreActivity.class, score).get();
        assertEquals(2, ((ImageView) scoreScreen.findViewById(R.id.mouse_score)).getDrawable().getLevel());
        assertEquals("MÁŠ 1 CHYBU Z 5 OTÁZEK", ((TextView) scoreScreen.findViewById(R.id.result_text_stat)).getText().toString());

        // the best score shows in the main menu
        assertEquals(2, GameDefinition.getInstance().getLesson(NUMBERS).score);
        Host.startApp();
        assertEquals(2, GameDefinition.getInstance().getLesson(NUMBERS).score);
    }

    /**
     * The timer is made and started in its own method, so no local of the test keeps it reachable
     * once this returns.
     */
    private static WeakReference<TimerWidget> runningTimer() {
        TimerWidget timer = new TimerWidget(RuntimeEnvironment.getApplication());
        timer.setDuration(1000);
        timer.start();
        return new WeakReference<>(timer);
    }

    @Test
    public void aTimerTickAfterItsViewIsGoneIsDropped() throws Exception {
        WeakReference<TimerWidget> timer = runningTimer();
        // Up to 20 rounds of gc and a 10 ms sleep give the collector time to clear the weak
        // reference; the assert fails if it never does.
        for (int i = 0; i < 20 && timer.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(timer.get());
        // the tick still queued for it runs without a crash
        Host.pass(200);
    }

    @Test
    public void questionMarkSaysTheWordAndTheWordIsAskedAgain() throws Exception {
        Host.startApp();
        // Launched directly, without the selection screen, with the component named under the
        // gv.s2sh1 package.
        GameActivity game = Host.launch(GameActivity.class,
                new Intent().setClassName("gv.s2sh1", GameActivity.class.getName()).putExtra("lesson_idx", NUMBERS)).get();
        String first = word(game);
        // The question mark is pressed before any pick; it counts as no failure and puts the first
        // word back into the queue.
        game.findViewById(R.id.speak_questionmark).performClick();
        List<String> asked = new ArrayList<>();
        Intent score = playToTheEnd(game, asked);
        // The four words plus the repeat make 5 asked, with the first word last, yet total_steps
        // is 4, so the repeat brought by the question mark is not scored as a step.
        assertEquals(5, asked.size());
        assertEquals(first, asked.get(4));
        assertEquals(4, score.getIntExtra("total_steps", -1));
        assertEquals(0, score.getIntExtra("failures_count", -1));
    }

    @Test
    public void fixingModeAsksTheFailedQuestionsFirst() throws Exception {
        MainMenuActivity menu = Host.startApp();
        // Three answers stored as one test with only the second marked failed; the returned id is
        // what StatDetailActivity is opened with.
        List<UserAnswer> answers = new ArrayList<>();
        for (String q : new String[] {"one [wʌn]", "two [tuː]", "three [θriː]"}) {
            answers.add(new UserAnswer(q, "jedna", 1000));
        }
        answers.get(1).result = UserAnswer.RESULT_FAILED;
        long testId = new StatisticsDbAdapter(menu).storeTestResults(answers, 2, 1, 3000, false);

        StatDetailActivity detail = Host.launch(StatDetailActivity.class,
                new Intent(menu, StatDetailActivity.class).putExtra("test_id", testId)).get();
        detail.findViewById(R.id.btn_fixing).performClick();
        GameActivity game = Host.follow(detail, GameActivity.class).get();

        List<String> asked = new ArrayList<>();
        Intent score = playToTheEnd(game, asked);
        // Fixing asks the failed "two" first, then the others in stored order, each answered right
        // so nothing repeats.
        assertEquals(Arrays.asList("two", "three", "one"), asked);
        assertTrue(score.getBooleanExtra("fixing_mode", false));
        assertEquals(testId, score.getLongExtra("test_id", 0));

        ScoreActivity scoreScreen = Host.launch(ScoreActivity.class, score).get();
        // A fixing run's score screen hides both the replay and the statistics detail buttons.
        assertEquals(View.GONE, scoreScreen.findViewById(R.id.btn_replay).getVisibility());
        assertEquals(View.GONE, scoreScreen.findViewById(R.id.btn_stat_detail).getVisibility());
    }

    @Test
    public void fixingAPastTenseTestAsksInThePastAndScoresItsOwnLesson() throws Exception {
        MainMenuActivity menu = Host.startApp();
        GameSelectionActivity selection = Host.launch(GameSelectionActivity.class,
                new Intent(menu, GameSelectionActivity.class).putExtra("lesson_idx", VERBS)).get();
        // btn_game_identify2 starts the past-tense game, so the asked words are past forms.
        selection.findViewById(R.id.btn_game_identify2).performClick();
        Host.pass(400);
        GameActivity game = Host.follow(selection, GameActivity.class).get();
        String failed = word(game);
        assertTrue(Arrays.asList("went", "saw", "ate", "took").contains(failed));
        // One wrong pick on the first word, so the stored test has a failed answer for fixing mode
        // to ask.
        card(game, false).performClick();
        card(game, true).performClick();
        Host.pass(400);
        ScoreActivity score = Host.launch(ScoreActivity.class, playToTheEnd(game, new ArrayList<>())).get();
        score.findViewById(R.id.btn_stat_detail).performClick();
        StatDetailActivity detail = Host.follow(score, StatDetailActivity.class).get();
        detail.findViewById(R.id.btn_fixing).performClick();
        GameActivity fixing = Host.follow(detail, GameActivity.class).get();

        // the failed question comes first, in the past tense
        List<String> asked = new ArrayList<>();
        ScoreActivity fixed = Host.launch(ScoreActivity.class, playToTheEnd(fixing, asked)).get();
        assertEquals(failed, asked.get(0));
        // the failed question, asked twice in the test, comes once
        assertEquals(4, asked.size());
        // The fixing score screen names the verbs lesson and raises only its best score to 3,
        // leaving lesson 0 at 0.
        assertEquals("Irregular verbs", ((TextView) fixed.findViewById(R.id.lesson_name)).getText().toString());
        assertEquals(3, GameDefinition.getInstance().getLesson(VERBS).score);
        assertEquals(0, GameDefinition.getInstance().getLesson(0).score);
    }
}
