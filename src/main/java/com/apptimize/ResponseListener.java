package com.apptimize;

class ResponseListener implements qu
{
    ResponseListener(SessionClient outer) {
        this.outer = outer;
    }

    @Override
    public void flush() {
        outer.handleFlush();
    }

    @Override
    public void write(String message) {
        outer.handleMessage(message);
    }

    @Override
    public void writeBytes(byte[] bytes) {
        outer.handleBytes(bytes);
    }

    @Override
    public void log(int level, String message) {
        outer.handleLog(message);
    }

    @Override
    public void logError(Exception e) {
        outer.handleError(e);
        outer.markFailed();
    }

    final SessionClient outer;
}
