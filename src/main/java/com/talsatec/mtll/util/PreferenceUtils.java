/*
 * Gives the positions of the member avatars inside a group avatar, as "x,y,w,h" slots joined by
 * ';'. getString prefers a layout stored in the preferences, and otherwise defaultLayout computes
 * one from the member count.
 */
package com.talsatec.mtll.util;

import android.content.Context;

/**
 * The group-avatar layouts, read by the number of avatars ("1" to "9"): "x,y,w,h;..." per avatar
 * slot, in pixels of the 200 x 200 group avatar. A stored value (preferences file
 * "member_position") wins; otherwise the slots form a grid of 2 (up to 4 avatars) or 3 columns
 * with a 6-pixel gap, centred, the first row holding the odd ones out.
 */
public class PreferenceUtils {

    static final String PREFS_NAME = "member_position";
    static final int SIZE = 200;
    static final int GAP = 6;

    public static String getString(Context context, String key) {
        String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
        // Without a stored value the key must be a decimal count, or parseInt throws
        // NumberFormatException.
        return stored != null ? stored : defaultLayout(Integer.parseInt(key));
    }

    static String defaultLayout(int count) {
        int columns = count == 1 ? 1 : count <= 4 ? 2 : 3;
        int rows = (count + columns - 1) / columns;
        // The gaps count on both outer sides; for 3 columns, (200 - 6*4)/3 = 58 with integer
        // division.
        int cell = (SIZE - GAP * (columns + 1)) / columns;
        int top = (SIZE - rows * cell - (rows - 1) * GAP) / 2;
        StringBuilder layout = new StringBuilder();
        // Worked example for 5: 3 columns, 2 rows, cell 58 and top 39. firstRow = 5 - 3 = 2, so
        // the first row holds 2 slots at x 39 and 103, and the second row holds 3 slots at x 7, 71
        // and 135, all at y 103. A count of 0 gives an empty string.
        int firstRow = count - (rows - 1) * columns;
        for (int i = 0; i < count; i++) {
            int row = i < firstRow ? 0 : 1 + (i - firstRow) / columns;
            int inRow = row == 0 ? firstRow : columns;
            int column = row == 0 ? i : (i - firstRow) % columns;
            int left = (SIZE - inRow * cell - (inRow - 1) * GAP) / 2;
            if (layout.length() > 0)
                layout.append(';');
            layout.append(left + column * (cell + GAP)).append(',').append(top + row * (cell + GAP)).append(',')
                    .append(cell).append(',').append(cell);
        }
        return layout.toString();
    }
}
