package com.apptimize;

/**
 * Drops the stack trace that the checker cached for this thread.
 */
final class e9 implements m_ {
    final qs this$0;

    e9(qs this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void a() {
        this$0.a.set(null);
    }
}
