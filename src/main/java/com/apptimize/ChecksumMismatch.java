package com.apptimize;

import java.util.Map;

/**
 * The details of a call whose checksum here differs from the one the sending process had.
 */
final class ChecksumMismatch {
    final ServiceChannel channel;
    final String key;
    final String method;
    final Object[] args;
    final long msgChecksum;
    final long myChecksum;

    ChecksumMismatch(ServiceChannel channel, String key, String method, Object[] args, long msgChecksum, long myChecksum) {
        this.channel = channel;
        this.key = key;
        this.method = method;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    /**
     * Builds the report for the process this code runs in, found through the channel's context.
     */
    Map<String, Object> describe() {
        return new ProcessCheck(this).forProcess(DeviceUtils.getCurrentProcessName(channel.context));
    }
}
