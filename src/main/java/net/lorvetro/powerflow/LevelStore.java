/*
 * Keeps one row per solved level in a SQLite table keyed by pack, mode and level, holding its best
 * time and best moves. open must run before any other call, because every query and write goes
 * through the database it opens. saveResult inserts the first row for a level. The best-value
 * readers, the check methods and getStars all read that row without testing that it exists, so
 * they need hasResult to be true first. The check methods compare the new value with the stored
 * best and overwrite only their own column when it is lower.
 */
package net.lorvetro.powerflow;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The player's records: the best time in milliseconds and the best moves of every level solved,
 * keyed by pack, mode and level.
 */
public class LevelStore extends SQLiteOpenHelper {

    /**
     * One placeholder per key column, filled in this same order by args.
     */
    private static final String WHERE = "pack = ? AND mode = ? AND level = ?";

    private SQLiteDatabase db;

    public LevelStore(Context context) {
        // Creates the database file records.db at version 1; onCreate runs only when the file does
        // not yet exist.
        super(context, "records.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE results (pack INTEGER, mode INTEGER, level INTEGER, "
                + "time INTEGER, moves INTEGER, PRIMARY KEY (pack, mode, level))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public boolean hasResult(LevelState state) {
        Cursor cursor = query(state);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    public void saveResult(LevelState state) {
        ContentValues values = new ContentValues();
        values.put("pack", state.pack);
        values.put("mode", state.mode);
        values.put("level", state.level);
        values.put("time", state.time);
        values.put("moves", state.moves);
        // A second insert for the same key breaks the primary key; SQLiteDatabase.insert then
        // returns -1 rather than throwing, and the old row stays as it was.
        db.insert("results", null, values);
    }

    public boolean checkBestTime(LevelState state) {
        return storeIfBetter(state, "time", state.time, getBestTime(state));
    }

    public boolean checkBestMoves(LevelState state) {
        return storeIfBetter(state, "moves", state.moves, getBestMoves(state));
    }

    public long getBestTime(LevelState state) {
        return best(state, 0);
    }

    public int getBestMoves(LevelState state) {
        // Moves are stored as INTEGER and read as a long, then narrowed back to int.
        return (int) best(state, 1);
    }

    /**
     * [0] the best time is within the level's time, [1] the level is solved, [2] the best moves
     * are within its moves: 1 when earned, else 0.
     */
    public int[] getStars(LevelState state) {
        int[] stars = new int[3];
        // mode is 1-based, so mode 1 reads entry 0 of each limit array; a best exactly equal to
        // the limit still earns the star.
        stars[0] = getBestTime(state) <= LevelData.starTimes[state.mode - 1] ? 1 : 0;
        // Having a row at all means the level was solved, so the middle star is always 1.
        stars[1] = 1;
        stars[2] = getBestMoves(state) <= LevelData.starMoves[state.mode - 1] ? 1 : 0;
        return stars;
    }

    private Cursor query(LevelState state) {
        return db.rawQuery("SELECT time, moves FROM results WHERE " + WHERE, args(state));
    }

    // Stores value in column and returns true when it beats the stored best, else false.
    private boolean storeIfBetter(LevelState state, String column, long value, long best) {
        // Equal counts as not better: with 20 moves stored, 20 returns false and leaves the row
        // alone, while 19 writes 19 and returns true.
        if (value >= best)
            return false;
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.update("results", values, WHERE, args(state));
        return true;
    }

    // Column 0 of the level's row is its best time, column 1 its best moves.
    private long best(LevelState state, int column) {
        Cursor cursor = query(state);
        // The key is the primary key, so at most one row matches; with none, moveToFirst is false
        // and getLong throws.
        cursor.moveToFirst();
        long value = cursor.getLong(column);
        cursor.close();
        return value;
    }

    /**
     * The order matches the placeholders of WHERE: pack, mode, level.
     */
    private String[] args(LevelState state) {
        return new String[]{String.valueOf(state.pack), String.valueOf(state.mode), String.valueOf(state.level)};
    }
}
