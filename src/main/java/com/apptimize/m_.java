package com.apptimize;

public interface m_ {
    void a();
}
