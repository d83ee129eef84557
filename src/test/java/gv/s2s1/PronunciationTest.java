/*
 * Tests the pronunciation drill on a listing screen. Heard words are fed in through Robolectric's
 * SpeechRecognizer shadow, microphone samples come from a ShadowAudioRecord source, and played
 * audio is read back from SpeakerShadow. The first test checks right, wrong and skipped cards, the
 * per-lesson error count kept in the "speecherrors" preferences, and the upload to ResultsServer.
 * The other tests cover recording mode, where the button's bottom icon marks each stage, a pause
 * followed by a resume, and a microphone whose reads fail.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import standin.ResultsServer;

@RunWith(RobolectricTestRunner.class)
public class PronunciationTest {
    /**
     * Lesson index 1, whose results the app labels "Numbers".
     */
    private static final int NUMBERS = 1;

    /** The recognizer hears the given words, as a device's speech service would report them. */
    private static void hear(String words) {
        // Arrays.asList on a single String yields a one-item list, so the recognizer reports one
        // guess.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    private static String word(ListingActivity listing) {
        // Cuts the card text at " [", so "red [red]" gives "red"; the bracket is escaped because
        // split takes a regex.
        return ListingActivityTest.text(listing, R.id.text1).split(" \\[")[0];
    }

    private static int errors(ListingActivity listing) {
        // Reads the "Numbers" error count, which is 0 when no count is stored.
        return listing.getSharedPreferences("speecherrors", 0).getInt("Numbers", 0);
    }

    @Test
    public void spokenWordsAreCheckedAndErrorsCountedAndSent() throws Exception {
        MainMenuActivity menu = Host.startApp();
        ((App) menu.getApplication()).password = "A1B2";
        // The stored 9 is cleared when the listing opens, as the next assertion shows.
        menu.getSharedPreferences("speecherrors", 0).edit().putInt("Numbers", 9).commit();
        ListingActivity listing = ListingActivityTest.openListing(menu, NUMBERS, R.id.btn_game_pronounce);
        assertEquals(0, errors(listing));
        assertEquals(View.GONE, listing.findViewById(R.id.text2).getVisibility());

        // right: the recognizer gives the number as digits
        String first = word(listing);
        listing.findViewById(R.id.button_record).performClick();
        // The recognizer answers with digits, so a card reading "three" is heard as "3": indexOf
        // gives 2, plus one.
        hear(String.valueOf(Arrays.asList("one", "two", "three", "four").indexOf(first) + 1));
        assertEquals("Correct", ShadowToast.getTextOfLatestToast());
        Host.pass(300);
        assertEquals(0, errors(listing));

        // wrong: an error is counted and the next card comes
        String second = word(listing);
        // The first card was answered correctly, so the listing has moved on to another word.
        assertTrue(!second.equals(first));
        listing.findViewById(R.id.button_record).performClick();
        hear("hello");
        assertEquals("Incorrect", ShadowToast.getTextOfLatestToast());
        Host.pass(300);
        assertEquals(1, errors(listing));

        // skipping a card with the arrow counts as an error too
        listing.findViewById(R.id.bigarrow_next).performClick();
        Host.pass(300);
        assertEquals(2, errors(listing));

        listing.findViewById(R.id.button_record).performClick();
        // Upper case still counts as correct, so the comparison ignores case, and this fourth card
        // ends the round.
        hear(word(listing).toUpperCase());
        Host.pass(300);
        // Only the wrong answer and the skip were counted, which gives 2 errors.
        assertEquals("Done With 2 Errors", ShadowToast.getTextOfLatestToast());
        assertEquals(GameSelectionActivity.class.getName(), shadowOf(listing).getNextStartedActivity().getComponent().getClassName());
        // The upload does not arrive at once, so the test waits until the newest upload is the
        // speech result rather than an earlier one.
        Host.waitFor(() -> !ResultsServer.uploads().isEmpty()
                && "/online/send_speak_W1.php".equals(ResultsServer.uploads().get(ResultsServer.uploads().size() - 1).get("path")));
        Map<String, String> upload = ResultsServer.uploads().get(ResultsServer.uploads().size() - 1);
        assertEquals("A1B2", upload.get("user"));
        assertEquals("2 Errors", upload.get("results"));
        assertEquals("Numbers", upload.get("type"));
    }

    @Test
    public void recordingModeRecordsTheMicrophoneAndPlaysItBack() throws Exception {
        MainMenuActivity menu = Host.startApp();
        // PRONUNCATION_MODE_2 makes the record button record the microphone instead of starting
        // speech recognition.
        GameDefinition.getInstance().pronunciationMode = GameDefinition.PRONUNCATION_MODE_2;
        AtomicInteger samples = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Each read hands back at most 4410 samples of a sine wave with amplitude 1000,
                // starting again at i = 0 every time, and adds them to the count.
                int n = Math.min(sizeInShorts, 4410);
                for (int i = 0; i < n; i++) {
                    audioData[offsetInShorts + i] = (short) (1000 * Math.sin(i / 10.0));
                }
                samples.addAndGet(n);
                return n;
            }
        });
        ListingActivity listing = ListingActivityTest.openListing(menu, NUMBERS, R.id.btn_game_pronounce);
        Button record = listing.findViewById(R.id.button_record);

        // the invitation ends, then the microphone records and the card's word is played
        Host.pass(400);
        Host.waitFor(() -> icon(record) == R.drawable.microphone_play_orig);
        // 44100 * 2700 / 1000 = 119070 samples, which is 2.7 s at 44100 samples per second, read
        // as exactly 27 blocks of 4410.
        assertEquals(44100 * 2700 / 1000, samples.get());
        // the word ends, then the recording is played back
        Host.pass(400);
        Host.waitFor(() -> icon(record) == R.drawable.microphone_play_recorded);
        Host.waitFor(() -> icon(record) == R.drawable.microphone_record_red);
        short[] played;
        // Reads the list while holding the same lock SpeakerShadow takes when it adds a block.
        synchronized (SpeakerShadow.played) {
            played = SpeakerShadow.played.get(SpeakerShadow.played.size() - 1);
        }
        // The newest block written to the speaker is the whole recording, sent in a single write.
        assertEquals(44100 * 2700 / 1000, played.length);
        assertEquals((short) (1000 * Math.sin(100 / 10.0)), played[100]);
        // Sample 4510 equals sample 100 because the second read started the wave again, which
        // shows the blocks were joined in the order they were read.
        assertEquals((short) (1000 * Math.sin(100 / 10.0)), played[4410 + 100]);
    }

    @Test
    public void aPausedScreenListensAgainWhenItComesBack() throws Exception {
        MainMenuActivity menu = Host.startApp();
        ListingActivity listing = ListingActivityTest.openListing(menu, NUMBERS, R.id.btn_game_pronounce);
        // After a pause and a resume, the latest recognizer must not be destroyed and must receive
        // the next recording's intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(listing);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(listing);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertFalse(shadowOf(recognizer).isDestroyed());
        listing.findViewById(R.id.button_record).performClick();
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
        hear(word(listing));
        assertEquals("Correct", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMicrophoneThatFailsEndsTheRecording() throws Exception {
        MainMenuActivity menu = Host.startApp();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The default handler is saved so it can be put back later; in the meantime, any exception
        // that escapes a thread is stored in crash.
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        GameDefinition.getInstance().pronunciationMode = GameDefinition.PRONUNCATION_MODE_2;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every read fails with ERROR_INVALID_OPERATION instead of returning samples.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        ListingActivity listing = ListingActivityTest.openListing(menu, NUMBERS, R.id.btn_game_pronounce);
        Button record = listing.findViewById(R.id.button_record);
        Host.pass(400);
        Host.waitFor(() -> icon(record) == R.drawable.microphone_play_orig);
        Host.pass(400);
        // The button still returns to the red record icon after the failed recording.
        Host.waitFor(() -> icon(record) == R.drawable.microphone_record_red);
        // Gives any thread that is still running time to throw before the handler is restored and
        // crash is checked.
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(device);
        assertNull(crash.get());
    }

    private static int icon(Button button) {
        // getCompoundDrawables returns the left, top, right and bottom drawables in that order, so
        // index 3 is the icon below the text.
        return shadowOf(button.getCompoundDrawables()[3]).getCreatedFromResId();
    }
}
