package com.apptimize;

import java.util.Map;

/**
 * The details of a call whose checksum here differs from the one the sending process had.
 */
final class n {
    final qp this$0;
    final String val$key;
    final String val$method;
    final Object[] val$args;
    final long val$msgChecksum;
    final long val$myChecksum;

    n(qp this$0, String key, String method, Object[] args, long msgChecksum, long myChecksum) {
        this.this$0 = this$0;
        this.val$key = key;
        this.val$method = method;
        this.val$args = args;
        this.val$msgChecksum = msgChecksum;
        this.val$myChecksum = myChecksum;
    }

    Map<String, Object> a() {
        return new ProcessCheck(this).a(DeviceUtils.getCurrentProcessName(this$0.a));
    }
}
