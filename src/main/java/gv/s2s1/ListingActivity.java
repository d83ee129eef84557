/*
 * Runs one lesson as a sequence of cards: the lesson picked by the "lesson_idx" extra is shuffled,
 * and each card's picture, texts and sound are shown, moving with arrows or flings. With the
 * PRONOUNCE extra set, a SpeechRecognizer hears the user, the first recognized phrase is turned
 * into a sound file name and compared with the card's, and wrong answers are counted per lesson
 * name in the "speecherrors" preferences. Leaving the last card shows that count and, when the app
 * has a password, posts it through ServiceLogin and postData. Repetition replays a card's sound,
 * and RecordingTask records the microphone, then plays the card's sound and the recording.
 * onWindowFocusChanged must build randomCardIdx and the first card before clicks, flings or
 * recognizer results reach loadNextScreen.
 */
package gv.s2s1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the animation listener for card flings and as a sound completion listener that starts
 * recording in pronunciation mode.
 */
public class ListingActivity extends GameAbstractActivity implements Animation.AnimationListener,
        MediaPlayer.OnCompletionListener {

    public static final String TAG = "ListingActivity";
    /**
     * Holds the body returned by the most recent putData call.
     */
    private static String Content = null;
    /**
     * Shared by getData, postData and putData; each call replaces it with its own connection.
     */
    private static HttpURLConnection httpConnection;
    private static BufferedReader reader;

    /**
     * Index into mGameDef's lessons, from the "lesson_idx" extra; passed back to
     * GameSelectionActivity on leaving.
     */
    private int mCurrentLessonIdx;
    private Lesson mLesson;
    /**
     * True from onCreate until the first card is shown; loadNextScreen uses it to show that card
     * without a fling, and it keeps showCurrentImages from starting a recording for that first
     * card.
     */
    private boolean mGameJustStarted;
    private ImageView mImage;
    /**
     * Copied from the game definition; in this mode the sound_cs sound is always used and mText2
     * is hidden.
     */
    private boolean mIdentifyMode;
    private TextView mText1;
    private TextView mText2;
    /**
     * Non-null while a recording runs; clicks and flings are ignored until onPostExecute or
     * onCancelled sets it back to null.
     */
    private RecordingTask mRecordingTask;
    private Button mRecordButton;
    private boolean mLearnPronunciation;
    /**
     * Intent extra key; when true the screen runs in pronunciation mode.
     */
    public static final String PRONOUNCE = "PRONOUNCE";
    /**
     * Request code for the microphone permission prompt.
     */
    private static final int REQ_RECORD_PERM = 1000;
    /**
     * Sample rate for recording (and playback).
     */
    private static final int RECORDER_SAMPLERATE = 44100;
    /**
    * Mono channel configuration used for recording.
    */
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    /**
    * 16 bit is guaranteed to work on all devices. 8 bit may theoretically have lower CPU
    * requirements, but the quality is too bad. 24bit is unsupported on some devices.
    */
    private static final int RECORDER_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
    * Mono channel configuration used for playback.
    */
    private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    /**
    * Pause between playbacks and recording, in milliseconds.
    */
    private static final int RECORDER_PAUSE = 200;
    /**
    * Duration of recording, in milliseconds.
    */
    private static final int RECORDER_DURATION = 2700;
    /**
     * At 44100 Hz for 2700 ms: 44100 * 2700 / 1000 = 119070 samples; the product 119070000 fits in
     * an int.
     */
    private int /* samples */ mSamples = RECORDER_SAMPLERATE * RECORDER_DURATION / 1000;
    /**
     * Reused by every recording; filled by AudioRecord and played back by AudioTrack.
     */
    private short[] /* samples */ mAudioData = new short[mSamples];
    /**
     * Two bytes per 16-bit sample, so 238140 bytes for the full recording; used for both the
     * record and playback buffers.
     */
    private int /* bytes */ mBufferSizeBytes = 2 * mSamples;
    private boolean mIslistening;
    /**
     * Created by initSpeechRecognizer and destroyed in onPause, so it is null while the activity
     * is paused.
     */
    private SpeechRecognizer mSpeechRecognizer;
    private Intent mSpeechRecognizerIntent;
    private StringBuffer putResponse;

    /**
     * Replaces the whole map that postData and putData encode; setParam instead adds or overwrites
     * one key, and entries stay for later requests.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setParam(String name, String value) {
            this.params.put(name, value);
    }

    /**
     * The card now shown, taken from the lesson at randomCardIdx[mCurrentCardIdx].
     */
    Card mCurrentCard = null; // current card
    /**
     * Position in the shuffled order, not the card's index in the lesson; onWindowFocusChanged
     * sets it to -1 so the first forward step gives 0.
     */
    private int mCurrentCardIdx = 0; // index of current card
    /**
     * Shared buffer of getData and postData, replaced by each call.
     */
    private StringBuffer response;
    private Map<String,String> params = new HashMap<String,String>();
    /**
     * "yes" in pronunciation mode, "no" otherwise; only with "yes" are errors counted, reset and
     * reported.
     */
    String speakdetector ="yes";
    /**
     * A shuffled permutation of 0 to getCardCount() - 1; with 4 cards it may be [2, 0, 3, 1].
     */
    ArrayList<Integer> randomCardIdx = null;

    /**
     * Number of times a card's sound is played in total; read by Repetition.
     */
    int listen_repetition_count;
    int speak_repetition_count;
    /**
     * Recognizer results received for the current card, correct or not; reset by loadNextScreen.
     */
    int speak_success_count ;
    /**
     * Holds the two feedback sounds: mSounds[0] for a correct answer, mSounds[1] for a wrong one.
     */
    public SoundPool mSoundPool;
    public int[] mSounds;
    /**
     * The "speecherrors" file, with one int per lesson name counting wrong answers and skipped
     * cards.
     */
    SharedPreferences sharedPreferences;
    GestureDetector mGestureDetector;

    /**
     * Sends a GET and returns the body with its lines joined and no separators, so "a\nb" gives
     * "ab"; returns null when the request or read throws IOException.
     */
    public String getData(String urlAddress)

    {
        BufferedReader bufferedReader = null;
        String downloadedData;
        try {

            URL url = new URL(urlAddress);
            httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            httpConnection.setRequestMethod("GET");
            // getInputStream sends the request; an HTTP error status makes it throw, which leads
            // to the null return.
            bufferedReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            response = new StringBuffer();
            String line;




            // readLine drops line terminators, which is why the lines run together.
            while((line = bufferedReader.readLine()) != null)
            {

                response.append(line);

            }



            downloadedData = response.toString();




            return downloadedData;
        }

        catch (IOException e)

        {
            e.printStackTrace();
        } finally {
            // The reader is closed whether the read worked or not; an error while closing is
            // ignored.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }


        return null;
    }
    /**
     * Posts params as a form body and returns the response lines joined with no separators, or
     * null on IOException.
     */
    public String postData(String urlAddress) {
        StringBuilder sbPost = new StringBuilder();
        // Iteration follows HashMap order, so the order of the pairs in the body is not the order
        // the params were set.
        Iterator<String> iterator = params.keySet().iterator();
        while(iterator.hasNext())
        {
            String key = iterator.next();

            String value = params.get(key);
            try {
                // Values are URL-encoded as UTF-8, which every Java platform supports, so the
                // catch is not reached; keys are written as they are. A null value becomes "null"
                // through String.valueOf, and a space becomes "+", so {"user": "a b"} gives
                // "user=a+b".
                value = URLEncoder.encode(String.valueOf(value), "UTF-8");
            } catch (UnsupportedEncodingException e) { }
            if (sbPost.length() > 0) sbPost.append("&");
            sbPost.append(key + "=" + value );
        }
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(urlAddress);
            httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            // Setting doOutput beforehand lets getOutputStream open a request body.
            OutputStreamWriter osWriter = new OutputStreamWriter(httpConnection.getOutputStream());
            osWriter.write(sbPost.toString());
            osWriter.flush();
            // Reading the input stream completes the request; an error status throws and leads to
            // the null return.
            bufferedReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            response = new StringBuffer();
            String line;

            while((line = bufferedReader.readLine()) != null)
            {
                response.append(line);
            }
            return response.toString();
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) { }
            }
        }
        return null;
    }
    /**
     * Builds the same kind of form body as postData but sends it with PUT, and keeps the response
     * in Content.
     */
    public String putData(String urlAddress)

    {
        StringBuilder sbPost = new StringBuilder();
        Iterator<String> iterator = params.keySet().iterator();
        while(iterator.hasNext())
        {
            String key = iterator.next();

            try {
                // The value goes straight to URLEncoder, with no String.valueOf as in postData.
                String value = URLEncoder.encode(params.get(key), "UTF-8");
                // URLEncoder turns a space into "+"; it becomes "%20" here, so "a b" is sent as
                // "a%20b". A literal plus was already encoded as "%2B" and is not touched.
                if (value.contains("+"))
                {
                    value = value.replace("+", "%20");
                }
                if (sbPost.length() > 0)
                    sbPost.append("&");
                sbPost.append(key + "=" + value);
            } catch (UnsupportedEncodingException e1) {
                // On an encoding error the loop stops, and only the pairs built so far are sent.
                break;
            }
        }
        try {

            URL url = new URL(urlAddress);
            httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            httpConnection.setRequestMethod("PUT");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            OutputStreamWriter osWriter = new OutputStreamWriter(httpConnection.getOutputStream());
            osWriter.write(sbPost.toString());
            osWriter.flush();
            // Uses the static reader shared with no other method, closed in the finally block.
            reader =new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            String line = null;
            putResponse = new StringBuffer();

            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing space, so "a\nb" gives "a b ".
                putResponse.append(line + " ");
            }
            // This returns the response, its lines each followed by a space.
            Content = putResponse.toString();

            return Content;

        } catch (java.io.IOException ex)

        {
            ex.printStackTrace();
        }
        finally
        {
            try {
                if (reader != null) reader.close();
            } catch(Exception ex) {}
        }
        return null;
    }


    public ListingActivity() {
    }

    /** Called when the activity is first created. */
    @SuppressLint({ "NewApi", "ClickableViewAccessibility" })
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Both counts come from the build configuration: how often a card's sound plays, and how
        // many answers are taken per card.
        listen_repetition_count = BuildConfig.LISTEN_REPETITION;
        speak_repetition_count = BuildConfig.SPEAK_REPETITION;





        // With no lessons loaded the screen cannot run, so the main menu is started over the stack
        // and onCreate returns before any view or field below is set up.
        if (mGameDef.getLessonCount() == 0) {

            Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");

            Intent mainMenu = new Intent(this, MainMenuActivity.class);
            mainMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainMenu);
            return;
        }
        setContentView(R.layout.activity_listing);
        forceKeepScreenOrientation();
        mIdentifyMode = mGameDef.isIdentifyMode();

        // Defaults to false, so a plain start is the listening mode.
        mLearnPronunciation = getIntent().getBooleanExtra(PRONOUNCE, false);
        mImage = (ImageView)findViewById(R.id.card);

        mText1 = (TextView)findViewById(R.id.text1);
        mText2 = (TextView)findViewById(R.id.text2);
        // The layout may have no swap button; when it does, its whole parent row is hidden.
        if (findViewById(R.id.button_swapper) != null) {
           ((View)findViewById(R.id.button_swapper).getParent()).setVisibility(View.GONE);
        }

        mRecordButton = (Button)findViewById(R.id.button_record);
        mRecordButton.setSoundEffectsEnabled(false);

        // When the font cannot be loaded the text views keep their default typeface.
        Typeface font = BaseAbstractActivity.getFont(this, "freesans.otf");

                    if (font != null) {
                        mText1.setTypeface(font);
                        mText2.setTypeface(font);

                    }



        if (mIdentifyMode || mLearnPronunciation) {
            /* remove drawables from mText1 to prevent text-to-icon alignment problems */
            mText1.setCompoundDrawables(null, null, null, null);
            mText1.setGravity(Gravity.CENTER_HORIZONTAL); /* text just over the smaller mText2 */
            mText2.setVisibility(View.GONE);
        }
        // INVISIBLE keeps the button's space in the layout; speakdetector becomes "no" so no
        // errors are counted in listening mode.
        if (mLearnPronunciation == false) {
            mRecordButton.setVisibility(View.INVISIBLE);
            speakdetector ="no";
        }

        hideTexts();

        // Shared by the arrows, the image, both texts and the record button; it tells them apart
        // by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                Log.d("click","cliked");
                // Clicks do nothing while a recording runs, so the card cannot change under
                // RecordingTask.
                if (mRecordingTask != null) return;

                if (R.id.bigarrow_next == v.getId()) {
                    Log.d("click","cliked");

                    // In pronunciation mode, skipping a card with the next arrow counts as one
                    // error for the lesson; going back does not.
                    if(speakdetector.equals("yes"))
                    {

                        int score = sharedPreferences.getInt(mLesson.name, 0);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt(mLesson.name, score+1);
                        editor.apply();
                    }

                    loadNextScreen(true);

                }
                else if (R.id.bigarrow_prev == v.getId()) {
                    loadNextScreen(false);
                }
                else if (R.id.text1 == v.getId()) {
                    speakImage(true);
                }
                else if (R.id.text2 == v.getId()) {
                    speakImage();
                }
                else if ((R.id.button_record == v.getId())&& !mIslistening) {

                    // Starts a recognition; the answer arrives in
                    // SpeechRecognitionListener.onResults.
                    Log.d("click","speaker icon clicked");
                    mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
                }

            }
        };
        findViewById(R.id.bigarrow_next).setOnClickListener(clickListener);
        findViewById(R.id.bigarrow_prev).setOnClickListener(clickListener);
        mImage.setOnClickListener(clickListener);
        mText1.setOnClickListener(clickListener);
        mText2.setOnClickListener(clickListener);
        mRecordButton.setOnClickListener(clickListener);
        // Flings move between cards, as in ListingVerbsActivity.
        mGestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
        // Returning the detector's result leaves a plain tap to the click listener, since of this
        // listener's callbacks only onFling reports the event as handled.
        View.OnTouchListener flingListener = new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        };
        mImage.setOnTouchListener(flingListener);
        findViewById(R.id.full_screen).setOnTouchListener(flingListener);
        findViewById(R.id.bigarrow_next).setOnTouchListener(flingListener);
        findViewById(R.id.bigarrow_prev).setOnTouchListener(flingListener);

        // Defaults to lesson 0 when the extra is missing.
        mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
        mLesson = mGameDef.getLesson(mCurrentLessonIdx);

        mLessonName = (TextView)findViewById(R.id.lesson_name);

        // Only some layouts have the lesson name view, so it is null-checked.
        if (mLessonName != null) {
            mLessonName.setTypeface(mFontAmatic);
            mLessonName.setText(mLesson.name);
        }

        // Plays an opening prompt that differs between pronunciation and listening mode.
        mSoundPlayer.playRawFile(getResources().openRawResourceFd(mLearnPronunciation ?
                R.raw.invitation_pronounce : R.raw.invitation_listing));
        // mIsGameStarted false makes onWindowFocusChanged set up the cards on the first focus.
        mGameJustStarted = true;
        mIsGameStarted = false;

        mSounds = new int[2];

        // Two streams allow the correct and wrong sounds to overlap.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        mSounds[0] = mSoundPool.load(getApplicationContext(), R.raw.snd_correct, 1);
        mSounds[1] = mSoundPool.load(getApplicationContext(), R.raw.snd_failed, 1);


         // Starting a pronunciation lesson removes its old error count; getInt then reads 0 until
         // the first error.
         sharedPreferences = getSharedPreferences("speecherrors", MODE_PRIVATE);
        if(speakdetector.equals("yes"))
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(mLesson.name);
            editor.apply();

        }

        // Without the microphone permission the user is asked, and the recognizer is created in
        // onRequestPermissionsResult instead.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    REQ_RECORD_PERM);
       } else {
            initSpeechRecognizer();
       }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied permission closes the screen, since pronunciation needs the microphone.
        for (int result: grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                finish();
                return;
            }
        }

        // Also reached when grantResults is empty, which is the case when the request was
        // cancelled.
        initSpeechRecognizer();
    }

    /**
     * Called from onCreate, after the permission result, and from onResume, each time making a new
     * recognizer with its own listener.
     */
    private void initSpeechRecognizer() {
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form model with no language extra, so the recognizer's default language is used.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener());
    }

    /**
     * Showing google speech input dialog
     */
    public void promptSpeech() {

        // Opens the system speech dialog in the default locale with request code 100, whose result
        // goes to onActivityResult.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say Something");
        try {
            // On devices with no speech activity a toast is shown instead.
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(this, "Your Device Doesn't Support Speech Language",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receiving speech input
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100: {
                // Only a successful result with data is used, and its first match is shown as a
                // toast.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    Toast.makeText(this, result.get(0),
                            Toast.LENGTH_LONG).show();

                }

                break;
            }

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first focus after onCreate, because mIsGameStarted stays true
        // afterwards; later focus changes keep the current card.
        if ((hasFocus) && (mIsGameStarted == false)) {

            // The image is made square with the smaller side: 600 wide and 400 high gives 400 by
            // 400.
            int width = mImage.getWidth();
            int height = mImage.getHeight();
            if(height<=width)
                width = height;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width, 0.0F);

            params.gravity = Gravity.CENTER;

            mImage.setLayoutParams(params);

            fixLessonNamePosition(true /* next to avatar */);

            // Starting at -1 lets loadNextScreen(true) move to position 0.
            mCurrentCardIdx = -1;
            randomCardIdx = new ArrayList<Integer>(); // contains index of randomly generated cards
            for(int i=0;i<mLesson.getCardCount();i++)
            {
                randomCardIdx.add(i);
            }
            // A new order is drawn each time the lesson starts.
            Collections.shuffle(randomCardIdx);

            loadNextScreen(true);
            mIsGameStarted = true;
        }
    }

    @Override
    protected void onPause() {
        // cancel(true) interrupts the worker thread, ending its sleeps early, and onCancelled then
        // clears mRecordingTask.
        if (mRecordingTask != null) {
            mRecordingTask.cancel(true);
        }
        // The recognizer is destroyed whenever the activity pauses, and made again in onResume.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A recognizer left from onCreate is kept; one destroyed in onPause is made again here
        // only while the permission is held.
        if (mSpeechRecognizer == null && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            initSpeechRecognizer();
        }
    }

    @Override
    protected void onDestroy() {
        // No replay is left to fire for a screen that is gone.
        if (repetition != null) {
            repetition.handler.removeCallbacksAndMessages(null);
        }
        // Frees the loaded feedback sounds with the pool.
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        super.onDestroy();
    }

    /**
     * Plays the card's second sound, as chosen by getActualSoundToBePlayed(false).
     */
    protected void speakImage() {
        speakImage(false);
    }

    /**
     * Queued as skippable, so a newer sound can cut it off.
     */
    protected void speakImage(boolean firstText) {
        mSoundPlayer.enqueueSoundWhichCanBeSkipped(getActualSoundToBePlayed(firstText));
    }

    /**
     * Identify mode always gives sound_cs, and so does the first text outside pronunciation mode;
     * everything else gives sound_en. In pronunciation mode without identify, even the first text
     * plays sound_en.
     */
    private String getActualSoundToBePlayed(boolean firstText) {
        if (mIdentifyMode || (firstText && !mLearnPronunciation)) {
            return mCurrentCard.sound_cs;
        } else {
            return mCurrentCard.sound_en;
        }
    }

    // moves to the next (forward) or previous card
    private void loadNextScreen(boolean forward) {
        // Moves one step in the shuffled order; the bounds checks below handle both ends.
        mCurrentCardIdx += (forward ? +1 : -1);
        // Stepping past the last card ends the lesson: with 5 cards, forward from position 4 gives
        // 5, which is clamped back to 4 before GameSelectionActivity is started.
        if (mCurrentCardIdx >= mLesson.getCardCount()) {
            mCurrentCardIdx = mLesson.getCardCount() - 1; // go back
            // Includes wrong answers and next-arrow skips counted in this lesson.
            int errors = sharedPreferences.getInt(mLesson.name, 0);
            if(speakdetector.equals("yes"))
            {
                Toast toast = Toast.makeText(this, "Done With " + String.valueOf(errors) +" Errors", Toast.LENGTH_LONG);
                toast.show();
                App appState = ((App)getApplication());
                // Results are sent only when the app holds a non-empty password; ServiceLogin gets
                // the password, a text such as "3 Errors", and the lesson name.
                if (    !TextUtils.isEmpty( appState.password ) ){

                    new ServiceLogin().execute(appState.password, String.valueOf(errors) + " Errors",mLesson.name);

                }
            }
            // The rest of this method still runs for the clamped last card while the new screen
            // starts.
            Intent gameSelection = new Intent(this, GameSelectionActivity.class);
            gameSelection.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            gameSelection.putExtra("lesson_idx", mCurrentLessonIdx);
            startActivity(gameSelection);
        }
        // Going back from the first card wraps to the last: with 5 cards, position -1 becomes 4.
        if (mCurrentCardIdx < 0) {
            mCurrentCardIdx = mLesson.getCardCount() - 1; // go forward
        }

        // The shuffled position is mapped to the lesson's card index.
        mCurrentCard = mLesson.getCard(randomCardIdx.get(mCurrentCardIdx));
        // Each card gets a fresh Repetition, so the replay count starts from zero for every card,
        // and a replay still pending for the previous card is dropped.
        if (repetition != null) {
            repetition.handler.removeCallbacksAndMessages(null);
        }
        repetition = new Repetition();
        // Clearing the listener keeps a completion from the previous card from starting a replay
        // or recording for the new one.
        mSoundPlayer.setOnCompletionListener(null);

        // Each card starts with no answers, so it takes speak_repetition_count new results to
        // advance.
        speak_success_count = 0;

        // The first card appears directly; later ones are drawn in onAnimationEnd after the fling.
        if (mGameJustStarted) {

            showCurrentImages();
            mGameJustStarted = false;

        } else {

            // The old card's sound stops before the fling starts.
            mSoundPlayer.stopPlayingIfCan();
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                    forward ? R.anim.card_fling_left : R.anim.card_fling_right);

            // onAnimationEnd then shows mCurrentCard, which is already the new card.
            anim.setAnimationListener(this);

            mImage.startAnimation(anim);

        }

    }

    /**
     * Fling direction: forward uses card_fling_left, back uses card_fling_right.
     */
    @Override public void onAnimationEnd(Animation animation) {
        /* next picture fling is handled on end of current one */
        showCurrentImages();
    }

    /**
     * Also called again by Repetition for each replay, so texts, picture and sound are all set up
     * once more each time.
     */
    private void showCurrentImages() {
        final String picture = mCurrentCard.picture;
        final String textCs = mCurrentCard.name_cs;
        final String textEn = mCurrentCard.name_en;

        // In pronunciation mode the activity's onCompletion is registered for the sound's end.
        if (mLearnPronunciation) {
            mSoundPlayer.setOnCompletionListener(this);
        }
        // The card's sound plays in listening mode and in pronunciation mode 3; Repetition is
        // registered after the activity's own listener.
        if (!mLearnPronunciation ||
                mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_3) {

            if (mSoundPlayer != null) {
                 mSoundPlayer.enqueueSoundWhichCanBeSkipped(mIdentifyMode ? mCurrentCard.sound_cs : mCurrentCard.sound_en);
                 mSoundPlayer.setOnCompletionListener(repetition);
            }

        }

        // In pronunciation mode without identify, mText1 shows the sound_en text so text and sound
        // match; otherwise it shows name_cs.
        mText1.setText(!mIdentifyMode && mLearnPronunciation ? textEn : textCs);
        // mText2 always gets name_en, though it is hidden in identify and pronunciation mode.
        mText2.setText(textEn);
        hideTexts();
        setImageToView(mImage, picture);

        /* immediate recording and evaluation */
        if (mLearnPronunciation && mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_2 && !mGameJustStarted) {

            startRecordingTask();

        }
    }

    /**
     * Starts recording after the card's sound ends, in pronunciation modes 2 and 3 only.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        /* callback for correct handling of recording mode */
        if (!mLearnPronunciation) {
            return;
        }
        if (mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_2 || mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_3) {

            startRecordingTask();

        }
    }

    /**
     * Only one recording runs at a time; a call while one is running does nothing.
     */
    private void startRecordingTask() {
        if(mRecordingTask == null) { // not recording now...
            mRecordingTask = new RecordingTask();
            mRecordingTask.execute();
        }
    }

    @Override public void onAnimationStart(Animation animation) {
        // nothing important here...
    }

    @Override public void onAnimationRepeat(Animation animation) {
        // nothing important here...
    }

    /**
     * Goes to GameSelectionActivity with the lesson index instead of the default back step;
     * CLEAR_TOP closes this screen when that activity is already below it.
     */
    @Override public void onBackPressed() {

        Intent gameSelection = new Intent(this, GameSelectionActivity.class);
        gameSelection.putExtra("lesson_idx", mCurrentLessonIdx);
        gameSelection.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(gameSelection);

    }

    /**
     * Replaced for every card by loadNextScreen; onDestroy and loadNextScreen drop its pending
     * replay.
     */
    Repetition repetition = null;
    /* replays the current card's sound until listen_repetition_count is reached */
    class Repetition implements MediaPlayer.OnCompletionListener {
        /**
         * Number of times the card's sound has finished.
         */
        private int count = 0;
        /**
         * Created on the main thread in loadNextScreen, so replays run there.
         */
        private Handler handler = null;

        public Repetition() {
            handler = new Handler();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // With listen_repetition_count 3, the first and second completions each schedule a
            // replay after 2000 ms and the third schedules none, so the sound plays 3 times; a
            // count of 1 or less gives no replay.
            ++count;
            if (count < listen_repetition_count) {
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        showCurrentImages();
                    }
                }, 2000);
            }
        }

    }

    /**
     * Gets the recognizer's callbacks; only onError and onResults change anything the user sees.
     */
    protected class SpeechRecognitionListener implements RecognitionListener
    {

        protected SpeechRecognitionListener()
        {   Log.d("click","SpeechRecognitionListener");

        }

        public void onBeginningOfSpeech()
        {Log.d("click","onBeginningOfSpeech");

        }

        public void onBufferReceived(byte[] buffer)
        {Log.d("click","onBufferReceived");

        }

        public void onEndOfSpeech()
        {

        }

        /**
         * Any failure, including no speech, shows the numeric error code; the card does not
         * change.
         */
        public void onError(int errorCode)
        {
            Log.d("click","Voice Not Recognized");
            Toast.makeText(ListingActivity.this, errorCode + " Voice Not Recognized , Please Try Again",
                    Toast.LENGTH_LONG).show();
        }

        public void onEvent(int arg0, Bundle arg1)
        {

        }

        public void onPartialResults(Bundle arg0)
        {
        }

        public void onReadyForSpeech(Bundle arg0)
        {
            Log.d(TAG, "onReadyForSpeech");
            Log.d("click","onReadyForSpeech");

        }

            /**
             * Only the first candidate is checked; the recognizer may return digits for spoken
             * numbers, so those are turned into words to match the sound file names.
             */
            public void onResults(Bundle results)
        {
            ArrayList<String> results_recognition = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String Search ="";
            // check whether recognizer gives back a number or not
            if(results_recognition.get(0).equals("0")){
                Search = "zero";
            } else if(results_recognition.get(0).equals("1")){
                Search = "one";
            }else if(results_recognition.get(0).equals("2")){
                Search = "two";
            }else if(results_recognition.get(0).equals("3")){
                Search = "three";
            }else if(results_recognition.get(0).equals("4")){
                Search = "four";
            }else if(results_recognition.get(0).equals("5")){
                Search = "five";
            }else if(results_recognition.get(0).equals("6")){
                Search = "six";
            }else if(results_recognition.get(0).equals("7")){
                Search = "seven";
            }else if(results_recognition.get(0).equals("8")){
                Search = "eight";
            }else if(results_recognition.get(0).equals("9")){
                Search = "nine";
            }else if(results_recognition.get(0).equals("10")){
                Search = "ten";
            }else if(results_recognition.get(0).equals("11")){
                Search = "eleven";
            }else if(results_recognition.get(0).equals("12")){
                Search = "twelve";
            }else if(results_recognition.get(0).equals("13")){
                Search = "thirteen";
            }else if(results_recognition.get(0).equals("14")){
                Search = "fourteen";
            }else if(results_recognition.get(0).equals("15")){
                Search = "fifteen";
            }else if(results_recognition.get(0).equals("16")){
                Search = "sixteen";
            }else if(results_recognition.get(0).equals("17")){
                Search = "seventeen";
            }else if(results_recognition.get(0).equals("18")){
                Search = "eighteen";
            }else if(results_recognition.get(0).equals("19")){
                Search = "nineteen";
            }else if(results_recognition.get(0).equals("20")){
                Search = "twenty";
            }else if(results_recognition.get(0).equals("30")){
                Search = "thirty";
            }else if(results_recognition.get(0).equals("40")){
                Search = "forty";
            }else if(results_recognition.get(0).equals("50")){
                Search = "fifty";
            }else if(results_recognition.get(0).equals("60")){
                Search = "sixty";
            }else if(results_recognition.get(0).equals("70")){
                Search = "seventy";
            }else if(results_recognition.get(0).equals("80")){
                Search = "eighty";
            }else if(results_recognition.get(0).equals("90")){
                Search = "ninety";
            }else if(results_recognition.get(0).equals("100")){
                Search = "hundred";
            }else if(results_recognition.get(0).equals("500")){
                Search = "fivehundred";
            }else if(results_recognition.get(0).equals("1000")){
                Search = "thousand";
            }else if(results_recognition.get(0).equals("1000000")){
                Search = "million";
            } else {
                // Any other result is used as it is, so "Dog" becomes "eng/dog.mp3" below.
                Search = results_recognition.get(0);
            }




            // Counts every answer, right or wrong, toward the number needed to leave the card.
            speak_success_count += 1;
            // The answer is right when "eng/" + lowercase word + ".mp3" equals the card's
            // sound_cs; a result of "7" becomes "eng/seven.mp3".
            if(("eng/"+Search.toLowerCase()+".mp3").equals(mCurrentCard.sound_cs.toString()))

            {
                Toast.makeText(ListingActivity.this, "Correct",
                        Toast.LENGTH_LONG).show();
                mSoundPool.play(mSounds[0],1, 1, 1, 0, 1);
                // With speak_repetition_count 2, the first answer asks for another and the second
                // moves to the next card.
                if(speak_success_count>=speak_repetition_count)
                {
                    loadNextScreen(true);
                }
                else
                {

                    Toast.makeText(ListingActivity.this, "Speak again",
                            Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(ListingActivity.this, "Incorrect",
                        Toast.LENGTH_LONG).show();
                mSoundPool.play(mSounds[1],1, 1, 1, 0, 1);
                // A wrong answer replays the card's first-text sound and adds one to the lesson's
                // error count.
                speakImage(true);
                int score = sharedPreferences.getInt(mLesson.name, 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(mLesson.name, score+1);
                editor.apply();
                if(speak_success_count>=speak_repetition_count)
                {
                    loadNextScreen(true);
                }
                else
                {

                    Toast.makeText(ListingActivity.this, "Speak again",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        public void onRmsChanged(float rmsdB)
        {

        }

    }

    /* some private functions and classes */

    void setDrawableToRecordingButton(int drawable) {
        // The new icon takes the bounds of the current bottom drawable, index 3 in
        // left-top-right-bottom order, so the button must already have one.
        Drawable[] cd = mRecordButton.getCompoundDrawables();
        Rect dimen = cd[3].getBounds();
        Drawable newDraw = getResources().getDrawable(drawable);
        newDraw.setBounds(dimen);
        mRecordButton.setCompoundDrawables(null, null, null, newDraw);

        // The blinking drawable is an AnimationDrawable and does not animate until started.
        if (drawable == R.drawable.blinking_record_button) {
            ((AnimationDrawable)newDraw).start();
        }
    }

    /* hides text with native language name and text with mnemonic */
    private void hideTexts() {
        // Only in pronunciation mode with text display turned off is mText1 hidden; other modes
        // keep it visible.
        if (mLearnPronunciation && !mGameDef.pronunciationShowText) {
            mText1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reveals mText1 again, under the same condition, while the card's sound plays back during a
     * recording.
     */
    private void showTexts() {
        if (mLearnPronunciation && !mGameDef.pronunciationShowText) {
            mText1.setVisibility(View.VISIBLE);
        }
    }

    /* asynchronous reading audio data from microphone and playing back from memory */
    private final class RecordingTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Runs on the main thread before recording, stopping any sound so it is not picked up by
         * the microphone.
         */
        protected void onPreExecute() {
            mSoundPlayer.forceStopPlaying();
        }

        /**
         * Records for RECORDER_DURATION, plays the card's sound, waits, then plays the recording;
         * each step checks for cancellation from onPause.
         */
        protected Void doInBackground(Void... params) {

            /* set maximum priority to sound subsystem */
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            try {
                // The short pause lets the stopped sound fade before the microphone opens.
                Thread.sleep(RECORDER_PAUSE);
            } catch (InterruptedException e1) {
            }

            int recordedSize;
            // The buffer holds the whole 238140-byte recording.
            AudioRecord record = new AudioRecord(
                    /*source*/ MediaRecorder.AudioSource.MIC,
                    /*sampleRate*/ RECORDER_SAMPLERATE,
                    /*channelConfig*/ RECORDER_CHANNELS,
                    /*audioFormat*/ RECORDER_ENCODING,
                    /*bufferSizeInBytes*/ mBufferSizeBytes);

            // Progress values are handled on the main thread by onProgressUpdate, which changes
            // the button icon.
            publishProgress(0); // may start animation now

            record.startRecording();
            debLog("recording started");

            // A single read may return fewer samples than requested. Reading continues at the
            // current offset until all mSamples have been collected, or until a read gives a
            // negative count, an error code: the microphone gives nothing more.
            for (recordedSize = 0; recordedSize < mSamples; ) {
                int read = record.read(mAudioData,
                                       /*offsetInShorts*/ recordedSize,
                                       /*sizeInShorts*/ mSamples - recordedSize);
                if (read < 0) break;
                recordedSize += read;
            }
            debLog("samples read: " + recordedSize);

            // The microphone is released before any playback.
            record.stop();
            record.release();

            publishProgress(1); // recording stopped

            // After a cancel no playback happens.
            if (isCancelled()) {

                debLog("interrupted during recording");

            } else {

                // The completion listener interrupts this worker thread, ending the sleep below as
                // soon as the card's sound finishes.
                final Thread currentThread = Thread.currentThread();
                // Progress 2 below starts that sound on the main thread.
                mSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override public void onCompletion(MediaPlayer mp) {
                        currentThread.interrupt();
                    }
                });

                publishProgress(2); // button update
                debLog("playback original");

                try {
                    // Waits at most 5400 ms, twice the recording time, for the card's sound.
                    Thread.sleep(RECORDER_DURATION * 2); // interrupted when the original mp3 completes
                } catch (InterruptedException e) {
                    debLog("interrupted in sleep()/playback original mp3 " +
                            (isCancelled() ? "(by user)" : "(by mp3 completion)"));
                }


                // Cancel also interrupts the sleep, so it is checked again here.
                if (!isCancelled()) { /* not canceled in the meantime */

                    publishProgress(3); // button update
                    try {
                        Thread.sleep(RECORDER_PAUSE); // pause between playbacks
                    } catch (InterruptedException e) {
                        debLog("interrupted in sleep()/pause2");
                    }

                    // a static track with no samples cannot play
                    if (!isCancelled() && recordedSize > 0) {
                        publishProgress(4); // button update
                        int /* bytes */ playedSize;
                        // A static track plays only the data written to it; its buffer is the full
                        // recording size.
                        @SuppressWarnings("deprecation") AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                                  /*sampleRate*/ RECORDER_SAMPLERATE,
                                                  /*channelConfig*/ PLAYER_CHANNELS,
                                                  /*audioFormat*/ RECORDER_ENCODING,
                                                  /*bufferSizeInBytes*/ mBufferSizeBytes,
                                                  AudioTrack.MODE_STATIC);

                        // Only the samples actually read are written, so a short read plays a
                        // shorter clip.
                        playedSize = track.write(mAudioData, /*offsetInShorts*/ 0, recordedSize);

                        track.play();
                        debLog("playback of " + playedSize + " samples started");

                        try {
                            // Sleeps the full 2700 ms however many samples were written, then
                            // stops the track.
                            Thread.sleep(RECORDER_DURATION); // recorded sound length
                        } catch (InterruptedException e) {
                            debLog("interrupted in sleep()/playback recorded");
                        }


                        debLog("wait for playback completed");
                        track.stop();
                        track.release();
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the main thread; progress 3 has no case and changes nothing.
         */
        @SuppressWarnings("deprecation") protected void onProgressUpdate(Integer... progress) {
            /*  dispatch event */
            /* 0, record started, start record animation
               1, record finished, stop  record animation
               2, playback started, stop microphone animation, start speaker animation
               3, pause between playbacks, nothing to update
               4, play test started, start animation for speaker */
            switch (progress[0]) {
            case 0:
                setDrawableToRecordingButton(R.drawable.blinking_record_button);
                break;
            case 1:
                setDrawableToRecordingButton(R.drawable.microphone_record_white);
                break;
            case 2:
                setDrawableToRecordingButton(R.drawable.microphone_play_orig);
                // Plays the card's first-text sound, the one the user should say, and reveals its
                // text.
                mSoundPlayer.playImmediatelyOrNever(getActualSoundToBePlayed(true));
                showTexts();
                break;
            case 4:
                setDrawableToRecordingButton(R.drawable.microphone_play_recorded);
                break;
            }
        }

        /**
         * Restores the red microphone icon and clears mRecordingTask so clicks and flings work
         * again.
         */
        protected void onPostExecute(Void result) {
            setDrawableToRecordingButton(R.drawable.microphone_record_red);
            mRecordingTask = null;
        }

        // A task cancelled in onPause skips onPostExecute, so it clears itself here.
        protected void onCancelled() {
            onPostExecute(null);
        }

        /**
         * Messages are discarded; the calls only mark the steps of the task.
         */
        private void debLog(String msg) {
        }
    }

    /**
     * Posts a lesson result on a background thread; args are the password, the error text and the
     * lesson name.
     */
    private class ServiceLogin extends AsyncTask<String, Void, String>{

        /**
         * Set to postData's response, or left null on failure; nothing reads it after the task.
         */
        private String res;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String...args) {
            res = null;
            // Writes into the activity's shared params map, replacing any earlier values under
            // these keys.
            setParam("user", args[0].toString());
            setParam("results", args[1].toString());
            setParam("type", args[2].toString());
            try {
                // The result goes to a fixed endpoint.
                String urlA = "https://service.example/online/send_speak_W1.php";
                res = postData(urlA);
                Log.v("res",res);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(String res) {

        }
    }
    /**
     * Turns horizontal flings into card moves.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override public boolean onFling(MotionEvent event1, MotionEvent event2,
                                 float velocityX, float velocityY) {
            if (mRecordingTask == null) {
                // A fling to the left, with negative velocityX, moves forward; unlike the next
                // arrow, a fling adds no error.
                loadNextScreen(velocityX < 0);
            }
            return true;
        }

    }
}
