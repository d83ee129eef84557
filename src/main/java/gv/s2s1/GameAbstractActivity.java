/*
 * Base for game screens: onCreate sets up fonts, asset access, a SerialSoundPlayer, display
 * metrics and the shared GameDefinition, and the volume keys drive the music stream. The sound
 * player lives from onCreate or onResume until onStop, which releases it and leaves it null until
 * the next resume. setImageToView loads an asset into an ImageView, still images as density-scaled
 * bitmaps and GIFs as animated drawables, using MovieDrawable below API 28.
 */
package gv.s2s1;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.io.InputStream;

public abstract class GameAbstractActivity extends BaseAbstractActivity {

    protected GameDefinition mGameDef;
    private AudioManager mAudioManager;
    protected AssetManager mAM;

    /**
     * Null between onStop and the next onResume; code running in that span must check it before
     * use.
     */
    protected SerialSoundPlayer mSoundPlayer;
    protected DisplayMetrics mDisplayMetrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Load the resources
        mAM = getAssets();

        // Load font from assets
        mFontAmatic = getFont(this, FONT_AMATIC);
        mFontLondrina = getFont(this, FONT_LONDRINA);

        // Prepare sound player
        mSoundPlayer = new SerialSoundPlayer(mAM);

        // Prepare display info
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics );

        mGameDef = GameDefinition.getInstance( );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up here rather than in onCreate, so the subclass must have set a content view
        // containing header_image before onResume runs.
        mHeaderImage = (ImageView)findViewById(R.id.header_image);

        // Recreates the player that onStop released when the activity returns to the foreground.
        if( mSoundPlayer == null ) {
            mSoundPlayer = new SerialSoundPlayer(mAM);
        }
    }

    @Override
    protected void onStop() {
        if( mSoundPlayer != null ) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
        super.onStop();
    }

    /**
     * Method to set the drawable to the view by filename
     * @param imagefile
     */
    protected void setImageToView( ImageView imageview, String imagefile ) {
        try {
            // Case-insensitive check that needs at least one character before ".gif", so "a.GIF"
            // matches but ".gif" alone does not.
            if( imagefile.toLowerCase().matches(".+?\\.gif$") ) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    setGIF(imageview, imagefile);
                } else {
                    setMovie(imageview, imagefile);
                }
            } else {
                InputStream in = mAM.open(imagefile);
                BitmapDrawable d = new BitmapDrawable(getResources(), in);
                in.close();
                d.setTargetDensity(mDisplayMetrics);
                d.setFilterBitmap(true);

                imageview.setImageDrawable(d);
                Log.d("ListingActivity", "image set");
            }
        } catch (Exception e) {
            Log.d("ListingActivity", "image " + e.getMessage());
            imageview.setImageResource(R.drawable.missing_square);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    protected void setGIF(ImageView imageview, String imageFile) throws IOException {
        AnimatedImageDrawable gifDrawable;
        InputStream in = mAM.open(imageFile);
        gifDrawable = (AnimatedImageDrawable) AnimatedImageDrawable.createFromStream(in, imageFile);
        in.close();
        // The callback must be set before start so the drawable can ask the view to redraw each
        // frame.
        gifDrawable.setCallback(imageview);
        imageview.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        imageview.setImageDrawable(gifDrawable);
        gifDrawable.start();
    }

    /* for API < 28 */
    protected void setMovie(ImageView imageview, String imageFile) throws IOException {
        InputStream in = mAM.open(imageFile);
        Movie movie = Movie.decodeStream(in);
        in.close();
        MovieDrawable movieDrawable = new MovieDrawable(movie);
        // Without this callback scheduleSelf and invalidateSelf do nothing, so the movie would
        // stay on the frame of its first draw.
        movieDrawable.setCallback(imageview);

        imageview.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        imageview.setImageDrawable(movieDrawable);
        movieDrawable.start();
    }

    /**
     * Animates a Movie by redrawing itself about every 33 ms, roughly 30 frames per second; each
     * draw picks the frame from the time since start and stretches it to the bounds.
     */
    static class MovieDrawable extends Drawable implements Runnable
    {
        private Movie movie;
        private long start;
        private boolean running;
        private float scaleX = 1f;
        private float scaleY = 1f;
        private Paint paint = new Paint();

        public MovieDrawable(Movie movie)
        {
            this.movie = movie;
            start = 0l;
            running = false;
        }

        public void start()
        {
            // Cancels any pending frame callback first, so repeated start calls do not run two
            // redraw loops.
            stop();
            start = SystemClock.uptimeMillis();
            running = true;
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis()+33);
        }

        /**
         * Redraws and schedules itself again, so the loop runs until it is unscheduled.
         */
        @Override
        public void run()
        {
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis()+33);
        }

        private void  stop()
        {
            running = false;
            unscheduleSelf(this);
        }

        @Override
        public void draw(Canvas canvas)
        {
            long now = SystemClock.uptimeMillis();

            int relTime = 0;
            int duration = movie.duration();
            // A zero or unknown duration would make the modulo below divide by zero, so 1000 ms is
            // used instead.
            if( duration <= 0 ) duration = 1000;
            // Wraps the elapsed time into the loop, e.g. a duration of 800 ms with 2000 ms elapsed
            // gives frame time 400.
            relTime = (int)((now - start) % duration);

            movie.setTime(relTime);

            Rect bounds = getBounds();

            canvas.save();
            canvas.scale(scaleX, scaleY);
            movie.draw(canvas, bounds.left, bounds.top, paint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha)
        {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth()
        {
            return movie.width();
        }

        @Override
        public int getIntrinsicHeight()
        {
            return movie.height();
        }

        /**
         * Both setBounds overloads recompute the scale, so draw matches the latest bounds.
         */
        @Override
        public void setBounds(Rect bounds)
        {
            super.setBounds(bounds);
            calculateScale();
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom)
        {
            super.setBounds(left, top, right, bottom);
            calculateScale();
        }

        /**
         * Ratio of the bounds to the movie's native size, e.g. 200x100 bounds over a 100x50 movie
         * gives 2 and 2.
         */
        private void calculateScale()
        {
            scaleX = (float)getBounds().width()/movie.width();
            scaleY = (float)getBounds().height()/movie.height();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The volume keys always adjust the music stream with the system volume UI shown, and the
        // event is consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
