/*
 * Test helper that reads the board out of the view tree and turns every tile to a stored solution
 * with real taps, so the activity's own click handling, move count and solved check all run.
 * solution pulls one digit per cell out of a level's data, solve walks the board row by row, and
 * turnTo taps a tile until its open sides match a reference Tile built at the wanted rotation.
 */
package net.lorvetro.powerflow;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Plays a board through the activity's own taps.
 */
final class Play {

    // The tiles as the activity lays them out: rows in the grid, each tile in its holder.
    static Tile[][] tiles(Activity activity) {
        ViewGroup grid = activity.findViewById(R.id.gameGrid);
        int size = grid.getChildCount();
        Tile[][] tiles = new Tile[size][size];
        for (int i = 0; i < size; i++)
            for (int j = 0; j < size; j++)
                tiles[i][j] = (Tile) ((ViewGroup) ((ViewGroup) grid.getChildAt(i)).getChildAt(j)).getChildAt(0);
        return tiles;
    }

    // The quarter turns of each cell in a level's stored solution.
    static String solution(int pack, int mode, int level) {
        String data = LevelData.levels[pack - 1][mode - 1][level - 1];
        StringBuilder turns = new StringBuilder();
        for (int at = 2; at < data.length(); at += 3)
            turns.append(data.charAt(at));
        return turns.toString();
    }

    /**
     * Taps every tile, row by row, until it lies as the solution has it (digit k: k quarter turns
     * clockwise), or as a turn that opens the same sides; once the board is solved taps stop turning.
     */
    static void solve(Activity activity, String quarterTurns) {
        Tile[][] tiles = tiles(activity);
        for (int i = 0; i < tiles.length; i++)
            for (int j = 0; j < tiles.length; j++)
                turnTo(tiles[i][j], quarterTurns.charAt(i * tiles.length + j) - '0');
    }

    static void turnTo(Tile tile, int quarterTurns) {
        // A detached Tile of the same type serves only to work out the sides the wanted rotation
        // opens; it never joins the board.
        Tile wanted = new Tile(tile.getContext());
        wanted.type = tile.type;
        wanted.rotation = 90 * quarterTurns;
        // At most four taps, which bring any tile full circle, so a tile that has stopped turning
        // cannot hold up the loop.
        for (int taps = 0; taps < 4 && !sameSides(tile, wanted); taps++)
            tile.performClick();
    }

    // The two channels of a bridge carry light alike, so they may stand in for each other.
    private static boolean sameSides(Tile a, Tile b) {
        String a1 = sides(a, false), a2 = sides(a, true), b1 = sides(b, false), b2 = sides(b, true);
        // The channels are compared either way round: a bridge at 90 matches one at 0 with its
        // main and second channels swapped.
        return a1.equals(b1) && a2.equals(b2) || a1.equals(b2) && a2.equals(b1);
    }

    private static String sides(Tile t, boolean second) {
        return second ? "" + t.getNorth2() + t.getEast2() + t.getSouth2() + t.getWest2()
                : "" + t.getNorth() + t.getEast() + t.getSouth() + t.getWest();
    }
}
