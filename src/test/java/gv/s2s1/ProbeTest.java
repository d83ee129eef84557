package gv.s2s1;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        MainMenuActivity a = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.grid_lessons);
        for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("adapter " + grid.getAdapter() + " children " + grid.getChildCount() + " lessons " + GameDefinition.getInstance().getLessonCount());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("children " + grid.getChildCount() + " w " + grid.getWidth());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            System.out.println(((TextView) v.findViewById(R.id.lesson_name)).getText() + " " + shadowOf(((android.widget.ImageView) v.findViewById(R.id.lesson_status)).getDrawable()).getCreatedFromResId());
        }
        System.out.println("title " + a.getActionBar().getCustomView());
    }
}
