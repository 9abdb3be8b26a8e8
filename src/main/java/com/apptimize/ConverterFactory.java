package com.apptimize;

import org.json.JSONObject;

class ConverterFactory {
    // The layer converter whose images load through the given loader.
    @SuppressWarnings("unchecked")
    static Converter<JSONObject, DrawableLayer> forLoader(DrawableLoader loader) {
        // Each call builds a new serializer with its own DrawableContext around loader.
        return JsonEntityConverter.of(new DrawableSerializer(loader));
    }
}
