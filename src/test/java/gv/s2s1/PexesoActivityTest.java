/*
 * Plays a pexeso round on lesson 0 and checks the card-flip maths. pairs() finds each card's
 * partner by grouping the table's cells on their tags, so the test knows the layout without
 * reading the shuffle. The first test opens two unlike cards, then a match, then clears the board
 * and follows the result into ScoreActivity. The second test drives Rotate3dAnimation directly and
 * maps points through its matrix.
 */
package gv.s2s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PexesoActivityTest {

    private static List<List<ImageView>> pairs(PexesoActivity pexeso) {
        // A LinkedHashMap keeps the groups in the order their first cell appears, reading each row
        // left to right from the top, so pairs.get(0) is the pair that holds the top-left card.
        Map<Object, List<ImageView>> byCard = new LinkedHashMap<>();
        TableLayout table = pexeso.findViewById(R.id.tbl_cards);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ImageView cell = (ImageView) row.getChildAt(c);
                byCard.computeIfAbsent(cell.getTag(), k -> new ArrayList<>()).add(cell);
            }
        }
        return new ArrayList<>(byCard.values());
    }

    private static boolean covered(ImageView cell) {
        // A cell counts as face down when its drawable was created from the pexeso_back resource.
        return shadowOf(cell.getDrawable()).getCreatedFromResId() == R.drawable.pexeso_back;
    }

    private static String tries(PexesoActivity pexeso) {
        return ((TextView) pexeso.findViewById(R.id.nr_tries)).getText().toString();
    }

    @Test
    public void pairsAreFoundTriesCountedAndTheScoreShown() throws Exception {
        MainMenuActivity menu = Host.startApp();
        PexesoActivity pexeso = Host.launch(PexesoActivity.class,
                new Intent(menu, PexesoActivity.class).putExtra("lesson_idx", 0)).get();
        List<List<ImageView>> pairs = pairs(pexeso);
        // Lesson 0 deals 20 cells, and each tag sits on exactly two of them.
        assertEquals(10, pairs.size());
        for (List<ImageView> pair : pairs) {
            assertEquals(2, pair.size());
            assertTrue(covered(pair.get(0)) && covered(pair.get(1)));
        }

        // two different cards stay open until the next click turns them back
        ImageView a = pairs.get(0).get(0);
        ImageView b = pairs.get(1).get(0);
        a.performClick();
        assertTrue(a.getAnimation() instanceof Rotate3dAnimation);
        Host.pass(500);
        assertFalse(covered(a));
        b.performClick();
        Host.pass(500);
        // The count goes up once for every two opened cards, not once per click.
        assertEquals("1", tries(pexeso));
        ImageView c = pairs.get(0).get(1);
        // Opening a third card turns the two unlike cards back at once, before its own flip ends.
        c.performClick();
        assertTrue(covered(a) && covered(b));
        Host.pass(500);

        // a matching pair fades away
        a.performClick();
        Host.pass(500);
        assertEquals("2", tries(pexeso));
        // A found pair stops taking clicks, so it cannot be opened or counted again.
        assertFalse(a.isClickable() || c.isClickable());
        Host.pass(500);
        Transformation faded = new Transformation();
        // Sampling the fade 1000 ms after its start shows that it ends fully transparent.
        a.getAnimation().getTransformation(a.getAnimation().getStartTime() + 1000, faded);
        assertEquals(0f, faded.getAlpha(), 0.001f);

        for (List<ImageView> pair : pairs.subList(1, 10)) {
            pair.get(0).performClick();
            Host.pass(500);
            pair.get(1).performClick();
            Host.pass(1000);
        }
        // The tries are one miss, then the match of pair 0, then nine pairs each matched at the
        // first try: 2 + 9 = 11.
        assertEquals("11", tries(pexeso));
        Intent score = shadowOf(pexeso).getNextStartedActivity();
        assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
        assertEquals(11, score.getIntExtra(ScoreActivity.NR_TURNS, 0));
        ScoreActivity scoreScreen = Host.launch(ScoreActivity.class, score).get();
        ImageView cat = scoreScreen.findViewById(R.id.mouse_score);
        assertEquals(R.drawable.cat, shadowOf(cat.getDrawable()).getCreatedFromResId());
        // Eleven turns is within the 20 or fewer that ScoreActivityTest shows earning three stars,
        // so the cat drawable's level is 3.
        assertEquals(3, cat.getDrawable().getLevel());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void flipTurnsTheCardAboutItsVerticalAxis() {
        Rotate3dAnimation turn = new Rotate3dAnimation(0, 90, 50, 50, 0f, false);
        // initialize takes the width and height of the view and then of its parent, here a 100 by
        // 100 card.
        turn.initialize(100, 100, 100, 100);
        turn.setDuration(200);
        turn.setInterpolator(new android.view.animation.LinearInterpolator());
        turn.setStartTime(0);
        Transformation half = new Transformation();
        // With a linear interpolator, time 100 of a 200 ms run is halfway, which is 45 of the 90
        // degrees.
        turn.getTransformation(100, half);
        // The points are the left edge (0,50), the right edge (100,50) and the top centre (50,0),
        // laid out as x,y pairs.
        float[] edges = {0, 50, 100, 50, 50, 0};
        half.getMatrix().mapPoints(edges);
        // at 45 degrees the card is narrower, still centred
        assertTrue(edges[0] > 5 && edges[0] < 25);
        assertTrue(edges[2] > 75 && edges[2] < 95);
        assertEquals(50f, edges[4], 0.01f);

        Transformation end = new Transformation();
        turn.getTransformation(200, end);
        float[] edge = {100, 50};
        end.getMatrix().mapPoints(edge);
        // At 90 degrees the card is seen edge-on, so the right edge lands on the centre line at x
        // = 50.
        assertEquals(50f, edge[0], 0.5f);
    }
}
