/*
 * Lists stored test results from the statistics database, newest first and limited to lessons that
 * are currently available, with one row per test showing finish time, lesson name, failures over
 * steps and duration. If no lessons are loaded, onCreate sends the user back to the main menu
 * instead of building the screen. Tapping a row opens the detail screen for that test id. A row's
 * button, shown only when the test had failures, starts the game in fixing mode using ids stored
 * in the button's tags. A dialog raised on creation can mail a text summary, built by binding
 * every row through the adapter so that each row appends to the shared static list.
 */
package gv.s2s1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class StatListActivity extends GameAbstractActivity {
	private static final String TAG = "StatListActivity";

	SharedPreferences prefs;
	/**
	 * This list is static, so every instance shares it. The adapter appends to it each time a row
	 * is bound, so Send Results empties it and binds every row once before mailing them.
	 */
	private static ArrayList<listitem> list_result;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the adapter exists so that any getView call has a list to append to, and
		// so that a recreated activity starts with an empty list.
		list_result = new ArrayList<>();
		
		// If mGameDef has no lessons, it is an indication that the application has been killed.
		// In this case restart the app with an Intent from Main Menu
		if (mGameDef.getLessonCount() == 0) {
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			// Start the app from Main Menu
		    Intent intent = new Intent(this, MainMenuActivity.class);
		    // With CLEAR_TOP, an existing main menu in the task is reused and every activity above
		    // it is finished.
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
		    // Returning before setContentView leaves no list view, which is why onDestroy checks
		    // for null.
		    return;
		}
		
		// Inflate the layout
		setContentView(R.layout.activity_stat_list);
		forceKeepScreenOrientation();
		
		StatisticsDbAdapter db_adapter = new StatisticsDbAdapter(this);
		
		// Attach the adapter to a ListView
		final ListView listView = (ListView) findViewById(R.id.list);
		// The cursor is not closed here because the adapter reads rows from it on every getView
		// call until onDestroy closes it.
		listView.setAdapter(new StatListAdapter(this, db_adapter.getTests(mGameDef.getAvailableLessonIds())));
		db_adapter.close();
		
		// Set some listeners
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Intent intent = new Intent(StatListActivity.this, StatDetailActivity.class);
				// For a CursorAdapter the id is the row's _id column, so this is the test's
				// primary key in the database.
				intent.putExtra("test_id", id);
				startActivity(intent);
			}
		});
		
		TextView lesson_text = (TextView)findViewById(R.id.lesson_name);
		lesson_text.setTypeface(mFontAmatic);	//set the title font
		
		// Read when sending results, as one int per lesson name, which is the same name the row
		// shows.
		prefs = getSharedPreferences("speecherrors", MODE_PRIVATE);

		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setTitle("Results");    
	     builder.setPositiveButton("Send Results", new DialogInterface.OnClickListener() {
	 		
	 		@Override
	 		public void onClick(DialogInterface dialog, int which) {
	 			StringBuilder strings = new StringBuilder();
				// Clearing first drops whatever was appended when the visible rows were laid out,
				// so the loop below leaves exactly one entry per cursor row, in cursor order.
				list_result.clear();
				// With a null convertView, each call inflates a fresh row, reads that cursor
				// position and appends its listitem; the row view itself is discarded.
				for (int i = 0; i < listView.getAdapter().getCount(); i++)
					listView.getAdapter().getView(i, null, listView);
				for(int i = 0; i<list_result.size();i++){
					
					// 100000 marks "no stored count". Only a stored count adds the Speech line.
					int errors = prefs.getInt(list_result.get(i).lesson,100000);
					if(errors==100000){
						strings.append("Date " + list_result.get(i).date);strings.append("\n");
						strings.append("Lesson " + list_result.get(i).lesson);strings.append("\n");
						strings.append("Errors " + list_result.get(i).errors);strings.append("\n");
						strings.append("Time " + list_result.get(i).time);strings.append("\n");
					}
					else{
						strings.append("Date " + list_result.get(i).date);strings.append("\n");
						strings.append("Lesson " + list_result.get(i).lesson);strings.append("\n");
						strings.append("Errors " + list_result.get(i).errors);strings.append("\n");
						strings.append("Time " + list_result.get(i).time);strings.append("\n");
						strings.append("Speech " + String.valueOf(errors) + " Errors");strings.append("\n");
					}	
				}	
				
				SharedPreferences p = getSharedPreferences("password", MODE_PRIVATE);
	 		
	 			// The single-space default stands for nothing stored, and only a different stored
	 			// value lets the mail be sent.
	 			if(p.getString("password", " ").equals(" ")){
	 				Toast.makeText(StatListActivity.this, "Enter Password First", Toast.LENGTH_LONG).show();
	 			}
	 			else{
						 			// Opens email client to send email
				 			
				 			try{
				 				// ACTION_SEND hands the text to another app, and the
				 				// message/rfc822 type asks for apps that handle mail.
				 				Intent i = new Intent(Intent.ACTION_SEND);
				 				i.setData(Uri.parse("mailto:"));
				 				i.setType("message/rfc822");
				 				i.putExtra(Intent.EXTRA_EMAIL, new String[]{"results@mail.example"});
				 				i.putExtra(Intent.EXTRA_SUBJECT, "Results");
				 				i.putExtra(Intent.EXTRA_TEXT, strings.toString());
				 				startActivity(i);
				 			}
				 			
				 			catch(Exception e)
				 			{
				 				// startActivity throws when no installed app accepts the intent,
				 				// and that case lands here instead of crashing.
				 				Toast.makeText(StatListActivity.this, "No Email Application Found", Toast.LENGTH_LONG).show();
				 			}
	 			}
				}
	 			});
	     // Only closes the dialog and leaves the list on screen.
	     builder.setNegativeButton("View Results",
					      new DialogInterface.OnClickListener() 
						      {
							       public void onClick(DialogInterface dialog, int which) 
							        {
							            dialog.cancel();//here only dialog will be cancelled.
							        }
							      });
	     builder.show();
	} 

	@Override
	protected void onDestroy() {
		// the adapter's cursor of tests is closed with the list
		ListView listView = (ListView) findViewById(R.id.list);
		// onCreate may return before setContentView, which leaves no list or adapter to close.
		if (listView != null && listView.getAdapter() != null)
			((CursorAdapter) listView.getAdapter()).getCursor().close();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
	    // super is not called, so Back never just finishes this screen; it returns to the main
	    // menu and finishes everything above it.
	    Intent intent = new Intent(this, MainMenuActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}

	
	/**
	 * Overrides getView directly instead of newView and bindView, because binding needs the row
	 * position for the item id and the button tags.
	 */
	private static class StatListAdapter extends CursorAdapter {
		private static class ViewHolder {
			TextView dateTime;
			TextView lessonName;
			TextView nrFailures;
			TextView steps;
			TextView duration;
			Button button;
		}
		
		private Context mContext;
		private LayoutInflater mInflater;
		private Typeface mFont;
		private String mUnknownLessonName;
		private Date mDate;
		/**
		 * Column positions are looked up once from the constructor's cursor, and getView applies
		 * them to getCursor(), so any other cursor must have the same columns in the same order.
		 */
		private int mIdxLessonId;
		private int mIdxFinishedTs;
		private int mIdxDuration;
		private int mIdxSteps;
		private int mIdxNrFailures;
		private int mIdxTense;
		private int mErrColor;
		
		public StatListAdapter(GameAbstractActivity activity, Cursor cursor) {
			super(activity, cursor);

			mContext = activity;
			mInflater = LayoutInflater.from(activity);
			mIdxLessonId = cursor.getColumnIndex(StatisticsDbAdapter.COL_LESSON_ID);
			mIdxFinishedTs = cursor.getColumnIndex(StatisticsDbAdapter.COL_FINISHED_TS);
			mIdxDuration = cursor.getColumnIndex(StatisticsDbAdapter.COL_DURATION);
			mIdxSteps = cursor.getColumnIndex(StatisticsDbAdapter.COL_STEPS);
			mIdxNrFailures = cursor.getColumnIndex(StatisticsDbAdapter.COL_NR_FAILURES);
			mIdxTense = cursor.getColumnIndex(StatisticsDbAdapter.COL_TENSE);
			mDate =  new Date();
			mUnknownLessonName = activity.getString(R.string.unknown_lesson_name);
			mFont = activity.mFontAmatic;
			mErrColor = activity.getResources().getColor(R.color.error_color_simple);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;	// All work is done in getView()
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Do nothing, can't use this because we need position info
		}
		
		/**
		 * One listener serves every row's button, so the row data travels in the button's tags,
		 * which are set again each time the row is bound.
		 */
		private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, GameActivity.class);
				intent.putExtra("fixing_mode", true);
				intent.putExtra("test_id", (Long)view.getTag(R.id.tag_test_id));
				intent.putExtra("lesson_id", (Integer)view.getTag(R.id.tag_lesson_id));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Integer tense = (Integer)view.getTag(R.id.tag_past_tense);
				// Only TENSE_PAST gives true, and the simple and participle tenses both give
				// false.
				intent.putExtra("USE_PAST_TENSE", tense == Test.TENSE_PAST);
				mContext.startActivity(intent);
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_test, null);
			
				holder = new ViewHolder();
				holder.dateTime = (TextView) convertView.findViewById(R.id.lbl_datetime);
				holder.dateTime.setTypeface(mFont);
				holder.lessonName = (TextView) convertView.findViewById(R.id.lbl_lesson_name);
				holder.lessonName.setTypeface(mFont);
				holder.nrFailures = (TextView) convertView.findViewById(R.id.lbl_nr_failures);
				holder.nrFailures.setTypeface(mFont);
				holder.steps = (TextView) convertView.findViewById(R.id.lbl_steps);
				holder.steps.setTypeface(mFont);
				holder.duration = (TextView) convertView.findViewById(R.id.lbl_duration);
				holder.duration.setTypeface(mFont);
				holder.button = (Button)convertView.findViewById(R.id.btn_fixing);
				holder.button.setOnClickListener(mOnButtonClickListener);
				holder.button.setTypeface(mFont);
			
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Get the current result row, throw if the cursor can't be moved there
			Cursor cur = getCursor();
			// Positions come from the list, so a failed move means the cursor and the list
			// disagree on the row count.
			if (cur.moveToPosition(position)) {
				// Get the number of failures and bind the fixing mode button and number 
				// of failures to the test_id in the tag for later reference
				int nrFailures = cur.getInt(mIdxNrFailures);
				int lessonId = cur.getInt(mIdxLessonId);
				Lesson lesson = GameDefinition.getInstance().getLessonById(lessonId);
				
				// Date and time 
				mDate.setTime(cur.getLong(mIdxFinishedTs)*1000);
				holder.dateTime.setText(StatDetailActivity.mDateFormat.format(mDate));
				
				holder.lessonName.setText(lesson != null ? lesson.name : mUnknownLessonName);
				holder.nrFailures.setText(String.valueOf(nrFailures));
				holder.nrFailures.setTextColor(nrFailures > 0 ? mErrColor : Color.WHITE);
				// Shown next to the failure count, so 2 failures in 10 steps reads as "2" and
				// "/10".
				holder.steps.setText("/" + cur.getInt(mIdxSteps));
				holder.duration.setText(BaseAbstractActivity.fmtTime(cur.getInt(mIdxDuration), false));
				
				// The tags are overwritten on every bind, so a recycled button always carries the
				// ids of the row it now shows.
				holder.button.setTag(R.id.tag_test_id, Long.valueOf(getItemId(position)));
				holder.button.setTag(R.id.tag_lesson_id, Integer.valueOf(lessonId));
				holder.button.setTag(R.id.tag_past_tense, Integer.valueOf(cur.getInt(mIdxTense)));
				holder.button.setVisibility(nrFailures > 0 ? View.VISIBLE : View.GONE);
				
				// Every bind appends here, whether for display or for the mail, using the same
				// text the row shows.
				list_result.add(new listitem(StatDetailActivity.mDateFormat.format(mDate),lesson != null ? lesson.name : mUnknownLessonName,String.valueOf(nrFailures),BaseAbstractActivity.fmtTime(cur.getInt(mIdxDuration), false)));
			} else {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}

			return convertView;
		}
	}
	
	/**
	 * Formatted strings from one row, used only to build the mailed summary.
	 */
	public static class listitem {
		
		public String date;
		public String lesson;
		public String errors;
		public String time;
		
		public listitem(String date, String lesson, String errors, String time) {
		
			this.date= date;
			this.lesson= lesson;
			this.errors= errors;
			this.time= time;
		}

		
	}

}
