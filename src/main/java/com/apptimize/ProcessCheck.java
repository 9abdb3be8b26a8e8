package com.apptimize;

import java.util.Map;

/**
 * Builds the details of a checksum mismatch for the process it is asked about.
 */
final class ProcessCheck {
    final n this$1;

    ProcessCheck(n this$1) {
        this.this$1 = this$1;
    }

    Map<String, Object> a(String processName) {
        return new ProcessInfoMap(this, processName);
    }
}
