/*
 * Drives TutorialGameActivity through the tutorials of all three packs, reading its public state
 * directly and calling its lighting steps to check how light flows, mixes and wraps. A solved
 * tutorial level fades into the next one on a timer, so solve idles the main looper three seconds
 * after the final tap. Tests that stop on a last level use Play.solve alone, so the end overlay
 * stays up. Digit strings are solutions in Play's format, one quarter-turn digit per cell, row by
 * row. tearDown always destroys, since no test here does so itself.
 */
package net.lorvetro.powerflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TutorialGameActivityTest {

    private ActivityController<TutorialGameActivity> controller;
    private TutorialGameActivity activity;

    /**
     * isfromhelp is set only when asked for, as ModesActivity's help button sends it.
     */
    private void start(int pack, boolean fromHelp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialGameActivity.class);
        intent.putExtra("pack", pack);
        if (fromHelp)
            intent.putExtra("isfromhelp", true);
        controller = Robolectric.buildActivity(TutorialGameActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Solves the level on screen and lets the grid fade out into the next level.
    private void solve(String quarterTurns) {
        Play.solve(activity, quarterTurns);
        // Idling advances the looper's clock rather than real time, so the fade runs without the
        // test sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void packOneTutorialPlaysToItsEndAndSavesTheAchievement() {
        start(1, false);
        assertEquals("Tutorial 1", text(R.id.levelnr));
        assertEquals(activity.getString(R.string.tutorialtext1), text(R.id.hint1));
        // The rotation button stays hidden through the tutorial and appears with the end overlay,
        // as checked further down.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rotation).getVisibility());
        Tile tile = activity.board[1][0];
        tile.performClick();
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two taps on the tile at row 1, column 0, then a second of looper time, bring up a
        // different hint.
        assertEquals(activity.getString(R.string.tutorialtext10), text(R.id.hint1));

        solve("222000000");
        // After the first solve and its fade, the level number is 2.
        assertEquals(2, activity.levelState.level);
        solve("222000000");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rotation).getVisibility());
        Play.solve(activity, "113101000");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rotation).getVisibility());
        // The last level is solved without idling, so the end overlay and the returned rotation
        // button are read as they stand.
        assertEquals(View.VISIBLE, activity.endDialog.getVisibility());
        // On the tutorial's end overlay, the best-time line carries the text about getting stars.
        assertEquals(activity.getString(R.string.gettingstars), text(R.id.besttime));
        // The achievement is stored as "tutorial" followed by the pack number.
        assertTrue(activity.getSharedPreferences("achievements", Context.MODE_PRIVATE).getBoolean("tutorial1", false));
        activity.findViewById(R.id.Enextlevel).performClick();
        Intent modes = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModesActivity.class.getName(), modes.getComponent().getClassName());
        // Next on the last level goes back to the pack screen for the same pack.
        assertEquals(1, modes.getIntExtra("pack", 0));
    }

    @Test
    public void fromHelpNextOpensTheNextPacksTutorial() {
        start(2, true);
        solve("222000033");
        solve("1313010303020033");
        // From help, pack 2's tutorial has three levels: a 3x3 board and then two 4x4 ones, as the
        // 9- and 16-digit strings show.
        solve("1222000210000013");
        assertEquals(View.VISIBLE, activity.endDialog.getVisibility());
        activity.findViewById(R.id.Enextlevel).performClick();
        assertEquals(View.GONE, activity.endDialog.getVisibility());
        assertEquals("Tutorial 3", text(R.id.levelnr));
        // Next then opens pack 3's tutorial at its first level in the same activity and hides the
        // overlay.
        assertEquals(1, activity.levelState.level);
    }

    @Test
    public void backPausesAndRestartReturnsToLevelOne() {
        start(1, false);
        solve("222000000");
        assertEquals(2, activity.levelState.level);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.pauseDialog.getVisibility());
        Tile tile = activity.board[0][0];
        int before = tile.rotation;
        tile.performClick();
        assertEquals(before, tile.rotation);
        activity.onBackPressed();
        // Back toggles the pause overlay: the first press shows it and blocks taps, the second
        // hides it.
        assertEquals(View.GONE, activity.pauseDialog.getVisibility());
        activity.onBackPressed();
        activity.findViewById(R.id.Prestart).performClick();
        assertEquals(View.GONE, activity.pauseDialog.getVisibility());
        assertEquals(1, activity.levelState.level);
        // Restart from the pause overlay goes back to level 1 and its first hint, not to the start
        // of level 2.
        assertEquals(activity.getString(R.string.tutorialtext1), text(R.id.hint1));
    }

    @Test
    public void rotationButtonMakesTapsTurnCounterClockwise() {
        start(2, false);
        Tile tile = activity.board[2][1];
        int before = tile.rotation;
        activity.findViewById(R.id.rotation).performClick();
        tile.performClick();
        // One press of the rotation button makes taps turn a quarter counter-clockwise, written as
        // +270 mod 360.
        assertEquals((before + 270) % 360, tile.rotation);
    }

    @Test
    public void coloursMixAndABulbWithAnExtraColourStaysDark() {
        start(2, false);
        Play.solve(activity, "222000033");
        assertTrue(activity.finished);
        // The bulb at row 0, column 1 gets red and green at once, which makes yellow; its target
        // is yellow too, so it counts.
        assertArrayEquals(new int[]{1, 1, 0}, activity.board[0][1].power);
        assertEquals("Bulbs: 3/3", text(R.id.bulbs));
        // The same yellow light on a bulb that wants red.
        activity.board[0][1].target[1] = 0;
        assertFalse(activity.checkSolved());
        // Only the target changes, not the light, and checkSolved also refreshes the bulb counter
        // shown.
        assertEquals("Bulbs: 2/3", text(R.id.bulbs));
    }

    @Test
    public void packThreeLightWrapsAroundTheEdgesAndPacksOneAndTwoDoNot() {
        start(3, false);
        Play.solve(activity, "003002220");
        assertTrue(activity.finished);
        // Without wrapping, as in packs 1 and 2, the same board stays unsolved.
        activity.clearPower();
        activity.propagateLinear();
        // The board solved with wrapping is relit without crossing the edges, and not every bulb
        // lights.
        assertFalse(activity.checkSolved());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        solve("2000020032211000");
        Play.solve(activity, "2020003200123130");
        // After the fade come two 4x4 levels; the last, solved without idling, stores tutorial3.
        assertTrue(activity.getSharedPreferences("achievements", Context.MODE_PRIVATE).getBoolean("tutorial3", false));
    }

    @Test
    public void theTwoChannelsOfABridgeAndOfACornerBridgeNeverMix() {
        start(1, false);
        // Red comes in from the west, green from the north. The bridge takes red on to the east
        // and green to the south; the corner bridge red to the south and green to the east.
        assertArrayEquals(new int[]{0, 1, 0}, crossing(6).power);
        assertArrayEquals(new int[]{1, 0, 0}, crossing(6).power2);
        assertArrayEquals(new int[]{1, 0, 0}, crossing(7).power);
        assertArrayEquals(new int[]{0, 1, 0}, crossing(7).power2);
    }

    // A 3x3 board with the bridge of the given type in the middle, lit and checked.
    private Tile crossing(int type) {
        Tile[][] board = new Tile[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                board[i][j] = new Tile(activity);
        // A fresh board replaces the activity's own; the middle type is set directly, so its
        // rotation stays 0.
        board[1][1].type = type;
        board[1][0].setSource(51, 1, 0, 0);
        board[1][0].rotation = 90;
        board[0][1].setSource(51, 0, 1, 0);
        // A type 51 source opens north at 0; turned 90 the left one faces east into the middle,
        // and turned 180 the top one faces south.
        board[0][1].rotation = 180;
        board[1][2].setBulb(type == 6 ? 1 : 0, type == 6 ? 0 : 1, 0);
        board[1][2].rotation = 270;
        // The east bulb turned 270 opens west, toward the middle; the south bulb at 0 opens north.
        // Each wants the colour its type's routing sends it.
        board[2][1].setBulb(type == 6 ? 0 : 1, type == 6 ? 1 : 0, 0);
        activity.board = board;
        activity.gridSize = 3;
        activity.countBulbs();
        activity.clearPower();
        // gridSize is set to match the swapped-in board, then the same steps run as in the
        // wrapping test: count, clear and light.
        activity.propagateLinear();
        assertTrue(activity.checkSolved());
        return board[1][1];
    }
}
