package gv.s2s1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the app under Robolectric as a device would: the stand-in servers come up, the
 * manifest's launcher activity is launched, and what its main menu shows is printed, one lesson a
 * line with its lock or stars. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity menu = Robolectric.buildActivity(launcher, launch).setup().get();

        GridView grid = menu.findViewById(R.id.grid_lessons);
        for (int i = 0; i < 1000 && grid.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(menu.getTitle() + " (" + launcher.getSimpleName() + ")");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            ImageView status = item.findViewById(R.id.lesson_status);
            int icon = shadowOf(status.getDrawable()).getCreatedFromResId();
            System.out.println((i + 1) + ". " + ((TextView) item.findViewById(R.id.lesson_name)).getText()
                    + "  [" + context.getResources().getResourceEntryName(icon).replace("status_", "") + "]");
        }
    }
}
