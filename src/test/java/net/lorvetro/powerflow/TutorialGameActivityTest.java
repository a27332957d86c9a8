package net.lorvetro.powerflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TutorialGameActivityTest {

    private ActivityController<TutorialGameActivity> start(int pack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialGameActivity.class);
        intent.putExtra("pack", pack);
        return Robolectric.buildActivity(TutorialGameActivity.class, intent).setup();
    }

    private static String text(TutorialGameActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void packOneTutorialPlaysToItsEndAndSavesTheAchievement() {
        ActivityController<TutorialGameActivity> controller = start(1);
        TutorialGameActivity activity = controller.get();
        String[] solutions = {"222000000", "222000000", "113101000"};
        for (int level = 1; level <= 3; level++) {
            assertEquals(level, activity.levelState.level);
            Play.solve(activity, solutions[level - 1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Enextlevel).getVisibility());
        assertEquals(View.VISIBLE, activity.endDialog.getVisibility());
        assertTrue(activity.getSharedPreferences("achievements", Context.MODE_PRIVATE).getBoolean("tutorial1", false));
        controller.pause().stop().destroy();
    }
}
