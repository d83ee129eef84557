/*
 * Opens ListingVerbsActivity for the irregular verbs lesson through its game selection buttons.
 * The first test checks the three English and two Czech forms of the first verb, the swapper
 * between words and example sentences, and the arrows wrapping through go, take and see. The
 * second checks, in pronounce mode, that the record button's bottom icon moves from playing the
 * original to playing the recording and back to record. It also checks that one 5 second recording
 * is played and that pausing mid-recording resets the button.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListingVerbsActivityTest {
    private static final int VERBS = 2;

    private static ListingVerbsActivity open(MainMenuActivity menu, int button) {
        GameSelectionActivity selection = Host.launch(GameSelectionActivity.class,
                new Intent(menu, GameSelectionActivity.class).putExtra("lesson_idx", VERBS)).get();
        selection.findViewById(button).performClick();
        Host.pass(400);
        return Host.follow(selection, ListingVerbsActivity.class).get();
    }

    private static String text(ListingVerbsActivity verbs, int id) {
        return ((TextView) verbs.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheThreeFormsTheirExamplesAndWrapsAround() throws Exception {
        MainMenuActivity menu = Host.startApp();
        ListingVerbsActivity verbs = open(menu, R.id.btn_game_listing);
        // Plain listing hides the record button altogether.
        assertEquals(View.GONE, verbs.findViewById(R.id.button_record).getVisibility());
        assertEquals("go [ɡəʊ]", text(verbs, R.id.text_en_simple));
        assertEquals("went [went]", text(verbs, R.id.text_en_past));
        assertEquals("gone [ɡɒn]", text(verbs, R.id.text_en_participle));
        assertEquals("jít", text(verbs, R.id.text_cs_simple));
        assertEquals("šel", text(verbs, R.id.text_cs_past));

        Button swapper = verbs.findViewById(R.id.button_swapper);
        ViewSwitcher switcher = verbs.findViewById(R.id.switcher_words_examples);
        // The swapper flips the switcher to the examples and its label to 2/2, then back to 1/2;
        // 300 ms lets the switch animation end.
        swapper.performClick();
        assertEquals("2/2", swapper.getText().toString());
        assertEquals(verbs.findViewById(R.id.examples), switcher.getCurrentView());
        assertEquals("I went home.", text(verbs, R.id.example_past));
        swapper.performClick();
        assertEquals("1/2", swapper.getText().toString());
        Host.pass(300);

        // the Czech participle follows the card, as the other forms do
        GameDefinition.getInstance().getLesson(VERBS).getCard(1).name_cs_participle = "viděn";
        // The participle of card 1 was changed in GameDefinition before the screen moves there, so
        // the later check shows the screen reads it from the card each time; prev from go wraps to
        // take, the last card.
        verbs.findViewById(R.id.bigarrow_prev).performClick();
        Host.pass(300);
        assertEquals("take [teɪk]", text(verbs, R.id.text_en_simple));
        verbs.findViewById(R.id.bigarrow_next).performClick();
        Host.pass(300);
        assertEquals("go [ɡəʊ]", text(verbs, R.id.text_en_simple));
        // Two nexts from take pass go and land on see, card 1, whose example and edited participle
        // must show.
        verbs.findViewById(R.id.bigarrow_next).performClick();
        Host.pass(300);
        assertEquals("see [siː]", text(verbs, R.id.text_en_simple));
        assertEquals("I saw a cat.", text(verbs, R.id.example_past));
        assertEquals("viděn", text(verbs, R.id.text_cs_participle));
    }

    @Test
    public void recordButtonRecordsAndPlaysBack() throws Exception {
        MainMenuActivity menu = Host.startApp();
        // Pronounce mode shows the record button and hides the row holding the swapper.
        ListingVerbsActivity verbs = open(menu, R.id.btn_game_pronounce);
        Button record = verbs.findViewById(R.id.button_record);
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(View.GONE, ((View) verbs.findViewById(R.id.button_swapper).getParent()).getVisibility());
        // SpeakerShadow.played may already hold playbacks, so its size now is the base for the
        // count below.
        int before = SpeakerShadow.played.size();

        record.performClick();
        Host.waitFor(() -> icon(record) == R.drawable.microphone_play_orig);
        // the three forms are said, then the recording is played back
        Host.pass(1000);
        Host.waitFor(() -> icon(record) == R.drawable.microphone_play_recorded);
        Host.waitFor(() -> icon(record) == R.drawable.microphone_record_red);
        assertEquals(before + 1, SpeakerShadow.played.size());
        // Exactly one playback, 5 seconds at 44100 samples a second, or 220500 samples.
        assertEquals(44100 * 5, SpeakerShadow.played.get(before).length);

        // a recording cut short by leaving the screen frees the button on return
        record.performClick();
        Host.waitFor(() -> icon(record) == R.drawable.microphone_play_orig);
        // Pausing and resuming while the original is played cuts the recording short, and the icon
        // must go back to record.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(verbs);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(verbs);
        Host.waitFor(() -> icon(record) == R.drawable.microphone_record_red);
    }

    private static int icon(Button button) {
        // The icon compared is the bottom compound drawable, index 3, identified by the resource
        // it was created from.
        return shadowOf(button.getCompoundDrawables()[3]).getCreatedFromResId();
    }
}
