/*
 * Abstract converter between a color object of type T and a JSONObject. Subclasses supply toRgb
 * and fromRgb, and this class maps channels between 0..255 integers and fractions. reverse writes
 * four channels taken from toRgb, while convert reads three values and passes them to fromRgb.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts color values to JSON objects with each channel scaled to 0..1
 *
 * @param <T> color object type
 */
public abstract class ColorConverter<T> implements Converter<JSONObject, T> {

    protected abstract int[] toRgb( T color );

    protected abstract T fromRgb( int red, int green, int blue );

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }

    @Override
    public JSONObject reverse( T color ) throws JSONException {
        // toRgb must return at least four entries, or rgba[3] throws
        // ArrayIndexOutOfBoundsException; 255 becomes 1.0 and 128 about 0.502.
        int[] rgba = toRgb( color );
        JSONObject jsonObject = new JSONObject();

        jsonObject.put( "", rgba[0] / 255.0 );
        jsonObject.put( "", rgba[1] / 255.0 );
        jsonObject.put( "", rgba[2] / 255.0 );
        jsonObject.put( "", rgba[3] / 255.0 );

        return jsonObject;
    }

    @Override
    public T convert( JSONObject value ) throws JSONException {
        // Adding 0.01 before the cast stops a product just under a whole number from truncating
        // down: 0.19999 times 255 is 50.997, plus 0.01 is 51.007, cast to 51; getDouble throws
        // JSONException when a value is missing.
        return fromRgb(
                       (int) ( value.getDouble( "" ) * 255.0 + 0.01 ),
                       (int) ( value.getDouble( "" ) * 255.0 + 0.01 ),
                       (int) ( value.getDouble( "" ) * 255.0 + 0.01 ) );
    }
}
