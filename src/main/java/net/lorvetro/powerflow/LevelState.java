/*
 * Holds one attempt at a level: reset zeroes the move count and stamps the start, and finish
 * freezes the elapsed milliseconds into time.
 */
package net.lorvetro.powerflow;

/**
 * One play of a level: which level it is, the moves made and the clock.
 */
public class LevelState {

    public int pack, mode, level, moves;
    /**
     * startTime is an epoch millisecond stamp, and time stays 0 until finish runs; moves is public
     * and is only zeroed here.
     */
    public long startTime, time;

    public LevelState(int pack, int mode, int level) {
        this.pack = pack;
        this.mode = mode;
        this.level = level;
    }

    // Starts the level afresh: no moves, the clock runs from now.
    public void reset() {
        moves = 0;
        startTime = System.currentTimeMillis();
    }

    // Stops the clock: time is what has run since startTime.
    public void finish() {
        time = System.currentTimeMillis() - startTime;
    }
}
