/*
 * Runs a tutorial for a tile-rotation puzzle in which coloured power flows from source tiles
 * through pipe tiles into bulbs. The tutorial has three steps (packs) of three levels each.
 * onCreate builds two overlay dialogs and then calls resetLevel, which sizes, fills and evaluates
 * the board for the current pack and level. Each tile tap rotates that tile, rebuilds all power
 * from the sources (with wrapping edges in pack 3 and bounded edges otherwise) and redraws every
 * tile while counting lit bulbs. Solving levels 1 and 2 fades the grid out and advances; solving
 * level 3 opens the end dialog and saves an achievement. The flags paused and finished gate tile
 * taps, back presses and onPause.
 */
package net.lorvetro.powerflow;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Random;

/**
 * The activity itself is the click listener for every Tile that buildBoard creates. The dialog
 * buttons use their own anonymous listeners, so onClick only ever receives tiles.
 */
public class TutorialGameActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Labels above the board, plus two hint lines. hint1 holds each level's main hint; hint2 holds
	 * the extra line some levels show after the second move.
	 */
	TextView titleView, levelNumberView, bulbsView, sizeView, hint1View,
			hint2View;
	/**
	 * Read from the "isfromhelp" extra. When true, the end dialog's next button moves to the
	 * following pack inside this activity instead of opening ModesActivity.
	 */
	boolean fromHelp;
	ImageButton nextLevelButton, endRestartButton, endExitButton,
			pauseResumeButton, pauseRestartButton, pauseExitButton;
	/**
	 * Holds one horizontal LinearLayout per board row; each row holds one FrameLayout cell per
	 * column, and each cell wraps its Tile.
	 */
	LinearLayout gridLayout;
	/**
	 * Each view is inflated once, laid over the window content and toggled between GONE and
	 * VISIBLE, never rebuilt.
	 */
	View endDialog, pauseDialog;
	/**
	 * Only two of these have listeners: hint1FadeOut shows the pending hint when it ends, and
	 * gridFadeOut moves to the next level when it ends. The others are plain shared animations.
	 */
	Animation openAnimation, exitAnimation, hint1FadeOut, hintFadeIn,
			hint2FadeOut, gridFadeOut;
	Random random;
	SimpleDateFormat timeFormat;
	/**
	 * Gets a key of "tutorial1", "tutorial2" or "tutorial3" saved as true when level 3 of the
	 * matching pack is solved.
	 */
	Achievements achievements;

	/**
	 * Its pack and level fields choose the grid size, tile layout, hints and propagation mode. Its
	 * moves field counts rotations, and startTime is pushed later by each paused span.
	 */
	LevelState levelState;

	/**
	 * Wall-clock milliseconds at which the pause dialog last opened. hidePauseDialog reads it.
	 */
	long pauseStartMillis;
	/**
	 * The text the hint1FadeOut listener shows once the fade ends. queueHint writes it just before
	 * starting that fade.
	 */
	String pendingHint;

	/**
	 * totalBulbs holds the number of bulbs, and matchedBulbs the number currently matched.
	 * rotationStep is +90 or -90 degrees.
	 */
	int gridSize, totalBulbs, matchedBulbs, rotationStep = 90;
	/**
	 * propagating is the repeat-until-stable flag shared by both propagation methods. paused
	 * blocks tile taps. finished marks a solved level until resetLevel or hideEndDialog clears it.
	 */
	boolean propagating = false, paused = false, finished = false;

	/**
	 * Indexed as board[row][col] and sized gridSize by gridSize. buildBoard replaces the whole
	 * array on every reset.
	 */
	Tile[][] board;

	// ----------------------------------------------------------------
	// Helpers
	// ----------------------------------------------------------------

	private void showHint1(String text) {
		// hideHint1 leaves the view INVISIBLE, so visibility is restored before the fade-in
		// starts.
		hint1View.setText(text);
		hint1View.setVisibility(View.VISIBLE);
		hint1View.startAnimation(hintFadeIn);
	}

	private void showHint2(String text) {
		// Same steps as showHint1, but for the second line. hideHint2 is what later hides it
		// again.
		hint2View.setText(text);
		hint2View.setVisibility(View.VISIBLE);
		hint2View.startAnimation(hintFadeIn);
	}

	/** Animate out the current hint, then show {@code msg} when done. */
	private void queueHint(String msg) {
		// Must be set before the fade starts, because the listener reads this field only when the
		// fade ends.
		pendingHint = msg;
		// The fade keeps its end state (fill-after), so the old text stays hidden until showHint1
		// fades in the new text.
		hint1View.startAnimation(hint1FadeOut);
	}

	// ----------------------------------------------------------------
	// Initialisation
	// ----------------------------------------------------------------

	private void initViews() {
		random = new Random();
		timeFormat = new SimpleDateFormat("m:ss");
		titleView = findViewById(R.id.title);
		levelNumberView = findViewById(R.id.levelnr);
		bulbsView = findViewById(R.id.bulbs);
		sizeView = findViewById(R.id.size);
		gridLayout = findViewById(R.id.gameGrid);
		openAnimation = AnimationUtils.loadAnimation(this, R.anim.openanim);
		exitAnimation = AnimationUtils.loadAnimation(this, R.anim.exitanim);

		// The code expects extras holding an int "pack". setupTutorialTiles has boards only for
		// packs 1 to 3, and other values fall into the else branches of the labels.
		Bundle extras = getIntent().getExtras();
		levelState = new LevelState(extras.getInt("pack"), 1, 1);
		fromHelp = extras.getBoolean("isfromhelp", false);
		achievements = new Achievements(this);
		hint1View = findViewById(R.id.hint1);
		hint2View = findViewById(R.id.hint2);

		hint1FadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// Keeps hint1 faded after the animation ends, so the old text does not flash back before
		// the listener swaps in pendingHint.
		hint1FadeOut.setFillAfter(true);
		hint1FadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				// Runs at the end of every play of hint1FadeOut, so that animation is started only
				// through queueHint. hideHint1 uses hint2FadeOut instead, to avoid re-showing a
				// hint here.
				showHint1(pendingHint);
			}
		});

		// One fade-in shared by both hint lines, the rotation-direction button and the grid after
		// advanceTutorial.
		hintFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade);
		// A fade-out with no listener, used by both hideHint methods. It never triggers the
		// pending-hint callback.
		hint2FadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		gridFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// Waits 1000 ms before fading, so the solved board stays on screen for a moment. Taps do
		// nothing meanwhile, because showLevelComplete has set paused.
		gridFadeOut.setStartOffset(1000);
		gridFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				// Reached only after levels 1 and 2, since showLevelComplete starts gridFadeOut
				// only when the level is not 3.
				advanceTutorial();
			}
		});
	}

	// ----------------------------------------------------------------
	// Level flow
	// ----------------------------------------------------------------

	private void resetLevel() {
		// Clearing both flags re-enables taps after a level's fade-out or after the end dialog.
		paused = false;
		finished = false;
		// The order matters. gridSize must be set before the labels and board use it. Tiles must
		// be placed before countBulbs. refreshAndCheck runs last to draw the first images and the
		// bulbs counter.
		computeGridSize();
		updateLabels();
		buildBoard();
		setupTutorialTiles();
		countBulbs();
		levelState.reset();
		// This first check also runs showLevelComplete if the starting layout already lights every
		// bulb.
		refreshAndCheck();
	}

	private void updateLabels() {
		titleView.setText(getResources().getString(R.string.tutorial));
		// Any pack other than 1 and 2 gets the tutorial3 label.
		if (levelState.pack == 1)
			levelNumberView.setText(getResources()
					.getString(R.string.tutorial1));
		else if (levelState.pack == 2)
			levelNumberView.setText(getResources()
					.getString(R.string.tutorial2));
		else
			levelNumberView.setText(getResources()
					.getString(R.string.tutorial3));
		// Reads gridSize, so it relies on computeGridSize having run. For gridSize 4 the label
		// ends in ": 4x4" after the R.string.size prefix.
		sizeView.setText(getResources().getString(R.string.size) + ": "
				+ gridSize + "x" + gridSize);
	}

	private void computeGridSize() {
		// Steps 2 and 3 use a 4x4 board in their second and third levels.
		if ((levelState.pack == 2
				&& (levelState.level == 2 || levelState.level == 3))
				|| (levelState.pack == 3 && (levelState.level == 2 || levelState.level == 3))) {
			gridSize = 4;
		} else
			gridSize = 3;
	}

	private void buildBoard() {
		// Drops the previous level's rows and tiles, so the new board is not stacked on top of old
		// views.
		gridLayout.removeAllViews();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// Cells are a fifth of the screen width on any board under 5 columns, so the 3x3 and 4x4
		// tutorial boards never span the full width. For example, 1080 px gives 216 px cells.
		int cellPx = gridSize >= 5 ? screenWidth / gridSize : screenWidth / 5;
		// Rounds an odd cell size down to even: 1085 / 5 = 217 becomes 216.
		if (cellPx % 2 == 1)
			cellPx--;
		board = new Tile[gridSize][gridSize];
		for (int row = 0; row < gridSize; row++) {
			LinearLayout rowLayout = new LinearLayout(this);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			gridLayout.addView(rowLayout);
			for (int col = 0; col < gridSize; col++) {
				FrameLayout cellLayout = new FrameLayout(this);
				// Checkerboard colouring
				cellLayout
						.setBackgroundResource((row + col) % 2 == 0 ? R.color.siatka
								: R.color.siatka2);
				rowLayout.addView(cellLayout);
				// Every cell gets a fresh Tile; setupTutorialTiles then assigns its kind and
				// starting rotation.
				board[row][col] = new Tile(this);
				board[row][col]
						.setLayoutParams(new ViewGroup.LayoutParams(cellPx,
								cellPx));
				cellLayout.addView(board[row][col]);
				// All tiles share the activity's onClick, which casts the clicked view back to
				// Tile.
				board[row][col].setOnClickListener(this);
			}
		}
	}

	/**
	 * Sets the pieces, initial rotations, and the hint for the current
	 * tutorial level.
	 *
	 * <p>
	 * Colour triples are given as red, green, blue.
	 */
	private void setupTutorialTiles() {

		// Bulb colours give the channels the bulb needs, and source colours give the channels a
		// source emits. A pack/level pair outside 1 to 3 matches no branch, leaving the board as
		// buildBoard made it with no hint shown.
		if (levelState.pack == 1 && levelState.level == 1) {
			// --- Step 1, level 1 ---
			board[0][0].setBulb(1, 0, 0);
			// Every bulb and source in this level uses only the first channel, so colour does not
			// limit which source can feed which bulb.
			board[0][1].setBulb(1, 0, 0);
			board[0][2].setBulb(1, 0, 0);
			board[2][0].setSource(51, 1, 0, 0);
			board[2][1].setSource(51, 1, 0, 0);
			board[2][2].setSource(51, 1, 0, 0);

			setTileOrientation(board[0][0], 1);
			setTileOrientation(board[0][1], 0);
			setTileOrientation(board[0][2], 3);
			setTileOrientation(board[1][0], 0);
			setTileOrientation(board[1][1], 1);
			setTileOrientation(board[1][2], 0);
			setTileOrientation(board[2][0], 0);
			setTileOrientation(board[2][1], 1);
			setTileOrientation(board[2][2], 2);

			showHint1(getResources().getString(R.string.tutorialtext1));
			// Only this first level hides hint2 and the rotation-direction button. Later levels
			// leave their visibility as it is, and showStepMessage reveals the button in step 1,
			// level 3.
			hint2View.setVisibility(View.INVISIBLE);
			findViewById(R.id.rotation).setVisibility(View.INVISIBLE);

		} else if (levelState.pack == 1
				&& levelState.level == 2) {
			// --- Step 1, level 2 ---
			board[0][0].setBulb(1, 0, 0);
			// The tile layout and rotations repeat level 1, but each bulb now needs a different
			// single channel, and each channel comes from exactly one source below it.
			board[0][1].setBulb(0, 1, 0);
			board[0][2].setBulb(0, 0, 1);
			board[2][0].setSource(51, 1, 0, 0);
			board[2][1].setSource(51, 0, 1, 0);
			board[2][2].setSource(51, 0, 0, 1);

			// Same orientations as step 1, level 1.
			setTileOrientation(board[0][0], 1);
			setTileOrientation(board[0][1], 0);
			setTileOrientation(board[0][2], 3);
			setTileOrientation(board[1][0], 0);
			setTileOrientation(board[1][1], 1);
			setTileOrientation(board[1][2], 0);
			setTileOrientation(board[2][0], 0);
			setTileOrientation(board[2][1], 1);
			setTileOrientation(board[2][2], 2);

			showHint1(getResources().getString(R.string.tutorialtext2));

		} else if (levelState.pack == 1
				&& levelState.level == 3) {
			// --- Step 1, level 3 ---
			board[0][0].setBulb(1, 0, 0);
			// Adds pipe pieces between two sources, one on the first channel and one on the
			// second. The two top bulbs need the first channel, and the bulb at [2][0] needs the
			// second.
			board[0][1].setTee();
			board[0][2].setBulb(1, 0, 0);
			board[1][0].setCorner();
			board[1][1].setBridge();
			board[1][2].setTee();
			board[2][0].setBulb(0, 1, 0);
			board[2][1].setSource(51, 1, 0, 0);
			board[2][2].setSource(51, 0, 1, 0);

			setTileOrientation(board[0][0], 0);
			setTileOrientation(board[0][1], 3);
			setTileOrientation(board[0][2], 0);
			setTileOrientation(board[1][0], 0);
			setTileOrientation(board[1][1], 0);
			setTileOrientation(board[1][2], 0);
			setTileOrientation(board[2][0], 3);
			setTileOrientation(board[2][1], 3);
			setTileOrientation(board[2][2], 0);

			showHint1(getResources().getString(R.string.tutorialtext3));

		} else if (levelState.pack == 2
				&& levelState.level == 1) {
			// --- Step 2, level 1 ---
			board[0][0].setBulb(1, 0, 0);
			// The middle bulb needs both the first and second channels, so paths from both side
			// sources must reach it. Any one source alone leaves it unlit under checkSolved's
			// exact-match rule.
			board[0][1].setBulb(1, 1, 0);
			board[0][2].setBulb(0, 1, 0);
			board[1][0].setSource(50, 1, 0, 0);
			board[1][2].setSource(50, 0, 1, 0);
			board[2][0].setCorner();
			board[2][1].setTee();
			board[2][2].setCorner();

			setTileOrientation(board[0][0], 1);
			setTileOrientation(board[0][1], 0);
			setTileOrientation(board[0][2], 3);
			setTileOrientation(board[1][0], 1);
			setTileOrientation(board[1][1], 1);
			setTileOrientation(board[1][2], 0);
			setTileOrientation(board[2][0], 0);
			setTileOrientation(board[2][1], 1);
			setTileOrientation(board[2][2], 2);

			showHint1(getResources().getString(R.string.tutorialtext4));

		} else if (levelState.pack == 2
				&& levelState.level == 2) {
			// --- Step 2, level 2 ---
			board[0][0].setSource(52, 1, 0, 0);
			// This is the first 4x4 board, and all sixteen tiles get an explicit starting
			// rotation. Two of the four bulbs need a pair of channels each.
			board[0][1].setBulb(1, 0, 0);
			board[0][2].setCorner();
			board[0][3].setBulb(0, 1, 1);
			board[1][0].setCross();
			board[1][1].setCorner();
			board[1][2].setBridge();
			board[1][3].setBulb(1, 0, 1);
			board[2][0].setTee();
			board[2][1].setCorner();
			board[2][2].setCross();
			board[2][3].setBulb(0, 1, 0);
			board[3][0].setSource(52, 0, 0, 1);
			board[3][1].setCross();
			board[3][2].setTee();
			board[3][3].setSource(52, 0, 1, 0);

			setTileOrientation(board[0][0], 2);
			setTileOrientation(board[0][1], 0);
			setTileOrientation(board[0][2], 3);
			setTileOrientation(board[0][3], 2);
			setTileOrientation(board[1][0], 0);
			setTileOrientation(board[1][1], 1);
			setTileOrientation(board[1][2], 0);
			setTileOrientation(board[1][3], 3);
			setTileOrientation(board[2][0], 2);
			setTileOrientation(board[2][1], 2);
			setTileOrientation(board[2][2], 1);
			setTileOrientation(board[2][3], 3);
			setTileOrientation(board[3][0], 3);
			setTileOrientation(board[3][1], 0);
			setTileOrientation(board[3][2], 0);
			setTileOrientation(board[3][3], 0);

			showHint1(getResources().getString(R.string.tutorialtext5));

		} else if (levelState.pack == 2
				&& levelState.level == 3) {
			// --- Step 2, level 3 ---
			board[0][0].setSource(51, 1, 0, 0);
			// Three single-channel sources, one per channel, must each reach both bulbs that need
			// all three channels. The crossing pieces let paths pass each other.
			board[0][1].setCorner();
			board[0][2].setSource(51, 0, 1, 0);
			board[0][3].setBulb(1, 1, 1);
			board[1][0].setCorner();
			board[1][1].setBridge();
			board[1][2].setCross();
			board[1][3].setTee();
			board[2][0].setBulb(1, 1, 1);
			board[2][1].setCross();
			board[2][2].setSource(51, 0, 0, 1);
			board[2][3].setCross();
			board[3][0].setCorner();
			board[3][1].setTee();
			board[3][2].setTee();
			board[3][3].setCorner();

			setTileOrientation(board[0][0], 1);
			setTileOrientation(board[0][1], 0);
			setTileOrientation(board[0][2], 3);
			setTileOrientation(board[0][3], 1);
			setTileOrientation(board[1][0], 0);
			setTileOrientation(board[1][1], 1);
			setTileOrientation(board[1][2], 0);
			setTileOrientation(board[1][2], 0);
			setTileOrientation(board[2][0], 2);
			setTileOrientation(board[2][1], 2);
			setTileOrientation(board[2][2], 3);
			setTileOrientation(board[2][3], 1);
			setTileOrientation(board[3][0], 0);
			setTileOrientation(board[3][1], 1);
			setTileOrientation(board[3][2], 0);
			setTileOrientation(board[3][3], 2);

			showHint1(getResources().getString(R.string.tutorialtext6));

		} else if (levelState.pack == 3
				&& levelState.level == 1) {
			// --- Step 3, level 1: the board wraps around its edges ---
			board[0][0].setSource(51, 1, 0, 0);
			// refreshAndCheck uses propagateWrapping for every level of pack 3, so paths here can
			// leave one edge and enter from the opposite edge.
			board[0][1].setCorner();
			board[0][2].setBulb(0, 1, 0);
			board[1][0].setCross();
			board[1][1].setCross();
			board[1][2].setBulb(1, 0, 0);
			board[2][0].setCorner();
			board[2][1].setSource(51, 0, 1, 0);
			board[2][2].setCorner();

			setTileOrientation(board[0][0], 1);
			setTileOrientation(board[0][1], 0);
			setTileOrientation(board[0][2], 3);
			setTileOrientation(board[1][0], 0);
			setTileOrientation(board[1][1], 1);
			setTileOrientation(board[1][2], 0);
			setTileOrientation(board[2][0], 0);
			setTileOrientation(board[2][1], 1);
			setTileOrientation(board[2][2], 2);

			showHint1(getResources().getString(R.string.tutorialtext7));

		} else if (levelState.pack == 3
				&& levelState.level == 2) {
			// --- Step 3, level 2 ---
			board[0][0].setBulb(0, 1, 0);
			// Seven bulbs, five needing the third channel and two the second, are fed by one
			// source of each of those channels.
			board[0][1].setCross();
			board[0][2].setCross();
			board[0][3].setCross();
			board[1][0].setTee();
			board[1][1].setSource(52, 0, 1, 0);
			board[1][2].setBulb(0, 0, 1);
			board[1][3].setBulb(0, 0, 1);
			board[2][0].setCorner();
			board[2][1].setBulb(0, 0, 1);
			board[2][2].setBulb(0, 0, 1);
			board[2][3].setBulb(0, 1, 0);
			board[3][0].setBulb(0, 0, 1);
			board[3][1].setCornerBridge();
			board[3][2].setSource(54, 0, 0, 1);
			board[3][3].setCorner();

			setTileOrientation(board[0][0], 1);
			setTileOrientation(board[0][1], 0);
			setTileOrientation(board[0][2], 3);
			setTileOrientation(board[1][0], 0);
			setTileOrientation(board[1][1], 1);
			setTileOrientation(board[1][2], 0);
			setTileOrientation(board[2][0], 0);
			setTileOrientation(board[2][1], 1);
			setTileOrientation(board[2][2], 2);

			showHint1(getResources().getString(R.string.tutorialtext8));

		} else if (levelState.pack == 3
				&& levelState.level == 3) {
			// --- Step 3, level 3 ---
			board[0][0].setBulb(1, 0, 0);
			// The bulb at [0][3] needs the first and third channels together, so both sources must
			// reach it, possibly across a wrapped edge.
			board[0][1].setBulb(0, 0, 1);
			board[0][2].setBulb(1, 0, 0);
			board[0][3].setBulb(1, 0, 1);
			board[1][0].setCorner();
			board[1][1].setCross();
			board[1][2].setSource(53, 1, 0, 0);
			board[1][3].setCorner();
			board[2][0].setCross();
			board[2][1].setCross();
			board[2][2].setSource(52, 0, 0, 1);
			board[2][3].setTee();
			board[3][0].setBulb(0, 0, 1);
			board[3][1].setCorner();
			board[3][2].setTee();
			board[3][3].setBridge();

			setTileOrientation(board[0][0], 1);
			setTileOrientation(board[0][1], 0);
			setTileOrientation(board[0][2], 3);
			setTileOrientation(board[1][0], 0);
			setTileOrientation(board[1][1], 1);
			setTileOrientation(board[1][2], 0);
			setTileOrientation(board[2][0], 0);
			setTileOrientation(board[2][1], 1);
			setTileOrientation(board[2][2], 2);

			showHint1(getResources().getString(R.string.tutorialtext9));
		}
	}

	// ----------------------------------------------------------------
	// Game logic
	// ----------------------------------------------------------------

	/**
	 * Clears non-source tile power, runs the propagation algorithm, and updates
	 * the bulb counter.
	 *
	 * @return true if the puzzle is now solved
	 */
	private boolean refreshAndCheck() {
		// Power is rebuilt from nothing on every call, because propagation only ever sets bits.
		// Without clearing first, a path the player rotated away would stay lit.
		clearPower();
		// Only pack 3 treats opposite board edges as neighbours.
		if (levelState.pack == 3)
			propagateWrapping();
		else
			propagateLinear();
		// checkSolved also redraws every tile and the bulbs counter, so it must follow
		// propagation. On a solve, the level-end flow starts before this method returns true.
		if (checkSolved()) {
			showLevelComplete();
			return true;
		}
		return false;
	}

	private void hideEndDialog() {
		// The exit animation is started and the view hidden at once. Clearing both flags lets taps
		// work again after a restart or a move to the next pack.
		endDialog.startAnimation(exitAnimation);
		endDialog.setVisibility(View.GONE);
		paused = false;
		finished = false;
	}

	private void restartTutorial() {
		// Goes back to level 1 of the current pack. The end dialog's next button raises pack
		// first, to start the following step.
		levelState.level = 1;
		resetLevel();
	}

	private void advanceTutorial() {
		// Called from the gridFadeOut listener after level 1 or 2 is solved. The rebuilt board
		// then fades back in.
		levelState.level++;
		resetLevel();
		gridLayout.startAnimation(hintFadeIn);
	}

	private void exitTutorial() {
		// The custom exit transition is set right after finish(), where it applies to this
		// activity closing.
		finish();
		overridePendingTransition(R.anim.exitanim2, R.anim.exitanim);
	}

	private void openModesMenu() {
		// Passes the current pack to ModesActivity, then finishes this activity so the tutorial is
		// not left on the back stack.
		Intent i = new Intent(this, ModesActivity.class);
		i.putExtra("pack", levelState.pack);
		startActivity(i);
		overridePendingTransition(R.anim.openanim, R.anim.openanim2);
		finish();
	}

	/**
	 * Shows a further hint in some levels once the player has made two moves.
	 * In step 1, level 3 the rotate-direction button is revealed as well.
	 */
	private void showStepMessage() {
		// Each message shows once, on the exact second rotation. onClick has already counted the
		// move in rotateTile before calling here. Levels not listed get no extra message.
		if (levelState.pack == 1 && levelState.level == 1) {
			// queueHint swaps hint1's text through a fade-out and fade-in, while showHint2 adds
			// the second line under it.
			if (levelState.moves == 2)
				queueHint(getResources()
						.getString(R.string.tutorialtext10));

		} else if (levelState.pack == 1
				&& levelState.level == 3) {
			if (levelState.moves == 2) {
				showHint2(getResources()
						.getString(R.string.tutorialtext11));
				// The rotation-direction button is first revealed here. Only step 1, level 1 hides
				// it again.
				findViewById(R.id.rotation).setVisibility(View.VISIBLE);
				findViewById(R.id.rotation).startAnimation(hintFadeIn);
			}

		} else if (levelState.pack == 2
				&& levelState.level == 1) {
			if (levelState.moves == 2)
				queueHint(getResources()
						.getString(R.string.tutorialtext12));

		} else if (levelState.pack == 2
				&& levelState.level == 2) {
			if (levelState.moves == 2)
				showHint2(getResources()
						.getString(R.string.tutorialtext13));

		} else if (levelState.pack == 3
				&& levelState.level == 1) {
			if (levelState.moves == 2)
				queueHint(getResources()
						.getString(R.string.tutorialtext14));
		}
	}

	private void hideHint1() {
		// Acts only on a visible hint, so repeated calls do nothing. It uses hint2FadeOut because
		// hint1FadeOut's listener would immediately show pendingHint again.
		if (hint1View.getVisibility() == View.VISIBLE) {
			hint1View.setVisibility(View.INVISIBLE);
			hint1View.startAnimation(hint2FadeOut);
		}
	}

	private void hideHint2() {
		// Called when a level is solved and whenever the rotation direction changes.
		if (hint2View.getVisibility() == View.VISIBLE) {
			hint2View.setVisibility(View.INVISIBLE);
			hint2View.startAnimation(hint2FadeOut);
		}
	}

	// ----------------------------------------------------------------
	// Board helpers
	// ----------------------------------------------------------------

	/**
	 * Scans all tiles and stores the total number of bulb tiles on the board.
	 */
	public void countBulbs() {
		// Must run after setupTutorialTiles, since checkSolved starts its lit count from this
		// total.
		totalBulbs = 0;
		for (int r = 0; r < gridSize; r++)
			for (int c = 0; c < gridSize; c++)
				if (board[r][c].bulb)
					totalBulbs++;
	}

	/**
	 * Animates the given tile by {@link #rotationStep} degrees and advances the
	 * move counter.
	 */
	public void rotateTile(Tile tile) {
		// The animation starts from the stored angle, not from the view's current angle, and runs
		// for 250 ms.
		ObjectAnimator
				.ofFloat(tile, "rotation", new float[] { tile.rotation,
						tile.rotation + rotationStep })
				.setDuration(250L).start();
		// Keeps rotation in {0, 90, 180, 270}. Clockwise, 270 + 90 = 360 wraps to 0;
		// counterclockwise, 0 - 90 = -90 wraps to 270. The next animation then starts from the
		// wrapped value, which looks the same on screen.
		tile.rotation += rotationStep;
		if (tile.rotation == 360)
			tile.rotation = 0;
		else if (tile.rotation < 0)
			tile.rotation = 270;
		// Every tap counts as one move, and showStepMessage compares this count against 2.
		levelState.moves++;
	}

	/**
	 * Instantly sets a tile to an absolute rotation without animation or
	 * move-counter increment (used during board setup only).
	 *
	 * @param targetPosition 0=0°, 1=90°, 2=180°, 3=270°
	 */
	public void setTileOrientation(Tile tile, int targetPosition) {
		// Any value other than 1, 2 or 3 gives 0 degrees.
		if (targetPosition == 1)
			tile.rotation = 90;
		else if (targetPosition == 2)
			tile.rotation = 180;
		else if (targetPosition == 3)
			tile.rotation = 270;
		else
			tile.rotation = 0;
		// A zero-duration animator sets the view's angle at once. This keeps the view in step with
		// tile.rotation, which rotateTile later animates from.
		ObjectAnimator
				.ofFloat(tile, "rotation", new float[] { 0F, tile.rotation })
				.setDuration(0).start();
	}

	// ----------------------------------------------------------------
	// Propagation — linear (steps 1 & 2)
	// ----------------------------------------------------------------

	/**
	 * Propagates power through the board without wrapping edges.
	 *
	 * <p>
	 * Each pass lets every non-source tile take power from connected
	 * neighbours. {@code power[]} holds a tile's colours; types 6 and 7 carry a
	 * second path whose colours are kept in {@code power2[]}.
	 *
	 * <p>
	 * Passes repeat until a full pass produces no new power.
	 */
	public void propagateLinear() {
		// Passes only turn colour bits from 0 to 1, never back. A pass that sets nothing ends the
		// loop, so the loop always ends after a bounded number of passes.
		propagating = true;
		while (propagating) {
			propagating = false;
			// Tiles are updated in place in row-major order. Power can therefore cross several
			// tiles eastward or southward in one pass, while westward or northward flow may need
			// extra passes.
			for (int row = 0; row < gridSize; row++) {
				for (int col = 0; col < gridSize; col++) {

					// --- Components receiving from WEST ---
					if (col - 1 >= 0 && board[row][col].getWest() == 1
							&& !board[row][col].source) {
						// A tile takes power only when its own side and the neighbour's facing
						// side both report 1. Sources never receive, so their colours stay fixed.
						// The neighbour's main path is checked first; its second path (power2) is
						// used only if the main path is closed on that side.
						if (board[row][col - 1].getEast() == 1) {
							if (board[row][col - 1].power[0] == 1
									&& board[row][col].power[0] == 0) {
								// For example, a neighbour with power[0] = 1 and an open east side
								// sets this tile's power[0], and the flag forces one more pass.
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row][col - 1].power[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row][col - 1].power[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						} else if (board[row][col - 1].getEast2() == 1) {
							if (board[row][col - 1].power2[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row][col - 1].power2[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row][col - 1].power2[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						}
					}

					// --- Components receiving from EAST ---
					if (col + 1 < gridSize && board[row][col].getEast() == 1
							&& !board[row][col].source) {
						// Mirrors the west case. The col + 1 < gridSize guard stops the last
						// column from reading past the board.
						if (board[row][col + 1].getWest() == 1) {
							if (board[row][col + 1].power[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row][col + 1].power[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row][col + 1].power[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						} else if (board[row][col + 1].getWest2() == 1) {
							if (board[row][col + 1].power2[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row][col + 1].power2[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row][col + 1].power2[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						}
					}

					// --- Components receiving from NORTH ---
					if (row - 1 >= 0 && board[row][col].getNorth() == 1
							&& !board[row][col].source) {
						// The same rule vertically. The row - 1 >= 0 guard stops row 0 from
						// reading above the board.
						if (board[row - 1][col].getSouth() == 1) {
							if (board[row - 1][col].power[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row - 1][col].power[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row - 1][col].power[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						} else if (board[row - 1][col].getSouth2() == 1) {
							if (board[row - 1][col].power2[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row - 1][col].power2[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row - 1][col].power2[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						}
					}

					// --- Components receiving from SOUTH ---
					if (row + 1 < gridSize && board[row][col].getSouth() == 1
							&& !board[row][col].source) {
						// The row + 1 < gridSize guard stops the bottom row from reading below the
						// board.
						if (board[row + 1][col].getNorth() == 1) {
							if (board[row + 1][col].power[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row + 1][col].power[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row + 1][col].power[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						} else if (board[row + 1][col].getNorth2() == 1) {
							if (board[row + 1][col].power2[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row + 1][col].power2[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row + 1][col].power2[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						}
					}

					// --- Components (6/7) receiving second-layer power ---
					if (board[row][col].type == 6 || board[row][col].type == 7) {
						// From WEST
						if (col - 1 >= 0
								&& board[row][col].getWest2() == 1) {
							// Types 6 and 7 carry a second path with its own sides (getWest2 and
							// so on) and its own colours in power2. It is fed like the main path
							// but kept apart, so two colours can cross one tile without mixing.
							// Here too the neighbour's main path is tried before its second path.
							if (board[row][col - 1].getEast() == 1) {
								if (board[row][col - 1].power[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row][col - 1].power[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row][col - 1].power[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							} else if (board[row][col - 1].getEast2() == 1) {
								if (board[row][col - 1].power2[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row][col - 1].power2[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row][col - 1].power2[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							}
						}

						// From EAST
						if (col + 1 < gridSize
								&& board[row][col].getEast2() == 1) {
							// The neighbour's west main side is tried first; its west second side
							// is used only when the main one is closed.
							if (board[row][col + 1].getWest() == 1) {
								if (board[row][col + 1].power[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row][col + 1].power[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row][col + 1].power[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							} else if (board[row][col + 1].getWest2() == 1) {
								if (board[row][col + 1].power2[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row][col + 1].power2[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row][col + 1].power2[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							}
						}

						// From NORTH
						if (row - 1 >= 0
								&& board[row][col].getNorth2() == 1) {
							// Reads the tile above, preferring its south main side over its south
							// second side.
							if (board[row - 1][col].getSouth() == 1) {
								if (board[row - 1][col].power[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row - 1][col].power[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row - 1][col].power[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							} else if (board[row - 1][col].getSouth2() == 1) {
								if (board[row - 1][col].power2[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row - 1][col].power2[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row - 1][col].power2[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							}
						}

						// From SOUTH
						if (row + 1 < gridSize
								&& board[row][col].getSouth2() == 1) {
							// Reads the tile below, preferring its north main side over its north
							// second side.
							if (board[row + 1][col].getNorth() == 1) {
								if (board[row + 1][col].power[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row + 1][col].power[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row + 1][col].power[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							} else if (board[row + 1][col].getNorth2() == 1) {
								if (board[row + 1][col].power2[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row + 1][col].power2[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row + 1][col].power2[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							}
						}
					}

				}
			}
		}
	}

	// ----------------------------------------------------------------
	// Propagation — wrapping (step 3)
	// ----------------------------------------------------------------

	/**
	 * Propagates power through the board with full wrap-around on all four
	 * edges. Identical in structure to {@link #propagateLinear()} but column
	 * and row indices are wrapped modulo {@link #gridSize}.
	 */
	public void propagateWrapping() {
		// Every side is checked with no edge guard, because the wrapped indices always stay on the
		// board.
		propagating = true;
		while (propagating) {
			propagating = false;
			for (int row = 0; row < gridSize; row++) {
				for (int col = 0; col < gridSize; col++) {

					// --- Components receiving from WEST (wrapping) ---
					if (board[row][col].getWest() == 1
							&& !board[row][col].source) {
						// Wraps the west neighbour. With gridSize 3, col 0 gives nCol 3, so column
						// 2 is read; any other col gives nCol = col, so col - 1 is read.
						int nCol = col - 1 == -1 ? gridSize : col;
						if (board[row][nCol - 1].getEast() == 1) {
							if (board[row][nCol - 1].power[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row][nCol - 1].power[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row][nCol - 1].power[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						} else if (board[row][nCol - 1].getEast2() == 1) {
							if (board[row][nCol - 1].power2[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row][nCol - 1].power2[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row][nCol - 1].power2[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						}
					}

					// --- Components receiving from EAST (wrapping) ---
					if (board[row][col].getEast() == 1
							&& !board[row][col].source) {
						// With gridSize 3, col 2 gives nCol -1, so column 0 is read; otherwise
						// nCol + 1 is simply col + 1.
						int nCol = col + 1 == gridSize ? -1 : col;
						if (board[row][nCol + 1].getWest() == 1) {
							if (board[row][nCol + 1].power[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row][nCol + 1].power[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row][nCol + 1].power[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						} else if (board[row][nCol + 1].getWest2() == 1) {
							if (board[row][nCol + 1].power2[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[row][nCol + 1].power2[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[row][nCol + 1].power2[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						}
					}

					// --- Components receiving from NORTH (wrapping) ---
					if (board[row][col].getNorth() == 1
							&& !board[row][col].source) {
						// Row 0 gets nRow = gridSize, so it reads the bottom row gridSize - 1 as
						// its northern neighbour.
						int nRow = row == 0 ? gridSize : row;
						if (board[nRow - 1][col].getSouth() == 1) {
							if (board[nRow - 1][col].power[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[nRow - 1][col].power[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[nRow - 1][col].power[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						} else if (board[nRow - 1][col].getSouth2() == 1) {
							if (board[nRow - 1][col].power2[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[nRow - 1][col].power2[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[nRow - 1][col].power2[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						}
					}

					// --- Components receiving from SOUTH (wrapping) ---
					if (board[row][col].getSouth() == 1
							&& !board[row][col].source) {
						// The bottom row gets nRow -1, so it reads row 0 as its southern
						// neighbour.
						int nRow = row + 1 == gridSize ? -1 : row;
						if (board[nRow + 1][col].getNorth() == 1) {
							if (board[nRow + 1][col].power[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[nRow + 1][col].power[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[nRow + 1][col].power[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						} else if (board[nRow + 1][col].getNorth2() == 1) {
							if (board[nRow + 1][col].power2[0] == 1
									&& board[row][col].power[0] == 0) {
								board[row][col].power[0] = 1;
								propagating = true;
							}
							if (board[nRow + 1][col].power2[1] == 1
									&& board[row][col].power[1] == 0) {
								board[row][col].power[1] = 1;
								propagating = true;
							}
							if (board[nRow + 1][col].power2[2] == 1
									&& board[row][col].power[2] == 0) {
								board[row][col].power[2] = 1;
								propagating = true;
							}
						}
					}

					// --- Components (6/7) receiving second-layer power (wrapping)
					// ---
					if (board[row][col].type == 6 || board[row][col].type == 7) {
						// From WEST
						if (board[row][col].getWest2() == 1) {
							// The same wrap as the main-path blocks, tested as col == 0, which
							// matches col - 1 == -1.
							int nCol = col == 0 ? gridSize : col;
							if (board[row][nCol - 1].getEast() == 1) {
								if (board[row][nCol - 1].power[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row][nCol - 1].power[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row][nCol - 1].power[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							} else if (board[row][nCol - 1].getEast2() == 1) {
								if (board[row][nCol - 1].power2[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row][nCol - 1].power2[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row][nCol - 1].power2[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							}
						}

						// From EAST
						if (board[row][col].getEast2() == 1) {
							// The last column reads column 0 for its second-path east side.
							int nCol = col + 1 == gridSize ? -1 : col;
							if (board[row][nCol + 1].getWest() == 1) {
								if (board[row][nCol + 1].power[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row][nCol + 1].power[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row][nCol + 1].power[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							} else if (board[row][nCol + 1].getWest2() == 1) {
								if (board[row][nCol + 1].power2[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[row][nCol + 1].power2[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[row][nCol + 1].power2[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							}
						}

						// From NORTH
						if (board[row][col].getNorth2() == 1) {
							// Row 0 reads the bottom row for its second-path north side.
							int nRow = row == 0 ? gridSize : row;
							if (board[nRow - 1][col].getSouth() == 1) {
								if (board[nRow - 1][col].power[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[nRow - 1][col].power[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[nRow - 1][col].power[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							} else if (board[nRow - 1][col].getSouth2() == 1) {
								if (board[nRow - 1][col].power2[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[nRow - 1][col].power2[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[nRow - 1][col].power2[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							}
						}

						// From SOUTH
						if (board[row][col].getSouth2() == 1) {
							// The bottom row reads row 0 for its second-path south side.
							int nRow = row + 1 == gridSize ? -1 : row;
							if (board[nRow + 1][col].getNorth() == 1) {
								if (board[nRow + 1][col].power[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[nRow + 1][col].power[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[nRow + 1][col].power[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							} else if (board[nRow + 1][col].getNorth2() == 1) {
								if (board[nRow + 1][col].power2[0] == 1
										&& board[row][col].power2[0] == 0) {
									board[row][col].power2[0] = 1;
									propagating = true;
								}
								if (board[nRow + 1][col].power2[1] == 1
										&& board[row][col].power2[1] == 0) {
									board[row][col].power2[1] = 1;
									propagating = true;
								}
								if (board[nRow + 1][col].power2[2] == 1
										&& board[row][col].power2[2] == 0) {
									board[row][col].power2[2] = 1;
									propagating = true;
								}
							}
						}
					}

				}
			}
		}
	}

	// ----------------------------------------------------------------
	// Rendering
	// ----------------------------------------------------------------

	/**
	 * Sets the background (and image) drawables for the tile based on its type
	 * and its colour arrays {@code power[]}, {@code power2[]} and
	 * {@code target[]}.
	 *
	 * <p>
	 * Types 6 and 7 show the second path as the image; type 0 picks its
	 * drawable from the target colour and whether it is met.
	 */
	public void updateTileImage(Tile tile) {
		// Each branch maps the three colour bits to a drawable whose suffix digits read power[0],
		// power[1], power[2]. For example, power {1,0,1} on a type-1 tile picks prosty101. A
		// pattern that matches no case leaves type 1's background unchanged, and the branches that
		// use resId return early.
		int resId;
		if (tile.type == 1) {
			if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.prosty000);
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.prosty100);
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.prosty010);
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.prosty110);
			else if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.prosty001);
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.prosty101);
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.prosty011);
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.prosty111);
		} else if (tile.type == 2) {
			if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 0)
				resId = R.drawable.rog000;
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 0)
				resId = R.drawable.rog100;
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 0)
				resId = R.drawable.rog010;
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 0)
				resId = R.drawable.rog110;
			else if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 1)
				resId = R.drawable.rog001;
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 1)
				resId = R.drawable.rog101;
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 1)
				resId = R.drawable.rog011;
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 1)
				resId = R.drawable.rog111;
			else
				return;
			tile.setBackgroundResource(resId);
		} else if (tile.type == 3) {
			if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 0)
				resId = R.drawable.trzy000;
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 0)
				resId = R.drawable.trzy100;
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 0)
				resId = R.drawable.trzy010;
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 0)
				resId = R.drawable.trzy110;
			else if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 1)
				resId = R.drawable.trzy001;
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 1)
				resId = R.drawable.trzy101;
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 1)
				resId = R.drawable.trzy011;
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 1)
				resId = R.drawable.trzy111;
			else
				return;
			tile.setBackgroundResource(resId);
		} else if (tile.type == 4) {
			if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 0)
				resId = R.drawable.krzyz000;
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 0)
				resId = R.drawable.krzyz100;
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 0)
				resId = R.drawable.krzyz010;
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 0)
				resId = R.drawable.krzyz110;
			else if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 1)
				resId = R.drawable.krzyz001;
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 1)
				resId = R.drawable.krzyz101;
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 1)
				resId = R.drawable.krzyz011;
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 1)
				resId = R.drawable.krzyz111;
			else
				return;
			tile.setBackgroundResource(resId);
		} else if (tile.type == 6) {
			// Type 6 draws its main path as the background and its second path, taken from power2,
			// as the image layered on top.
			if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.prosty000);
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.prosty100);
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.prosty010);
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.prosty110);
			else if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.prosty001);
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.prosty101);
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.prosty011);
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.prosty111);
			// If power2 matches none of the eight patterns, the method returns here, after the
			// background has already been set.
			if (tile.power2[0] == 0 && tile.power2[1] == 0 && tile.power2[2] == 0)
				resId = R.drawable.krzyzb000;
			else if (tile.power2[0] == 1 && tile.power2[1] == 0 && tile.power2[2] == 0)
				resId = R.drawable.krzyzb100;
			else if (tile.power2[0] == 0 && tile.power2[1] == 1 && tile.power2[2] == 0)
				resId = R.drawable.krzyzb010;
			else if (tile.power2[0] == 1 && tile.power2[1] == 1 && tile.power2[2] == 0)
				resId = R.drawable.krzyzb110;
			else if (tile.power2[0] == 0 && tile.power2[1] == 0 && tile.power2[2] == 1)
				resId = R.drawable.krzyzb001;
			else if (tile.power2[0] == 1 && tile.power2[1] == 0 && tile.power2[2] == 1)
				resId = R.drawable.krzyzb101;
			else if (tile.power2[0] == 0 && tile.power2[1] == 1 && tile.power2[2] == 1)
				resId = R.drawable.krzyzb011;
			else if (tile.power2[0] == 1 && tile.power2[1] == 1 && tile.power2[2] == 1)
				resId = R.drawable.krzyzb111;
			else
				return;
			tile.setImageResource(resId);
		} else if (tile.type == 7) {
			// Type 7 takes its main-path background from the rogb set and its second-path image
			// from the same rog set that type 2 uses.
			if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.rogb000);
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.rogb100);
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.rogb010);
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 0)
				tile.setBackgroundResource(R.drawable.rogb110);
			else if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.rogb001);
			else if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.rogb101);
			else if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.rogb011);
			else if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 1)
				tile.setBackgroundResource(R.drawable.rogb111);
			if (tile.power2[0] == 0 && tile.power2[1] == 0 && tile.power2[2] == 0)
				tile.setImageResource(R.drawable.rog000);
			else if (tile.power2[0] == 1 && tile.power2[1] == 0 && tile.power2[2] == 0)
				tile.setImageResource(R.drawable.rog100);
			else if (tile.power2[0] == 0 && tile.power2[1] == 1 && tile.power2[2] == 0)
				tile.setImageResource(R.drawable.rog010);
			else if (tile.power2[0] == 1 && tile.power2[1] == 1 && tile.power2[2] == 0)
				tile.setImageResource(R.drawable.rog110);
			else if (tile.power2[0] == 0 && tile.power2[1] == 0 && tile.power2[2] == 1)
				tile.setImageResource(R.drawable.rog001);
			else if (tile.power2[0] == 1 && tile.power2[1] == 0 && tile.power2[2] == 1)
				tile.setImageResource(R.drawable.rog101);
			else if (tile.power2[0] == 0 && tile.power2[1] == 1 && tile.power2[2] == 1)
				tile.setImageResource(R.drawable.rog011);
			else if (tile.power2[0] == 1 && tile.power2[1] == 1 && tile.power2[2] == 1)
				tile.setImageResource(R.drawable.rog111);
		} else if (tile.type == 0) {
			// target[] holds the colour the bulb needs
			if (tile.target[0] == 0 && tile.target[1] == 0 && tile.target[2] == 1) {
				// A bulb counts as on only for an exact match, the same rule checkSolved uses.
				// Target {1,0,0} with power {1,1,0} still picks zoff100. A target pattern not
				// listed returns without changing the drawable.
				if (tile.power[0] == 0 && tile.power[1] == 0 && tile.power[2] == 1)
					resId = R.drawable.zon001;
				else
					resId = R.drawable.zoff001;
			} else if (tile.target[0] == 0 && tile.target[1] == 1 && tile.target[2] == 0) {
				if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 0)
					resId = R.drawable.zon010;
				else
					resId = R.drawable.zoff010;
			} else if (tile.target[0] == 1 && tile.target[1] == 0 && tile.target[2] == 0) {
				if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 0)
					resId = R.drawable.zon100;
				else
					resId = R.drawable.zoff100;
			} else if (tile.target[0] == 0 && tile.target[1] == 1 && tile.target[2] == 1) {
				if (tile.power[0] == 0 && tile.power[1] == 1 && tile.power[2] == 1)
					resId = R.drawable.zon011;
				else
					resId = R.drawable.zoff011;
			} else if (tile.target[0] == 1 && tile.target[1] == 0 && tile.target[2] == 1) {
				if (tile.power[0] == 1 && tile.power[1] == 0 && tile.power[2] == 1)
					resId = R.drawable.zon101;
				else
					resId = R.drawable.zoff101;
			} else if (tile.target[0] == 1 && tile.target[1] == 1 && tile.target[2] == 0) {
				if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 0)
					resId = R.drawable.zon110;
				else
					resId = R.drawable.zoff110;
			} else if (tile.target[0] == 1 && tile.target[1] == 1 && tile.target[2] == 1) {
				if (tile.power[0] == 1 && tile.power[1] == 1 && tile.power[2] == 1)
					resId = R.drawable.zon111;
				else
					resId = R.drawable.zoff111;
			} else
				return;
			tile.setBackgroundResource(resId);
		} else if (tile.type == 50) {
			// A source shows one colour: the first set channel in order 0, 1, 2 wins. Power
			// {0,1,1}, for example, would pick zr0g.
			if (tile.power[0] == 1)
				resId = R.drawable.zr0r;
			else if (tile.power[1] == 1)
				resId = R.drawable.zr0g;
			else if (tile.power[2] == 1)
				resId = R.drawable.zr0b;
			else
				return;
			tile.setBackgroundResource(resId);
		} else if (tile.type == 51) {
			if (tile.power[0] == 1)
				resId = R.drawable.zr1r;
			else if (tile.power[1] == 1)
				resId = R.drawable.zr1g;
			else if (tile.power[2] == 1)
				resId = R.drawable.zr1b;
			else
				return;
			tile.setBackgroundResource(resId);
		} else if (tile.type == 52) {
			if (tile.power[0] == 1)
				resId = R.drawable.zr2r;
			else if (tile.power[1] == 1)
				resId = R.drawable.zr2g;
			else if (tile.power[2] == 1)
				resId = R.drawable.zr2b;
			else
				return;
			tile.setBackgroundResource(resId);
		} else if (tile.type == 53) {
			if (tile.power[0] == 1)
				resId = R.drawable.zr3r;
			else if (tile.power[1] == 1)
				resId = R.drawable.zr3g;
			else if (tile.power[2] == 1)
				resId = R.drawable.zr3b;
			else
				return;
			tile.setBackgroundResource(resId);
		} else if (tile.type == 54) {
			if (tile.power[0] == 1)
				resId = R.drawable.zr4r;
			else if (tile.power[1] == 1)
				resId = R.drawable.zr4g;
			else if (tile.power[2] == 1)
				resId = R.drawable.zr4b;
			else
				return;
			tile.setBackgroundResource(resId);
		}
	}

	// ----------------------------------------------------------------
	// Rotation direction toggle and power management
	// ----------------------------------------------------------------

	/**
	 * Toggles the tile rotation direction between clockwise and
	 * counterclockwise. The button icon is swapped and the button spins once
	 * in the new direction. Hint 2 is dismissed.
	 */
	public void changeRotateDirection(View v) {
		// Only rotationStep changes. Tiles already turned keep their angle, and later taps add -90
		// or +90 from there.
		if (rotationStep == 90) {
			rotationStep = -90;
			((ImageButton) v).setImageResource(R.drawable.ic_ccw);
			// The icon spins from 360 to 0 for counterclockwise and from 0 to 360 for clockwise,
			// each over 500 ms.
			ObjectAnimator
					.ofFloat(v, "rotation",
							new float[] { 360F, 0F })
					.setDuration(500L).start();
		} else {
			rotationStep = 90;
			((ImageButton) v).setImageResource(R.drawable.ic_cw);
			ObjectAnimator
					.ofFloat(v, "rotation",
							new float[] { 0F, 360F })
					.setDuration(500L).start();
		}
		// Changing the direction is the action the step 1, level 3 hint2 asks for, so that hint
		// goes away here.
		hideHint2();
	}

	/**
	 * Resets the {@code power[]} and {@code power2[]} colour arrays of all
	 * tiles that are not sources ({@code source == false}), preparing the
	 * board for a fresh propagation pass.
	 */
	public void clearPower() {
		for (int r = 0; r < gridSize; r++) {
			for (int c = 0; c < gridSize; c++) {
				// Sources are skipped so their colour survives as the seed of the next
				// propagation.
				if (!board[r][c].source) {
					board[r][c].power[0] = 0;
					board[r][c].power[1] = 0;
					board[r][c].power[2] = 0;
					board[r][c].power2[0] = 0;
					board[r][c].power2[1] = 0;
					board[r][c].power2[2] = 0;
				}
			}
		}
	}

	// ----------------------------------------------------------------
	// Win detection
	// ----------------------------------------------------------------

	/**
	 * Checks whether every bulb tile has received its required colour.
	 *
	 * <p>
	 * Also refreshes all tile images and updates the {@code bulbs/total}
	 * counter. A bulb counts as lit only when all three colour bits of
	 * {@code power} exactly match those of {@code target}.
	 *
	 * @return true if all bulbs are correctly lit
	 */
	public boolean checkSolved() {
		// Starts from the total and subtracts one per unlit bulb. With 3 bulbs and one wrong, the
		// counter reads 2/3 after the R.string.bulbs prefix, and the method returns false.
		matchedBulbs = totalBulbs;
		boolean solved = true;
		for (int r = 0; r < gridSize; r++) {
			for (int c = 0; c < gridSize; c++) {
				// Every tile is redrawn here, not just bulbs; in this class this is the only place
				// tile images are refreshed after propagation.
				updateTileImage(board[r][c]);
				// Non-bulb tiles never affect the result. On a board with no bulbs, the method
				// returns true.
				if (board[r][c].bulb
						&& (board[r][c].power[0] != board[r][c].target[0]
								|| board[r][c].power[1] != board[r][c].target[1]
								|| board[r][c].power[2] != board[r][c].target[2])) {
					matchedBulbs--;
					solved = false;
				}
			}
		}
		bulbsView.setText(getResources().getString(R.string.bulbs) + ": "
				+ matchedBulbs + "/" + totalBulbs);
		return solved;
	}

	// ----------------------------------------------------------------
	// Dialogs
	// ----------------------------------------------------------------

	public void setupPauseDialog() {
		// Inflated with no parent and added over the window content so it covers the board. It
		// starts hidden.
		pauseDialog = getLayoutInflater().inflate(R.layout.dialog_pause, null);
		getWindow().addContentView(pauseDialog,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		pauseDialog.setVisibility(View.GONE);
		// findViewById can reach these buttons because the dialog view is already part of the
		// window.
		pauseResumeButton = findViewById(R.id.Presume);
		pauseResumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePauseDialog();
			}
		});
		pauseRestartButton = findViewById(R.id.Prestart);
		pauseRestartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePauseDialog();
				// Hides first, so the paused span is added to startTime before the level restarts
				// at level 1.
				restartTutorial();
			}
		});
		pauseExitButton = findViewById(R.id.Pexit);
		pauseExitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exits without hiding the dialog, since the activity is finishing anyway.
				exitTutorial();
			}
		});
	}

	public void showPauseDialog() {
		// The pause start is recorded so hidePauseDialog can add the paused span to
		// levelState.startTime.
		pauseStartMillis = System.currentTimeMillis();
		pauseDialog.setVisibility(View.VISIBLE);
		pauseDialog.startAnimation(openAnimation);
		// While this is set, taps are ignored and the next back press resumes play.
		paused = true;
	}

	public void hidePauseDialog() {
		pauseDialog.startAnimation(exitAnimation);
		pauseDialog.setVisibility(View.GONE);
		// A 5000 ms pause moves startTime 5000 ms later, so time spent paused is left out of the
		// level time.
		levelState.startTime += System.currentTimeMillis() - pauseStartMillis;
		paused = false;
	}

	public void setupEndDialog() {
		endDialog = getLayoutInflater()
				.inflate(R.layout.dialog_end, null);
		getWindow().addContentView(endDialog,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		endDialog.setVisibility(View.GONE);
		nextLevelButton = findViewById(R.id.Enextlevel);
		nextLevelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From help, the button moves to pack + 1 at level 1 within this activity.
				// Otherwise it opens ModesActivity for the current pack.
				if (fromHelp) {
					hideEndDialog();
					// Pack 3 from help never gets here, because showLevelComplete hides this
					// button in that case.
					levelState.pack++;
					restartTutorial();
				} else
					openModesMenu();
			}
		});
		endRestartButton = findViewById(R.id.Erestart);
		endRestartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideEndDialog();
				// Restarts the same pack from level 1, clearing the flags first through
				// hideEndDialog.
				restartTutorial();
			}
		});
		endExitButton = findViewById(R.id.Eexit);
		endExitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitTutorial();
			}
		});
	}

	public void showLevelComplete() {
		// Setting both flags blocks taps and makes back presses do nothing until resetLevel or
		// hideEndDialog clears them.
		paused = true;
		finished = true;
		hideHint1();
		hideHint2();
		TextView bestTimeView = findViewById(R.id.besttime);
		TextView bestMovesView = findViewById(R.id.bestmoves);
		// Only the third level of a pack ends with the dialog. Levels 1 and 2 fade the grid out
		// and advance through the gridFadeOut listener.
		if (levelState.level == 3) {
			// Only two of the star views are switched on here.
			findViewById(R.id.star1).setBackgroundResource(R.drawable.staron);
			findViewById(R.id.star3).setBackgroundResource(R.drawable.staron);
			// Pack 1 replaces the best-time and best-moves lines with text about stars, centred
			// and sized from a dimension resource. Later packs hide both lines.
			if (levelState.pack == 1) {
				bestTimeView.setText(getResources()
						.getString(R.string.gettingstars));
				bestMovesView.setText(getResources()
						.getString(R.string.startsdesc));
				bestMovesView.setGravity(Gravity.CENTER);
				bestMovesView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.dialog_getting_stars));
			} else {
				bestTimeView.setVisibility(View.GONE);
				bestMovesView.setVisibility(View.GONE);
			}
			// From help, pack 3 is the last step; a further pack would have no board in
			// setupTutorialTiles, so there is no next level to offer.
			if (levelState.pack == 3 && fromHelp)
				nextLevelButton.setVisibility(View.GONE);
			endDialog.setVisibility(View.VISIBLE);
			endDialog.startAnimation(openAnimation);
			levelState.finish();
			// Saves completion under a key for the finished pack. This runs on every solve of that
			// pack's level 3.
			if (levelState.pack == 1)
				achievements.save("tutorial1", true);
			else if (levelState.pack == 2)
				achievements.save("tutorial2", true);
			else if (levelState.pack == 3)
				achievements.save("tutorial3", true);
		} else
			gridLayout.startAnimation(gridFadeOut);
	}

	// ----------------------------------------------------------------
	// Lifecycle
	// ----------------------------------------------------------------

	@Override
	public void onBackPressed() {
		// While playing, back opens the pause dialog; while paused, it resumes. Once a level is
		// solved it does nothing. The default back handling is never called here.
		if (paused && !finished)
			hidePauseDialog();
		else if (!finished && !paused)
			showPauseDialog();
	}

	@Override
	public void onClick(View v) {
		// Ignored while paused or after a solve. The move is counted during rotation, power is
		// rebuilt and checked, and only then does showStepMessage read the updated move count.
		if (!paused) {
			rotateTile((Tile) v);
			refreshAndCheck();
			showStepMessage();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_game);
		// Views and animations must exist before anything else runs. Both dialogs are built before
		// resetLevel, since a board that starts solved would already use them.
		initViews();
		setupPauseDialog();
		setupEndDialog();
		resetLevel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving mid-level opens the pause dialog, which starts the pause timer and keeps taps
		// blocked when the user returns.
		if (!paused && !finished)
			showPauseDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
