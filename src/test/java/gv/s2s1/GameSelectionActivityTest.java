/*
 * Opens GameSelectionActivity for each lesson and checks which game buttons it shows. It also
 * checks which activity and extras each button starts after its 400 ms animation, and that back
 * returns to the main menu. The last test covers the last-results button: it opens the test id
 * stored in the lesson's SharedPreferences, named by the lesson index. Without a stored test it
 * offers the "speecherrors" count by mail, which it sends only once a password is stored.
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

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameSelectionActivityTest {
    /**
     * Lesson indices as passed in "lesson_idx", in the order the app's lessons are loaded.
     */
    private static final int COLOURS = 0;
    private static final int NUMBERS = 1;
    private static final int VERBS = 2;

    private static GameSelectionActivity open(Context context, int lessonIdx) {
        Intent intent = new Intent(context, GameSelectionActivity.class).putExtra("lesson_idx", lessonIdx);
        return Host.launch(GameSelectionActivity.class, intent).get();
    }

    /** Clicks the button, lets its animation run and returns what the screen starts. */
    private static Intent click(GameSelectionActivity selection, int button) {
        selection.findViewById(button).performClick();
        // The button animates before starting anything, and 400 ms lets that animation finish so
        // the started intent is recorded.
        Host.pass(400);
        return shadowOf(selection).getNextStartedActivity();
    }

    private static boolean shown(GameSelectionActivity selection, int button) {
        return selection.findViewById(button).getVisibility() == View.VISIBLE;
    }

    @Test
    public void hidesTheGamesThatALessonDoesNotEnable() throws Exception {
        MainMenuActivity menu = Host.startApp();
        int[] buttons = {R.id.btn_game_listing, R.id.btn_game_pronounce, R.id.btn_game_identify,
                R.id.btn_game_identify2, R.id.btn_game_pexeso, R.id.btn_game_pexeso2};
        boolean[][] expected = {
                {true, true, true, false, true, true},     // colours: 10 cards, games 55
                {true, true, true, false, false, false},   // numbers: 4 cards, default games
                {true, true, true, true, false, false},    // irregular verbs: games 15
        };
        // Rows follow the lesson index and columns the buttons array, so a failing assert names
        // both.
        for (int lesson = 0; lesson < expected.length; lesson++) {
            GameSelectionActivity selection = open(menu, lesson);
            for (int b = 0; b < buttons.length; b++) {
                assertEquals("lesson " + lesson + " button " + b, expected[lesson][b], shown(selection, buttons[b]));
            }
        }
        // With pronunciationMode set to 0, colours loses the pronounce button it showed above; it
        // is set only after the loop, so the rows still saw the loaded value.
        GameDefinition.getInstance().pronunciationMode = 0;
        assertFalse(shown(open(menu, COLOURS), R.id.btn_game_pronounce));
    }

    @Test
    public void eachButtonStartsItsGameForTheLesson() throws Exception {
        MainMenuActivity menu = Host.startApp();

        Intent identify = click(open(menu, COLOURS), R.id.btn_game_identify);
        assertEquals(GameActivity.class.getName(), identify.getComponent().getClassName());
        assertEquals(COLOURS, identify.getIntExtra("lesson_idx", -1));
        assertFalse(identify.getBooleanExtra("USE_PAST_TENSE", false));

        // Past tense comes from which identify button was pressed, not from the lesson.
        Intent past = click(open(menu, VERBS), R.id.btn_game_identify2);
        assertEquals(GameActivity.class.getName(), past.getComponent().getClassName());
        assertTrue(past.getBooleanExtra("USE_PAST_TENSE", false));

        Intent listing = click(open(menu, NUMBERS), R.id.btn_game_listing);
        assertEquals(ListingActivity.class.getName(), listing.getComponent().getClassName());
        assertEquals(NUMBERS, listing.getIntExtra("lesson_idx", -1));
        assertFalse(listing.getBooleanExtra("PRONOUNCE", false));

        // The listing button of the verbs lesson starts ListingVerbsActivity instead of
        // ListingActivity.
        Intent verbs = click(open(menu, VERBS), R.id.btn_game_listing);
        assertEquals(ListingVerbsActivity.class.getName(), verbs.getComponent().getClassName());

        // Pronounce starts the same ListingActivity as listing, told apart only by PRONOUNCE set
        // to true.
        Intent pronounce = click(open(menu, COLOURS), R.id.btn_game_pronounce);
        assertEquals(ListingActivity.class.getName(), pronounce.getComponent().getClassName());
        assertTrue(pronounce.getBooleanExtra("PRONOUNCE", false));

        Intent web = click(open(menu, COLOURS), R.id.btn_game_pexeso);
        assertEquals(WebResultsActivity.class.getName(), web.getComponent().getClassName());

        // once a game has started, the screen's buttons work again for the user's return
        GameSelectionActivity again = open(menu, NUMBERS);
        // After one click has started a game, a second click on the same screen still starts an
        // activity, so the buttons are not left disabled.
        click(again, R.id.btn_game_identify);
        assertEquals(ListingActivity.class.getName(), click(again, R.id.btn_game_listing).getComponent().getClassName());

        GameSelectionActivity selection = open(menu, COLOURS);
        // Back starts the main menu with CLEAR_TOP set.
        selection.onBackPressed();
        Intent back = shadowOf(selection).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void lastResultsOpenTheLastTestAndOfferTheSpeechErrors() throws Exception {
        MainMenuActivity menu = Host.startApp();

        // no test yet: the detail screen is asked for test 0 and a toast tells there is none
        GameSelectionActivity selection = open(menu, COLOURS);
        // With no test stored, the button still starts the detail screen, with test id 0, and
        // shows the toast.
        Intent detail = click(selection, R.id.btn_game_pexeso2);
        assertEquals(StatDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(0L, detail.getLongExtra("test_id", -1));
        assertEquals("No Previous Results", ShadowToast.getTextOfLatestToast());
        // That detail intent is the only one started.
        assertNull(shadowOf(selection).getNextStartedActivity());

        // the last test of the lesson, as the score screen stores it
        long testId = new StatisticsDbAdapter(menu).storeTestResults(new ArrayList<UserAnswer>(), 1, 0, 0, true);
        menu.getSharedPreferences(String.valueOf(COLOURS), 0).edit()
                .putLong("mTestId", testId).putBoolean("mUsePastTense", true).commit();
        detail = click(open(menu, COLOURS), R.id.btn_game_pexeso2);
        assertEquals(testId, detail.getLongExtra("test_id", -1));
        assertTrue(detail.getBooleanExtra("USE_PAST_TENSE", false));

        // speech errors of a lesson without a test are offered by mail
        menu.getSharedPreferences(String.valueOf(COLOURS), 0).edit().clear().commit();
        // The lesson's preferences are cleared so no test id is left, and the speech error count,
        // keyed by the lesson's name "Colours", is offered in a dialog with the count in its
        // title.
        menu.getSharedPreferences("speecherrors", 0).edit().putInt("Colours", 3).commit();
        selection = open(menu, COLOURS);
        click(selection, R.id.btn_game_pexeso2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("3 Errors In Speech", shadowOf(dialog).getTitle().toString());
        // Without a stored password the positive button only shows a toast and the dialog stays
        // usable, so the same button is clicked again after a password is written to the private
        // "password" store.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Enter Password First", ShadowToast.getTextOfLatestToast());

        menu.getSharedPreferences("password", 0).edit().putString("password", "A1B2").commit();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The mail is an ACTION_SEND of type message/rfc822 whose text carries the error count.
        Intent mail = shadowOf(selection).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(Arrays.asList("results@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Speech 3 Errors", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
