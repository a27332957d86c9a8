/*
 * Plays every level of every pack and mode, one activity per pack and mode. It solves each level
 * with its stored solution through Play and then taps next, so it checks the level data and the
 * move from level to level together. Each mode must hold 16 levels on a square board of mode + 4
 * tiles a side, for example 7x7 in mode 3.
 */
package net.lorvetro.powerflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LevelDataTest {

    @Test
    public void everyLevelIsSolvedByItsStoredSolution() {
        for (int pack = 1; pack <= 3; pack++) {
            for (int mode = 1; mode <= 3; mode++) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
                intent.putExtra("pack", pack);
                intent.putExtra("mode", mode);
                intent.putExtra("lvl", 1);
                ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
                GameActivity activity = controller.get();
                // The end overlay is taken as the parent of its exit button.
                View end = (View) activity.findViewById(R.id.Eexit).getParent();
                View next = activity.findViewById(R.id.Enextlevel);
                for (int level = 1; level <= 16; level++) {
                    String name = "pack " + pack + " mode " + mode + " level " + level;
                    assertEquals(name, "Level " + level, ((TextView) activity.findViewById(R.id.levelnr)).getText().toString());
                    assertEquals(name, mode + 4, Play.tiles(activity).length);
                    Play.solve(activity, Play.solution(pack, mode, level));
                    assertTrue(name + " is not solved", end.getVisibility() == View.VISIBLE);
                    // Next is tapped only before the last level; on level 16 the end overlay has
                    // to hide the next button instead.
                    if (level < 16)
                        next.performClick();
                }
                assertEquals(View.GONE, next.getVisibility());
                // Each activity is torn down before the next pack and mode start a fresh one.
                controller.pause().stop().destroy();
            }
        }
    }
}
