/*
 * Base for the app's activities: onCreate builds an action bar whose Up arrow acts as Back, with
 * an end-aligned title button that shows the activation id and opens WebResultsActivity. It also
 * holds intent-extra keys and font asset names, plus helpers that lock orientation, place the
 * lesson name relative to the header image and format millisecond times. Subclasses must assign
 * mHeaderImage and mLessonName before calling fixLessonNamePosition.
 */
package gv.s2s1;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseAbstractActivity extends Activity {
    public static final String IK_TOTAL_TIME     = "total_time";
    public static final String IK_TOTAL_STEPS    = "total_steps";
    public static final String IK_FAILURES_COUNT = "failures_count";
    public static final String IK_FIXING_MODE    = "fixing_mode";
    public static final String IK_LESSON_ID      = "lesson_id";
    public static final String IK_TEST_ID        = "test_id";
    public static final String USE_PAST_TENSE    = "USE_PAST_TENSE";

    public static final String FONT_LONDRINA = "londrinasolid.ttf";
    public static final String FONT_FREESANS = "freesans.otf";
    public static final String FONT_AMATIC   = "amatic.ttf";

    protected Typeface mFontAmatic = null;
    protected Typeface mFontLondrina = null;

    protected ImageView mHeaderImage;
    protected TextView mLessonName;

    protected boolean mIsGameStarted = false;

    /**
     * Each call builds a new Typeface from the assets folder, so subclasses keep the result in
     * fields such as mFontAmatic.
     */
    protected static Typeface getFont(Context context, String font) {
        return Typeface.createFromAsset(context.getAssets(), font);
    }

    /**
     * Locks the activity to its current orientation, while the sensor variants still allow the
     * upside-down form of it; any other orientation value leaves the request unchanged.
     */
    protected void forceKeepScreenOrientation( ) {
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    protected void fixLessonNamePosition( ) {
        fixLessonNamePosition(false);
    }
    /**
     * Needs a laid-out header, since getWidth is 0 before layout. Portrait sets the name's top
     * margin to 20.8% of the header width, e.g. 1000 px gives 208; landscape makes the name as
     * wide as the header. With fix_only_portrait_mode true, setLayoutParams is called only in
     * portrait.
     */
    protected void fixLessonNamePosition( boolean fix_only_portrait_mode ) {
        int w = mHeaderImage.getWidth();
            // The cast requires mLessonName to sit inside a LinearLayout.
            LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams)mLessonName.getLayoutParams();

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            prms.topMargin = w * 208 / 1000;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            prms.width = w;
        }
        if (!fix_only_portrait_mode || (orientation == Configuration.ORIENTATION_PORTRAIT)) {
            mLessonName.setLayoutParams(prms);
        }
    }

    /**
     * t is in milliseconds. With tenths, 12345 gives "12.3 s"; otherwise 125000 gives 2 minutes
     * and 5 seconds, "02:05", with leftover milliseconds dropped.
     */
    static String fmtTime(int t, boolean tenths) {
        String total;
        if (tenths) {
            total = String.format("%.1f s", t/1000f);
        } else {
            total = String.format("%02d:%02d", t / (60*1000), (t%(60*1000))/1000);
        }
        return total;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manifest must name App as the application class, or this cast fails.
        final App app = (App)getApplication();

        ActionBar ab = getActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setDisplayHomeAsUpEnabled(true);
        int options = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM;
        // Replaces the options set above, so both the Up arrow and the custom view are shown.
        ab.setDisplayOptions( options );
        ab.setHomeAsUpIndicator(R.drawable.home_left);

        // use custom layout for a textview into which put the text
        Button title_view = (Button)View.inflate(BaseAbstractActivity.this, R.layout.textview_title, null);
        // Without a password the button keeps its inflated text and gets no click listener.
        if (!TextUtils.isEmpty(app.password)) {
            title_view.setText(String.format(getString(R.string.title_activation_id), app.password));
            title_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BaseAbstractActivity.this, WebResultsActivity.class);
                    intent.putExtra(WebResultsActivity.ACTIVATION_ID, app.password);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing WebResultsActivity and closes
                    // the activities above it, instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });
        }
        ActionBar.LayoutParams custom_view_params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        custom_view_params.gravity = Gravity.END;
        ab.setCustomView(title_view, custom_view_params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
