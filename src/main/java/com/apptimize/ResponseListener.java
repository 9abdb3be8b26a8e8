package com.apptimize;

class ResponseListener implements SocketListener
{
    ResponseListener(SessionClient outer) {
        this.outer = outer;
    }

    @Override
    public void onOpen() {
        outer.handleOpen();
    }

    @Override
    public void onTextMessage(String message) {
        outer.handleMessage(message);
    }

    @Override
    public void onBinaryMessage(byte[] bytes) {
        outer.handleBytes(bytes);
    }

    @Override
    public void onClose(int code, String reason) {
        outer.handleClose(reason);
    }

    @Override
    public void onError(Exception e) {
        outer.handleError(e);
        outer.markFailed();
    }

    final SessionClient outer;
}
