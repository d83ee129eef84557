/*
 * Shows the cards of one lesson one at a time: a picture, three English forms (simple, past,
 * participle), three matching texts in a second language and, where the layout has them, example
 * sentences behind a view switcher. The arrows, a fling or a tap on a text move between cards or
 * play sounds. The first focus gain after onCreate sizes the picture and loads card 0. Each later
 * move runs a fling animation, and the new card is shown only when that animation ends. In
 * pronunciation mode, RecordingTask records the microphone, plays the card's reference sounds and
 * then plays the recording back. While it runs, mRecordingTask is non-null and all clicks and
 * flings are ignored.
 */
package gv.s2s1;

import android.content.Intent;
import android.gesture.GestureOverlayView;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class ListingVerbsActivity extends GameAbstractActivity implements Animation.AnimationListener, MediaPlayer.OnCompletionListener{
	
	private static final int	RECORDER_DURATION	= 5000;
	private static final int	RECORDER_PAUSE		= 200;
	private static final int	RECORDER_SAMPLERATE	= 44100;
	private static final int	RECORDER_CHANNELS	= AudioFormat.CHANNEL_IN_MONO;
	private static final int	PLAYER_CHANNELS		= AudioFormat.CHANNEL_OUT_MONO;
	private static final int	RECORDER_ENCODING	= AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * 5000 ms at 44100 Hz gives 220500 samples, so one recording covers exactly RECORDER_DURATION.
	 */
	private final int		mSamples			= RECORDER_DURATION * RECORDER_SAMPLERATE / 1000;
	private final int		mBufferSizeBytes	= mSamples * 2; // two bytes per 16-bit sample
	
	/**
	 * One buffer is reused by every recording; RecordingTask fills it and plays it back on its own
	 * thread.
	 */
	private short[]			mAudioData			= new short[mSamples];
	
	private Lesson			mLesson;
	
	private ImageView		mImage;
	private TextView		mTxtEnSimple;
	private TextView		mTxtEnPast;
	private TextView		mTxtEnParticiple;
	private TextView		mTxtCsSimple;
	private TextView		mTxtCsPast;
	private TextView		mTxtCsParticiple;
	
	private TextView		mExSimple;
	private TextView		mExPast;
	private TextView		mExParticiple;
	private View			mExamples;
	private ViewSwitcher	mSwitcher;
	private TextView[]		mTexts;
	
	private Button			mRecordButton;
	private Button			mSwapperButton;
	
	Card					mCurrentCard	= null;
	private int				mCurrentCardIdx	= -1; // the first loadNextScreen(true) shows card 0
	private int				mCurrentLessonIdx;
	
	private boolean			mLearnPronunciation;
	GestureDetector			mGestureDetector;
	/**
	 * True until the first card is shown, so that card appears without a fling and, in mode 2,
	 * without an automatic recording.
	 */
	private boolean			mGameJustStarted;
	
	/**
	 * Non-null while a recording cycle runs; the click handler and the fling listener return early
	 * while it is set.
	 */
	private RecordingTask	mRecordingTask;
	public static final String	TAG = "ListingVerbsActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no lessons loaded, the activity sends the user back to the main menu and returns
		// before any view or field is set up.
		if (mGameDef.getLessonCount() == 0)
		{
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent i = new Intent(this, MainMenuActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return;
		}
		setContentView(R.layout.activity_listing);
		((ViewGroup) findViewById(R.id.text_labels)).removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.inner_verbs, (ViewGroup) findViewById(R.id.text_labels));
		forceKeepScreenOrientation();
		mGestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
		mLearnPronunciation = getIntent().getBooleanExtra("PRONOUNCE", false);
		mImage = (ImageView) findViewById(R.id.card);
		mTxtEnSimple = (TextView) findViewById(R.id.text_en_simple);
		mTxtEnPast = (TextView) findViewById(R.id.text_en_past);
		mTxtEnParticiple = (TextView) findViewById(R.id.text_en_participle);
		mTxtCsSimple = (TextView) findViewById(R.id.text_cs_simple);
		mTxtCsPast = (TextView) findViewById(R.id.text_cs_past);
		mTxtCsParticiple = (TextView) findViewById(R.id.text_cs_participle);
		mExamples = (LinearLayout)findViewById(R.id.examples);
		mExSimple = (TextView) findViewById(R.id.example_simple);
		mExPast = (TextView) findViewById(R.id.example_past);
		mExParticiple = (TextView) findViewById(R.id.example_participle);
		mSwapperButton = (Button) findViewById(R.id.button_swapper);
		mRecordButton = (Button) findViewById(R.id.button_record);

		mTexts = new TextView[] { mTxtEnSimple, mTxtEnPast, mTxtEnParticiple, mTxtCsSimple, mTxtCsPast,
				mTxtCsParticiple };
		// set appropriate font for texts
		Typeface font = BaseAbstractActivity.getFont(this, "freesans.otf");
		// If the font cannot be loaded, the texts keep their default typeface.
		if (font != null)
			for (TextView txt : mTexts)
				txt.setTypeface(font);

		// Pronunciation mode keeps the record button without a click sound and hides the swapper's
		// container, so the examples cannot be switched in. Otherwise the record button and its
		// RelativeLayout parent are hidden.
		if (mLearnPronunciation) {
			mRecordButton.setSoundEffectsEnabled(false);
			if (mSwapperButton != null)	((View) mSwapperButton.getParent()).setVisibility(View.GONE);
		} else {
			mRecordButton.setVisibility(View.GONE);
			if (mRecordButton.getParent() instanceof RelativeLayout)
				((View) mRecordButton.getParent()).setVisibility(View.GONE);
		}
		hideTexts();
		// hide the line
		((GestureOverlayView) findViewById(R.id.full_screen)).setGestureVisible(false);

		View.OnClickListener btn_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running recording task blocks every button, including the arrows and the text
				// taps.
				if (mRecordingTask != null)
					return;
				if (R.id.bigarrow_next == v.getId())
					loadNextScreen(true);
				else if (R.id.bigarrow_prev == v.getId())
					loadNextScreen(false);
				else if (v == mTxtEnSimple)
					speakImage(false, 1);
				else if (v == mTxtEnPast)
					speakImage(false, 2);
				else if (v == mTxtEnParticiple)
					speakImage(false, 3);
				else if (v == mTxtCsSimple)
					speakImage(true, 1);
				else if (v == mTxtCsPast)
					speakImage(true, 2);
				else if (v == mTxtCsParticiple)
					speakImage(true, 3);
				else if (R.id.button_record == v.getId())
					startRecordingTask();
				else if (v == mSwapperButton && mSwitcher != null) {
					// to prevent playing of the sound which would be
					// interrupted by the switcher
					mSoundPlayer.stopPlayingIfCan();
					// The label reads "2/2" while the examples are showing and "1/2" otherwise;
					// the end of the switch animation then replays the three sounds of the view
					// now visible.
					mSwitcher.showNext();
					((TextView) v).setText((mSwitcher.getCurrentView() == mExamples) ? "2/2" : "1/2");
				}
			}
		};
		View.OnTouchListener flingListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The return value tells the view whether the gesture detector consumed the event.
				return mGestureDetector.onTouchEvent(event);
			}
		};

		findViewById(R.id.bigarrow_next).setOnClickListener(btn_listener);
		findViewById(R.id.bigarrow_prev).setOnClickListener(btn_listener);
		mImage.setOnClickListener(btn_listener);
		mRecordButton.setOnClickListener(btn_listener);
		if (mSwapperButton != null) mSwapperButton.setOnClickListener(btn_listener);

		mSwitcher = (ViewSwitcher) findViewById(R.id.switcher_words_examples);
		if (mSwitcher != null)
			mSwitcher.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					sayThreeSounds();
				}
			});

		for (TextView txt : mTexts)
			txt.setOnClickListener(btn_listener);
		mImage.setOnTouchListener(flingListener);
		findViewById(R.id.full_screen).setOnTouchListener(flingListener);
		findViewById(R.id.bigarrow_next).setOnTouchListener(flingListener);
		findViewById(R.id.bigarrow_prev).setOnTouchListener(flingListener);
		mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
		mLesson = mGameDef.getLesson(mCurrentLessonIdx);
		mLessonName = (TextView) findViewById(R.id.lesson_name);
		if (mLessonName != null) {
			mLessonName.setTypeface(mFontAmatic);
			mLessonName.setText(mLesson.name);
		}
		// The opening sound depends on the mode: a pronunciation invitation or a listing
		// invitation.
		mSoundPlayer.playRawFile(getResources().openRawResourceFd(
				mLearnPronunciation ? R.raw.invitation_pronounce : R.raw.invitation_listing));
		mGameJustStarted = true;
		// Reset so that the first focus gain starts the game in onWindowFocusChanged.
		mIsGameStarted = false;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Runs only on the first focus gain, when the picture has been measured. The smaller side
		// sets a square, so a 480x360 area becomes 360x360; then card 0 is loaded, since the index
		// starts at -1.
		if(hasFocus && !mIsGameStarted){	
			int w = mImage.getWidth();	
			int h = mImage.getHeight();
		
			int new_size = h > w ? w : h;
			LinearLayout.LayoutParams lp_img = new LinearLayout.LayoutParams(new_size,new_size,0);	
			lp_img.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			mImage.setLayoutParams(lp_img);
			fixLessonNamePosition(true);
			loadNextScreen(true);
			mIsGameStarted = true;
		}
	}
	protected void onPause() {
		// Cancelling with true interrupts the task thread, cutting its sleeps short; the task then
		// clears itself in onCancelled.
		if (mRecordingTask != null)
			mRecordingTask.cancel(true);
		super.onPause();
	}

	protected void speakImage(boolean primaryLang, int level) {
		mSoundPlayer.enqueueSoundWhichCanBeSkipped(getActualSoundToBePlayed(primaryLang, level));
	}

	private String getActualSoundToBePlayed(boolean primaryLang, int level) {
		// In pronunciation mode the first argument is always false, so both rows of texts ask the
		// card for the same sound.
		return mCurrentCard.getSound(primaryLang && !mLearnPronunciation, level);
	}

	private void loadNextScreen(boolean next) {
		// The index wraps: with 5 cards, next from 4 gives 0, and previous from 0 gives 4.
		mCurrentCardIdx += next ? 1 : -1;

		if (mCurrentCardIdx >= mLesson.getCardCount())
			mCurrentCardIdx = 0;
		if (mCurrentCardIdx < 0)
			mCurrentCardIdx = mLesson.getCardCount() - 1;

		mCurrentCard = mLesson.getCard(mCurrentCardIdx);
		if (mGameJustStarted) {// do not fling, just start activity
			showCurrentImages();
			mGameJustStarted = false;
		} else {
			// Any sound still playing is stopped before the card flings away.
			mSoundPlayer.stopPlayingIfCan();
			Animation fling = AnimationUtils.loadAnimation(getApplicationContext(), next ? R.anim.card_fling_left
					: R.anim.card_fling_right);
			// With this activity as the listener, onAnimationEnd calls showCurrentImages, so the
			// new card's texts and picture appear only once the fling ends.
			fling.setAnimationListener(this);
			mImage.startAnimation(fling);
			if(mExamples != null && mSwitcher.getCurrentView() == mExamples)
				mExamples.startAnimation(fling);
			else
				mImage.startAnimation(fling);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		showCurrentImages();
	}

	private void showCurrentImages() {
		String imagefile = mCurrentCard.picture;
		// Registering this activity lets the end of a sound start a recording in modes 2 and 3,
		// through onCompletion.
		if (mLearnPronunciation)
			mSoundPlayer.setOnCompletionListener(this);
		// Outside pronunciation mode, and in mode 3, the card's three sounds are queued as soon as
		// it is shown.
		if (!mLearnPronunciation || mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_3) {
			sayThreeSounds();
		}

		mTxtEnSimple.setText(mCurrentCard.name_en);
		mTxtEnPast.setText(mCurrentCard.name_en_past);
		mTxtEnParticiple.setText(mCurrentCard.name_en_participle);
		mTxtCsSimple.setText(mCurrentCard.name_cs);
		mTxtCsPast.setText(mCurrentCard.name_cs_past);
		mTxtCsParticiple.setText(mCurrentCard.name_cs_participle);
		if (mExSimple != null) {
			mExSimple.setText(mCurrentCard.example_en);
			mExPast.setText(mCurrentCard.example_en_past);
			mExParticiple.setText(mCurrentCard.example_en_participle);
		}
		hideTexts();
		setImageToView(mImage, imagefile);
		// mGameJustStarted is still true on the first call, because loadNextScreen clears it only
		// after this method returns, so card 0 never records automatically.
		if (mLearnPronunciation && mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_2 && !mGameJustStarted)
			startRecordingTask();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (!mLearnPronunciation)
			return;
		// Both modes 2 and 3 start a recording when a sound finishes; startRecordingTask ignores
		// the call if one is already running.
		if (mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_2 || mGameDef.pronunciationMode == GameDefinition.PRONUNCATION_MODE_3)
			startRecordingTask();
	}

	private void startRecordingTask() {
		// Only one task runs at a time; a second request while one is active does nothing.
		if (mRecordingTask == null) {
			mRecordingTask = new RecordingTask();
			mRecordingTask.execute();
		}
	}
	public void onAnimationStart(Animation animation) {}

	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onBackPressed() {
		// Back always returns to GameSelectionActivity with the current lesson index, clearing the
		// activities above it.
		Intent i = new Intent(this, GameSelectionActivity.class);
		i.putExtra("lesson_idx", mCurrentLessonIdx);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * Runs one cycle on a background thread: record for five seconds, play the card's three
	 * reference sounds, then play the recording back. Progress codes 0 to 4 tell the UI thread
	 * which stage has started.
	 */
	private final class RecordingTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			// Stopping playback first keeps the current sound out of the microphone.
			mSoundPlayer.forceStopPlaying();
		}

		@Override
		protected Void doInBackground(Void... params) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			int samples_read = 0;

			try {
				Thread.sleep(RECORDER_PAUSE);
			} catch (InterruptedException e) { // no problem, continue anyway
			}

			// The recorder's buffer is sized for the whole clip, 441000 bytes.
			AudioRecord soundRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE,
					RECORDER_CHANNELS, RECORDER_ENCODING, mBufferSizeBytes);
			publishProgress(0);
			soundRecorder.startRecording();
			debLog("recording started");

			// Each read asks only for the remaining samples, so mAudioData is never written past
			// mSamples. A negative count is an error code: the microphone gives nothing more.
			while (samples_read < mSamples) {
				int read = soundRecorder.read(mAudioData, samples_read, mSamples - samples_read);
				if (read < 0)
					break;
				samples_read += read;
			}
			debLog("samples read: " + samples_read);
			soundRecorder.stop();
			soundRecorder.release();
			// Code 1 swaps the blinking button back to the white microphone once the microphone is
			// released.
			publishProgress(1);

			if (isCancelled()) {
				debLog("interrupted during recording");
				return null;
			}
			// the end of the original sound wakes this thread from its sleep
			final Thread taskThread = Thread.currentThread();
			// The new listener interrupts this thread when the reference sounds finish, which ends
			// the long sleep below.
			mSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					taskThread.interrupt();
				}
			});
			// Code 2 makes the UI thread queue the three reference sounds and reveal the hidden
			// English texts.
			publishProgress(2);
			debLog("playback original");
			try {
				// 30 seconds is only an upper bound; the sleep normally ends when the sounds
				// complete or when onPause cancels the task.
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				debLog("interrupted in sleep()/playback original mp3 "+ (RecordingTask.this.isCancelled()?"(by user)":"(by mp3 completion)"));
			}

			if (isCancelled()) {
				return null;
			}
			publishProgress(3);
			try {
				Thread.sleep(RECORDER_PAUSE);
			} catch (InterruptedException e) {
				debLog("interrupted in sleep()/pause2");
			}

			// a static track with no samples cannot play
			if (isCancelled() || samples_read == 0) {
				return null;
			}

			publishProgress(4);
			// A static track is given the full buffer size, but only the samples actually read are
			// written into it.
			AudioTrack soundPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, PLAYER_CHANNELS,
					RECORDER_ENCODING, mBufferSizeBytes, AudioTrack.MODE_STATIC);
			int samples_written = soundPlayer.write(mAudioData, 0, samples_read);
			soundPlayer.play();
			debLog("playback of " + samples_written + " samples started");
			try {
				// Waits the full RECORDER_DURATION, 5000 ms, whatever number of samples was
				// written, before stopping the track.
				Thread.sleep(RECORDER_DURATION);
			} catch (InterruptedException e) {
				debLog("interrupted in sleep()/playback recorded");
			}
			debLog("wait for playback completed");

			soundPlayer.stop();
			soundPlayer.release();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// this runs on the ui thread
			switch (progress[0]) {
			case 0:
				setDrawableToRecordingButton(R.drawable.blinking_record_button);
				break;
			case 1:
				setDrawableToRecordingButton(R.drawable.microphone_record_white);
				break;
			case 2:
				setDrawableToRecordingButton(R.drawable.microphone_play_orig);
				mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(getActualSoundToBePlayed(true, 1), true);
				mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(getActualSoundToBePlayed(true, 2), false);
				mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(getActualSoundToBePlayed(true, 3), false);
				showTexts();
				break;
			case 3:
				break;
			case 4:
				setDrawableToRecordingButton(R.drawable.microphone_play_recorded);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			setDrawableToRecordingButton(R.drawable.microphone_record_red);
			// Clearing the task unblocks clicks and flings and allows the next recording.
			mRecordingTask = null;
		}

		// A task cancelled in onPause skips onPostExecute, so it clears itself here.
		@Override
		protected void onCancelled() {
			onPostExecute(null);
		}

		// logging is disabled
		private void debLog(String msg) {
		}
	}

	void setDrawableToRecordingButton(int id) {
		// Keeps the bounds of the bottom compound drawable, index 3, so the new image takes its
		// place at the same size; the button must already have a bottom drawable.
		Rect current_bounds = mRecordButton.getCompoundDrawables()[3].getBounds();
		Drawable new_image = getResources().getDrawable(id);
		new_image.setBounds(current_bounds);
		mRecordButton.setCompoundDrawables(null, null, null, new_image);
		// Only the blinking drawable is an animation, so only it is started.
		if (id == R.drawable.blinking_record_button)
			((AnimationDrawable) new_image).start();
	}

	private void hideTexts() {
		// English texts stay hidden only in pronunciation mode when the definition turns text off;
		// showTexts undoes this once the reference sounds start.
		if (mLearnPronunciation && !mGameDef.pronunciationShowText) {
			mTxtEnSimple.setVisibility(View.INVISIBLE);
			mTxtEnPast.setVisibility(View.INVISIBLE);
			mTxtEnParticiple.setVisibility(View.INVISIBLE);
		}
	}

	private void showTexts() {
		if (mLearnPronunciation && !mGameDef.pronunciationShowText) {
			mTxtEnSimple.setVisibility(View.VISIBLE);
			mTxtEnPast.setVisibility(View.VISIBLE);
			mTxtEnParticiple.setVisibility(View.VISIBLE);
		}
	}

	private void sayThreeSounds() {
		// With the examples showing, the example sentences are spoken; otherwise the three verb
		// forms are spoken.
		if (mSwitcher != null && mSwitcher.getCurrentView() == mExamples) {
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.ex_sound_en, false);
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.ex_sound_en_past, false);
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.ex_sound_en_participle, false);
		} else {
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.sound_en, false);
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.sound_en_past, false);
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.sound_en_participle, false);
		}

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A leftward fling (negative X velocity) moves to the next card. The fling is consumed
			// even when a recording blocks the move.
			if (mRecordingTask == null)
				loadNextScreen(velocityX < 0.0f);
			return true;
		}
	}


}
