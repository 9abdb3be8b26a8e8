package com.apptimize;

/**
 * Loads the images of a variable's visual changes.
 */
public interface ImageSource {
    // Fetches the images in the background, then runs the callback.
    void loadAsync(ConfigItem variable, BaseTask callback);

    // Loads the images on the calling thread, then runs the callback.
    void loadInto(ConfigItem variable, BaseTask callback);
}
