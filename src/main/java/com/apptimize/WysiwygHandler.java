package com.apptimize;

class WysiwygHandler {
    final Session outer;

    WysiwygHandler(Session outer) {
        this.outer = outer;
    }
}
