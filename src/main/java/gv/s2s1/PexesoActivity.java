/*
 * A memory-matching card game screen: ten cards from a lesson are dealt face down twice into a 4×5
 * or 5×4 grid, the player turns up two at a time, and matching pairs fade away until the score
 * screen opens. onCreate loads the lesson and plays an intro sound, while the grid is measured and
 * dealt on first window focus. Each click runs CardOnClickListener, which tracks up to two
 * uncovered cards and calls flipCard. The flip's second half reports to this activity's
 * onAnimationEnd, which fades a matched pair or re-enables clicks, so mListenersEnabled blocks
 * input while a flip or fade runs.
 */
package gv.s2s1;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PexesoActivity extends GameAbstractActivity implements Animation.AnimationListener
{
	public static final String TAG = "PexesoActivity";
	/** internal */
	private TableLayout.LayoutParams mLpTbl;
	private TableRow.LayoutParams mLpRow;
	private TableLayout mCardTable;
	private int mNrTries;
	private TextView mNrTriesLabel;
	private boolean mIdentifyMode;
	private boolean mUsePastTense;
	private ImageView mUncoveredCard1;
	private ImageView mUncoveredCard2;
	private boolean mPortraitTable;
	/**
	 * Set when the second card matches the first and read once that flip finishes, so the fade
	 * starts only after the picture is fully shown.
	 */
	public boolean mRemoveCards;
	/**
	 * Grows by two per matched pair; 20 means all ten pairs are gone.
	 */
	private int mNrRemovedCards;
	private Lesson mLesson;
	private int mCurrentLessonIdx;
	private ImageView mTenseIndicator;
	private boolean mListenersEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A lesson count of zero means the game definition is empty, so the app returns to the
		// main menu, with CLEAR_TOP dropping the screens above it.
		if (mGameDef.getLessonCount() == 0)
		{
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent i = new Intent(PexesoActivity.this, MainMenuActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		else
		{
			setContentView(R.layout.activity_pexeso);
			forceKeepScreenOrientation();
	
			mIdentifyMode = mGameDef.isIdentifyMode();
			mUsePastTense = getIntent().getBooleanExtra("USE_PAST_TENSE", false);
	
			mNrTries = 0;
			mNrTriesLabel = (TextView) findViewById(R.id.nr_tries);
			mNrTriesLabel.setTypeface(mFontLondrina);
			mNrTriesLabel.setText(String.valueOf(mNrTries));
	
			mCardTable = (TableLayout) findViewById(R.id.tbl_cards);
			mLpTbl = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 0);
	
			mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
			mLesson = mGameDef.getLesson(mCurrentLessonIdx);
			mLessonName = (TextView) findViewById(R.id.lesson_name);
			if (mLessonName != null)
			{
				mLessonName.setTypeface(mFontAmatic);
				mLessonName.setText(mLesson.name);
			}

			mTenseIndicator = (ImageView) findViewById(R.id.tense_indicator);
			mTenseIndicator.setImageResource(mUsePastTense ? R.drawable.verb_past : R.drawable.verb_simple);
			// The tense indicator stays visible only for lessons flagged irregular_verbs.
			if (mLesson != null && !mLesson.irregular_verbs)
			{
				mTenseIndicator.setVisibility(View.GONE);
			}
	
			// give some explanation to the user
			AssetFileDescriptor invIntro;
			if (mUsePastTense)
				invIntro = getResources().openRawResourceFd(R.raw.invitation_pexeso2);
			else
				invIntro = getResources().openRawResourceFd(R.raw.invitation_pexeso);
	
			mSoundPlayer.playRawFile(invIntro);
			// Left false so the first focus gain builds the grid.
			mIsGameStarted = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Sizing waits for window focus because the table has no measured width or height during
		// onCreate, and it runs only until the game has started.
		if (hasFocus && !mIsGameStarted)
		{
			fixLessonNamePosition();

			int card_size = 0;
			int outer_margin = 0;
			int table_width = mCardTable.getWidth();
			int table_height = mCardTable.getHeight();
			// A portrait table holds 4 columns by 5 rows and a landscape one 5 by 4.
			mPortraitTable = table_height > table_width;
			
			if (mPortraitTable)
			{
				// portrait
				if (table_width*5 < table_height*4)
					outer_margin = table_width / 133;
				else
					outer_margin = table_height / 200;
	
				if (table_width*5 < table_height*4)
					card_size = (table_width - 8*outer_margin) / 4;
				else
					card_size = (table_height - 10*outer_margin) / 5;
			}
			else
			{
				// landscape
				if (table_width*4 < table_height*5)
					outer_margin = table_width / 200;
				else
					outer_margin = table_height / 133;
	
				if (table_width*4 < table_height*5)
					card_size = (table_width - 10*outer_margin) / 5;
				else
					card_size = (table_height - 8*outer_margin) / 4;
			}

			// One LayoutParams object is shared by every card view.
			mLpRow = new TableRow.LayoutParams(card_size, card_size, 0);
			mLpRow.setMargins(outer_margin, outer_margin, outer_margin, outer_margin);
			startNewGame();
			mIsGameStarted = true;
		}
	}

	protected void startNewGame()
	{
		LinkedList<Integer> allCards = new LinkedList<Integer>();
		for (int i = 0; i < mLesson.getCardCount(); ++i)
			allCards.add(i);
		Collections.shuffle(allCards);
		// Ten distinct card indices are picked and appended again as a copy, giving 20 entries, 10
		// pairs; a lesson with fewer than ten cards makes subList throw.
		List<Integer> pexeso = allCards.subList(0, 10);
		pexeso.addAll(new LinkedList<Integer>(pexeso));

		// Only the 20-entry view is shuffled, so pairs land in random cells.
		Collections.shuffle(pexeso);

		// The first deal builds fresh rows and views, and later deals reuse them, resetting
		// clickability and clearing any fade left on them.
		if (!mIsGameStarted)
			mCardTable.removeAllViews();

		for (int y = 0; y < (mPortraitTable ? 5 : 4); ++y)
		{
			TableRow row;
			if (mIsGameStarted)
			{
				row = (TableRow) mCardTable.getChildAt(y);
			}
			else
			{
				row = new TableRow(this);
				row.setGravity(Gravity.CENTER);
				row.setLayoutParams(mLpTbl);
				mCardTable.addView(row);
			}

			for (int x = 0; x < (mPortraitTable ? 4 : 5); ++x)
			{
				ImageView img;
				if (mIsGameStarted)
				{
					img = (ImageView) row.getChildAt(x);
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

				// Cell (y, x) takes entry y*cols+x, so portrait row 2, column 3 takes entry 11;
				// the Card object is the tag, and the click handler compares tags by reference.
				img.setTag(mLesson.getCard(pexeso.get(y * (mPortraitTable ? 4 : 5) + x)));
				img.setImageResource(R.drawable.pexeso_back);
			}
		}

		mCardTable.invalidate();
		// No card is face up after a deal.
		mUncoveredCard1 = null;
		mUncoveredCard2 = null;
	}

	private final class CardOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			ImageView img = (ImageView) v;
			if (mListenersEnabled)
			{
				final Card card = (Card) img.getTag();
				// Cuts off the current sound so the newly clicked card is heard at once.
				mSoundPlayer.stopPlayingIfCan();

				// No card is up, so this one becomes the first.
				if (mUncoveredCard1 == null)
				{
					mUncoveredCard1 = img;
					flipCard(img);

					mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.getSound(mIdentifyMode, mUsePastTense));
				}
				else if (mUncoveredCard1 == img && mUncoveredCard2 == null)
				{
					// Clicking the lone uncovered card again replays its sound without flipping.
					mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.getSound(mIdentifyMode, mUsePastTense));
				}
				else if (mUncoveredCard1 != img && mUncoveredCard2 == null)
				{
					mUncoveredCard2 = img;
					flipCard(img);

					// Both cells of a pair were tagged from the same index, so the same Card
					// object means a match.
					if (card == mUncoveredCard1.getTag())
					{
						// player just guessed it!
						mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.sound_cs);
						mRemoveCards = true;
					}
					else
					{
						mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.getSound(mIdentifyMode, mUsePastTense));
					}
					// One try is counted per two cards revealed, matched or not.
					mNrTriesLabel.setText(String.valueOf(++mNrTries));
				}
				else
				{
					// Two unmatched cards are up, so both turn face down and the clicked card
					// starts a new try as the first one.
					mUncoveredCard1.setImageResource(R.drawable.pexeso_back);
					mUncoveredCard2.setImageResource(R.drawable.pexeso_back);

					mUncoveredCard1 = img;
					mUncoveredCard2 = null;
					flipCard(img);

					mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.getSound(mIdentifyMode, mUsePastTense));
				}
			}
		}
	}

	private View.OnClickListener mClickListener = new CardOnClickListener();

	/**
	 * Rotates the view edge-on in 200 ms, swaps in the picture while it is invisible, then rotates
	 * back in another 200 ms.
	 */
	private void flipCard(final ImageView v)
	{
		// Clicks stay disabled until onAnimationEnd re-enables them.
		mListenersEnabled = false;
		final float centerX = v.getWidth() / 2;
		final float centerY = v.getHeight() / 2;
	
		// Create and initialize 3D animations that rotate the view
		final Animation rotation1 = new Rotate3dAnimation(0, 90, centerX, centerY, 0f, false);
		rotation1.setDuration(200);
		rotation1.setInterpolator(new AccelerateInterpolator());
	
		// initialize final state which should be shown after the second rotation
		rotation1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
	
			@Override
			public void onAnimationRepeat(Animation animation) {}
	
			@Override
			public void onAnimationEnd(Animation animation) {
				setImageToView(v, ((Card)v.getTag()).picture);
	
				// define other rotation
				final Animation rotation2 = new Rotate3dAnimation(-90, 0, centerX, centerY, 0f, false);
				rotation2.setDuration(200);
				rotation2.setInterpolator(new DecelerateInterpolator());
	
				// Only the second half reports here, so onAnimationEnd sees the card fully shown.
				rotation2.setAnimationListener(PexesoActivity.this);
				v.startAnimation(rotation2);
			}
		});
	
		// Send the first rotation onto the view, launching it
		v.startAnimation(rotation1);
	}

	/** use the call back to detect when a card can be removed or game has ended */
	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	/**
	 * Runs after each flip's second half and after each fade.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Fading a matched pair keeps clicks disabled; the fade then ends here with mRemoveCards
		// false and re-enables them.
		if (mRemoveCards)
		{
			Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pexeso_fadeout);
			a.setAnimationListener(this);

			mUncoveredCard1.setClickable(false);
			mUncoveredCard2.setClickable(false);
			mUncoveredCard1.startAnimation(a);
			mUncoveredCard2.startAnimation(a);

			mRemoveCards = false;
			mUncoveredCard2 = null;
			mUncoveredCard1 = null;
			mNrRemovedCards += 2;
		}
		else
		{
			// After the last pair has faded, the score screen gets the try count and enough extras
			// to replay this lesson and tense.
			if (mNrRemovedCards >= 20)
			{
				Intent i = new Intent(PexesoActivity.this, ScoreActivity.class);
				i.putExtra("nr_turns", mNrTries);
				i.putExtra("game_type", PexesoActivity.class);
				i.putExtra("lesson_idx", mCurrentLessonIdx);
				i.putExtra("USE_PAST_TENSE", mUsePastTense);
				startActivity(i);
			}
			mListenersEnabled = true;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	/** go back to game selection controller */
	@Override
	public void onBackPressed()
	{
		// Back returns to game selection for the same lesson instead of simply closing this
		// screen.
		Intent i = new Intent(PexesoActivity.this, GameSelectionActivity.class);
		i.putExtra("lesson_idx", mCurrentLessonIdx);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}


}
