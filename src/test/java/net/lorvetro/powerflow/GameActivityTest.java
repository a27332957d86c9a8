/*
 * Drives GameActivity under Robolectric from an Intent carrying pack, mode and lvl, and checks
 * what the player sees. That covers the shuffled board, taps turning tiles, the move counter and
 * clock, the pause and end overlays, the double back press, the stored records and stars, and the
 * banner slot. Each test starts its own activity through start, and tearDown destroys it unless
 * the test already has. Boards are read and solved through Play, and each overlay is found as the
 * parent of one of its buttons, so the tests depend on the layout's nesting as well as on ids.
 * Some tests sleep on the real clock, since LevelState measures with System.currentTimeMillis, and
 * then idle the main looper so the scheduled updates run.
 */
package net.lorvetro.powerflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    // Starts a level as ModesActivity does.
    private void start(int pack, int mode, int level) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        intent.putExtra("pack", pack);
        intent.putExtra("mode", mode);
        intent.putExtra("lvl", level);
        // setup runs the activity through create, start, resume and becoming visible, so the board
        // is laid out before the test touches it.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Skips tests that have already destroyed the activity themselves.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean pauseShown() {
        // The Presume button's parent counts as the pause overlay; endShown reads Eexit's parent
        // the same way.
        return ((View) activity.findViewById(R.id.Presume).getParent()).getVisibility() == View.VISIBLE;
    }

    private boolean endShown() {
        return ((View) activity.findViewById(R.id.Eexit).getParent()).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void assertLeftForModes() {
        // getNextStartedActivity takes the oldest started intent off the queue, so this sees the
        // first activity started since the last read.
        Intent modes = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModesActivity.class.getName(), modes.getComponent().getClassName());
        // Pack 2 is the pack every caller of this helper started with.
        assertEquals(2, modes.getIntExtra("pack", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void levelIsBuiltShuffledAndSolvedByTaps() throws Exception {
        start(1, 1, 1);
        Tile[][] tiles = Play.tiles(activity);
        assertEquals(5, tiles.length);
        assertEquals("Size: 5x5", text(R.id.size));
        assertEquals("Level 1", text(R.id.levelnr));
        assertEquals("Bulbs: 0/1", text(R.id.bulbs));
        int before = tiles[0][0].rotation;
        tiles[0][0].performClick();
        // A tap adds a quarter turn clockwise; from 270 the % 360 wraps the expected value to 0.
        assertEquals((before + 90) % 360, tiles[0][0].rotation);
        assertEquals("1", text(R.id.moves));
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The sleep moves real time past one second, and idling the looper lets the shown clock
        // refresh, so it reads between 0:01 and 0:09.
        assertTrue(text(R.id.time).matches("0:0[1-9]"));

        // The last tap that brings the board into its solved layout shows the end overlay.
        Play.solve(activity, Play.solution(1, 1, 1));
        assertTrue(endShown());
        assertEquals("Bulbs: 1/1", text(R.id.bulbs));
    }

    @Test
    public void aShuffleThatComesOutSolvedIsShuffledAgainAndPlayed() throws Exception {
        start(1, 1, 1);
        // The next shuffle lays every tile as the solution has it; randomizeRotation adds a
        // quarter turn to what it draws. The shuffle after that is random.
        String solution = Play.solution(1, 1, 1);
        Field random = GameActivity.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(activity, new Random() {
            int drawn = 0;

            @Override
            public int nextInt(int bound) {
                // Each digit k is returned as (k + 3) % 4, so the added quarter turn lands on k:
                // digit 0 is drawn as 3 and becomes a full turn. After one draw per cell, the real
                // random takes over.
                return drawn < solution.length() ? (solution.charAt(drawn++) - '0' + 3) % 4 : super.nextInt(bound);
            }
        });
        activity.onBackPressed();
        // Back opens the pause overlay, and its restart shuffles again, drawing from the replaced
        // random.
        click(R.id.Prestart);
        assertFalse(endShown());
        assertEquals("Bulbs: 0/1", text(R.id.bulbs));
        Tile tile = Play.tiles(activity)[0][0];
        int before = tile.rotation;
        tile.performClick();
        // No end overlay, the bulb still dark and a tap still turning a tile show the board was
        // shuffled again rather than kept solved.
        assertEquals((before + 90) % 360, tile.rotation);
    }

    @Test
    public void rotationButtonSwitchesTapsBetweenClockwiseAndCounterClockwise() {
        start(1, 1, 1);
        Tile tile = Play.tiles(activity)[2][2];
        int before = tile.rotation;
        click(R.id.rotation);
        tile.performClick();
        // After one press a tap takes a quarter off, written as +270 mod 360; the second press
        // restores clockwise, so the two taps cancel.
        assertEquals((before + 270) % 360, tile.rotation);
        click(R.id.rotation);
        tile.performClick();
        assertEquals(before, tile.rotation);
    }

    @Test
    public void pauseOverlayStopsPlayAndResumesRestartsOrExits() throws Exception {
        long started = System.currentTimeMillis();
        start(2, 1, 1);
        controller.pause();
        // Pausing the activity, as going to the background does, shows the overlay by itself.
        assertTrue(pauseShown());
        controller.resume();
        click(R.id.Presume);
        assertFalse(pauseShown());

        activity.onBackPressed();
        assertTrue(pauseShown());
        Tile tile = Play.tiles(activity)[0][0];
        int before = tile.rotation;
        tile.performClick();
        // While the overlay shows, taps do not turn tiles.
        assertEquals(before, tile.rotation);
        // The clock goes on from where it stopped: the pause does not count.
        Thread.sleep(2100);
        click(R.id.Presume);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String[] shown = text(R.id.time).split(":");
        long shownMillis = (Long.parseLong(shown[0]) * 60 + Long.parseLong(shown[1])) * 1000;
        // The shown minutes and seconds, in milliseconds, may not exceed the wall time since start
        // less the 2100 ms spent paused. Example: 2.3 s of wall time leaves about 200 ms, so only
        // 0:00 passes.
        assertTrue(shownMillis <= System.currentTimeMillis() - started - 2100);

        tile.performClick();
        activity.onBackPressed();
        click(R.id.Prestart);
        assertFalse(pauseShown());
        assertEquals("0", text(R.id.moves));
        // Restart zeroes the counter and lays out new Tile views rather than turning the old ones
        // back.
        assertNotSame(tile, Play.tiles(activity)[0][0]);

        activity.onBackPressed();
        click(R.id.Pexit);
        assertLeftForModes();
        // Once the screen is gone, its clock schedules nothing more.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten idle seconds would run any repeating clock task; a ZERO next-task time means nothing
        // is left queued.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void backOnAnOverlayLeavesOnlyOnASecondPressWithinThreeSeconds() throws Exception {
        start(2, 1, 1);
        activity.onBackPressed();
        assertTrue(pauseShown());
        activity.onBackPressed();
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        // The first back opens the overlay; the second only shows the toast and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Thread.sleep(3100);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After more than three seconds the earlier press no longer counts, so the next press
        // toasts again, and only the press right after it leaves.
        activity.onBackPressed();
        assertLeftForModes();
    }

    @Test
    public void endOverlayShowsRecordsAndStarsAndGoesToTheNextLevel() throws Exception {
        // Timed from before the start, so that firstSolve covers all of the level's own clock.
        long started = System.currentTimeMillis();
        start(1, 1, 3);
        String solution = Play.solution(1, 1, 3);

        // A cross looks the same whichever way it turns: taps on it only add moves.
        solveWithExtraMoves(solution, 100);
        // firstSolve is at least as long as the first play's own time, so sleeping it plus a
        // second makes each replay slower.
        long firstSolve = System.currentTimeMillis() - started;
        String firstMoves = text(R.id.moves);
        assertTrue(text(R.id.besttime).startsWith("New best time: 0:0"));
        assertEquals("New best moves: " + firstMoves, text(R.id.bestmoves));
        assertEquals("1:30", text(R.id.star1));
        // The limits for pack 1, mode 1 show as 1:30 of time and 65 moves.
        assertEquals("65", text(R.id.star3));
        assertStar(R.id.star1, R.drawable.staron);
        // The first solve is within the time limit, but its 100 extra taps put it over the move
        // limit.
        assertStar(R.id.star3, R.drawable.staroff);

        // Slower and with more moves: the stored bests stay.
        click(R.id.Erestart);
        Thread.sleep(firstSolve + 1000);
        // 150 extra taps and a slower time, so neither stored best is beaten.
        solveWithExtraMoves(solution, 150);
        assertTrue(text(R.id.besttime).startsWith("Best time: 0:0"));
        assertEquals("Best moves: " + firstMoves, text(R.id.bestmoves));

        // Slower again but with fewer moves: only the moves are a new best.
        click(R.id.Erestart);
        Thread.sleep(firstSolve + 1000);
        solveWithExtraMoves(solution, 0);
        assertTrue(text(R.id.besttime).startsWith("Best time: 0:0"));
        assertEquals("New best moves: " + text(R.id.moves), text(R.id.bestmoves));
        // The solution's taps alone come within 65 moves, so the move star turns on.
        assertStar(R.id.star3, R.drawable.staron);

        click(R.id.Enextlevel);
        assertFalse(endShown());
        assertEquals("Level 4", text(R.id.levelnr));
        // Next moves on from level 3 to level 4 with a fresh move count.
        assertEquals("0", text(R.id.moves));
    }

    private void solveWithExtraMoves(String solution, int extraMoves) {
        Tile[][] tiles = Play.tiles(activity);
        Tile cross = null;
        for (Tile[] row : tiles)
            for (Tile tile : row)
                if (tile.type == 4)
                    cross = tile;
        for (int i = 0; i < extraMoves; i++)
            cross.performClick();
        Play.solve(activity, solution);
        assertTrue(endShown());
    }

    private void assertStar(int id, int drawable) {
        // Drawables are compared by constant state, since each getDrawable call returns a new
        // object.
        assertEquals(activity.getDrawable(drawable).getConstantState(),
                activity.findViewById(id).getBackground().getConstantState());
    }

    @Test
    public void houseAdStandsInTheBannerSlot() {
        start(1, 2, 1);
        View houseAd = activity.findViewById(R.id.houseAd);
        assertEquals(View.VISIBLE, houseAd.getVisibility());
        // In pack 1, mode 2, the house ad shows, and it sits directly inside the view with id
        // adlayout.
        assertEquals(R.id.adlayout, ((View) houseAd.getParent()).getId());
    }
}
