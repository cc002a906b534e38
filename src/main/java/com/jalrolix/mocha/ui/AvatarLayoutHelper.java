/*
 * Supplies the geometry drawAvatarGroup needs to cut a square of side d into one to four slices of
 * a disc of radius 0.475d centred at d/2. Each public lookup takes the layout type (1 to 4,
 * anything else treated as 4), the member index and d. getLayoutRectsAlt gives a tile's x and y
 * offset plus its scale; getLayoutSlots gives a clipping rectangle (left, top, right, bottom) and
 * getLayoutRects a clipping circle (centre x, centre y, radius), both in the tile's own pixels.
 * Most helpers work from s = 0.95d and f = 0.6d - s/2; for d = 100 that is s = 95, f/2 = 6.25 and
 * s/2 = 47.5, the numbers used below. Every method is pure and shares only the constant ratios.
 */
package com.jalrolix.mocha.ui;

public class AvatarLayoutHelper {
    public final static String TAG = "g";
    // size ratios relative to the full dimension
    private final static float[] AVATAR_SIZE = {0.95f, 0.60f};


    /**
     * Returns the inset between the square's edge and the disc, the same value for x and y: (d -
     * 0.95d) / 2, so 2.5 for d = 100.
     */
    public static float[] getCenterOffset(float dimension) {
        float centerPoint = (dimension - dimension * AVATAR_SIZE[0]) / 2f;
        return new float[]{centerPoint, centerPoint};
    }

    /**
     * Clipping rectangle for the four-way layout. Every index gets the same square from f/2 to f/2
     * + s/2 on both axes, 6.25 to 53.75 for d = 100, which fits inside the 0.6d tile. The circle
     * from layoutThreeSlots decides which quarter survives.
     */
    private static float[] layoutFourRects(int index, float d) {
        float s = d * AVATAR_SIZE[0];
        float f = d * AVATAR_SIZE[1] - s / 2;
        float posRatios[] = null;
        switch (index) {
            case 0:
                posRatios = new float[4];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = posRatios[2];
                break;
            case 1:
                posRatios = new float[4];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = posRatios[2];
                break;
            case 2:
                posRatios = new float[4];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = posRatios[2];
                break;
            case 3:
                posRatios = new float[4];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = posRatios[2];
                break;
            default:
                posRatios = new float[4];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = posRatios[2];
                break;
        }
        return posRatios;
    }

    /**
     * Clipping circles for the four-way layout, each of radius s/2 and centred on one corner of
     * the layoutFourRects square, so the overlap is a quarter disc. For d = 100, index 0 centres
     * at (53.75, 53.75) and keeps the upper-left quarter, index 1 at (6.25, 53.75) the
     * upper-right, index 2 at (53.75, 6.25) the lower-left and index 3 at (6.25, 6.25) the
     * lower-right.
     */
    private static float[] layoutThreeSlots(int index, float d, float startColumnIndex) {
        float s = d * AVATAR_SIZE[0];
        float f = d * AVATAR_SIZE[1] - s / 2;
        float posRatios[] = null;
        switch (index) {
            case 0:
                posRatios = new float[3];
                posRatios[0] = f / 2 + s / 2;
                posRatios[1] = posRatios[0];
                posRatios[2] = s / 2;
                break;
            case 1:
                posRatios = new float[3];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2 + s / 2;
                posRatios[2] = s / 2;
                break;
            case 2:
                posRatios = new float[3];
                posRatios[0] = f / 2 + s / 2;
                posRatios[1] = f / 2;
                posRatios[2] = s / 2;
                break;
            case 3:
                posRatios = new float[3];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2;
                posRatios[2] = s / 2;
                break;
            default:
                posRatios = new float[3];
                posRatios[0] = s / 2;
                posRatios[1] = s / 2;
                posRatios[2] = s;
                break;
        }
        return posRatios;
    }

    /**
     * Picks the clipping circle for a layout type; types outside 1 to 3 share the four-way
     * circles.
     */
    public static float[] getLayoutRects(int type, int index, float d) {
        float startColumnIndex = 0 * d;
        switch (type) {
            case 1:
                return layoutSingleSlot(index, d, startColumnIndex);
            case 2:
                return layoutTwoRects(index, d, startColumnIndex);
            case 3:
                return layoutSplitSlots(index, d, startColumnIndex);
            case 4:
                return layoutThreeSlots(index, d, startColumnIndex);
            default:
                return layoutThreeSlots(index, d, startColumnIndex);
        }
    }


    /**
     * Clipping rectangles for the three-member layout. Index 0 gets a full-height strip from s/4
     * to 3s/4 (23.75 to 71.25 by 0 to 95 for d = 100) for a half disc. The other indices get the
     * same f/2 to f/2 + s/2 square the four-way layout uses for quarters.
     */
    private static float[] layoutQuadRects(int index, float d) {
        float s = d * AVATAR_SIZE[0];
        float f = d * AVATAR_SIZE[1] - s / 2;
        float posRatios[] = null;
        switch (index) {
            case 0:
                posRatios = new float[4];
                posRatios[0] = s / 4;
                posRatios[1] = 0;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = s;
                break;
            case 1:
                posRatios = new float[4];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = posRatios[2];
                break;
            case 2:
                posRatios = new float[4];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = posRatios[2];
                break;
            default:
                posRatios = new float[4];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = posRatios[2];
                break;
        }
        return posRatios;
    }

    /**
     * Clipping circles for the three-member layout. Index 0 centres at (0.75s, s/2) = (71.25,
     * 47.5) for d = 100, the strip's right edge, so only the left half disc survives. Index 1 at
     * (6.25, 53.75) keeps the upper-right quarter and index 2 at (6.25, 6.25) the lower-right,
     * both with radius s/2. Any other index gets centre (s/2, s/2) and radius s.
     */
    private static float[] layoutSplitSlots(int index, float d, float startColumnIndex) {
        float s = d * AVATAR_SIZE[0];
        float f = d * AVATAR_SIZE[1] - s / 2;
        float posRatios[] = null;
        switch (index) {
            case 0:
                posRatios = new float[3];
                posRatios[0] = s * (3f / 4f);
                posRatios[1] = s / 2;
                posRatios[2] = posRatios[1];
                break;
            case 1:
                posRatios = new float[3];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2 + s / 2;
                posRatios[2] = s / 2;
                break;
            case 2:
                posRatios = new float[3];
                posRatios[0] = f / 2;
                posRatios[1] = f / 2;
                posRatios[2] = s / 2;
                break;
            default:
                posRatios = new float[3];
                posRatios[0] = s / 2;
                posRatios[1] = s / 2;
                posRatios[2] = s;
                break;
        }
        return posRatios;
    }

    /**
     * Picks the clipping rectangle for a layout type; types outside 1 to 3 use the four-way
     * square.
     */
    public static float[] getLayoutSlots(int type, int index, float d) {
        switch (type) {
            case 1:
                return layoutSingleRect(index, d);
            case 2:
                return layoutOneRects(index, d);
            case 3:
                return layoutQuadRects(index, d);
            case 4:
                return layoutFourRects(index, d);
            default:
                return layoutFourRects(index, d);
        }
    }

    /**
     * Clipping rectangle for the two-member layout, the same for every index: the full-height
     * strip from s/4 to 3s/4. It is exactly one radius wide, so the circle decides which half is
     * kept.
     */
    private static float[] layoutOneRects(int index, float d) {
        float s = d * AVATAR_SIZE[0];
        float posRatios[] = null;
        switch (index) {
            case 0:
                posRatios = new float[4];
                posRatios[0] = s / 4;
                posRatios[1] = 0;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = s;
                break;
            case 1:
                posRatios = new float[4];
                posRatios[0] = s / 4;
                posRatios[1] = 0;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = s;
                break;
            default:
                posRatios = new float[4];
                posRatios[0] = s / 4;
                posRatios[1] = 0;
                posRatios[2] = posRatios[0] + s / 2;
                posRatios[3] = s;
                break;
        }
        return posRatios;
    }

    /**
     * Clipping circles for the two-member layout, with radius s/2 and centre height s/2. Index 0
     * centres on the strip's right edge (0.75s, 71.25 for d = 100) and keeps the left half disc.
     * Index 1 and any later index centre on its left edge (s/4, 23.75) and keep the right half.
     */
    private static float[] layoutTwoRects(int index, float d, float startColumnIndex) {
        float s = d * AVATAR_SIZE[0];
        float posRatios[] = null;
        switch (index) {
            case 0:
                posRatios = new float[3];
                posRatios[0] = s * (3f / 4f);
                posRatios[1] = s / 2;
                posRatios[2] = posRatios[1];
                break;
            case 1:
                posRatios = new float[3];
                posRatios[0] = s / 4;
                posRatios[1] = s / 2;
                posRatios[2] = s / 2;
                break;
            default:
                posRatios = new float[3];
                posRatios[0] = s / 4;
                posRatios[1] = s / 2;
                posRatios[2] = s / 2;
                break;
        }
        return posRatios;
    }

    /**
     * Picks the tile offset and scale for a layout type; types outside 1 to 3 use the four corner
     * positions.
     */
    public static float[] getLayoutRectsAlt(int type, int index, float d) {
        switch (type) {
            case 1:
                return layoutCenterSlot(index, d);
            case 2:
                return layoutBottomSlots(index, d);
            case 3:
                return layoutEdgeSlots(index, d);
            case 4:
                return layoutCornerSlots(index, d);
            default:
                return layoutCornerSlots(index, d);
        }
    }

    /**
     * One-member rectangle covering the whole 0.95d tile, so the circle alone shapes the slice;
     * the index is not consulted.
     */
    private static float[] layoutSingleRect(int index, float d) {
        float s = d * AVATAR_SIZE[0];
        float posRatios[] = new float[4];
        posRatios[0] = 0;
        posRatios[1] = 0;
        posRatios[2] = s;
        posRatios[3] = s;
        return posRatios;
    }

    /**
     * One-member circle inscribed in that tile, with centre and radius all s/2 (47.5 for d = 100),
     * giving a full disc.
     */
    private static float[] layoutSingleSlot(int index, float d, float startColumnIndex) {
        float s = d * AVATAR_SIZE[0];
        float posRatios[] = new float[3];
        posRatios[0] = s / 2;
        posRatios[1] = s / 2;
        posRatios[2] = s / 2;
        return posRatios;
    }

    /*
    index left-top
        (x , y)
     */
    private static float[] layoutCornerSlots(int index, float d) {
        // Offsets for the four quarter tiles, all at scale 0.6: x = z - f/2 and y = z + s/2 - f/2,
        // where z is the edge inset, giving -3.75 and 43.75 for d = 100. Each offset moves its
        // layoutThreeSlots circle centre onto d/2, e.g. index 0 puts (53.75, 53.75) at (50, 50)
        // and index 3 puts (6.25, 6.25) there too. The quarters therefore meet in the middle.
        float s = d * AVATAR_SIZE[0];
        float f = d * AVATAR_SIZE[1] - s / 2;

        float startColumnIndex = 0;

        float z = (d - s) / 2 + startColumnIndex;
        float x = z - (f / 2);
        float y = z + s / 2 - f / 2;
        float posRatios[] = null;
        switch (index) {
            case 0:
                posRatios = new float[3];
                posRatios[0] = x;
                posRatios[1] = x;
                posRatios[2] = AVATAR_SIZE[1];
                break;
            case 1:
                posRatios = new float[3];
                posRatios[0] = y;
                posRatios[1] = x;
                posRatios[2] = AVATAR_SIZE[1];
                break;
            case 2:
                posRatios = new float[3];
                posRatios[0] = x;
                posRatios[1] = y;
                posRatios[2] = AVATAR_SIZE[1];
                break;
            case 3:
                posRatios = new float[3];
                posRatios[0] = y;
                posRatios[1] = y;
                posRatios[2] = AVATAR_SIZE[1];
                break;
            default:
                posRatios = new float[3];
                posRatios[0] = x;
                posRatios[1] = x;
                posRatios[2] = AVATAR_SIZE[1];
                break;
        }
        return posRatios;
    }

    /**
     * Offsets for the three-member layout. Index 0 (and 3 or later) is the half-disc tile at scale
     * 0.95, placed at (z - s/4, z) = (-21.25, 2.5) for d = 100, which puts its circle centre
     * (71.25, 47.5) at (50, 50). Indices 1 and 2 are quarter tiles at scale 0.6, placed at (43.75,
     * -3.75) and (43.75, 43.75), which also move their centres onto (50, 50).
     */
    private static float[] layoutEdgeSlots(int index, float d) {
        float s = d * AVATAR_SIZE[0];
        float f = d * AVATAR_SIZE[1] - s / 2;

        float startColumnIndex = 0;

        float z = (d - s) / 2 + startColumnIndex;
        float x = z - s / 4;
        float y = s / 2 + z - f / 2;
        float w = z - f / 2;

        float posRatios[] = null;
        switch (index) {
            case 0:
                posRatios = new float[3];
                posRatios[0] = x;
                posRatios[1] = z;
                posRatios[2] = AVATAR_SIZE[0];
                break;
            case 1:
                posRatios = new float[3];
                posRatios[0] = y;
                posRatios[1] = w;
                posRatios[2] = AVATAR_SIZE[1];
                break;
            case 2:
                posRatios = new float[3];
                posRatios[0] = y;
                posRatios[1] = y;
                posRatios[2] = AVATAR_SIZE[1];
                break;
            case 3:
                posRatios = new float[3];
                posRatios[0] = x;
                posRatios[1] = z;
                posRatios[2] = AVATAR_SIZE[0];
                break;
            default:
                posRatios = new float[3];
                posRatios[0] = x;
                posRatios[1] = z;
                posRatios[2] = AVATAR_SIZE[0];
                break;
        }
        return posRatios;
    }

    /**
     * Offsets for the two-member layout, both at scale 0.95 and height z. For d = 100, index 0
     * sits at z - s/4 = -21.25 and index 1 at z + s/4 = 26.25, which move circle centres 71.25 and
     * 23.75 onto x = 50. Any other index falls back to the origin.
     */
    private static float[] layoutBottomSlots(int index, float d) {
        float s = d * AVATAR_SIZE[0];

        float startColumnIndex = 0;

        float z = (d - s) / 2 + startColumnIndex;
        float x = z - s / 4;
        float y = s / 4 + z;

        float posRatios[] = null;
        switch (index) {
            case 0:
                posRatios = new float[3];
                posRatios[0] = x;
                posRatios[1] = z;
                posRatios[2] = AVATAR_SIZE[0];
                break;
            case 1:
                posRatios = new float[3];
                posRatios[0] = y;
                posRatios[1] = z;
                posRatios[2] = AVATAR_SIZE[0];
                break;
            default:
                posRatios = new float[3];
                posRatios[0] = startColumnIndex;
                posRatios[1] = startColumnIndex;
                posRatios[2] = AVATAR_SIZE[0];
                break;
        }
        return posRatios;
    }

    /*
    float[0]: pos X
    float[1]: pos Y
    float[2]: scale
    */
    private static float[] layoutCenterSlot(int index, float d) {
        // Same inset as getCenterOffset, so the single 0.95d tile sits centred and its inscribed
        // disc centres on d/2.
        float centerPoint = (d - d * AVATAR_SIZE[0]) / 2f;
        float posRatios[] = new float[3];
        posRatios[0] = centerPoint;
        posRatios[1] = centerPoint;
        posRatios[2] = AVATAR_SIZE[0];
        return posRatios;
    }
}
