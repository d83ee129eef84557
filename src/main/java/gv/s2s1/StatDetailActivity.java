/*
 * Shows the details of one stored test: a header with lesson name and tense, the failure count
 * with an optional speech-error count, finish time, duration, and one row per recorded answer. The
 * test comes from the "test_id" extra; if it is missing from the database the activity finishes.
 * If the game definition holds no lessons, the main menu is restarted instead. The buttons lead
 * back to the statistics list or start a fixing run of the same lesson and tense.
 */
package gv.s2s1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatDetailActivity extends GameAbstractActivity {
	private static final String TAG = "StatDetailActivity";
	
	GridLayout gridLayout = null;
	private Lesson mLesson;
	private Test mTest;
	private int mErrColor;
	private int mErrBorderColor;

	SharedPreferences sharedPreferences;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Zero lessons is taken to mean the process was recreated without game data. The method
		// returns before setContentView, so no views are touched.
		if (mGameDef.getLessonCount() == 0) {
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent i = new Intent(this, MainMenuActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return;
		}

		setContentView(R.layout.activity_stat_detail);
		
		forceKeepScreenOrientation();
		
		StatisticsDbAdapter dbAdapter = new StatisticsDbAdapter(this);
		
		// Defaults to id 1 when the extra is absent.
		long test_id = getIntent().getLongExtra("test_id", 1);
		mTest = dbAdapter.getTest(test_id);
		if (mTest == null) {
			Log.e(TAG, "No such test_id = " + test_id);
			finish();
			return;
		}
		
		// May be null for an id unknown to the game definition. The header then uses the
		// unknown-lesson string and no speech-error lookup is made.
		mLesson = mGameDef.getLessonById(mTest.lesson_id);
		TextView lbl_lesson_name = (TextView) findViewById(R.id.lbl_lesson_name);
		// TENSE_PAST marks a past-tense test, the same value passed as USE_PAST_TENSE when fixing.
		String header = (mLesson != null) ? mLesson.name + (mTest.tense == Test.TENSE_PAST ? " (" + getString(R.string.past_tense) + ")" : "") : getString(R.string.unknown_lesson_name);
		
		// Speech Errors: Views + Retreive Data
		sharedPreferences = this.getSharedPreferences("speecherrors", MODE_PRIVATE);		
		// Sentinel meaning no stored value. A stored count exactly equal to it is shown as if
		// absent.
		int defaultValue = 100000;
		// Looked up by lesson name in the "speecherrors" preferences file.
		int speechErrors = (mLesson != null) ? sharedPreferences.getInt(mLesson.name, defaultValue) : defaultValue;
		
		if (speechErrors == defaultValue) {
			// key does not exist OR speechErrors could not be retreived
			((TextView) findViewById(R.id.lbl_nr_failures)).setText(String.valueOf(mTest.nr_failures) + " " + getString(R.string.stat_detail_test_length, mTest.steps));
		} else {
			// Errors in Speech Recognition exist
			((TextView) findViewById(R.id.lbl_nr_failures)).setText(String.valueOf(mTest.nr_failures) + " " + getString(R.string.stat_detail_test_length, mTest.steps) + "\n" + String.valueOf(speechErrors) + " (Errors in Speech)");
			
		}
		
		
		lbl_lesson_name.setText(header);
		((TextView) findViewById(R.id.lbl_date)).setText(mDateFormat.format(new Date(mTest.finished_ts * 1000L)));
		((TextView) findViewById(R.id.lbl_duration)).setText(fmtTime(mTest.duration, false));
		
		
		LinearLayout list = (LinearLayout) findViewById(R.id.list);
		// Removes any children defined in the layout before the answer rows are added.
		list.removeAllViews();
		
		Resources res = getResources();
		mErrColor = res.getColor(R.color.error_color);
		mErrBorderColor = res.getColor(R.color.error_border);
		
		// Rows are added in cursor order. The cursor and adapter are closed only after the loop.
		Cursor answers = dbAdapter.getAnswers(test_id);
		while (answers.moveToNext()) {
			addAnswerView(list, answers);
		}
		answers.close();
		dbAdapter.close();

		// One listener serves both buttons and branches on the view id.
		final View.OnClickListener navListener = new NavigationClickListener();
		findViewById(R.id.btn_stat_list).setOnClickListener(navListener);

		// set amatic font
		((TextView) findViewById(R.id.textView1)).setTypeface(mFontAmatic);
		((TextView) findViewById(R.id.textView2)).setTypeface(mFontAmatic);
		((TextView) findViewById(R.id.textView3)).setTypeface(mFontAmatic);
		((TextView) findViewById(R.id.textView4)).setTypeface(mFontAmatic);
		((TextView) findViewById(R.id.lbl_date)).setTypeface(mFontAmatic);
		((TextView) findViewById(R.id.lbl_lesson_name)).setTypeface(mFontAmatic);
		((TextView) findViewById(R.id.lbl_nr_failures)).setTypeface(mFontAmatic);
		((TextView) findViewById(R.id.lbl_test_length)).setTypeface(mFontAmatic);
		((TextView) findViewById(R.id.lbl_duration)).setTypeface(mFontAmatic);
		
		View view_btn_fix = findViewById(R.id.btn_fixing);
		// The fixing button is offered only when the test has failures; otherwise it is removed
		// from the layout with GONE.
		if (mTest.nr_failures > 0) {
			view_btn_fix.setOnClickListener(navListener);
		} else {
			view_btn_fix.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.lesson_name)).setTypeface(mFontAmatic);
	
		// Typefaces are set only when the fixing view is a Button.
		if (view_btn_fix instanceof Button) {
			((Button) view_btn_fix).setTypeface(mFontAmatic);
			((Button) findViewById(R.id.btn_stat_list)).setTypeface(mFontAmatic);
		}
	}

	/**
	 * Builds one row from the cursor's current position using the failed, millis and question
	 * columns.
	 */
	private void addAnswerView(LinearLayout list, Cursor answers) {
		final int failed = answers.getInt(answers.getColumnIndex("failed"));
		final int millis = answers.getInt(answers.getColumnIndex("millis"));
		String question = answers.getString(answers.getColumnIndex("question"));

		LinearLayout row = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.li_answer, null);
		
		TextView lblQuestion = (TextView) row.findViewById(R.id.lbl_question);
		TextView lblMillis = (TextView) row.findViewById(R.id.lbl_millis);
		ImageView imgBar = (ImageView)row.findViewById(R.id.img_bar);
		
		if (question != null) {
			int idx = question.indexOf("[");
			// idx > 0 keeps a '[' at position 0. For example, "dog[2]" becomes "dog", while "[x]"
			// stays unchanged.
			if (idx > 0) {
				// strip everything from the first '[' on
				question = question.substring(0, idx);
			}
		}
		lblQuestion.setText(question);
		lblQuestion.setTextColor(failed > 0 ? mErrColor : Color.WHITE);
		lblQuestion.setTypeface(mFontAmatic);

		if (failed > 0) {
			lblQuestion.setShadowLayer(2.2959e-41f, 0, 0, mErrBorderColor);
		}

		// Anything over 30000 ms shows "> 30 s" in the error colour. Exactly 30000 is still
		// formatted normally.
		lblMillis.setText(millis > 30*1000 ? "> 30 s" : fmtTime(millis, true));
		lblMillis.setTextColor(millis > 30*1000 ? mErrColor : Color.WHITE);
		lblMillis.setTypeface(mFontAmatic);

		if (millis > 30*1000) {
			lblMillis.setShadowLayer(2.2959e-41f, 0, 0, mErrBorderColor);
		}

		imgBar.setImageResource(failed > 0 ? R.drawable.fg_answer_wrong : R.drawable.fg_answer_correct);
		// The answer time in ms becomes the drawable level, which drives how the bar is drawn.
		imgBar.getDrawable().setLevel(millis);
		
		list.addView(row);
	}
	
	private final class NavigationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i;
			// Fixing mode receives the test id, lesson id and tense so it can replay this test.
			if (v.getId() == R.id.btn_fixing) {
				i = new Intent(StatDetailActivity.this, GameActivity.class);
				i.putExtra("fixing_mode", true);
				i.putExtra("test_id", mTest.test_id);
				i.putExtra("lesson_id", mTest.lesson_id);
				i.putExtra("USE_PAST_TENSE", mTest.tense == Test.TENSE_PAST);
			} else {
				i = new Intent(StatDetailActivity.this, StatListActivity.class);
			}
			
			// If the target activity is already on the back stack, the activities above it are
			// cleared.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}

	/**
	 * Day.month.year with a 24-hour time. It is static and shared, and used only in onCreate.
	 */
	static SimpleDateFormat mDateFormat = new SimpleDateFormat("d.M.yyyy HH:mm:ss");
}
