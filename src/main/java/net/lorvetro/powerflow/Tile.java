/*
 * Describes a board cell as a type plus a rotation and answers, side by side, whether light can
 * pass. mainSides and secondSides give the open sides at rotation 0 as a four-bit mask. open
 * shifts that mask by the current quarter turns, so the eight getters always follow rotation
 * without storing anything else. The colour arrays are plain per-tile state: the setters fill them
 * for bulbs and sources, and they are filled from outside while the board is lit.
 */
package net.lorvetro.powerflow;

import android.content.Context;
import android.widget.ImageView;

/**
 * One square of the board: a pipe piece, a bulb or a source. rotation turns the piece clockwise
 * in steps of 90 degrees, as the view's own rotation does.
 */
public class Tile extends ImageView {

    // Open sides, one bit each: north 1, east 2, south 4, west 8.
    private static final int N = 1, E = 2, S = 4, W = 8;

    /**
     * 0 bulb, 1 straight, 2 corner, 3 tee, 4 cross, 6 bridge, 7 corner bridge, 50 to 54 sources.
     */
    public int type = 1;
    /**
     * Degrees in multiples of 90; open divides by 90, and its modulo stays in range only up to
     * 360.
     */
    public int rotation = 0;
    public boolean bulb = false;
    public boolean source = false;

    // Red, green and blue bits of the main channel, of the second channel (types 6 and 7) and of
    // the colour a bulb needs.
    public final int[] light = new int[3];
    public final int[] light2 = new int[3];
    public final int[] target = new int[3];

    // The tutorial's names for the very same arrays.
    public final int[] power = light;
    /**
     * Aliases, not copies: writing power[0] changes light[0], and the same holds for power2 and
     * light2.
     */
    public final int[] power2 = light2;

    public Tile(Context context) {
        super(context);
    }

    /**
     * A bulb is type 0, whose single open side at rotation 0 is north.
     */
    public void setBulb(int r, int g, int b) {
        type = 0;
        bulb = true;
        target[0] = r;
        target[1] = g;
        target[2] = b;
    }

    /**
     * In mainSides, types 50 to 54 open the same sides as a straight, the bulb's single side, a
     * corner, a tee and a cross; the colour goes into the main channel.
     */
    public void setSource(int type, int r, int g, int b) {
        this.type = type;
        source = true;
        light[0] = r;
        light[1] = g;
        light[2] = b;
    }

    public void setCorner() {
        type = 2;
    }

    public void setTee() {
        type = 3;
    }

    public void setCross() {
        type = 4;
    }

    public void setBridge() {
        type = 6;
    }

    public void setCornerBridge() {
        type = 7;
    }

    /**
     * Returns 1 when north is open at the current rotation, else 0; the other getters differ only
     * in which side they ask for.
     */
    public int getNorth() {
        return open(mainSides(), 0);
    }

    public int getEast() {
        return open(mainSides(), 1);
    }

    public int getSouth() {
        return open(mainSides(), 2);
    }

    public int getWest() {
        return open(mainSides(), 3);
    }

    /**
     * The second-channel getters return 0 on every side for every type except 6 and 7.
     */
    public int getNorth2() {
        return open(secondSides(), 0);
    }

    public int getEast2() {
        return open(secondSides(), 1);
    }

    public int getSouth2() {
        return open(secondSides(), 2);
    }

    public int getWest2() {
        return open(secondSides(), 3);
    }

    // Sides of the main channel open at rotation 0.
    private int mainSides() {
        switch (type) {
            case 0:
            case 51:
                return N;
            case 2:
            case 52:
                return N | E;
            case 3:
            case 53:
                return N | E | S;
            case 4:
            case 54:
                return N | E | S | W;
            case 7:
                // The corner bridge's main channel is the corner opposite its second one: south
                // and west against north and east.
                return S | W;
            // Any type not listed above also falls back to a straight.
            default: // 1, 6 and 50
                return N | S;
        }
    }

    // Sides of the second channel open at rotation 0; only the two bridges have one.
    private int secondSides() {
        if (type == 6)
            return E | W;
        else if (type == 7)
            return N | E;
        // With no second channel, the mask is empty and every second-side getter gives 0.
        return 0;
    }

    // side is 0 north, 1 east, 2 south, 3 west. Each clockwise quarter turn carries a side onto
    // the next one, so a side is open now when the side that many steps before it is open at 0.
    private int open(int sides, int side) {
        int turns = rotation / 90;
        // Example: a corner (N|E, mask 3) at rotation 90 has turns 1. East gives (1 - 1 + 4) % 4 =
        // 0, bit 0 north, open; south gives 1, bit 1 east, open; west gives 2, bit 2 south,
        // closed. So it now opens east and south.
        return (sides >> ((side - turns + 4) % 4)) & 1;
    }
}
