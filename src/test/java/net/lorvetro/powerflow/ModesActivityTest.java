/*
 * Starts whichever activity the package manager resolves for the launcher intent, then walks the
 * first screen. It checks the default pack, switching packs, and the intents the tutorial, help
 * and mode buttons start. Robolectric records started activities instead of running them, so each
 * intent is read back with getNextStartedActivity. The chosen pack carries over: after pack 3 is
 * picked, both the tutorial and the mode start with pack 3, while help stays on pack 1.
 */
package net.lorvetro.powerflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ModesActivityTest {

    @Test
    public void launcherShowsAPackAndStartsItsModesTutorialAndHelp() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; the launcher intent carries no pack extra, so the screen opens on
        // pack 1.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup();
        Activity modes = controller.get();
        assertEquals("Pack 1: Single colours", ((TextView) modes.findViewById(R.id.title)).getText().toString());
        // Mode 2 of pack 1 is labelled with its board size, 6x6.
        assertEquals("6x6", ((Button) modes.findViewById(R.id.mode2)).getText().toString());

        // The third of the pack buttons, which follow the tutorial button.
        ViewGroup screen = (ViewGroup) modes.findViewById(R.id.tutorialButton).getParent();
        // Relies on the pack buttons being the last children of the tutorial button's parent, with
        // pack 3's button last.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        assertEquals("Pack 3: Wrapped edges", ((TextView) modes.findViewById(R.id.title)).getText().toString());

        modes.findViewById(R.id.tutorialButton).performClick();
        Intent tutorial = shadowOf(modes).getNextStartedActivity();
        assertEquals(TutorialGameActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial follows the pack last shown.
        assertEquals(3, tutorial.getIntExtra("pack", 0));

        modes.findViewById(R.id.helpButton).performClick();
        Intent help = shadowOf(modes).getNextStartedActivity();
        assertEquals(TutorialGameActivity.class.getName(), help.getComponent().getClassName());
        // Help ignores the pack shown, 3 here, and opens pack 1.
        assertEquals(1, help.getIntExtra("pack", 0));
        assertTrue(help.getBooleanExtra("isfromhelp", false));

        modes.findViewById(R.id.mode2).performClick();
        Intent game = shadowOf(modes).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(3, game.getIntExtra("pack", 0));
        assertEquals(2, game.getIntExtra("mode", 0));
        // The game receives the shown pack, the mode from the button's tag and level 1.
        assertEquals(1, game.getIntExtra("lvl", 0));
        controller.pause().stop().destroy();
    }
}
