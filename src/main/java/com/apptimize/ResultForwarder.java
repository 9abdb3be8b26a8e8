/*
 * Event buffer that keeps nothing: size always reports zero, and flush, stop, clear and recordSafe
 * do nothing. record only updates the snapshot entry found for the event name, ignoring type,
 * value and metadata. start resumes the listener set by register, if any.
 */
package com.apptimize;

class ResultForwarder extends AbstractEventBuffer {
    private ConfigSnapshot store;
    private PauseResumeListener callback = null;

    public ResultForwarder(ConfigSnapshot store) {
        this.store = store;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void flush() {
    }

    @Override
    public void record(String eventName, String type, long value, Object[] metadata) {
        store.lookup(eventName).entry().update();
    }

    @Override
    public void recordSafe(String eventName, String instanceId, long timestamp, Object[] arguments) {

    }

    @Override
    public void register(PauseResumeListener callback) {
        // A later call replaces the earlier listener.
        this.callback = callback;
    }

    @Override
    public void start() {
        // Before any register call, start does nothing.
        if(callback != null) {
            callback.onResume();
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void clear() {

    }
}
