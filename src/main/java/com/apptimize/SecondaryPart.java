package com.apptimize;

class SecondaryPart<T> {
    final T value;

    SecondaryPart(T value) {
        this.value = value;
    }
}
