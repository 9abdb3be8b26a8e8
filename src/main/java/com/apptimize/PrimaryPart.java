package com.apptimize;

class PrimaryPart<T> {
    final T value;

    PrimaryPart(T value) {
        this.value = value;
    }
}
