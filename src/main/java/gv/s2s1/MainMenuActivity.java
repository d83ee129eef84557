/*
 * Builds the lesson menu screen and gates locked lessons behind a password checked by a web
 * service. onCreate wires the views, hides the ad banner based on manifest metadata or a stored
 * unlock flag, and starts LoadGameDefinitionTask. That task loads the game definition off the UI
 * thread, applies the regime from a GameSpecificSetup class found by reflection, and restores
 * saved scores before installing LessonsListAdapter. Tapping a lesson plays an animation and then
 * opens GameSelectionActivity, or shows a password dialog whose input AsyncLogin checks through
 * login and reports through loginComplete. getData, postData and putData are separate HTTP helpers
 * that share the static connection and reader fields and the params map.
 */
package gv.s2s1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import gv.s2s1.GameSpecificSetupBase.GameRegime;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends BaseAbstractActivity {
    private static final String TAG = "MainMenuActivity";

    /**
     * Preference key for the unlocked flag; onCreate and LoadGameDefinitionTask read it, and
     * unlockTheGame writes it.
     */
    private static final String GAME_UNLOCKED = "soundsEnabled";

    /**
     * Intent extra key that carries the tapped grid position to GameSelectionActivity.
     */
    public static final String LESSON_IDX = "lesson_idx";
    /**
     * Static so the static saveScoreIfBetterThanCurrent can write scores without an instance; it
     * stays null until onCreate assigns it.
     */
    private static SharedPreferences mPreferences;
    /**
     * Assigned by the LessonsListAdapter constructor and applied to each lesson name view.
     */
    private Typeface mFont = null;
    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;
    private GridView gridView = null;
    private LinearLayout linearLayoutpw;
    public static final String FONT_FREESANS = "freesans.otf";
    public static final String FONT_LONDRINA = "londrinasolid.ttf";
    private String status;
    /**
     * True when the regime is FULL or the stored flag is set; when true, lesson locks are cleared
     * after loading.
     */
    private boolean mGameUnlocked;
    /**
     * Copied from the game definition after loading; picks lesson.name over lesson.description for
     * grid labels.
     */
    private boolean mIdentifyMode;
    /**
     * Replaced by the product name from GameSpecificSetup when that class loads, otherwise keeps
     * this default.
     */
    private String mProductGameUnlock = "game_unlock";

    /**
     * Each lesson score is stored under this prefix plus the lesson id, e.g. id 7 gives the key
     * "score_7".
     */
    private static final String SCORE_PREFIX = "score_";

    /**
     * Holds the encoded body of the last successful putData call, which is also its return value.
     */
    private static String Content = null;
    private String JSON_STRING2;
    private JSONObject jsonObject2;
    private JSONObject JO2;
    private JSONArray jsonArray2;
    private StringBuffer putResponse;
    /**
     * Shared by getData, postData and putData; each call overwrites the connection and reader left
     * by the previous one.
     */
    private static HttpURLConnection httpConnection;
    private static BufferedReader reader;
    private String password;
    /**
     * Request parameters read by postData and putData; neither clears them, so entries carry over
     * to later requests.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private StringBuffer response;

    public void parseJSON2() {
    }

    // Set all parameters at once
    public void setParams(Map<String, String> params) {
        // Stores the caller's map reference, not a copy, so later changes by the caller show up in
        // the next request.
        this.params = params;
    }

    // Set a parameter
    public void setParam(String key, String value) {
        // An existing key is overwritten, so each key appears at most once in a request body.
        params.put(key, value);
    }

    //request to get data from Db
    public String getData(String URL) {
        // Reads the body line by line. An IOException, including the MalformedURLException from a
        // bad URL or an error status of 400 or above from getInputStream, returns null.
        try {
            URL url = new URL(URL);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestMethod("GET");
            reader = new BufferedReader(new InputStreamReader(
                    httpConnection.getInputStream()));
            response = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
        }
        // Lines are joined with no separator, so a body "a\nb" comes back as "ab".
        return response.toString();
    }

    // Send POST method request
    public String postData(String URL) {
        // Values are appended without URL encoding, in HashMap iteration order rather than
        // insertion order, e.g. {a=1, b=2} may become "b=2&a=1".
        StringBuilder sbParams = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (sbParams.length() > 0) {
                sbParams.append("&");
            }

            sbParams.append(key + "=" + value);
        }

        String paramsString = sbParams.toString();
        try {
            URL url = new URL(URL);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            // The writer uses the platform default charset because none is passed.
            OutputStreamWriter writer = new OutputStreamWriter(httpConnection.getOutputStream());
            writer.write(paramsString);
            writer.flush();
            reader = new BufferedReader(new InputStreamReader(
                    httpConnection.getInputStream()));
            response = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
        }
        return response.toString();
    }

    // Send PUT method request
    public String putData(String URL) {
        // Values are UTF-8 form-encoded, then "+" becomes "%20": "a b+c" encodes to "a+b%2Bc" and
        // ends as "a%20b%2Bc". A literal plus is already "%2B" by then, so only spaces change.
        // Keys are not encoded.
        StringBuilder sbParams = new StringBuilder();
        for (String key : params.keySet()) {
            try {
                String value = URLEncoder.encode(params.get(key), "UTF-8");
                if (value.contains("+"))
                    value = value.replace("+", "%20");
                if (sbParams.length() > 0) {
                    sbParams.append("&");
                }
                sbParams.append(key + "=" + value);
            } catch (UnsupportedEncodingException e) {
                // An encoding failure stops the loop, and the parameters built so far are still
                // sent.
                break;
            }
        }

        String paramsString = sbParams.toString();
        try {
            URL url = new URL(URL);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestMethod("PUT");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(httpConnection.getOutputStream());
            wr.write(paramsString);
            wr.flush();
            reader = new BufferedReader(new InputStreamReader(
                    httpConnection.getInputStream()));

            putResponse = new StringBuffer();
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                putResponse.append(line + " ");
            }
            // Set only after the whole reply has been read, so a failed request leaves the
            // previous value in Content.
            Content = sbParams.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
        }
        // This returns the encoded request body that was sent, not the server reply. The reply
        // text is kept in putResponse, with each line followed by a space.
        return Content;
    }

    @SuppressWarnings("deprecation")
    private void hideBanner() {
        // Removes the view with id ad from whichever of the two container ids exists in the
        // inflated layout. Both containers are checked independently.
        ViewGroup v = (ViewGroup) findViewById(R.id.LinearLayout1);
        if (v != null) {
            View ad = findViewById(R.id.ad);
            v.removeView(ad);
        }
        v = (ViewGroup) findViewById(R.id.RelativeLayout1);
        if (v != null) {
            View ad = findViewById(R.id.ad);
            v.removeView(ad);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_mainmenu);

        //This is for how to use
        TextView howToUse = (TextView) findViewById(R.id.how_to_use);
        // Opens the help page in a browser chosen through the system chooser.
        howToUse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Perform action on click
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://learnapp.example/How%20to%20Use.html"));
                startActivity(Intent.createChooser(intent, ""));

            }
        });

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        gridView = (GridView) findViewById(R.id.grid_lessons);
        gridView.setOnItemClickListener(new LessonClickListener());
        // The column count comes from a resource integer, so it can differ between resource
        // configurations.
        gridView.setNumColumns(getResources().getInteger(R.integer.lessons_cols));

        new NavigationClickListener();

        try {
            // Reads the boolean "adverts" from the manifest meta-data and hides the banner when it
            // is false. A missing key unboxes null and throws, and like any other failure this is
            // swallowed, leaving the banner in place.
            if (!(Boolean) this.getPackageManager().getApplicationInfo(
                    this.getPackageName(), PackageManager.GET_META_DATA).metaData.get("adverts")) {
                hideBanner();
            }
        } catch (Exception e1) {

        }

        // Assigned before the loading task starts, because onPostExecute reads scores and the
        // unlock flag from it.
        mPreferences = getPreferences(MODE_PRIVATE);

        if (mPreferences.getBoolean(GAME_UNLOCKED, false)) {
            hideBanner();
        }

        // Loading runs in the background. The grid stays hidden until onPostExecute installs the
        // adapter.
        new LoadGameDefinitionTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A player is created on resume unless the last one is still there; onStop releases it.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // The adapter is null until loading has finished. Refreshing it re-runs getView, so scores
        // saved while a game was open appear on return.
        ListAdapter adapter = gridView.getAdapter();
        if (adapter != null) {
            if (adapter instanceof LessonsListAdapter) {
                ((LessonsListAdapter) adapter).notifyDataSetChanged();
            }
        }
        // The bottom panel is hidden when the game has no statistics. onPostExecute repeats this
        // check once the definition has loaded.
        if (GameDefinition.getInstance().statisticsEnabled) {
            // The database adapter is opened and closed within this call.
            StatisticsDbAdapter db = new StatisticsDbAdapter(this);

            db.haveFailedAnswers();

            if (db.haveSomeTestResults()) {

            }

            db.close();
        } else {
            // there's no statistics in the game
            View bottomPanel = findViewById(R.id.bottompanel);
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }
        }
    }

    public void showUnlockDialog() {
    }

    public void gotoGooglePlay() {
    }

    public void showCantUnlockDialog() {
        android.app.AlertDialog alertdialog = new android.app.AlertDialog.Builder(this).create();
        alertdialog.setTitle(R.string.error);
        alertdialog.setMessage(getString(R.string.cant_buy));
        alertdialog.setIcon(R.drawable.ic_launcher);
        // A null listener means the neutral button only dismisses the dialog.
        alertdialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok),
                (DialogInterface.OnClickListener) null);
        alertdialog.show();
    }

    public void showForbiddenDialog() {
        android.app.AlertDialog alertdialog = new android.app.AlertDialog.Builder(this).create();
        alertdialog.setTitle(R.string.error);
        alertdialog.setMessage(getString(R.string.forbidden));
        alertdialog.setIcon(R.drawable.ic_launcher);
        alertdialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok),
                (DialogInterface.OnClickListener) null);
        // Dismissing this dialog closes the activity. It is shown only for the FORBIDDEN regime.
        alertdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                MainMenuActivity.this.finish();
            }
        });
        alertdialog.show();
    }

    @Override
    protected void onStop() {
        // Releases the player created in onResume and clears the field, so the next onResume
        // builds a fresh one.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private final class NavigationClickListener implements View.OnClickListener {
        public void onClick(View v) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult" + "(" + requestCode + "," + resultCode + "," + data);
    }

    /**
     * Keeps only the best score: with a current score of 2, a new 3 is saved while a new 1 is
     * ignored. The value goes both into the in-memory lesson and into preferences under score_
     * plus the lesson id. mPreferences must already be set by onCreate.
     */
    public static void saveScoreIfBetterThanCurrent(int lessonIndex, int score) {
        GameDefinition gameDef = GameDefinition.getInstance();
        Lesson lesson = gameDef.getLesson(lessonIndex);

        if (score > lesson.score) {
            lesson.score = score;
            mPreferences.edit().putInt(SCORE_PREFIX + String.valueOf(lesson.id), score).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys always adjust the music stream and show the system volume UI. Returning true
        // consumes the key, and other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds a new Typeface from the asset file on each call; nothing is cached here.
     */
    protected static Typeface getFont(Context c, String fontName) {
        return Typeface.createFromAsset(c.getAssets(), fontName);
    }

    /**
     * The click sets intent, and onAnimationEnd starts and clears it, so the activity opens only
     * after the selection animation finishes. In the password branch intent is left null, so only
     * the animation plays.
     */
    private final class LessonClickListener implements AdapterView.OnItemClickListener, Animation.AnimationListener {
        private Intent intent = null;
        private Animation animation = null;

        public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
            App app = (App) getApplication();

            // Three cases: a non-empty stored app password opens any lesson, an unlocked lesson
            // opens directly, and otherwise a password dialog is shown.
            if (!TextUtils.isEmpty(app.password)) {
                intent = new Intent(MainMenuActivity.this, GameSelectionActivity.class);
                intent.putExtra(MainMenuActivity.LESSON_IDX, pos);
            } else if (!GameDefinition.getInstance().getLesson(pos).locked) {
                intent = new Intent(MainMenuActivity.this, GameSelectionActivity.class);
                intent.putExtra(MainMenuActivity.LESSON_IDX, pos);
            } else {

                final AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
                builder.setTitle("PASSWORD");
                // Set up the message
                builder.setMessage("Enter Password");
                // Set up the input
                final EditText input = new EditText(MainMenuActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                input.setLayoutParams(lp);
                builder.setView(input);

                builder.setIcon(R.drawable.ic_launcher);
                // Set up the buttons
                builder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A successful check only stores the password and refreshes the grid; the
                        // user then taps the lesson again to open it.
                        final String pass = input.getText().toString();
                        //for login
                        new AsyncLogin().execute(pass);
                    }
                });
                // Opens the web site where an activation id can be obtained
                builder.setNeutralButton(R.string.btn_get_activation_id, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://learnapp.example/"));
                        startActivity(Intent.createChooser(intent, null));
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }

            // The animation runs on every tap, including taps that show the password dialog.
            animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.game_selection_effect);
            animation.setAnimationListener(this);
            view.startAnimation(animation);
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            if (intent != null) {
                startActivity(intent);
            }
            intent = null;
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }


    /**
     * Decodes the status bitmaps once in the constructor and reuses them for every row. The
     * constructor also sets the outer mFont used by getView.
     */
    private final class LessonsListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Bitmap mScore0Icon;
        private Bitmap mScore1Icon;
        private Bitmap mScore2Icon;
        private Bitmap mScore3Icon;
        private Bitmap mLockedIcon;
        private Resources mResources;
        private AssetManager mAM;
        private App app = null;

        public LessonsListAdapter(Context context) {
            app = (App) getApplication();
            mInflater = LayoutInflater.from(context);
            mScore0Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_0star);
            mScore1Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_1star);
            mScore2Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_2star);
            mScore3Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_3star);
            mLockedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_locked);
            mResources = context.getResources();
            mAM = context.getAssets();
            mFont = getFont(context, MainMenuActivity.FONT_LONDRINA);
        }

        public int getCount() {
            // Count, items and ids all come from the GameDefinition singleton, so the adapter must
            // be created only after loading.
            return GameDefinition.getInstance().getLessonCount();
        }

        public Object getItem(int position) {
            GameDefinition def = GameDefinition.getInstance();
            return def.getLesson(position);
        }

        public long getItemId(int position) {
            GameDefinition def = GameDefinition.getInstance();
            return def.getLesson(position).id;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no recycled view to reuse. Its child views
            // are looked up once and kept in a ViewHolder stored as the row's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lesson_item, null);
                holder = new ViewHolder();
                holder.view = convertView;
                holder.name = (TextView) convertView
                        .findViewById(R.id.lesson_name);
                if (mFont != null) {
                    holder.name.setTypeface(mFont);
                }
                holder.image = (ImageView) convertView
                        .findViewById(R.id.lesson_image);
                holder.speaker = (ImageView) convertView
                        .findViewById(R.id.lesson_speak);
                holder.status = (ImageView) convertView
                        .findViewById(R.id.lesson_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GameDefinition def = GameDefinition.getInstance();
            Lesson lesson = def.getLesson(position);

            // The locked icon shows only when there is no app password and the lesson is locked.
            // Otherwise scores 0, 1 and 2 map to their icons and any other value falls to three
            // stars, e.g. a score of 5 shows three stars.
            holder.status.setImageBitmap(TextUtils.isEmpty(app.password) && lesson.locked ? mLockedIcon : lesson.score == 0 ? mScore0Icon : lesson.score == 1 ? mScore1Icon
                    : lesson.score == 2 ? mScore2Icon : mScore3Icon);
            // The label is uppercased using the device's default locale.
            holder.name.setText(((mIdentifyMode) ? lesson.name : lesson.description).toUpperCase(Locale
                    .getDefault()));

            // The picture is reopened from assets on every bind. An IOException is ignored, so a
            // recycled row keeps whatever image it already had.
            try {
                InputStream in = mAM.open(lesson.picture);
                holder.image.setImageDrawable(new BitmapDrawable(mResources, in));
                in.close();
            } catch (IOException e) {
            }

            return convertView;
        }

        class ViewHolder {
            TextView name;
            ImageView speaker;
            ImageView status;
            ImageView image;
            View view;
        }
    }

    class LoadGameDefinitionTask extends AsyncTask<Void, Double, Void> {
        @Override
        protected void onPreExecute() {
            // The grid is hidden until onPostExecute attaches the adapter and shows it again.
            gridView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Asks Google Play services to update the security provider. Failures are only
                // logged, and loading continues either way.
                ProviderInstaller.installIfNeeded(getApplicationContext());
            } catch (GooglePlayServicesRepairableException e) {
                Log.w(TAG, e);
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.w(TAG, e);
            }

            try {
                Log.i(TAG, "Loading game XML");
                // Passing the task lets the loader report progress through moveProgress. Catching
                // Throwable means onPostExecute still runs even when loading fails.
                GameDefinition.getInstance().loadFromXml(MainMenuActivity.this.getResources().openRawResource(R.raw.game_definition), this);
                Log.i(TAG, "Game XML loaded OK");
            } catch (Throwable e) {
                Log.e(TAG, "Cannot load game XML definition!", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Read GameSpecificSetup
            GameRegime regime = GameRegime.DEMO;
            try {
                // The class name is built from the package name at run time, so each build can
                // supply its own GameSpecificSetup.
                Class<?> gsc = Class.forName(getPackageName() + ".GameSpecificSetup");
                GameSpecificSetupBase setup = (GameSpecificSetupBase) gsc.newInstance();

                setup.getBase64EncodedPublicKey();
                Log.i(TAG, "Got public key from " + gsc.getCanonicalName());
                mProductGameUnlock = setup.getGameUnlockProductName();
                Log.i(TAG, "Got game-unlock product name: " + mProductGameUnlock);
                regime = setup.getGameRegime();
            } catch (Exception e1) {
                Log.e(TAG, "Cannot find valid \"GameSpecificSetup\" class: " + e1.getMessage() + ". Using default values.");
            }

            // The forbidden dialog ends the activity when dismissed, but the setup below still
            // runs in the meantime.
            if (regime == GameRegime.FORBIDDEN) {
                Log.w(TAG, "Game Regime is FORBIDDEN! Quitting");
                showForbiddenDialog();
            }

            mIdentifyMode = GameDefinition.getInstance().isIdentifyMode();
            mGameUnlocked = (regime == GameRegime.FULL) || mPreferences.getBoolean(GAME_UNLOCKED, false);
            Log.i(TAG, "Game is " + (mGameUnlocked ? "UNLOCKED" : "LOCKED"));

            GameDefinition def = GameDefinition.getInstance();
            // Scores are restored with a default of 0. Locks are cleared only when the game is
            // unlocked; otherwise they keep the values loaded from the definition.
            for (Lesson ls : def.getLessons()) {
                ls.score = mPreferences.getInt(SCORE_PREFIX + String.valueOf(ls.id), 0);
                if (mGameUnlocked) {
                    ls.locked = false;
                }
            }

            findViewById(R.id.header).setVisibility(View.VISIBLE);
            ((ViewSwitcher) findViewById(R.id.splash_switcher)).showNext();

            LessonsListAdapter adapter = new LessonsListAdapter(MainMenuActivity.this);
            gridView.setAdapter(adapter);

            gridView.setVisibility(View.VISIBLE);

            if (!GameDefinition.getInstance().statisticsEnabled) {
                View bottomPanel = findViewById(R.id.bottompanel);
                if (bottomPanel != null) {
                    bottomPanel.setVisibility(View.GONE);
                }
            }

        }

        /**
         * Called by the loader on the background thread. publishProgress hands the value to
         * onProgressUpdate on the UI thread.
         */
        public void moveProgress(double percent) {
            publishProgress(percent);
        }

        @Override
        protected void onProgressUpdate(Double... progress) {
            ImageView pview = (ImageView) findViewById(R.id.loading_progress);
            int level = (int) progress[0].doubleValue() * 100;
            pview.setImageLevel(level);
        }
    }

    /**
     * Commits the unlock flag, clears every lesson lock, hides the banner and refreshes the grid.
     * Because the flag is stored, later launches also start unlocked through onCreate and
     * onPostExecute.
     */
    private void unlockTheGame() {
        Log.i(TAG, "Unlocking the game...");
        Toast.makeText(this, getString(R.string.lessons_unlocked), Toast.LENGTH_LONG).show();
        mPreferences.edit().putBoolean(GAME_UNLOCKED, true).commit();
        mGameUnlocked = true;
        GameDefinition def = GameDefinition.getInstance();
        for (Lesson ls : def.getLessons()) {
            ls.locked = false;
        }
        hideBanner();
        ListAdapter adapter = gridView.getAdapter();
        if (adapter != null) {
            if (adapter instanceof LessonsListAdapter) {
                ((LessonsListAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts the entered text as the form field "pass" and parses the whole reply as JSON. It
     * returns pass only when the reply's "password" equals it and "hstatus" equals "available"
     * ignoring case. For example, {"password":"abc","hstatus":"Available"} with "abc" returns
     * "abc", while hstatus "used" returns null. A 404 returns null, and any other non-200 status
     * throws IOException.
     */
    public static String login(String pass) throws IOException, JSONException {
        HttpURLConnection urlConnection = null;
        InputStream is = null;

        try {
            URL url = new URL("https://learnapp.example/speak2speak/online/hpasswords.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder().appendQueryParameter("pass", pass);
            // Uri.Builder percent-encodes the value, e.g. "a b" becomes "pass=a%20b".
            byte[] output = builder.build().getEncodedQuery().getBytes("UTF-8");
            urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded ");
            urlConnection.addRequestProperty("Content-Length", Integer.toString(output.length));

            OutputStream os = urlConnection.getOutputStream();
            os.write(output);
            os.flush();

            is = urlConnection.getInputStream();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException("404 Not Found");
            }
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int length;
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            baos.flush();
            buffer = baos.toByteArray();
            // The bytes are decoded with the platform default charset.
            String JSON_STRING2 = new String(buffer);
            Log.d(TAG, "Login response received");
            JSONObject object2 = new JSONObject(JSON_STRING2);
            // optString gives an empty string for a missing field, so a missing password or
            // hstatus fails these comparisons.
            if (!pass.equals(object2.optString("password"))) {
                return null;
            }
            if (!"available".equalsIgnoreCase(object2.optString("hstatus"))) {
                return null;
            }
            return pass;
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            // The finally block runs on every path, including the early null returns.
            App.close(is);
            urlConnection.disconnect();
        }
    }

    /**
     * Posts the password and a status as form fields. Only the status code is checked: anything
     * other than 200 throws IOException, and the reply body is not read.
     */
    public static void loginComplete(String password, String status) throws IOException {
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        int rc;
        try {
            URL url2 = new URL("https://learnapp.example/speak2speak/online/husedpasswords.php");
            conn = (HttpURLConnection) url2.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("status", status);
            byte[] output = builder.build().getEncodedQuery().getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", "" + output.length);
            os = conn.getOutputStream();
            os.write(output);
            os.flush();

            // getResponseCode completes the request and waits for the server's status line.
            rc = conn.getResponseCode();
            if (rc != HttpURLConnection.HTTP_OK) {
                throw new IOException(rc + " " + conn.getResponseMessage());
            }

            is = conn.getInputStream();
        } finally {
            App.close(os);
            App.close(is);
            conn.disconnect();
        }
    }

    private class AsyncLogin extends AsyncTask<String, String, String> {
        private ProgressDialog dialog = null;
        private Exception e = null;

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so the user waits until onPostExecute
            // dismisses it.
            dialog = new ProgressDialog(MainMenuActivity.this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... pass) {
            try {
                ProviderInstaller.installIfNeeded(getApplicationContext());
            } catch (GooglePlayServicesRepairableException e) {
                Log.w(TAG, e);
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.w(TAG, e);
            }

            try {
                String s = login(pass[0]);
                // Runs after login whatever it returned, reporting the entered text with status
                // "used". If this call throws, the result of login is dropped and the exception is
                // reported instead.
                loginComplete(pass[0], "used");
                return s;
            } catch (MalformedURLException e) {
                // Exceptions are stored rather than shown, because the toast must be made on the
                // UI thread in onPostExecute.
                this.e = e;
            } catch (IOException e) {
                this.e = e;
            } catch (JSONException e) {
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String password) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // The dialog is dismissed first. Nothing else is shown if the activity is finishing or
            // destroyed.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // An error takes precedence over the result. A non-null password is saved to a
            // separate "password" preferences file and to App.password, and invalidating the
            // adapter redraws every row so lock icons change to score icons.
            if (e != null) {
                Toast.makeText(MainMenuActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            } else if (password != null) {
                SharedPreferences prefs = getSharedPreferences("password", MODE_PRIVATE);
                prefs.edit().putString("password", password).commit();
                App app = (App) getApplication();
                app.password = password;
                LessonsListAdapter adapter = (LessonsListAdapter) gridView.getAdapter();
                adapter.notifyDataSetInvalidated();
            } else {
                // A null result without an exception means the server rejected the password.
                Toast.makeText(MainMenuActivity.this, R.string.wrong_password, Toast.LENGTH_LONG).show();
            }
        }
    }

}
