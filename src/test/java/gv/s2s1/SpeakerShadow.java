package gv.s2s1;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's speaker for 16-bit samples, which Robolectric's AudioTrack shadow leaves out: it
 * takes every block of samples written and keeps it, so a test can hear what was played.
 */
@Implements(AudioTrack.class)
public class SpeakerShadow extends ShadowAudioTrack {
    static final List<short[]> played = new ArrayList<>();

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        synchronized (played) {
            played.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
        }
        return sizeInShorts;
    }
}
