/*
 * Converts between a ColorStateList and color components. fromRgb wraps one fully opaque color
 * built from red, green and blue. toRgb reads back only the list's default color.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Converts ColorStateList objects to and from their default color's components.
 */
public class ColorStateListConverter extends ColorConverter<ColorStateList> {

    @Override
    protected ColorStateList fromRgb(int red, int green, int blue) {
        return ColorStateList.valueOf(Color.rgb(red, green, blue));
    }

    @Override
    protected int[] toRgb(ColorStateList value) {
        // Only the default color is read, so colors assigned to other states are not included. The
        // array is ordered red, green, blue, alpha, each from 0 to 255.
        int color = value.getDefaultColor();
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        return new int[]{red, green, blue, alpha};
    }

    @Override
    public Class<ColorStateList> getTargetType() {
        return ColorStateList.class;
    }
}
