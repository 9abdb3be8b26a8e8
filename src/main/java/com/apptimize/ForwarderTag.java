package com.apptimize;

// Type of the unused second constructor argument of former inner classes; always null.
final class ForwarderTag {
    private ForwarderTag() {
    }
}
