/*
 * Runs a picture-card quiz: each step plays and shows the word for one card, and the player taps
 * the matching picture in a table of six cells. In normal mode the steps come from a shuffled
 * queue of the lesson's card indices; a card answered after a mistake, or revealed on request,
 * goes back to the end of the queue. In fixing mode the steps come from a database cursor of
 * questions. onWindowFocusChanged sizes and builds the table once the views have real dimensions,
 * then nextLessonStep runs each step. Click listeners record UserAnswer entries and start
 * animations, and onAnimationEnd advances to the next step; when no steps remain, the totals go to
 * ScoreActivity.
 */
package gv.s2s1;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameActivity extends GameAbstractActivity implements Animation.AnimationListener
{
	private final static String TAG = "GameActivity";

	/**
	 * Size of mSounds and of the SoundPool's stream limit; SOUND_CORRECT and SOUND_FAILED index
	 * into mSounds.
	 */
	private static final int NR_SOUNDS = 2;
	private static final int SOUND_CORRECT = 0;
	private static final int SOUND_FAILED = 1;

	private final View.OnClickListener mClickListener = new CardOnClickListener();

	private TableLayout mCardTable;
	private TableLayout.LayoutParams mLpTbl;
	private TableRow.LayoutParams mLpRow;
	/**
	 * Index of the card being asked in the current lesson; in normal mode it is null once the
	 * queue is empty, which nextLessonStep treats as the end of the game.
	 */
	private Integer mCurrentCardIdx;
	/**
	 * Card indices still to be asked in normal mode; polled from the front, and cards answered
	 * late or revealed are appended to the back.
	 */
	private LinkedList<Integer> mCardQueue;
	private TextView mWordLabel;
	private TextView mTranscriptLabel;
	private ImageView mProgressMeter;
	/**
	 * Counts finished steps, including repeated cards; it is incremented only in onAnimationEnd
	 * and is the divisor of the final ratio.
	 */
	private int mTotalStepsPassed;
	private boolean mPortraitTable;
	private boolean mIdentifyMode;
	/**
	 * Set by any wrong tap, or by asking for the answer in speak mode, during the current step; it
	 * decides whether a later correct tap still counts as a first-try success.
	 */
	private boolean mIsFailureDetected;
	private boolean mIsGameStarted;
	/**
	 * Tells onAnimationEnd whether the finished animation should move on to the next step;
	 * wrong-tap animations leave it false.
	 */
	private boolean mWillGotoNextStep;
	private boolean mIsFixingMode;

	private int mCurrentLessonIdx;
	private Lesson mLesson;

	private SoundPool mSoundPool;
	private int[] mSounds;
	private AssetManager mAM;
	private boolean mUsePastTense;
	private ImageView mTenseIndicator;

	private TimerWidget mTimer = null;
	private long mTestId;
	/**
	 * Cursor of questions in fixing mode; nextLessonStep reads the current row and advances it,
	 * and onDestroy closes it.
	 */
	private Cursor mFixingQuestions;
	private int mFixingLessonId;
	private MediaPlayer mMediaPlayer;
	private Card mCurrentCard;
	private AudioManager mAudioManager;
	private ArrayList<UserAnswer> mUserAnswers;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With no lessons loaded, the game cannot run, so it returns to the main menu before any
		// view is set up.
		if(GameDefinition.getInstance().getLessonCount() == 0) {
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent i = new Intent(this, MainMenuActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return;
		}

		mIdentifyMode = GameDefinition.getInstance().isIdentifyMode();
		mUsePastTense = getIntent().getBooleanExtra("USE_PAST_TENSE", false);
		setContentView(R.layout.activity_game);
		forceKeepScreenOrientation();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mIsFixingMode = getIntent().getBooleanExtra("fixing_mode", false);
		if(mIsFixingMode) {
			mTestId = getIntent().getLongExtra("test_id", 0);
			mFixingLessonId = getIntent().getIntExtra("lesson_id", 0);
			StatisticsDbAdapter db = new StatisticsDbAdapter(this);
			// The cursor is positioned on its first row so that nextLessonStep can read it
			// directly; the adapter is closed while the cursor is kept open.
			mFixingQuestions = db.getQuestionsForFixingMode(15, mTestId, mFixingLessonId);
			mFixingQuestions.moveToFirst();
			db.close();
		}
		else {
			mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
			mLesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);
			mTimer = new TimerWidget(this);
			// The product is 36,000,000 ms, which is ten hours.
			mTimer.setDuration(10*60*60*1000); // hours*minutes*seconds*1000
		}

		mCardTable = (TableLayout) findViewById(R.id.tbl_cards);
		mLpTbl = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 0);
		mAM = getAssets();

		mWordLabel = (TextView) findViewById(R.id.lbl_word);
		mWordLabel.setText("");
		mTranscriptLabel = (TextView) findViewById(R.id.lbl_transcript);
		mTranscriptLabel.setText("");

		Typeface font = getFont(this, "freesans.otf");
		if(font != null)
			mTranscriptLabel.setTypeface(font);
		if(mIdentifyMode)
			mTranscriptLabel.setVisibility(View.GONE);

		mTenseIndicator = (ImageView) findViewById(R.id.tense_indicator);
		mTenseIndicator.setImageResource(mUsePastTense ? R.drawable.verb_past : R.drawable.verb_simple);
		// The tense picture is only meaningful for irregular-verb lessons; in fixing mode mLesson
		// is still null here, so nextLessonStep sets this per question.
		if(mLesson != null && !mLesson.irregular_verbs)
			mTenseIndicator.setVisibility(View.GONE);

		mProgressMeter = (ImageView) findViewById(R.id.progress_meter);

		View.OnClickListener sound_replayer = new ReplaySoundClickListener();
		findViewById(R.id.speak_speaker).setOnClickListener(sound_replayer);
		findViewById(R.id.lbl_board).setOnClickListener(sound_replayer);
		if(mIsFixingMode)
			findViewById(R.id.speak_questionmark).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.speak_questionmark).setOnClickListener(sound_replayer);

		mSounds = new int[NR_SOUNDS];
		// Both the effects and the MediaPlayer use STREAM_MUSIC, which is also the stream the
		// volume keys in onKeyDown adjust.
		mSoundPool = new SoundPool(NR_SOUNDS, AudioManager.STREAM_MUSIC, 0);
		mSounds[SOUND_CORRECT] = mSoundPool.load(getApplicationContext(), R.raw.snd_correct, 1);
		mSounds[SOUND_FAILED] = mSoundPool.load(getApplicationContext(), R.raw.snd_failed, 1);

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mHeaderImage = (ImageView) findViewById(R.id.header_image);

		// This only prepares the queue; the first step waits for onWindowFocusChanged, because the
		// table has no size until it is laid out.
		startGame();
	}
	
	@Override
	protected void onPause()
	{
		if(mTimer != null)
			mTimer.stop();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		// The timer restarts only after the first step has begun, and fixing mode has no timer.
		if(mIsGameStarted && !mIsFixingMode && mTimer != null)
			mTimer.start();
	}
	
	/**
	 * Resets the answers and step count; in normal mode it fills the queue with 0..cardCount-1 in
	 * random order.
	 */
	private void startGame()
	{
		mUserAnswers = new ArrayList<UserAnswer>(30);
		if(!mIsFixingMode) {
			int cardCnt = mLesson.getCardCount();
			mCardQueue = new LinkedList<Integer>();
			for(int i = 0; i < cardCnt; i++)
				mCardQueue.add(i);
			Collections.shuffle(mCardQueue);
		}
		mTotalStepsPassed = 0;
		mIsGameStarted = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Runs once: mIsGameStarted becomes true after the first step, so later focus changes do
		// nothing.
		if(hasFocus && !mIsGameStarted)
		{
			int card_size;
			int margin; // unit = pixel
			
			initProgressMeter();

			// choose layout parameters depending on screen dimensions
			int w = mCardTable.getWidth();
			int h = mCardTable.getHeight();
			mPortraitTable = (h > w);
			// A portrait table gets 3 rows of 2 cards and a landscape one 2 rows of 3. The size is
			// limited by whichever side is tighter. For example, w=660 and h=1200 give 1980 <
			// 2400, so margin = 10 and card_size = (660-40)/2 = 310, and three rows take
			// 3*(310+20) = 990 pixels of the 1200.
			if(mPortraitTable)
			{
				margin = (3*w < 2*h ? w/66 : h/100);
				card_size = (3*w < 2*h ? (w-4*margin)/2 : (h-6*margin)/3);
			}
			else
			{
				// The landscape case mirrors the portrait one: when the table is narrower than
				// 3:2, three columns share the width; otherwise two rows share the height.
				margin = (2*w < 3*h ? w/100 : h/66);
				card_size = (2*w < 3*h ? (w-6*margin)/3 : (h-4*margin)/2);
			}
			mLpRow = new TableRow.LayoutParams(card_size, card_size, 0);
			mLpRow.setMargins(margin, margin, margin, margin);

			if(mHeaderImage != null) {
				LinearLayout barOverlay = (LinearLayout) findViewById(R.id.left_bar);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) barOverlay.getLayoutParams();
				lp.width = mHeaderImage.getWidth();
				barOverlay.setLayoutParams(lp);
			}

			nextLessonStep();
			mIsGameStarted = true;
		}
	}

	/**
	 * Starts one question. It ends the game when no question is left; otherwise it picks the
	 * current card, fills the table with its pictures, sets the labels, plays the sound and starts
	 * the timer.
	 */
	protected void nextLessonStep()
	{
		ImageView img;
		boolean is_game_end;
		mIsFailureDetected = false;
		mWillGotoNextStep = false;

		if(mIsFixingMode)
			is_game_end = mFixingQuestions.isAfterLast(); 
		else {
			mCurrentCardIdx = mCardQueue.poll();
			is_game_end = (mCurrentCardIdx == null);
		}
		
		// On the end of the game, the failures and times of all recorded answers are summed. In
		// normal mode they are stored when statistics are enabled, and the new test id is passed
		// on.
		if(is_game_end)
		{
			Intent i = new Intent(this, ScoreActivity.class);
			i.putExtra("fixing_mode", mIsFixingMode);

			int failuresCount = 0;
			int totalTime = 0;
			for(UserAnswer ua : mUserAnswers) {
				failuresCount += (ua.isCorrect() ? 0 : 1);
				totalTime += ua.time;
			}
			if(mIsFixingMode) {
				i.putExtra("test_id", mTestId);
				i.putExtra("lesson_id", mFixingLessonId);
			}
			else if(GameDefinition.getInstance().statisticsEnabled) {
				StatisticsDbAdapter db = new StatisticsDbAdapter(this);
				long test_id = db.storeTestResults(mUserAnswers, mLesson.id, failuresCount, totalTime, mUsePastTense);
				db.close();
				i.putExtra("test_id", test_id);
			}

			i.putExtra("total_steps", mUserAnswers.size());
			i.putExtra("failures_count", failuresCount);
			i.putExtra("total_time", totalTime);
			double failure_ratio;
			// In fixing mode the ratio is the share of right answers: 2 failures in 8 steps give 1
			// - 2/8 = 0.75. In normal mode it is cards over steps: 10 cards needing 12 steps give
			// 10/12 ≈ 0.83.
			if(mIsFixingMode)
				failure_ratio = 1.0 - (double)failuresCount / mTotalStepsPassed;
			else
				failure_ratio = (double)mLesson.getCardCount() / mTotalStepsPassed;
			i.putExtra("failure_ratio", failure_ratio);
			i.putExtra("game_type", GameActivity.class);
			i.putExtra("lesson_idx", mCurrentLessonIdx);
			i.putExtra("USE_PAST_TENSE", mUsePastTense);
			startActivity(i);
			return;
		}

		if(mIsFixingMode)
		{
			try {
				// The lesson is looked up again only when the question's lesson id differs from
				// the one already loaded. The card is found by name, and the tense comes from the
				// stored row.
				int lesson_id = mFixingQuestions.getInt(StatisticsDbAdapter.CIDX_LESSON_ID);
				if(mLesson == null || mLesson.id != lesson_id)
					mLesson = GameDefinition.getInstance().getLessonById(lesson_id);
				mCurrentLessonIdx = GameDefinition.getInstance().getLessons().indexOf(mLesson);
				mCurrentCardIdx = mLesson.getCardIdxByName(mFixingQuestions.getString(StatisticsDbAdapter.CIDX_QUESTION));
				mUsePastTense = (mFixingQuestions.getInt(StatisticsDbAdapter.CIDX_TENSE) == Test.TENSE_PAST);
				mTenseIndicator.setImageResource(mUsePastTense ? R.drawable.verb_past : R.drawable.verb_simple);
				mTenseIndicator.setVisibility(mLesson.irregular_verbs ? View.VISIBLE : View.GONE);
				// Moving the cursor here lets the next call's isAfterLast check detect the end.
				mFixingQuestions.moveToNext();
			}
			catch(RuntimeException e) {
				Log.e(TAG, "No such lesson or question!");
				Toast.makeText(this, R.string.lesson_not_exist, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		mCurrentCard = mLesson.getCard(mCurrentCardIdx);

		int nrCardsToMakeTable = 6;
		List<Integer> cards = mLesson.getRandomCards(nrCardsToMakeTable, mCurrentCardIdx);

		// clear the table
		if(!mIsGameStarted)
			mCardTable.removeAllViews();

		// fill with cards
		TableRow row;
		// On the first step, rows and ImageViews are created with the click listener. Later steps
		// reuse them, making them clickable again and stopping leftover animations. Each cell's
		// tag holds its Card, and filling stops once every returned card is placed.
		CARD_CREATION:
		for(int j = 0, idx = 0, lim = (mPortraitTable ? 3 : 2); j < lim; j++)
		{
			if(mIsGameStarted)
				row = (TableRow) mCardTable.getChildAt(j);
			else
			{
				row = new TableRow(this);
				row.setGravity(Gravity.CENTER);
				row.setLayoutParams(mLpTbl);
				mCardTable.addView(row);
			}
			for(int k = 0, lim2 = (mPortraitTable ? 2 : 3); k < lim2; k++)
			{
				if(mIsGameStarted)
				{
					img = (ImageView) row.getChildAt(k);
					img.setClickable(true);
					img.clearAnimation();
				}
				else
				{
					img = new ImageView(this);
					img.setLayoutParams(mLpRow);
					img.setBackgroundResource(R.drawable.card_border);
					img.setScaleType(ImageView.ScaleType.CENTER_CROP);
					img.setOnClickListener(mClickListener);
					row.addView(img);
				}
				Card card = mLesson.getCard(cards.get(idx));
				img.setTag(card);
				setImageToView(img, card.picture);
				if(++idx >= cards.size())
					break CARD_CREATION;
			}
		}
		mCardTable.invalidate();

		// display label
		if(mIdentifyMode)
		{
			mWordLabel.setText(mCurrentCard.getLabel(true, mUsePastTense));
			mTranscriptLabel.setText("");
		}
		else
		{
			// The label is split at the first "[" into word and transcription. For "go [gou]", the
			// word becomes "go" and "gou]" loses its last character and is re-wrapped as "[gou]".
			String[] words = mCurrentCard.getLabel(false, mUsePastTense).split("\\[", 2);
			mWordLabel.setText(words.length > 0 ? words[0].trim() : "");
			mTranscriptLabel.setText(words.length > 1 ? "["+words[1].substring(0,words[1].length()-1)+"]" : "");
		}
		
		// play instruction and correct pronunciation for the lesson step
		if(mTotalStepsPassed == 0)
			playInvitationMessageAndSound(mCurrentCard.getSound(mIdentifyMode, mUsePastTense));
		else
			playSound(mCurrentCard.getSound(mIdentifyMode, mUsePastTense));
		
		if(!mIsFixingMode)
			mTimer.start();
	}
	
	/**
	 * Plays the instruction clip and, through the completion listener, the given card sound
	 * afterwards; if the clip cannot be opened, it plays the card sound alone.
	 */
	private void playInvitationMessageAndSound(final String filename)
	{
		try {
			mMediaPlayer.reset();
			AssetFileDescriptor snd_fd = getResources().openRawResourceFd(mUsePastTense ? R.raw.invitation_identify2 : R.raw.invitation_identify);
			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playSound(filename);
				}
			});
			mMediaPlayer.start();
			snd_fd.close();
		}
		catch (IOException e) {
			playSound(filename); // if something goes wrong play only the sound without greeting
		}
	}

	/**
	 * Returns false when there is no file name or the asset cannot be opened; the replay listener
	 * relies on this to decide whether to reveal the answer.
	 */
	private boolean playSound(final String filename)
	{
		// Without clearing it, every later completion would replay the card sound set by the
		// instruction clip.
		mMediaPlayer.setOnCompletionListener(null); // remove the listener set by playInvitationMessageAndSound
		if(filename == null)
			return false;
		try {
			mMediaPlayer.reset();
			AssetFileDescriptor snd_fd = getAssets().openFd(filename);
			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			snd_fd.close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onDestroy()
	{
		// The sounds and the fixing questions are freed with the game.
		if(mSoundPool != null)
			mSoundPool.release();
		if(mFixingQuestions != null)
			mFixingQuestions.close();
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		// The player is released whenever the activity stops and rebuilt in onResume, so the
		// methods that use it rely on onResume having run first.
		if(mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onStop();
	}
	
	/**
	 * Spreads the meter over the width minus two icon widths, one pixel step per question. For
	 * example, width 500, icon 50 and 10 cards give (500-100)/10 = 40 pixels per step, kept in the
	 * view's tag.
	 */
	private void initProgressMeter()
	{
		float iconWidth = mProgressMeter.getDrawable().getIntrinsicWidth();
		int step = (int)((mProgressMeter.getWidth() - iconWidth - iconWidth) / (mIsFixingMode ? mFixingQuestions.getCount() : mLesson.getCardCount()));
		mProgressMeter.setPadding(0, 0, 0, 4); // 4 = number of pixels padding on bottom line
		mProgressMeter.setTag(Integer.valueOf(step)); // pixels per step
	}

	/**
	 * Shifts the icon right by the stored step by growing the left padding; the bottom padding of
	 * 4 is kept.
	 */
	private void moveProgressMeter()
	{
		mProgressMeter.setPadding(((Integer)mProgressMeter.getTag()) + mProgressMeter.getPaddingLeft(), 0, 0, 4);
		mProgressMeter.invalidate();
	}

	@Override
	public void onAnimationStart(Animation animation)
	{}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Both the correct-tap animation and the reveal animation report here, so the step count
		// and the next step happen only after the feedback has played.
		if(mWillGotoNextStep)
		{
			mTotalStepsPassed++;
			nextLessonStep();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{}
	
	/**
	 * Reveals the answer: every cell is disabled, the asked card plays the reveal animation and
	 * the others the wrong one. Only the reveal animation has the listener, so the step advances
	 * once.
	 */
	private void showCorrectCard()
	{
		Animation anim_wrong = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_wrong);
		Animation anim_correct = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_correct);
		anim_correct.setAnimationListener(GameActivity.this);
		mWillGotoNextStep = true;
		for(int i = 0, nRows = mCardTable.getChildCount(); i < nRows; i++)
		{
			TableRow row = (TableRow)mCardTable.getChildAt(i);
			for(int j = 0, nCols = row.getChildCount(); j < nCols; j++)
			{
				ImageView iv = (ImageView) row.getChildAt(j);
				iv.setClickable(false);
				if (iv.getTag() == mCurrentCard) {
					iv.startAnimation(anim_correct);
				} else {
					iv.startAnimation(anim_wrong);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys act on the music stream used by the game sounds instead of the default
		// stream.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// In fixing mode, back returns to the main menu; otherwise it returns to game selection
		// for the same lesson, clearing the activities above it.
		Intent i = new Intent(this, mIsFixingMode ? MainMenuActivity.class : GameSelectionActivity.class);
		i.putExtra("lesson_idx", mCurrentLessonIdx);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * Handles a tap on a card: stops the timer to get the answer time and compares the tapped card
	 * with the asked one by identity. The answer text falls back to the Czech name when the
	 * English or past form is empty.
	 */
	private final class CardOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Animation anim;
			Card card_clicked = (Card) v.getTag();
			int time = 0;
			if(mTimer != null) {
				time = mTimer.stop();
			}

			String main_text = mCurrentCard.name_en;
			if(mUsePastTense)
				main_text = mCurrentCard.name_en_past;
			if(main_text == null || main_text.equals(""))
				main_text = mCurrentCard.name_cs;
			UserAnswer ua = new UserAnswer(main_text, card_clicked.name_cs, time);

			if(card_clicked == mCurrentCard)
			{
				anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_correct);
				anim.setAnimationListener(GameActivity.this);
				mSoundPool.play(mSounds[SOUND_CORRECT], 1, 1, 1, 0, 1);
				// Only a first-try success is recorded and moves the meter. In normal mode a late
				// success re-queues the card; in fixing mode it still moves the meter, because
				// each question is asked once.
				if(!mIsFailureDetected) {
					ua.result = UserAnswer.RESULT_OK;
					mUserAnswers.add(ua);
					moveProgressMeter();
				} else if(mIsFixingMode) {
					moveProgressMeter();
				}
				else
					mCardQueue.add(mCurrentCardIdx); // put it into the end of queue
				mWillGotoNextStep = true;
			}
			else
			{
				// Only the first wrong tap of a step is recorded, so one step adds at most one
				// answer. The tapped card is disabled below, so it cannot be tapped twice.
				if(!mIsFailureDetected) {
					ua.result = UserAnswer.RESULT_FAILED;
					mUserAnswers.add(ua);
				}
				mIsFailureDetected = true;
				anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_wrong);
				mSoundPool.play(mSounds[SOUND_FAILED], 1, 1, 1, 0, 1);
			}
			v.startAnimation(anim);
			v.setClickable(false);
		}
	}

	/**
	 * Replays sounds. The question mark, shown only in normal mode, reveals the answer and
	 * re-queues the card.
	 */
	private final class ReplaySoundClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// In identify mode, every replay view plays the asked card's identify sound.
			if(mIdentifyMode) // Identify mode
			{
				playSound(mCurrentCard.getSound(true, mUsePastTense));
				if(R.id.speak_questionmark == v.getId() && !mIsFixingMode)
				{
					mCardQueue.add(mCurrentCardIdx); // put it into the end of queue
					showCorrectCard();
				}
			}
			else // Speak mode
			{
				// In speak mode, the question mark plays the answer sound and counts the step as
				// failed. The card is revealed and re-queued only when that sound cannot be
				// played; otherwise the player still has to tap, and the failure flag makes that
				// tap re-queue the card.
				if(R.id.speak_questionmark == v.getId() && !mIsFixingMode) // player asked for the answer
				{
					if(!playSound(mCurrentCard.getSound(true, mUsePastTense)))
					{
						mCardQueue.add(mCurrentCardIdx); // put it into the end of queue if the sound cannot be played
						showCorrectCard();
					}
					mIsFailureDetected = true;
				}
				else
					playSound(mCurrentCard.getSound(false, mUsePastTense));
			}
		}
	}
}
