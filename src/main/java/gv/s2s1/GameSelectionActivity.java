/*
 * Shows the game choices for one lesson, picked by the lesson_idx extra, and starts the chosen
 * game. onCreate hides buttons for games the lesson disables or cannot support and attaches one
 * shared click listener. For buttons that start a game, the listener stores the intent in
 * mStartGameIntent and plays a short animation; onAnimationEnd launches that intent, and
 * mAnimationInProgress ignores further clicks until then. The two pexeso buttons instead open
 * other activities directly. Back, and an empty lesson list, both return to MainMenuActivity.
 */
package gv.s2s1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class GameSelectionActivity extends BaseAbstractActivity implements Animation.AnimationListener {
	
	private static final String TAG = "GameSelectionActivity";
	
	private int mCurrentLessonIdx;
	Intent mStartGameIntent;
	private AudioManager mAudioManager;
	private Test mTest;
	private Lesson mCurrentLesson;
	boolean mAnimationInProgress = false;

	@Override
	public void onCreate(Bundle a_savedInstanceState) {
		super.onCreate(a_savedInstanceState);
		
		// The shared GameDefinition gets lessons only through loadFromXml, so an empty list means
		// this process has not loaded it.
		if( GameDefinition.getInstance().getLessonCount() == 0)
		{
			//The GameDefinition data structure is gone.
			//Let's restart the MainMenu activity
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent intent = new Intent(GameSelectionActivity.this, MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			// Returning skips the rest of setup, which would otherwise fail in getLesson on the
			// empty list.
			return;
		}
		mFontAmatic = BaseAbstractActivity.getFont(this, "amatic.ttf");
		// Defaults to the first lesson when the extra is missing; the same index goes into every
		// game intent and names the per-lesson preferences file.
		mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
		setContentView(R.layout.activity_game_selection);
		forceKeepScreenOrientation();
		mCurrentLesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);
		if(!mCurrentLesson.isGameEnabled(Lesson.GAME_LISTING)){
			findViewById(R.id.btn_game_listing).setVisibility(View.GONE);
		}
		// The pexeso buttons need at least 10 cards, matching getNextUnlockedLessonIdx.
		// isGameEnabled tests one bit of games_enabled, so with games_enabled 5 only GAME_LISTING
		// (1) and GAME_IDENTIFY (4) are on.
		if((mCurrentLesson.getCardCount()<10) || (!mCurrentLesson.isGameEnabled(Lesson.GAME_PEXESO))){
			findViewById(R.id.btn_game_pexeso).setVisibility(View.GONE);
		}
		if((mCurrentLesson.getCardCount()<10) || (!mCurrentLesson.isGameEnabled(Lesson.GAME_PEXESO2))){
			findViewById(R.id.btn_game_pexeso2).setVisibility(View.GONE);
		}
		// Pronunciation mode 0 from the app element hides this button whatever the lesson's bits
		// say.
		if((GameDefinition.getInstance().pronunciationMode==0) || (!mCurrentLesson.isGameEnabled(Lesson.GAME_PRONUNCIATION))){
			findViewById(R.id.btn_game_pronounce).setVisibility(View.GONE);
		}
		if(!mCurrentLesson.isGameEnabled(Lesson.GAME_IDENTIFY)){
			findViewById(R.id.btn_game_identify).setVisibility(View.GONE);
		}
		if(!mCurrentLesson.isGameEnabled(Lesson.GAME_IDENTIFY2)){
			findViewById(R.id.btn_game_identify2).setVisibility(View.GONE);
		}
		
		mLessonName = (TextView) findViewById(R.id.lesson_name);
		if(mLessonName != null)
		{
			mLessonName.setTypeface(mFontAmatic);
			mLessonName.setText(mCurrentLesson.name);
		}
		
		mAudioManager = (AudioManager)GameSelectionActivity.this.getSystemService(Context.AUDIO_SERVICE);
		// One listener serves all six buttons and tells them apart by view id.
		View.OnClickListener navigationClickListener = new NavigationClickListener();
		findViewById(R.id.btn_game_identify).setOnClickListener(navigationClickListener);
		findViewById(R.id.btn_game_identify2).setOnClickListener(navigationClickListener);
		findViewById(R.id.btn_game_listing).setOnClickListener(navigationClickListener);
		findViewById(R.id.btn_game_pexeso).setOnClickListener(navigationClickListener);
		findViewById(R.id.btn_game_pexeso2).setOnClickListener(navigationClickListener);
		findViewById(R.id.btn_game_pronounce).setOnClickListener(navigationClickListener);

		// Reset so that the first window focus gain runs fixLessonNamePosition once; later focus
		// changes skip it.
		mIsGameStarted = false;

		mHeaderImage = (ImageView)findViewById(R.id.header_image);
	}
	
	@Override
	public void onWindowFocusChanged(boolean a_hasFocus)
	{
		super.onWindowFocusChanged(a_hasFocus);
		if(a_hasFocus && !mIsGameStarted)
		{
			fixLessonNamePosition();
			mIsGameStarted = true;
		}
	}

	private final class NavigationClickListener implements View.OnClickListener {

		@Override
		public void onClick(View a_view)
		{
			Log.d("click", "cliked");
			// Clicks during a running animation are ignored, so a second tap cannot replace
			// mStartGameIntent before it is launched.
			if(!mAnimationInProgress)
			{
				Context context = GameSelectionActivity.this;

				if( R.id.btn_game_identify == a_view.getId() ||
					R.id.btn_game_identify2 == a_view.getId() )
				{
					// Both identify buttons start GameActivity; identify2 gets its past-tense
					// extra further down.
					mStartGameIntent = new Intent(context, GameActivity.class);
					mStartGameIntent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
					mStartGameIntent.putExtra("lesson_idx", mCurrentLessonIdx);
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.game_selection_effect);
					anim.setAnimationListener(GameSelectionActivity.this);
					mAnimationInProgress = true;
					a_view.startAnimation(anim);
				}
				else if( R.id.btn_game_pexeso == a_view.getId() )
				{
					// Opens at once, without the animation, and leaves mStartGameIntent unchanged.
					Intent intent = new Intent(GameSelectionActivity.this, WebResultsActivity.class);
					startActivity(intent);
				}
				else if( R.id.btn_game_pexeso2 == a_view.getId() )
				{
					// Each lesson has a preferences file named by its index, such as 3, holding
					// the last test id and its past-tense flag; 0 and false are read when nothing
					// was saved.
					final SharedPreferences prefs = getSharedPreferences(String.valueOf(mCurrentLessonIdx), MODE_PRIVATE);
					long testID = prefs.getLong("mTestId", 0);
					boolean isPastTense = prefs.getBoolean("mUsePastTense", false);

					Intent intent = new Intent(GameSelectionActivity.this, StatDetailActivity.class);
					intent.putExtra("test_id", testID);
					intent.putExtra("USE_PAST_TENSE", isPastTense);
					// StatDetailActivity is started before the lookup below, so it opens whether
					// or not a stored test is found.
					startActivity(intent);

					final SharedPreferences speechPrefs = getSharedPreferences("speecherrors", MODE_PRIVATE);
					// 100000 marks that no speech error count is stored for this lesson name, and
					// decides between the toast and the dialog below.
					final int badSpeech = speechPrefs.getInt(mCurrentLesson.name, 100000);

					StatisticsDbAdapter statdb = new StatisticsDbAdapter(GameSelectionActivity.this);
					// Only a missing test leads to the speech error message; when a test exists
					// nothing more happens here.
					mTest = statdb.getTest(testID);
					if (mTest == null) {
						if (badSpeech == 100000) {
							Toast.makeText(GameSelectionActivity.this, "No Previous Results", Toast.LENGTH_LONG).show();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(GameSelectionActivity.this);
							builder.setTitle(badSpeech + " Errors In Speech");

							builder.setPositiveButton("Send Results",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											StringBuilder sb = new StringBuilder();
											sb.append("Speech " + String.valueOf(badSpeech) + " Errors");
											final SharedPreferences preferences = getSharedPreferences("password", MODE_PRIVATE);
											// A single space is the default for a missing value,
											// so in that case the user is told to enter one and
											// nothing is sent.
											String password = preferences.getString("password", " ");
											if (password.equals(" ")) {
												Toast.makeText(GameSelectionActivity.this, "Enter Password First", Toast.LENGTH_LONG).show();
											} else {
												try {
													Intent sendEmail = new Intent(Intent.ACTION_SEND);
													sendEmail.setData(Uri.parse("mailto:"));
													sendEmail.setType("message/rfc822");
													sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"results@mail.example"});
													sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Results");
													sendEmail.putExtra(Intent.EXTRA_TEXT, sb.toString());
													// startActivity throws ActivityNotFoundException
													// when no app handles the send intent, and the catch
													// turns that into a message.
													startActivity(sendEmail);
												} catch (Exception e) {
													Toast.makeText(GameSelectionActivity.this, "No Email Application Found", Toast.LENGTH_LONG).show();
												}
											}
										}
									});
							builder.setNegativeButton("Back",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.cancel();
										}
									});

							builder.show();
						}
					}
				}
				else if( mCurrentLesson.irregular_verbs )
				{
					mStartGameIntent = new Intent(context, ListingVerbsActivity.class);
					mStartGameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mStartGameIntent.putExtra("lesson_idx", mCurrentLessonIdx);
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.game_selection_effect);
					anim.setAnimationListener(GameSelectionActivity.this);
					mAnimationInProgress = true;
					a_view.startAnimation(anim);
				}
				else
				{
					mStartGameIntent = new Intent(context, ListingActivity.class);
					mStartGameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mStartGameIntent.putExtra("lesson_idx", mCurrentLessonIdx);
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.game_selection_effect);
					anim.setAnimationListener(GameSelectionActivity.this);
					mAnimationInProgress = true;
					a_view.startAnimation(anim);
				}

				// The pronounce button was given a listing intent by one of the two branches
				// above; this adds the PRONOUNCE extra to it and starts the animation on the same
				// view again.
				if( R.id.btn_game_pronounce == a_view.getId() )
				{
					mStartGameIntent.putExtra("PRONOUNCE", true);
					mStartGameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mStartGameIntent.putExtra("lesson_idx", mCurrentLessonIdx);
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.game_selection_effect);
					anim.setAnimationListener(GameSelectionActivity.this);
					mAnimationInProgress = true;
					a_view.startAnimation(anim);
				}

				// identify2 reuses the GameActivity intent built in the first branch and differs
				// only by the USE_PAST_TENSE extra.
				if (R.id.btn_game_identify2 == a_view.getId()) {
					mStartGameIntent.putExtra("USE_PAST_TENSE", true);
					mStartGameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mStartGameIntent.putExtra("lesson_idx", mCurrentLessonIdx);
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.game_selection_effect);
					anim.setAnimationListener(GameSelectionActivity.this);
					mAnimationInProgress = true;
					a_view.startAnimation(anim);
				}
			}

		}
	}


	@Override
	public void onAnimationEnd(Animation animation)
	{
		// The start waits until the button animation ends so the effect is visible. The buttons
		// work again for when the user comes back to this screen.
		startActivity(mStartGameIntent);
		mAnimationInProgress = false;
	}

	/**
	 * Required by AnimationListener; only the end of the animation is used.
	 */
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys change the music stream with the system volume bar and consume the event;
		// other keys get the default handling.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		//Recreate the MainMenuActivity instead of going back.
		Intent intent = new Intent(GameSelectionActivity.this, MainMenuActivity.class);
		// super.onBackPressed is not called, so default back handling does not run; CLEAR_TOP
		// brings an existing MainMenuActivity forward and finishes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}
}
