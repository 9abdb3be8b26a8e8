/*
 * Serves as a drawable layer that always paints one fixed color. The constructor stores a packed
 * color int. prepare needs no loading step. createDrawable builds a fresh ColorDrawable from that
 * color on every call and ignores the layer argument. getTypeName returns a string that the static
 * initializer builds once when the class loads.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class ColorLayer extends DrawableLayer {

    /**
     * Packed ARGB int, the form ColorDrawable takes; it is set only in the constructor and never
     * reassigned.
     */
    private int color;

    public ColorLayer(DrawableContext context, int color) {
        super(context);
        this.color = color;
    }

    /**
     * Get color assigned to layer.
     *
     * @return color
     */
    public int getColor() {
        return color;
    }


    /**
     * Nothing has to be loaded before drawing, because the color is already known at construction.
     */
    @Override
    public void prepare(DrawableLoader drawableLoader) {

    }

    @Override
    public Drawable createDrawable(DrawableLayer drawableLayer) {
        // Every call returns a new ColorDrawable, so separate callers never share one drawable's
        // bounds or state.
        return new ColorDrawable(color);
    }

    @Override
    public String getTypeName() { return typeName; }

    /**
     * Built once at class load and returned unchanged by getTypeName.
     */
    private static final String typeName;
    static {
        String decoded;
        char[] chars = "".toCharArray();
        int length = chars.length;
        int position = 0;
        int limit = length;
        char[] buffer = chars;
        int phase;
        if (length == 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        // Alternates two phases until every character is done. Phase 0 XORs the character at
        // position with a key chosen by position % 5 and advances position by one. Phase 1 checks
        // whether position has reached limit; once it has, the buffer becomes an interned String.
        while (true) {
            if (phase == 0) {
                char[] work = buffer;
                int at = position;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 82;
                            break;
                        case 1:
                            key = 127;
                            break;
                        case 2:
                            key = 80;
                            break;
                        case 3:
                            key = 74;
                            break;
                        default:
                            key = 105;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    position++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                phase = 1;
                continue;
            }
            if (limit <= position) {
                decoded = new String(buffer).intern();
                break;
            }
            phase = 0;
        }

        typeName = decoded;
    }


}
