/*
 * Serves as a drawable layer that draws nothing. It is built with a null context, prepare does
 * nothing, and createDrawable always returns null, so callers of this layer must accept a null
 * drawable. getTypeName returns a name fixed when the class loads.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class EmptyLayer extends DrawableLayer {

    public EmptyLayer() {
        // The superclass receives a null context, so any code reading this layer's context must
        // allow null.
        super(null);
    }

    @Override
    public void prepare(DrawableLoader drawableLoader) {

    }

    @Override
    public String getTypeName() {return typeName;}

    @Override
    public Drawable createDrawable(DrawableLayer drawableLayer) {
        // Null means this layer contributes no drawable.
        return null;
    }

    /**
     * Built once at class load by the per-character XOR loop below, where the key is picked by
     * position % 5 and the result is interned.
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
        while (true) {
            if (phase == 0) {
                char[] work = buffer;
                int at = position;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 11;
                            break;
                        case 1:
                            key = 99;
                            break;
                        case 2:
                            key = 30;
                            break;
                        case 3:
                            key = 105;
                            break;
                        default:
                            key = 120;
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
