/*
 * Runs one screen of a grid puzzle. It builds a square grid of rotatable Tile views, turns a tile
 * a quarter on each tap, then recomputes how coloured light spreads from source tiles and checks
 * whether every bulb tile shows exactly its target colours. Each tap goes from onClick to
 * rotateCell to propagateAndCheck, which clears light, floods it to a fixed point (with edges
 * wrapping for pack 3) and redraws the tiles. Once a move solves the grid, it opens the end
 * overlay that saves the result. The shared fields paused and endGame gate taps, back presses and
 * the clock, and a Handler tick refreshes the elapsed-time label once per second.
 */
package net.lorvetro.powerflow;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.TimeZone;

/**
 * Serves as the click listener for every tile built by buildGrid, so onClick receives the tapped
 * Tile itself. All game state lives in the fields below and is touched only from main-thread
 * callbacks and the Handler tick.
 */
public class GameActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the pack, mode, level, move count and timing of the level in play. nextLevel raises
     * its level in place, so the same object follows the player from level to level on this
     * screen.
     */
    private LevelState levelState;

    /**
     * Side length of the square grid, read once from levelData in onCreate. The tile size, every
     * grid loop and the wrap arithmetic in propagateLightAlt all depend on it.
     */
    private int rows = 0;

    /**
     * Change flag shared by both propagation loops. It is cleared at the start of each pass and
     * set whenever a light bit is switched on, so a pass that switches nothing on ends the loop.
     */
    private boolean solving = false;
    /**
     * Set by both the pause overlay and the end overlay. While it is true, taps are ignored and
     * the clock label stops changing.
     */
    private boolean paused = false;
    /**
     * Set only while the end overlay is up, which lets onPause and onBackPressed tell a finished
     * level from a paused one.
     */
    private boolean endGame = false;

    /**
     * Signed quarter turn added to a tile's stored angle on each tap, either 90 or -90.
     * changeRotateDirection flips it, and randomizeRotation also adds it when a tile is created.
     */
    private int rotateValue = 90;

    /**
     * Number of bulb tiles in the current grid, recounted on each startLevel. isSolved counts down
     * from it to report how many bulbs are right.
     */
    private int bulb_sum = 0;
    private LinearLayout field;
    /**
     * Tiles indexed [row][column]. buildGrid replaces the whole array for each new grid, and the
     * propagation passes find neighbours by moving one index by one.
     */
    private Tile[][] cell;
    private LevelData levelData;

    private TickHandler timeHandler;
    /**
     * Formats millisecond durations with the pattern m:ss for the clock and the end overlay; for
     * example, 75000 ms prints as 1:15.
     */
    private SimpleDateFormat minuty;


    /**
     * Time of the back press that showed the exit hint. It starts at 0, so the first press while
     * an overlay is up always shows the hint rather than exiting.
     */
    private long lastBackPressTime = 0;
    /**
     * Moment the pause overlay opened. resumeGame moves the level's start time forward by the time
     * since, so the paused span is left out of the clock.
     */
    private long pauseStartTime = 0;

    /**
     * Shared by the pause and end overlays: one plays when an overlay appears, the other when it
     * is hidden.
     */
    private Animation openAnimation;
    private Animation exitAnimation;
    private TextView timeTV, movesTV, nrtitleTV, nrpoziomuTV, printsize, printbulbs;
    private Random random;

    /**
     * Overlays added over the window content in setupPauseDialog and setupEndDialog. They are
     * toggled between GONE and VISIBLE instead of being recreated.
     */
    private View pauseLayout;
    private View endLayout;
    /**
     * Kept as a field so showEndLayout can hide it on the last level.
     */
    private ImageButton nextlevel;

    /**
     * Created in initAds before the first startLevel, which asks it to load an interstitial;
     * showEndLayout later asks it to show one.
     */
    private AdManager adManager;


    /**
     * Clock driver. Every message calls updateTimer, which posts the next one, so the ticks form a
     * chain that runs until onDestroy removes the pending message. It is built with the
     * no-argument constructor inside onCreate, so it delivers on the main thread's looper and
     * updateTimer may touch views.
     */
    private class TickHandler extends Handler {
        void scheduleTick(long delay) {
            // Removing any pending tick first keeps at most one in the queue, so an extra call to
            // updateTimer restarts the one-second wait instead of starting a second chain.
            removeMessages(0);
            Message msg = obtainMessage(0);
            sendMessageDelayed(msg, delay);
        }

        @Override
        public void handleMessage(Message msg) {
            // The message content is ignored; every delivered message is one clock tick.
            GameActivity.this.updateTimer();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // One Random serves every tile's starting angle for the life of this screen, including
        // reshuffles and later levels.
        random = new Random();
        minuty = new SimpleDateFormat("m:ss");
        // Formatujemy czas trwania, więc strefa czasowa nie może go przesuwać
        minuty.setTimeZone(TimeZone.getTimeZone("UTC"));

        //bindujemy widoki:
        nrtitleTV = findViewById(R.id.title);
        nrpoziomuTV = findViewById(R.id.levelnr);
        timeTV = findViewById(R.id.time);
        movesTV = findViewById(R.id.moves);
        printbulbs = findViewById(R.id.bulbs);
        printsize = findViewById(R.id.size);
        // Container that buildGrid fills with one horizontal row layout per grid row.
        field = findViewById(R.id.gameGrid);

        //bindujemy animacje:
        openAnimation = AnimationUtils.loadAnimation(this, R.anim.openanim);
        exitAnimation = AnimationUtils.loadAnimation(this, R.anim.exitanim);

        // These come before startLevel, which calls adManager.loadInterstitial.
        setupPauseDialog();
        setupEndDialog();
        initAds();

        //Pobieramy info o poziomie z intentu:
        Bundle extras = getIntent().getExtras();

        // The launching intent must carry int extras named pack, mode and lvl, and Bundle.getInt
        // gives 0 for a missing key. Mode is later used as mode - 1 to index the star tables, so
        // it counts from 1.
        this.levelState = new LevelState(extras.getInt("pack"), extras.getInt("mode"), extras.getInt("lvl"));

        // Level data is picked by pack and mode only, so rows, the grid side, stays fixed for
        // every level played on this screen.
        this.levelData = new LevelData(this.levelState.pack, this.levelState.mode);
        this.rows = this.levelData.getSize();
        // Created before startLevel and updateTimer because the first updateTimer call posts
        // through it straight away.
        timeHandler = new TickHandler();

        // Builds and lights the first grid before the clock starts ticking.
        this.startLevel();
        // Starts the once-per-second chain. The chain keeps rescheduling itself while paused; only
        // the label update is skipped. onDestroy ends it.
        this.updateTimer();
    }


    /**
     * Gives AdManager the banner container and the fallback view from the game layout, so both
     * must exist in activity_game.
     */
    private void initAds(){
        adManager = new AdManager(this);
        adManager.attachBanner(findViewById(R.id.adlayout));
        adManager.bindFallback(findViewById(R.id.houseAd));
    }


    /**
     * Builds a freshly shuffled grid for levelState.level and recomputes its light. onCreate, both
     * restart buttons and nextLevel all come through here.
     */
    private void startLevel() {

        // Labels and grid come first, and countBulbs must follow buildGrid. The tile array is new,
        // and isSolved, reached through propagateAndCheck, reports bulbs against bulb_sum.
        this.updateLabels();
        this.buildGrid();

        this.countBulbs();
        this.levelState.reset();
        // A reshuffle is a nested call that rebuilds every view with new random angles. When it
        // returns, the outer call still goes on to loadInterstitial.
        if (this.propagateAndCheck()) {
            // The shuffled level is already solved, so generate it again.
            this.startLevel();
        }
        adManager.loadInterstitial();
    }

    //Ustawiamy wyświetlane info na interfejsie
    private void updateLabels() {
        // Any pack value other than 1 or 2 gets the third pack's title.
        if (this.levelState.pack == 1)
            this.nrtitleTV.setText(getResources().getString(R.string.pack1));
        else if (this.levelState.pack == 2)
            this.nrtitleTV.setText(getResources().getString(R.string.pack2));
        else
            this.nrtitleTV.setText(getResources().getString(R.string.pack3));

        nrpoziomuTV.setText(getResources().getString(R.string.level) + " " + this.levelState.level);
        printsize.setText(getResources().getString(R.string.size) + ": " + this.rows + "x" + this.rows);
        // The moves label restarts at zero; rotateCell updates it from levelState.moves after each
        // tap.
        movesTV.setText("0");
    }

    /**
     * Replaces the grid views with rows rows of checkered holders, each holding one square Tile
     * sized from the screen width, then applies the level data.
     */
    private void buildGrid() {

        // Drops the previous grid's views so that restarts and next levels do not stack new rows
        // under the old ones.
        field.removeAllViews();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The tile side is the screen width split evenly across the columns, rounded down by
        // integer division; for example, 1080 px over 7 columns gives 154.
        int ilPixelow = dm.widthPixels / rows;

        // An odd side is trimmed by one pixel, so the side is always even; for example, 1080 px
        // over 8 columns gives 135, trimmed to 134.
        if (ilPixelow % 2 == 1)
            ilPixelow--;

        cell = new Tile[rows][rows]; //tworzymy tablicę komórek

        for (int i = 0; i < this.rows; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            field.addView(row);

            for (int j = 0; j < this.rows; j++) {
                FrameLayout backgroundHolder = new FrameLayout(this);

                // Holders alternate colours like a checkerboard. Cells whose row plus column is
                // even get one colour, so every pair of side neighbours differs.
                int color = ((i + j) % 2 == 0) ? R.color.siatka : R.color.siatka2;
                backgroundHolder.setBackgroundResource(color);
                row.addView(backgroundHolder);

                cell[i][j] = new Tile(this);
                // Square layout params of the computed side give a rows by rows grid no wider than
                // the screen, since side times rows never exceeds the width.
                cell[i][j].setLayoutParams(new ViewGroup.LayoutParams(ilPixelow, ilPixelow));

                backgroundHolder.addView(cell[i][j]);
                cell[i][j].setOnClickListener(this);
                // Every tile receives this activity as its listener and a random starting angle
                // before the level data is applied.
                randomizeRotation(cell[i][j]);
            }
        }

        // Hands the complete tile array and the current level number to levelData, only after
        // every Tile has been created.
        this.levelData.load(this.levelState.level, cell);
    }

    //Metoda wywoływana przy naciśnięciu komórki
    @Override
    public void onClick(View view) {
        // Ignored while either overlay is up. Each accepted tap counts one move and triggers a
        // full recompute, which scans all rows by rows tiles on every propagation pass.
        if (!paused) {
            rotateCell((Tile) view);
            propagateAndCheck();
        }
    }

    /**
     * resetCells must run first. Propagation only ever sets bits, so without clearing, cells lit
     * before the last rotation would stay lit after it. This runs after every tap and also from
     * startLevel, and it opens the end screen itself whenever a move has solved the grid; a grid
     * solved as shuffled, before any move, is shuffled again by startLevel.
     */
    private boolean propagateAndCheck() {
        resetCells();
        // Pakiet 3 ma planszę zawijaną na krawędziach
        if (this.levelState.pack == 3)
            propagateLightAlt();
        else
            propagateLight();

        // isSolved also redraws every tile, so this runs even when the check fails, keeping the
        // drawables current after each rotation.
        boolean result = this.isSolved();
        if (result && this.levelState.moves > 0)
            this.showEndLayout();

        return result;
    }

/*---------------------MENU DIALOGI-----------------------*/
    //Pauza
    public void setupPauseDialog() {
        // The overlay is added to the window over the game layout at full size and starts hidden.
        // Because it becomes part of the window, findViewById below can reach its buttons.
        pauseLayout = getLayoutInflater().inflate(R.layout.dialog_pause, null);
        getWindow().addContentView(pauseLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pauseLayout.setVisibility(View.GONE);

        ImageButton resume = findViewById(R.id.Presume);
        resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeGame();
            }
        });

        ImageButton Prestart = findViewById(R.id.Prestart);
        Prestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resumeGame goes first so the overlay closes, the paused span is folded into the
                // start time and taps are accepted again before the new grid is built.
                resumeGame();
                restartLevel();

            }
        });

        ImageButton Pexit = findViewById(R.id.Pexit);
        Pexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves straight from the pause overlay without resuming first.
                exitToModes();
            }
        });
    }

    public void showPauseDialog() {
        // The pause start is taken when the overlay opens; resumeGame subtracts everything since
        // then from the clock.
        pauseStartTime = System.currentTimeMillis();
        pauseLayout.setVisibility(View.VISIBLE);
        pauseLayout.startAnimation(openAnimation);
        paused = true;
    }

    public void resumeGame() {
        pauseLayout.startAnimation(exitAnimation);
        pauseLayout.setVisibility(View.GONE);
        // Shifting startTime forward by the pause length keeps elapsed time free of it. If a level
        // starts at 0 s, pauses at 10 s and resumes at 40 s, startTime becomes 30 s, so at 45 s
        // the clock shows 0:15.
        levelState.startTime += System.currentTimeMillis() - pauseStartTime;
        paused = false;
    }

    //menu końca gry
    public void setupEndDialog() {
        // Follows the same pattern as the pause overlay: inflated, added over the window content
        // and hidden until a move solves the grid.
        endLayout = getLayoutInflater().inflate(R.layout.dialog_end, null);

        getWindow().addContentView(endLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        endLayout.setVisibility(View.GONE);

        nextlevel = findViewById(R.id.Enextlevel);
        nextlevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // hideEndDialog clears paused and endGame before the next level is built, so its
                // grid accepts taps.
                hideEndDialog();
                nextLevel();
            }
        });

        ImageButton Erestart = findViewById(R.id.Erestart);
        Erestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting from the end overlay keeps the same level number.
                hideEndDialog();
                restartLevel();
            }
        });

        ImageButton Eexit = findViewById(R.id.Eexit);
        Eexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToModes();
            }
        });
    }

    /**
     * Opens the end overlay, stamps the finish on levelState, compares the run with stored records
     * and fills in best time, best moves and star marks. It then asks AdManager to show an
     * interstitial.
     */
    public void showEndLayout() {

        // Level 16 is treated as the last, so the next-level button is hidden there and shown for
        // every other level.
        if (this.levelState.level == 16)
            nextlevel.setVisibility(View.GONE);
        else
            nextlevel.setVisibility(View.VISIBLE);

        endLayout.setVisibility(View.VISIBLE);
        endLayout.startAnimation(openAnimation);
        // Setting both flags stops taps and the clock label, makes onPause leave the overlay alone
        // and sends back presses to the double-press exit.
        paused = true;
        endGame = true;

        //zapis wyniku
        levelState.finish();
        // A new LevelStore is opened for this result and closed after the star lookup; every read
        // and write for the run happens between the two calls.
        LevelStore db = new LevelStore(this);
        db.open();

        TextView stat1, stat3;

        // When a stored result exists, each label either says new best or shows the stored value,
        // as checkBestTime and checkBestMoves decide. Otherwise saveResult stores this run and
        // both labels report it as a new best.
        if (db.hasResult(levelState)) {
            if (db.checkBestTime(levelState)) {
                stat1 = findViewById(R.id.besttime);
                stat1.setText(getResources().getString(R.string.newbesttime) + ": " + minuty.format(levelState.time));
            } else {
                stat1 = findViewById(R.id.besttime);
                stat1.setText(getResources().getString(R.string.besttime) + ": " + minuty.format(db.getBestTime(levelState)));
            }
            if (db.checkBestMoves(levelState)) {
                stat1 = findViewById(R.id.bestmoves);
                stat1.setText(getResources().getString(R.string.newbestmoves) + ": " + levelState.moves);
            } else {
                stat1 = findViewById(R.id.bestmoves);
                stat1.setText(getResources().getString(R.string.bestmoves) + ": " + db.getBestMoves(levelState));
            }
        } else {
            db.saveResult(levelState);

            stat1 = findViewById(R.id.besttime);
            stat1.setText(getResources().getString(R.string.newbesttime) + ": " + minuty.format(levelState.time));
            stat1 = findViewById(R.id.bestmoves);
            stat1.setText(getResources().getString(R.string.newbestmoves) + ": " + levelState.moves);
        }

        int[] stars = db.getStars(levelState); //Zawiera własny rekord gwiazdy

        stat1 = findViewById(R.id.star1);
        stat3 = findViewById(R.id.star3);
        // Thresholds come from tables indexed by mode - 1, so mode 1 reads the first entry. The
        // time threshold is formatted m:ss like the clock.
        stat1.setText(minuty.format(LevelData.starTimes[levelState.mode - 1]));
        stat3.setText(String.valueOf(LevelData.starMoves[levelState.mode - 1]));

        // Only stars[0] and stars[2] are drawn here. A value of 1 lights the star, and any other
        // value shows it unlit.
        if (stars[0] == 1)
            stat1.setBackgroundResource(R.drawable.staron);
        else stat1.setBackgroundResource(R.drawable.staroff);

        if (stars[2] == 1)
            stat3.setBackgroundResource(R.drawable.staron);
        else stat3.setBackgroundResource(R.drawable.staroff);

        db.close();

        // The interstitial is requested last, after the overlay and its labels are filled in.
        adManager.showInterstitial();

    }

    /**
     * Plays the exit animation, hides the end overlay and clears both flags so that the next grid
     * accepts taps.
     */
    private void hideEndDialog() {
        endLayout.startAnimation(exitAnimation);
        endLayout.setVisibility(View.GONE);
        paused = false;
        endGame = false;
    }

    /**
     * Rebuilds at the current levelState.level. nextLevel raises that level first, while the
     * restart buttons leave it as it is.
     */
    private void restartLevel() {
        this.startLevel();
    }


    //wczytaj następny poziom:
    private void nextLevel() {
        // Reached only from the end overlay's next button, which showEndLayout hides on level 16.
        this.levelState.level++;
        this.restartLevel();
    }

    /**
     * Opens the mode list for the current pack, passing it as the pack extra, and finishes this
     * screen so it does not stay on the back stack.
     */
    private void exitToModes() {
        Intent intent = new Intent(GameActivity.this, ModesActivity.class);
        intent.putExtra("pack", this.levelState.pack);
        startActivity(intent);

        // Called right after startActivity so that these two animations replace the default
        // transition for this switch.
        overridePendingTransition(R.anim.exitanim2, R.anim.exitanim);

        this.finish();
    }

/*---------------------KONIEC MENU DIALOGI-----------------------*/

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tick chain reschedules itself, so it would outlive the screen without this.
        timeHandler.removeMessages(0);
    }

    // Przejście aktywności w tło włącza pauzę
    @Override
    public void onPause() {
        super.onPause();

        // Skipped while an overlay is up, so coming back from the background never replaces the
        // end overlay or resets the pause start of a pause that is already open.
        if (!paused && !endGame)
            showPauseDialog();
    }

    // Metoda wywoływana przy naciśnięciu guzika cofania
    @Override
    public void onBackPressed() {
        // During play, a back press only pauses. With an overlay up, a press shows the hint and
        // stamps its time, and a second press within 3000 ms exits. For example, presses at 0 s
        // and 2.5 s exit, while presses at 0 s and 4 s only show the hint twice.
        if (!endGame && !paused)
            showPauseDialog();
        else if (System.currentTimeMillis() - lastBackPressTime < 3000)
            exitToModes();
        else {
            this.lastBackPressTime = System.currentTimeMillis();
            Toast toast = Toast.makeText(this, getResources()
                    .getString(R.string.pressback), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Clears both three-channel arrays of every non-source tile. Source tiles keep theirs, so
     * afterwards only sources hold light, and every bit that propagation switches on traces back
     * to one of them.
     */
    public void resetCells() {
        //Reset grid
        for (int i = 0; i < this.rows; i++) {
            for (int j = 0; j < this.rows; j++) {
                if (!cell[i][j].source) {
                    cell[i][j].light[0] = 0;
                    cell[i][j].light[1] = 0;
                    cell[i][j].light[2] = 0;
                    cell[i][j].light2[0] = 0;
                    cell[i][j].light2[1] = 0;
                    cell[i][j].light2[2] = 0;
                }
            }
        }
    }

    //Funkcja obracająca pojedynczą komórkę, uwzględniająca animacje
    public void rotateCell(Tile cell) {
        //Rotacja
        // The animation starts from the stored value, not from the view's current angle. After 270
        // + 90 is stored as 0, the next turn animates 0 to 90, which looks the same as 360 to 450
        // because whole turns are invisible.
        ObjectAnimator objectAnimator =
                ObjectAnimator.ofFloat(cell, "rotation", new float[]{cell.rotation, cell.rotation + rotateValue});
        // A turn animates over 250 ms. A second tap during it starts a new animation from the
        // already updated stored angle, so rapid taps still end on the right angle.
        objectAnimator.setDuration(250);
        objectAnimator.start();

        // Stored angles stay in 0, 90, 180 and 270. A step of 90 either way can only leave that
        // range as 360 or -90, so 270 + 90 becomes 0 and 0 - 90 becomes 270.
        cell.rotation += rotateValue;
        //Normalizacja kąta
        if (cell.rotation == 360)
            cell.rotation = 0;
        else if (cell.rotation < 0)
            cell.rotation = 270;

        // Each tap counts as one move in either direction, and the label follows at once.
        levelState.moves++;
        movesTV.setText(String.valueOf(levelState.moves));
    }

    //Wylosowanie pierwotnego ustawienia komórki
    public void randomizeRotation(Tile cell) {
        //Rotacja
        int rot = random.nextInt(4);
        // nextInt(4) gives 0 to 3, mapped with equal chance to 0, 90, 180 and 270 degrees.
        cell.rotation = rot == 1 ? 90 : rot == 2 ? 180 : rot == 3 ? 270 : 0;

        ObjectAnimator objectAnimator =
                ObjectAnimator.ofFloat(cell, "rotation", new float[]{cell.rotation, cell.rotation + rotateValue});
        // Zero duration leaves the view at the end value, the random angle plus rotateValue. With
        // rot 3 and rotateValue 90, the view sits at 360 while the stored angle becomes 360 and
        // then 0, which looks the same.
        objectAnimator.setDuration(0);
        objectAnimator.start(); //Natychmiastowy obrót komórki

        // Apply an offset necessary to offset the rotation initiated by the starting animation.
        cell.rotation += rotateValue;

        //Normalizacja kąta
        if (cell.rotation == 360)
            cell.rotation = 0;
        else if (cell.rotation < 0)
            cell.rotation = 270;
    }

    //Zmiana kierunku obrotu
    public void changeRotateDirection(View view) {
        // Flips the direction used by later taps and spins the tapped button one full turn,
        // backwards for -90 and forwards for 90. Tiles already on the grid keep their angles.
        float[] values; //wartości animacji guzika
        if (rotateValue == 90) {
            rotateValue = -90;
            ((ImageButton) view).setImageResource(R.drawable.ic_ccw);
            values = new float[]{360, 0};
        } else {
            rotateValue = 90;
            ((ImageButton) view).setImageResource(R.drawable.ic_cw);
            values = new float[]{0, 360};
        }

        //animacja guzika
        ObjectAnimator objectAnimator =
                ObjectAnimator.ofFloat(view, "rotation", values);
        // The button spin lasts 500 ms, twice as long as a tile turn.
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    /**
     * Counts tiles flagged as bulbs. It must run after buildGrid and the level load because it
     * reads the current tile array.
     */
    public void countBulbs() {
        bulb_sum = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < rows; j++) {
                // A tile counts once, however many channels its target has.
                if (cell[i][j].bulb) {
                    bulb_sum++;
                }
            }
        }
    }

    //Funkcja obliczająca przepływ światła, powtarzana dopóki coś się zmienia
    public void propagateLight() {
        // Spreads light from the source tiles to a fixed point. Each pass scans every tile and
        // lets it pull colour bits from its four neighbours. Bits only go from 0 to 1, so the loop
        // ends once a whole pass sets none, after at most 6 × rows² + 1 passes.
        solving = true;
        // The opening checks depend only on angles and types, which do not change inside the loop,
        // so the final light does not depend on scan order. Row-major order lets light move
        // several tiles east or south in one pass, but only one tile west or north.
        while (solving) {
            solving = false;
            for (int k = 0; k < rows; k++) {
                for (int h = 0; h < rows; h++) {

                    // West side: the tile must open west, not be a source and not sit in column 0.
                    // If the west neighbour's main path opens east, its light is copied into this
                    // tile's light; failing that, if its second path opens east, its light2 is
                    // copied instead.
                    if ((h - 1 >= 0) && (cell[k][h].getWest() == 1) && (!cell[k][h].source)) {
                        if (cell[k][h - 1].getEast() == 1) {
                            if ((cell[k][h - 1].light[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k][h - 1].light[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k][h - 1].light[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        } else if (cell[k][h - 1].getEast2() == 1) {
                            if ((cell[k][h - 1].light2[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k][h - 1].light2[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k][h - 1].light2[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        }
                    }
                    // East side, the mirror of the west check: the tile must open east and not be
                    // in the last column. The east neighbour gives its light through a main west
                    // opening, or its light2 through a second west opening.
                    if ((h + 1 < rows) && (cell[k][h].getEast() == 1) && (!cell[k][h].source)) {
                        if (cell[k][h + 1].getWest() == 1) {
                            if ((cell[k][h + 1].light[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k][h + 1].light[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k][h + 1].light[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        } else if (cell[k][h + 1].getWest2() == 1) {
                            if ((cell[k][h + 1].light2[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k][h + 1].light2[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k][h + 1].light2[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        }
                    }
                    //Góra dół

                    if ((k - 1 >= 0) && (cell[k][h].getNorth() == 1) && (!cell[k][h].source)) {
                        // North side: this tile opens north and is not in row 0. The tile above
                        // gives its light through a main south opening, or its light2 through a
                        // second south opening.
                        if (cell[k - 1][h].getSouth() == 1) {
                            if ((cell[k - 1][h].light[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k - 1][h].light[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k - 1][h].light[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        } else if (cell[k - 1][h].getSouth2() == 1) {
                            if ((cell[k - 1][h].light2[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k - 1][h].light2[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k - 1][h].light2[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        }
                    }

                    // South side, the mirror of north: this tile is not in the last row. The tile
                    // below gives its light through its north opening, or its light2 through its
                    // second north opening.
                    if ((k + 1 < rows) && (cell[k][h].getSouth() == 1) && (!cell[k][h].source)) {
                        if (cell[k + 1][h].getNorth() == 1) {
                            if ((cell[k + 1][h].light[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k + 1][h].light[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k + 1][h].light[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        } else if (cell[k + 1][h].getNorth2() == 1) {
                            if ((cell[k + 1][h].light2[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k + 1][h].light2[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k + 1][h].light2[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        }
                    }
                    //Podwójny Pomiar
                    if ((cell[k][h].type == 6) || (cell[k][h].type == 7)) {

                        // Reached only for types 6 and 7, whose second path fills light2. For each
                        // side where this tile's second path opens, a neighbour gives its light
                        // through a matching main opening, or its light2 through a matching second
                        // opening.
                        if (h - 1 >= 0) {
                            if (cell[k][h].getWest2() == 1) {
                                if (cell[k][h - 1].getEast() == 1) {

                                    if ((cell[k][h - 1].light[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                        cell[k][h].light2[0] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k][h - 1].light[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                        cell[k][h].light2[1] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k][h - 1].light[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                        cell[k][h].light2[2] = 1;
                                        solving = true;
                                    }
                                } else if (cell[k][h - 1].getEast2() == 1) {
                                    if ((cell[k][h - 1].light2[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                        cell[k][h].light2[0] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k][h - 1].light2[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                        cell[k][h].light2[1] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k][h - 1].light2[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                        cell[k][h].light2[2] = 1;
                                        solving = true;
                                    }
                                }
                            }
                        }
                        if (h + 1 < rows) {
                            if (cell[k][h].getEast2() == 1) {
                                if (cell[k][h + 1].getWest() == 1) {
                                    if ((cell[k][h + 1].light[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                        cell[k][h].light2[0] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k][h + 1].light[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                        cell[k][h].light2[1] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k][h + 1].light[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                        cell[k][h].light2[2] = 1;
                                        solving = true;
                                    }
                                } else if (cell[k][h + 1].getWest2() == 1) {
                                    if ((cell[k][h + 1].light2[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                        cell[k][h].light2[0] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k][h + 1].light2[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                        cell[k][h].light2[1] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k][h + 1].light2[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                        cell[k][h].light2[2] = 1;
                                        solving = true;
                                    }
                                }
                            }
                        }

                        if (k - 1 >= 0) {
                            if (cell[k][h].getNorth2() == 1) {
                                if (cell[k - 1][h].getSouth() == 1) {
                                    if ((cell[k - 1][h].light[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                        cell[k][h].light2[0] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k - 1][h].light[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                        cell[k][h].light2[1] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k - 1][h].light[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                        cell[k][h].light2[2] = 1;
                                        solving = true;
                                    }
                                } else if (cell[k - 1][h].getSouth2() == 1) {
                                    if ((cell[k - 1][h].light2[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                        cell[k][h].light2[0] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k - 1][h].light2[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                        cell[k][h].light2[1] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k - 1][h].light2[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                        cell[k][h].light2[2] = 1;
                                        solving = true;
                                    }
                                }
                            }
                        }
                        if (k + 1 < rows) {
                            if (cell[k][h].getSouth2() == 1) {
                                if (cell[k + 1][h].getNorth() == 1) {
                                    if ((cell[k + 1][h].light[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                        cell[k][h].light2[0] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k + 1][h].light[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                        cell[k][h].light2[1] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k + 1][h].light[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                        cell[k][h].light2[2] = 1;
                                        solving = true;
                                    }
                                } else if (cell[k + 1][h].getNorth2() == 1) {
                                    if ((cell[k + 1][h].light2[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                        cell[k][h].light2[0] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k + 1][h].light2[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                        cell[k][h].light2[1] = 1;
                                        solving = true;
                                    }
                                    if ((cell[k + 1][h].light2[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                        cell[k][h].light2[2] = 1;
                                        solving = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //Przepływ światła w wariancie, w którym krawędzie planszy łączą się z przeciwległymi
    public void propagateLightAlt() {
        // Uses the same fixed-point rules as propagateLight, but every side has a neighbour
        // because each edge joins the opposite edge, so there are no bounds checks.
        solving = true;
        while (solving) {
            solving = false;
            for (int k = 0; k < rows; k++) {
                for (int h = 0; h < rows; h++) {

                    if ((cell[k][h].getWest() == 1) && (!cell[k][h].source)) {
                        // clevel - 1 is the west column; h = 0 gives clevel = rows, which wraps to
                        // the last column. With rows = 5, h = 0 reads column 4 and h = 3 reads
                        // column 2.
                        int clevel = (h == 0) ? rows : h;
                        if (cell[k][clevel - 1].getEast() == 1) {
                            if ((cell[k][(clevel - 1)].light[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k][(clevel - 1)].light[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k][(clevel - 1)].light[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        } else if (cell[k][clevel - 1].getEast2() == 1) {
                            if ((cell[k][(clevel - 1)].light2[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k][(clevel - 1)].light2[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k][(clevel - 1)].light2[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        }
                    }
                    if ((cell[k][h].getEast() == 1) && (!cell[k][h].source)) {
                        // clevel + 1 is the east column; the last column sets clevel to -1, which
                        // wraps to column 0. With rows = 5, h = 4 reads column 0 and h = 2 reads
                        // column 3.
                        int clevel = (h + 1 == rows) ? -1 : h;
                        if (cell[k][(clevel + 1)].getWest() == 1) {
                            if ((cell[k][(clevel + 1)].light[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k][(clevel + 1)].light[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k][(clevel + 1)].light[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        } else if (cell[k][(clevel + 1)].getWest2() == 1) {
                            if ((cell[k][(clevel + 1)].light2[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[k][(clevel + 1)].light2[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[k][(clevel + 1)].light2[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        }
                    }
                    //Góra dół

                    if ((cell[k][h].getNorth() == 1) && (!cell[k][h].source)) {
                        // The same wrap applies to rows: row 0 treats the last row as the tile
                        // above it, and other rows read row k - 1.
                        int clevel = (k == 0) ? rows : k;
                        if (cell[clevel - 1][h].getSouth() == 1) {
                            if ((cell[clevel - 1][h].light[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[clevel - 1][h].light[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[clevel - 1][h].light[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        } else if (cell[clevel - 1][h].getSouth2() == 1) {
                            if ((cell[clevel - 1][h].light2[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[clevel - 1][h].light2[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[clevel - 1][h].light2[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        }
                    }

                    if ((cell[k][h].getSouth() == 1) && (!cell[k][h].source)) {
                        // The last row treats row 0 as the tile below it; other rows read row k +
                        // 1.
                        int clevel = (k + 1 == rows) ? -1 : k;
                        if (cell[clevel + 1][h].getNorth() == 1) {
                            if ((cell[clevel + 1][h].light[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[clevel + 1][h].light[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[clevel + 1][h].light[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        } else if (cell[clevel + 1][h].getNorth2() == 1) {
                            if ((cell[clevel + 1][h].light2[0] == 1) && (cell[k][h].light[0] == 0)) {
                                cell[k][h].light[0] = 1;
                                solving = true;
                            }
                            if ((cell[clevel + 1][h].light2[1] == 1) && (cell[k][h].light[1] == 0)) {
                                cell[k][h].light[1] = 1;
                                solving = true;
                            }
                            if ((cell[clevel + 1][h].light2[2] == 1) && (cell[k][h].light[2] == 0)) {
                                cell[k][h].light[2] = 1;
                                solving = true;
                            }
                        }
                    }
                    //Podwójny Pomiar
                    if ((cell[k][h].type == 6) || (cell[k][h].type == 7)) {

                        if (cell[k][h].getWest2() == 1) {
                            // The second path uses the same wrap arithmetic on all four sides as
                            // the main path above.
                            int clevel = (h == 0) ? rows : h;
                            if (cell[k][(clevel - 1)].getEast() == 1) {

                                if ((cell[k][(clevel - 1)].light[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                    cell[k][h].light2[0] = 1;
                                    solving = true;
                                }
                                if ((cell[k][(clevel - 1)].light[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                    cell[k][h].light2[1] = 1;
                                    solving = true;
                                }
                                if ((cell[k][(clevel - 1)].light[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                    cell[k][h].light2[2] = 1;
                                    solving = true;
                                }
                            } else if (cell[k][(clevel - 1)].getEast2() == 1) {
                                if ((cell[k][(clevel - 1)].light2[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                    cell[k][h].light2[0] = 1;
                                    solving = true;
                                }
                                if ((cell[k][(clevel - 1)].light2[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                    cell[k][h].light2[1] = 1;
                                    solving = true;
                                }
                                if ((cell[k][(clevel - 1)].light2[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                    cell[k][h].light2[2] = 1;
                                    solving = true;
                                }
                            }
                        }
                        if (cell[k][h].getEast2() == 1) {
                            int clevel = (h + 1 == rows) ? -1 : h;
                            if (cell[k][(clevel + 1)].getWest() == 1) {
                                if ((cell[k][(clevel + 1)].light[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                    cell[k][h].light2[0] = 1;
                                    solving = true;
                                }
                                if ((cell[k][(clevel + 1)].light[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                    cell[k][h].light2[1] = 1;
                                    solving = true;
                                }
                                if ((cell[k][(clevel + 1)].light[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                    cell[k][h].light2[2] = 1;
                                    solving = true;
                                }
                            } else if (cell[k][(clevel + 1)].getWest2() == 1) {
                                if ((cell[k][(clevel + 1)].light2[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                    cell[k][h].light2[0] = 1;
                                    solving = true;
                                }
                                if ((cell[k][(clevel + 1)].light2[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                    cell[k][h].light2[1] = 1;
                                    solving = true;
                                }
                                if ((cell[k][(clevel + 1)].light2[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                    cell[k][h].light2[2] = 1;
                                    solving = true;
                                }
                            }
                        }

                        if (cell[k][h].getNorth2() == 1) {
                            int clevel = (k == 0) ? rows : k;
                            if (cell[clevel - 1][h].getSouth() == 1) {
                                if ((cell[clevel - 1][h].light[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                    cell[k][h].light2[0] = 1;
                                    solving = true;
                                }
                                if ((cell[clevel - 1][h].light[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                    cell[k][h].light2[1] = 1;
                                    solving = true;
                                }
                                if ((cell[clevel - 1][h].light[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                    cell[k][h].light2[2] = 1;
                                    solving = true;
                                }
                            } else if (cell[clevel - 1][h].getSouth2() == 1) {
                                if ((cell[clevel - 1][h].light2[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                    cell[k][h].light2[0] = 1;
                                    solving = true;
                                }
                                if ((cell[clevel - 1][h].light2[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                    cell[k][h].light2[1] = 1;
                                    solving = true;
                                }
                                if ((cell[clevel - 1][h].light2[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                    cell[k][h].light2[2] = 1;
                                    solving = true;
                                }
                            }
                        }
                        if (cell[k][h].getSouth2() == 1) {
                            int clevel = (k + 1 == rows) ? -1 : k;
                            if (cell[clevel + 1][h].getNorth() == 1) {
                                if ((cell[clevel + 1][h].light[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                    cell[k][h].light2[0] = 1;
                                    solving = true;
                                }
                                if ((cell[clevel + 1][h].light[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                    cell[k][h].light2[1] = 1;
                                    solving = true;
                                }
                                if ((cell[clevel + 1][h].light[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                    cell[k][h].light2[2] = 1;
                                    solving = true;
                                }
                            } else if (cell[clevel + 1][h].getNorth2() == 1) {
                                if ((cell[clevel + 1][h].light2[0] == 1) && (cell[k][h].light2[0] == 0)) {
                                    cell[k][h].light2[0] = 1;
                                    solving = true;
                                }
                                if ((cell[clevel + 1][h].light2[1] == 1) && (cell[k][h].light2[1] == 0)) {
                                    cell[k][h].light2[1] = 1;
                                    solving = true;
                                }
                                if ((cell[clevel + 1][h].light2[2] == 1) && (cell[k][h].light2[2] == 0)) {
                                    cell[k][h].light2[2] = 1;
                                    solving = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //Aktualizuje drawable danej komórki
    public void updateCellDrawable(Tile cell1) {
        // Chooses the drawables of one tile from its type and current light; isSolved calls it for
        // every tile after each propagation. A type with no branch here, or a light state that no
        // branch matches, leaves the drawables as they were.
        int[] light = cell1.light;
        int[] light2 = cell1.light2;
        int[] target = cell1.target;
        // Types 1 to 4 each pick one of eight backgrounds, one for each on/off combination of the
        // three channels, in channel order 0, 1, 2.
        if (cell1.type == 1) {
            if (light[0] == 0 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.prosty000);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.prosty100);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.prosty010);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.prosty110);
            } else if (light[0] == 0 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.prosty001);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.prosty101);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.prosty011);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.prosty111);
            }
        } else if (cell1.type == 2) {
            if (light[0] == 0 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.rog000);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.rog100);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.rog010);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.rog110);
            } else if (light[0] == 0 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.rog001);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.rog101);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.rog011);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.rog111);
            }
        } else if (cell1.type == 3) {
            if (light[0] == 0 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.trzy000);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.trzy100);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.trzy010);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.trzy110);
            } else if (light[0] == 0 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.trzy001);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.trzy101);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.trzy011);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.trzy111);
            }
        } else if (cell1.type == 4) {
            if (light[0] == 0 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.krzyz000);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.krzyz100);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.krzyz010);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.krzyz110);
            } else if (light[0] == 0 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.krzyz001);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.krzyz101);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.krzyz011);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.krzyz111);
            }
        } else if (cell1.type == 6) {
            if (light[0] == 0 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.prosty000);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.prosty100);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.prosty010);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.prosty110);
            } else if (light[0] == 0 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.prosty001);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.prosty101);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.prosty011);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.prosty111);
            }

            // Type 6 uses two layers: the background follows light and the image resource follows
            // light2, so each path shows its own colours.
            if (light2[0] == 0 && light2[1] == 0 && light2[2] == 0) {
                cell1.setImageResource(R.drawable.krzyzb000);
            } else if (light2[0] == 1 && light2[1] == 0 && light2[2] == 0) {
                cell1.setImageResource(R.drawable.krzyzb100);
            } else if (light2[0] == 0 && light2[1] == 1 && light2[2] == 0) {
                cell1.setImageResource(R.drawable.krzyzb010);
            } else if (light2[0] == 1 && light2[1] == 1 && light2[2] == 0) {
                cell1.setImageResource(R.drawable.krzyzb110);
            } else if (light2[0] == 0 && light2[1] == 0 && light2[2] == 1) {
                cell1.setImageResource(R.drawable.krzyzb001);
            } else if (light2[0] == 1 && light2[1] == 0 && light2[2] == 1) {
                cell1.setImageResource(R.drawable.krzyzb101);
            } else if (light2[0] == 0 && light2[1] == 1 && light2[2] == 1) {
                cell1.setImageResource(R.drawable.krzyzb011);
            } else if (light2[0] == 1 && light2[1] == 1 && light2[2] == 1) {
                cell1.setImageResource(R.drawable.krzyzb111);
            }
        } else if (cell1.type == 7) {
            if (light[0] == 0 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.rogb000);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.rogb100);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.rogb010);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 0) {
                cell1.setBackgroundResource(R.drawable.rogb110);
            } else if (light[0] == 0 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.rogb001);
            } else if (light[0] == 1 && light[1] == 0 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.rogb101);
            } else if (light[0] == 0 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.rogb011);
            } else if (light[0] == 1 && light[1] == 1 && light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.rogb111);
            }

            // For type 7, the second path's colours reuse the type 2 drawables on the image layer.
            if (light2[0] == 0 && light2[1] == 0 && light2[2] == 0) {
                cell1.setImageResource(R.drawable.rog000);
            } else if (light2[0] == 1 && light2[1] == 0 && light2[2] == 0) {
                cell1.setImageResource(R.drawable.rog100);
            } else if (light2[0] == 0 && light2[1] == 1 && light2[2] == 0) {
                cell1.setImageResource(R.drawable.rog010);
            } else if (light2[0] == 1 && light2[1] == 1 && light2[2] == 0) {
                cell1.setImageResource(R.drawable.rog110);
            } else if (light2[0] == 0 && light2[1] == 0 && light2[2] == 1) {
                cell1.setImageResource(R.drawable.rog001);
            } else if (light2[0] == 1 && light2[1] == 0 && light2[2] == 1) {
                cell1.setImageResource(R.drawable.rog101);
            } else if (light2[0] == 0 && light2[1] == 1 && light2[2] == 1) {
                cell1.setImageResource(R.drawable.rog011);
            } else if (light2[0] == 1 && light2[1] == 1 && light2[2] == 1) {
                cell1.setImageResource(R.drawable.rog111);
            }
        } //KONIEC 7 części
        //TERAZ CZĘŚĆ DO ZIEMI:
        else if (cell1.type == 0) {
            // Type 0 tiles are drawn by their target. The on drawable appears only when light
            // equals target exactly, so target 1,0,1 with light 1,1,1 shows off. A target of all
            // zeros matches no branch and leaves the background unchanged.
            if (target[0] == 0 && target[1] == 0 && target[2] == 1) {
                if (light[0] == 0 && light[1] == 0 && light[2] == 1) {
                    cell1.setBackgroundResource(R.drawable.zon001);
                } else cell1.setBackgroundResource(R.drawable.zoff001);
            } else if (target[0] == 0 && target[1] == 1 && target[2] == 0) {
                if (light[0] == 0 && light[1] == 1 && light[2] == 0) {
                    cell1.setBackgroundResource(R.drawable.zon010);
                } else cell1.setBackgroundResource(R.drawable.zoff010);
            } else if (target[0] == 1 && target[1] == 0 && target[2] == 0) {
                if (light[0] == 1 && light[1] == 0 && light[2] == 0) {
                    cell1.setBackgroundResource(R.drawable.zon100);
                } else cell1.setBackgroundResource(R.drawable.zoff100);
            } else if (target[0] == 0 && target[1] == 1 && target[2] == 1) {
                if (light[0] == 0 && light[1] == 1 && light[2] == 1) {
                    cell1.setBackgroundResource(R.drawable.zon011);
                } else cell1.setBackgroundResource(R.drawable.zoff011);
            } else if (target[0] == 1 && target[1] == 0 && target[2] == 1) {
                if (light[0] == 1 && light[1] == 0 && light[2] == 1) {
                    cell1.setBackgroundResource(R.drawable.zon101);
                } else cell1.setBackgroundResource(R.drawable.zoff101);
            } else if (target[0] == 1 && target[1] == 1 && target[2] == 0) {
                if (light[0] == 1 && light[1] == 1 && light[2] == 0) {
                    cell1.setBackgroundResource(R.drawable.zon110);
                } else cell1.setBackgroundResource(R.drawable.zoff110);
            } else if (target[0] == 1 && target[1] == 1 && target[2] == 1) {
                if (light[0] == 1 && light[1] == 1 && light[2] == 1) {
                    cell1.setBackgroundResource(R.drawable.zon111);
                } else cell1.setBackgroundResource(R.drawable.zoff111);
            }
        } else if (cell1.type == 50) {
            // Types 50 to 54 take the first lit channel in the order 0, 1, 2, so light 0,1,1 picks
            // the channel 1 drawable. With no channel lit, the background is left as it is.
            if (light[0] == 1) {
                cell1.setBackgroundResource(R.drawable.zr0r);
            } else if (light[1] == 1) {
                cell1.setBackgroundResource(R.drawable.zr0g);
            } else if (light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.zr0b);
            }
        } else if (cell1.type == 51) {
            if (light[0] == 1) {
                cell1.setBackgroundResource(R.drawable.zr1r);
            } else if (light[1] == 1) {
                cell1.setBackgroundResource(R.drawable.zr1g);
            } else if (light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.zr1b);
            }
        } else if (cell1.type == 52) {
            if (light[0] == 1) {
                cell1.setBackgroundResource(R.drawable.zr2r);
            } else if (light[1] == 1) {
                cell1.setBackgroundResource(R.drawable.zr2g);
            } else if (light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.zr2b);
            }
        } else if (cell1.type == 53) {
            if (light[0] == 1) {
                cell1.setBackgroundResource(R.drawable.zr3r);
            } else if (light[1] == 1) {
                cell1.setBackgroundResource(R.drawable.zr3g);
            } else if (light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.zr3b);
            }
        } else if (cell1.type == 54) {
            if (light[0] == 1) {
                cell1.setBackgroundResource(R.drawable.zr4r);
            } else if (light[1] == 1) {
                cell1.setBackgroundResource(R.drawable.zr4g);
            } else if (light[2] == 1) {
                cell1.setBackgroundResource(R.drawable.zr4b);
            }
        } //KONIEC ZIEMI
    }

    //Metoda wywoływana co sekundę
    private void updateTimer() {
        // Elapsed time is now minus startTime. resumeGame moves startTime past each pause, so the
        // label skips paused spans.
        long currentTime = System.currentTimeMillis();

        // While paused, the label keeps its last value; it catches up on the first tick after
        // resuming.
        if (!paused) {
            timeTV.setText(minuty.format(currentTime - levelState.startTime));
        }
        //Odświeżanie co sekundę
        timeHandler.scheduleTick(1000);
    }

    //Odświeża rysunki komórek i licznik żarówek; zwraca true, gdy wszystkie żarówki świecą właściwym kolorem
    public boolean isSolved() {

        // Starts from the total and subtracts one per wrong bulb, so the label reads right/total;
        // with 4 bulbs and one wrong, it shows 3/4.
        int current_light = bulb_sum;
        boolean solved = true;
        for (int i = 0; i < rows; i++) {
            for (int p = 0; p < rows; p++) {

                updateCellDrawable(cell[i][p]);

                // A bulb counts as right only when all three channels equal its target, so extra
                // colours fail it just as missing ones do. Non-bulb tiles are redrawn but never
                // counted.
                if (cell[i][p].bulb && ((cell[i][p].light[0] != cell[i][p].target[0]) ||
                        (cell[i][p].light[1] != cell[i][p].target[1]) ||
                        (cell[i][p].light[2] != cell[i][p].target[2]))) {
                    current_light--;
                    solved = false;
                }
            }
        }

        // Written after the full scan, so the count covers every tile of the current grid.
        printbulbs.setText(getResources().getString(R.string.bulbs) + ": " + current_light + "/" + bulb_sum); //Pokazuje nam ilość żarówek

        return solved;
    }
}
