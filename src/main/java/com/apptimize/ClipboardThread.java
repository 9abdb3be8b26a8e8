/*
 * A thread whose run method passes a ClipboardReader, built around this thread, to
 * ThreadRunner.execute along with a log tag and a decoded thread name. It keeps a Context and a
 * shared AtomicReference in package-visible fields.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ClipboardThread extends Thread {

  private static final String threadName = decode("");

  final Context context;
  final AtomicReference clipRef;

  ClipboardThread(Context context, AtomicReference clipRef) {
    super();
    this.context = context;
    this.clipRef = clipRef;
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 57;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 31;
          break;
        case 3:
          key = 125;
          break;
        default:
          key = 61;
          break;
      }
      // XOR with the same key undoes itself, so one routine both masks and unmasks, and intern
      // makes equal results share one String instance.
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public void run() {
    // The reader gets this thread object, so the context and clipRef set in the constructor are
    // what it has to work with.
    ThreadRunner.execute(DeviceUtils.logTag, new ClipboardReader(this), threadName);
  }
}
