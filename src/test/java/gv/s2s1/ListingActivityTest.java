/*
 * Drives ListingActivity, reached through GameSelectionActivity, over the numbers lesson. With the
 * next arrow, each of the four cards must show once with its Czech and English text before the
 * screen returns to the game selection for the same lesson. With arrows and swipes on the card
 * view, it must move both ways and wrap from the first card to the last.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListingActivityTest {
    private static final int NUMBERS = 1;

    /** Opens the listing from the game selection; the user has let the app use the microphone. */
    static ListingActivity openListing(MainMenuActivity menu, int lessonIdx, int button) {
        // Granting RECORD_AUDIO on the application's shadow before the screen starts stands in for
        // the user's consent.
        shadowOf(menu.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        GameSelectionActivity selection = Host.launch(GameSelectionActivity.class,
                new Intent(menu, GameSelectionActivity.class).putExtra("lesson_idx", lessonIdx)).get();
        selection.findViewById(button).performClick();
        Host.pass(400);
        return Host.follow(selection, ListingActivity.class).get();
    }

    static String text(ListingActivity listing, int id) {
        return ((TextView) listing.findViewById(id)).getText().toString();
    }

    /** A quick horizontal swipe over the view, to the left when dx is negative. */
    static void fling(View view, float dx) {
        // Down, move and up events 10 ms apart at y 10, ending dx pixels from the middle; 200 px
        // in 20 ms is what these tests use as a fling.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 10, 0));
    }

    @Test
    public void listeningShowsEachCardOnceThenReturnsToGameSelection() throws Exception {
        MainMenuActivity menu = Host.startApp();
        ListingActivity listing = openListing(menu, NUMBERS, R.id.btn_game_listing);
        assertEquals("Numbers", text(listing, R.id.lesson_name));
        // Opened from the listing button, without PRONOUNCE, so the record button stays invisible.
        assertEquals(View.INVISIBLE, listing.findViewById(R.id.button_record).getVisibility());

        Set<String> shown = new HashSet<>();
        // Four presses of next: three move through the cards and the fourth, from the last card,
        // ends the listing, so a set of four distinct pairs shows that no card came twice.
        for (int i = 0; i < 4; i++) {
            shown.add(text(listing, R.id.text1) + " = " + text(listing, R.id.text2));
            listing.findViewById(R.id.bigarrow_next).performClick();
            Host.pass(300);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("jedna = one [wʌn]", "dvě = two [tuː]",
                "tři = three [θriː]", "čtyři = four [fɔː]")), shown);
        // Leaving the listing starts the game selection again for the same lesson index.
        Intent back = shadowOf(listing).getNextStartedActivity();
        assertEquals(GameSelectionActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(NUMBERS, back.getIntExtra("lesson_idx", -1));
    }

    @Test
    public void arrowsAndFlingsMoveBetweenCards() throws Exception {
        MainMenuActivity menu = Host.startApp();
        ListingActivity listing = openListing(menu, NUMBERS, R.id.btn_game_listing);
        String first = text(listing, R.id.text2);

        // A leftward swipe of 200 px shows the next card, and a rightward one goes back to the
        // first.
        fling(listing.findViewById(R.id.card), -200);
        Host.pass(300);
        String second = text(listing, R.id.text2);
        assertNotEquals(first, second);

        fling(listing.findViewById(R.id.card), 200);
        Host.pass(300);
        assertEquals(first, text(listing, R.id.text2));

        // back from the first card wraps to the last, and on from the last one ends the listening
        listing.findViewById(R.id.bigarrow_prev).performClick();
        Host.pass(300);
        // Prev from the first card wraps to the last without leaving the screen, which is why next
        // right after it ends the listing.
        assertNull(shadowOf(listing).getNextStartedActivity());
        listing.findViewById(R.id.bigarrow_next).performClick();
        Host.pass(300);
        assertEquals(GameSelectionActivity.class.getName(), shadowOf(listing).getNextStartedActivity().getComponent().getClassName());
    }
}
