package com.apptimize;

// Runs when a fetch of images the dashboard asked for is done.
class FetchCompletionTask extends BaseTask {
    final ImageLoader loader;

    FetchCompletionTask(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // Only logs how many drawables the loader holds.
        Logger3.verbose(ImageLoader.TAG, String.valueOf(loader.drawablesByUri.size()));
    }
}
