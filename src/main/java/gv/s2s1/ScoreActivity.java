/*
 * Shows the end-of-lesson score screen: onCreate reads the results from the launching Intent,
 * turns them into a 1–3 star rating, saves and displays it, plays a matching end sound and wires
 * the navigation buttons. Star rules differ by game type: the default GameActivity rates by
 * failure ratio, the other game type by number of turns. When the application holds a non-empty
 * password, ServiceLogin posts a text summary of the result in the background, using the
 * activity's shared params map and postData. The HTTP helpers keep the connection, reader and last
 * PUT response in static fields, so every instance of this activity shares them.
 */
package gv.s2s1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScoreActivity extends BaseAbstractActivity {
	
	private static final String TAG = "ScoreActivity";
	
	/**
	 * Intent extra keys; GAME_TYPE carries a Class object, and a missing value falls back to
	 * GameActivity.
	 */
	public static final String GAME_TYPE = "game_type";
	public static final String FAILURE_RATIO = "failure_ratio";
	public static final String NR_TURNS = "nr_turns";
	
	private int mCurrentLessonIdx;
	/**
	 * Stays -1 when getNextUnlockedLessonIdx finds no next lesson, and the next-level button is
	 * then hidden.
	 */
	private int mNextLessonIdx = -1;
	private TextView mTextStat, mTextTime;
	private Intent mIntent;
	private AudioManager mAudioManager;
	private Typeface mFontAmatic;
	/**
	 * Set once the window first gains focus, so the lesson-name positioning runs only once.
	 */
	private boolean mIsGameStarted;
	/**
	 * In fixing mode replay, statistics and time are hidden, and the replay and next buttons lead
	 * to the main menu.
	 */
	private boolean mIsFixingMode;
	private long mTestId;
	
	private Class<?> mGameType;
	private boolean mUsePastTense;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An empty lesson list means the process state was lost, so nothing below can look up a
		// lesson; the method returns before any layout is set.
		if (GameDefinition.getInstance().getLessonCount() == 0) {
			// if application was killed in between while inactive, restart from scratch
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent mainMenu = new Intent(this, MainMenuActivity.class);
			mainMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainMenu);
			return;
		}
				
		mFontAmatic = getFont(this, "amatic.ttf");
		mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
		Lesson lesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);
		mTestId = getIntent().getLongExtra("test_id", 0);
		mIsFixingMode = getIntent().getBooleanExtra("fixing_mode", false);
		mUsePastTense = getIntent().getBooleanExtra("USE_PAST_TENSE", false);
		
		// save test_id etc. into SharedPreferences
		SharedPreferences configuration = getSharedPreferences(String.valueOf(mCurrentLessonIdx), MODE_PRIVATE);
		// The preferences file is named after the lesson index, e.g. lesson 3 writes to file "3",
		// so each lesson keeps its own test id and tense flag.
		SharedPreferences.Editor editor = configuration.edit();
		editor.putLong("mTestId", mTestId);
		editor.putBoolean("mUsePastTense", mUsePastTense);
		editor.apply();
		
		final int sec = getIntent().getIntExtra("total_time", 0);
		final int count = getIntent().getIntExtra("failures_count", 0);
		int totalSteps = getIntent().getIntExtra("total_steps", 0);
		final double failureRatio;
		
		final int stars;
		mGameType = (Class<?>) getIntent().getSerializableExtra(GAME_TYPE);
		// Any game type other than PexesoActivity takes the same path as GameActivity in the
		// checks below.
		mGameType = (mGameType == null ? GameActivity.class : mGameType);
		
		setContentView(R.layout.activity_score);
		ImageView mouseScoreView = (ImageView) findViewById(R.id.mouse_score);
		
		if (mGameType == GameActivity.class) {
			failureRatio = getIntent().getDoubleExtra(FAILURE_RATIO, 0);
			// Higher ratio gives more stars: e.g. 0.95 gives 3, 0.7 gives 2, and 0.5 exactly gives
			// 1 because both tests are strict.
			if (failureRatio > 0.9) {
				stars = 3;
			} else if (failureRatio > 0.5) {
				stars = 2;
			} else {
				stars = 1;
			}
			
			// lesson was finished => we can save the score!
			MainMenuActivity.saveScoreIfBetterThanCurrent(mCurrentLessonIdx, stars);
		
				// connect mouse score view
				mouseScoreView.setImageResource(R.drawable.mouse);
			
		} else {
			int nrTurns = getIntent().getIntExtra(NR_TURNS, 21);
			// Fewer turns give more stars: 29 or more gives 1, 21 to 28 gives 2, under 21 gives 3;
			// a missing extra defaults to 21, so 2 stars.
			stars = nrTurns >= 29 ? 1 : nrTurns >= 21 ? 2 : 3;
			mouseScoreView.setImageResource(R.drawable.cat);
		}
		
		// The drawable is selected by level, so stars (1 to 3) picks the frame to show.
		mouseScoreView.setImageLevel(stars);
		   forceKeepScreenOrientation(); 
	       
		mLessonName = ((TextView) findViewById(R.id.lesson_name));
		if (mLessonName != null) {
			mLessonName.setTypeface(mFontAmatic);
			mLessonName.setText(lesson.name);
		}
		
		// set typeface for stat and time views
		Typeface font = MainMenuActivity.getFont(this, "londrinasolid.ttf");
		mTextStat = (TextView) findViewById(R.id.result_text_stat);
		mTextTime = (TextView) findViewById(R.id.result_text_time);
		if (mGameType == GameActivity.class) {
			mTextStat.setTypeface(font);
			mTextTime.setTypeface(font);
		} else {
			// for the pexeso game there is no info about errors and time
			mTextStat.setVisibility(View.GONE);
			mTextTime.setVisibility(View.GONE);
		}
		mTextTime.setText(getString(R.string.result_total_time).toUpperCase() + " " +
						  BaseAbstractActivity.fmtTime(sec, false));
		// The formatted sentence is upper-cased before the grammar fix below, which is why it
		// matches upper-case "CHYB".
		String text = getString(R.string.result_sentence, count, totalSteps).toUpperCase();
		
		// when the score screen appears, the results are sent to the server
		App app = (App) getApplication(); 
			// An empty or null password skips the upload; e.g. 3 errors of 20 steps sends "3
			// Errors From 20 in " plus the formatted time, with the lesson name as type.
			if (!TextUtils.isEmpty(app.password)) {			
			new ServiceLogin().execute(app.password, count+" Errors From "+totalSteps +" in "+BaseAbstractActivity.fmtTime(sec, false),lesson.name);		
			}
			
        // fixes grammar
		if (count == 1) {
			// Count 1 gives "CHYBU", counts 2 to 4 give "CHYBY"; 0 and 5 or more keep "CHYB".
			text = text.replace("CHYB", "CHYBU");
		} else if (count >= 2 && count <= 4) {
			text = text.replace("CHYB", "CHYBY");
		}
		
		mTextStat.setText(Html.fromHtml(text));
		
		if (mIsFixingMode) {
			/* fixing mode */
			findViewById(R.id.btn_replay).setVisibility(View.GONE);
			findViewById(R.id.btn_stat_detail).setVisibility(View.GONE);
			mTextTime.setVisibility(View.GONE);
		}
		// Statistics detail is also hidden when statistics are disabled in the game definition.
		if (mGameType == PexesoActivity.class || !GameDefinition.getInstance().statisticsEnabled) {
			findViewById(R.id.btn_stat_detail).setVisibility(View.GONE);
		}
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		View.OnClickListener listener = new NavigationClickListener();
		findViewById(R.id.btn_replay).setOnClickListener(listener);
		findViewById(R.id.btn_stat_detail).setOnClickListener(listener);
		// The boolean tells the game definition whether the next lesson is sought for the pexeso
		// game; a negative result means none is available.
		mNextLessonIdx = GameDefinition.getInstance().getNextUnlockedLessonIdx(mCurrentLessonIdx,
				           mGameType == PexesoActivity.class);
		if (mNextLessonIdx >= 0) {
			findViewById(R.id.btn_next_level).setOnClickListener(listener);
		} else {
			// no next lesson is available
			findViewById(R.id.btn_next_level).setVisibility(View.GONE);
		}
		
		// play end sound
		try {
			// The player is created, prepared and started synchronously; an IOException at any
			// step leaves the screen silent without an error.
			MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			Resources resources = getResources();
			int endSoundIdx;
			if (stars == 3) {
				endSoundIdx = R.raw.end_3;
			} else if (stars == 2) {
				endSoundIdx = R.raw.end_2;
			} else {
				endSoundIdx = R.raw.end_1;
			}
			
			AssetFileDescriptor endSound = resources.openRawResourceFd(endSoundIdx);
			mediaPlayer.setDataSource(endSound.getFileDescriptor(),
								      endSound.getStartOffset(),
								      endSound.getLength());
			
			mediaPlayer.prepare();
			// the player is freed once the sound has been played
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Releasing here frees the player only when playback finishes; nothing else
					// holds a reference to it.
					mp.release();
				}
			});
			mediaPlayer.start();
			
			endSound.close();
		} catch (IOException io) {
			// we can't play the end sound
		}
		
		// Cleared so the first onWindowFocusChanged with focus runs the positioning step.
		mIsGameStarted = false;
		
		// header image
		mHeaderImage = (ImageView) findViewById(R.id.header_image);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs after the window has focus, when the views have been laid out, and only on the
		// first such event.
		if (hasFocus && !mIsGameStarted) {
			// activity is visible now => fix lesson name position
			fixLessonNamePosition();
			mIsGameStarted = true;
		}
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so the score screen is not simply popped; CLEAR_TOP returns to an
		// existing main menu and clears activities above it.
		Intent mainMenu = new Intent(ScoreActivity.this, MainMenuActivity.class);
		mainMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainMenu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys drive the music stream, the one the end sound plays on, and are
		// consumed; other keys go to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                             AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
										     AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected static Typeface getFont(Context context, String name) {
		// Loads a new Typeface from the assets folder on every call; the name must match an asset
		// file.
		return Typeface.createFromAsset(context.getAssets(), name);
	}
	
	/**
	 * 
	 * shared listener for navigation buttons
	 *
	 */
	private final class NavigationClickListener implements View.OnClickListener {
		/**
		 * The statistics button exits early with its own Intent; replay and next level overwrite
		 * the default Intent built below.
		 */
		public void onClick(View v) {
			if (v.getId() == R.id.btn_stat_detail) {
				// start statistics detail activity
				mIntent = new Intent(ScoreActivity.this, StatDetailActivity.class);
				mIntent.putExtra("test_id", mTestId);
				mIntent.putExtra("USE_PAST_TENSE", mUsePastTense);
				startActivity(mIntent);
				return;
			}
			
			// This default Intent is used only for a view id other than replay or next level.
			mIntent = new Intent(ScoreActivity.this, mIsFixingMode ? MainMenuActivity.class : GameActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.putExtra("USE_PAST_TENSE", mUsePastTense);
			
			if (R.id.btn_replay == v.getId()) {
				// Replay restarts the same lesson with the same test id, tense and fixing flag,
				// and forwards the lesson_id extra received by this screen.
				mIntent = new Intent(ScoreActivity.this, mIsFixingMode ? MainMenuActivity.class : GameActivity.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mIntent.putExtra("USE_PAST_TENSE", mUsePastTense);
				mIntent.putExtra("lesson_idx", mCurrentLessonIdx);
				mIntent.putExtra("fixing_mode", mIsFixingMode);
				
				// pass the test_id
				mIntent.putExtra("test_id", mTestId);
				
				// pass lesson id
				mIntent.putExtra("lesson_id", getIntent().getIntExtra("lesson_id", 0));
			} else if (R.id.btn_next_level == v.getId()) {
				// This passes the next lesson's index and sets PRONOUNCE for the listing screen.
				mIntent = new Intent(ScoreActivity.this, mIsFixingMode ? MainMenuActivity.class : ListingActivity.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// mNextLessonIdx is at least 0 here, since the listener is attached only in that
				// case.
				mIntent.putExtra("lesson_idx", mNextLessonIdx);
				mIntent.putExtra("PRONOUNCE", true);
			}
			
			startActivity(mIntent);
		}
	}
	//  ----------------------------- START Service ---------------    
	private static HttpURLConnection httpConnection; 
	/**
	 * Filled by setParam or replaced by setParams, then read by postData and putData to build the
	 * request body; values persist between requests.
	 */
	private Map<String,String> params = new HashMap<String,String>();
	/**
	 * Static, so every request and every instance reuses the same reader and connection fields.
	 */
	private static BufferedReader reader = null;
	private static String Content = null;
	private StringBuffer response;
	private StringBuffer putResponse;
	
	 /**
	  * Replaces the whole map; later setParam calls write into the map passed in.
	  */
	 public  void setParams(Map<String,String> d)
	    {
	        params = d;
	    }
	    /**
	     * A repeated key overwrites the earlier value.
	     */
	    public void setParam(String key,String val)
	    {
	        params.put(key,val);
	    }
	// ***********************  GET *************************    	  
	    public String getData(String link)
	    {
	        try 
	        {
	           // The response body is read line by line and joined with no separator; any
	           // IOException prints the trace and returns null.
	           httpConnection = (HttpURLConnection) new URL(link).openConnection();
	            httpConnection.setRequestProperty("Content-Type",
	                    "application/x-www-form-urlencoded");           
	            httpConnection.setRequestMethod("GET");      	                 
	            reader = new BufferedReader(
	                    new InputStreamReader(
	                            httpConnection.getInputStream())
	            );
	            response = new StringBuffer();
	            String line = null;
	            while ((line = reader.readLine()) != null)
	            {
	                response.append(line);      
	             
	            }
	            return response.toString();
	        }     
	        catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	return null;
	            }
	        finally
	        {
	            try
	            {
	                if (reader != null)
	                    reader.close();
	            }
	            catch (Exception ex)
	            {
	                 
	            }
	        }        
	    }
	// ***********************  GET *************************   
	 
	 // ***********************  post *************************    	  
	    public String postData(String link)
	    {
	    	    // Builds an x-www-form-urlencoded body such as "user=a&results=b"; HashMap order
	    	    // is unspecified, so the field order can vary.
	    	    StringBuilder stringBuilder = new StringBuilder();
		              
		        for (String dKey : params.keySet()) {
		            String value  = params.get(dKey);
		            try {
		                // A null value becomes the text "null" through String.valueOf before
		                // encoding.
		                value = URLEncoder.encode(String.valueOf(value), "UTF-8");
		            } catch (UnsupportedEncodingException ex) {
		                // UTF-8 is always supported
		            }
		            if (stringBuilder.length() > 0) {
		                stringBuilder.append("&"); 
		            }
		            stringBuilder.append(dKey+"="+value);
		        }		          
	        try 
	        {
	           // The body is written before the response is read; line breaks in the reply are
	           // dropped, and failure returns null.
	           httpConnection = (HttpURLConnection) new URL(link).openConnection();
	            httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");           
	            httpConnection.setRequestMethod("POST");      	    
             	            
	            httpConnection.setDoInput(true);
	            httpConnection.setDoOutput(true);       
	         
	            OutputStreamWriter out = new OutputStreamWriter(httpConnection.getOutputStream());			
				out.write(stringBuilder.toString());  
				out.flush();			
	
	            reader = new BufferedReader(
	                    new InputStreamReader(
	                            httpConnection.getInputStream())
	            );
	            response = new StringBuffer();
	            String line = null;
	            while ((line = reader.readLine()) != null)
	            {
	                response.append(line);      
	                
	            }
	            return response.toString();
	        }     
	        catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	return null;
	            }
	        finally
	        {
	            try
	            {
	                if (reader != null)
	                    reader.close();
	            }
	            catch (Exception ex)
	            {
	                 
	            }
	        }        
	    }
		
	// ***********************  post *************************    
	    // ***********************  put *************************    	  
	    public String putData(String link)
	    {
	    	   	
	    	  	    // Same body format as postData, but a null value would reach URLEncoder.encode
	    	  	    // directly.
	    	  	    StringBuilder stringBuilder = new StringBuilder();
	    	    	  
	    	        Iterator<String> itr = params.keySet().iterator();
	    	        String key;  
	    	        while (itr.hasNext())    	      
	    	        {  
	    	            key = itr.next();  
	    	            try {
	    	            	String value = URLEncoder.encode(params.get(key), "UTF-8");

	    	            	// URLEncoder turns spaces into "+" and a literal plus into "%2B", so
	    	            	// each "+" here is a space: "a b" becomes "a+b", then "a%20b".
	    	            	if (value.contains("+")) {
	    	            	    value = value.replace("+", "%20");
	    	            	}

	    	                   if (stringBuilder.length() > 0) {
	    	                       stringBuilder.append("&");
	    	                   }
	    	                   stringBuilder.append(key + "=" + value);	                                                       
	    	            }  
	    	            catch (UnsupportedEncodingException ex)  
	    	            {  
	    	                // Stops adding fields at the first encoding failure, sending only
	    	                // those already built.
	    	                break;  
	    	            }  
	    	    }
	        try 
	        {
	           httpConnection = (HttpURLConnection) new URL(link).openConnection();
	            httpConnection.setRequestProperty("Content-Type",
	                    "application/x-www-form-urlencoded");           
	            httpConnection.setRequestMethod("PUT");      	    
	          
	            httpConnection.setDoInput(true);
	            httpConnection.setDoOutput(true);       
	           
	            OutputStreamWriter out = new OutputStreamWriter(httpConnection.getOutputStream());			
				out.write(stringBuilder.toString());  
				out.flush();			
	
	            reader = new BufferedReader(
	                    new InputStreamReader(
	                            httpConnection.getInputStream())
	            );
	            
	            // The response is read into putResponse with a space after each line, and returned.
	            putResponse = new StringBuffer();
	            String line = null;
	            while ((line = reader.readLine()) != null)
	            {
	                // Each line gets a trailing space, so the result ends with a space; it is also
	                // kept in the static Content field.
	                putResponse.append(line + " ");                
	               
	            }
	            Content = putResponse.toString();
	            return Content;
	        }     
	        catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	return null;
	            }
	        finally
	        {
	            try
	            {
	                if (reader != null)
	                    reader.close();
	            }
	            catch (Exception ex)
	            {
	                 
	            }
	        }        
	    }
		
	// ***********************  put *************************    
	  
	    
	    
	    private class ServiceLogin  extends AsyncTask<String, Void, String> { 
	   	 /**
	   	  * Holds the postData reply, or null when the request failed.
	   	  */
	   	 private String res=null;
	   	
			@Override
			protected void onPreExecute() {}
			@Override
			protected String doInBackground(String... args) { 
				// Reset so a reused task does not return an earlier reply.
				res=null;
				    // Arguments are positional: password as user, result summary as results,
				    // lesson name as type; all three are required.
				    setParam("user",args[0].toString());
	                setParam("results",args[1].toString());
	                setParam("type",args[2].toString());	               
	                
	                try {
	                	 // postData reads the params just set; since params belongs to the
	                	 // activity, the three values stay in the map afterwards.
	                	 res = postData("https://scores.example/online/send_idea_W1.php");
	                	 Log.v("res", res);	                      
	                     
	            } catch (Exception e) {
	            e.printStackTrace();
	            }
	                  return res;             
	           
			}
		/**
		 * The reply is not used on the UI thread; the task only sends the result.
		 */
		@Override
		protected void onPostExecute(String result) {
			
		 }
		}
	    // ******  END service
	    
}
