package com.apptimize;

public enum ThreadKind {
    DEFAULT
}
