/*
 * Answers whether a method appears on the current thread's call stack. While the hook context is
 * dispatching, the stack trace is captured once per thread and then reused. The CachedStackClearer
 * registered in the constructor clears that trace when a dispatch ends, so each dispatch captures
 * its own. When StackCheckFlags.flag is set, a fresh trace is taken on every call and only its
 * first frame is checked.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class CallStackChecker
{
    ThreadLocal<StackTraceElement[]> cachedStack;
    private HookDispatchContext hookContext;
    private static final String skippedMethodName;

    static {
        // Builds skippedMethodName from a literal by XOR-ing each character with a key that
        // repeats every five positions. isOnStack never reports a method that has this name.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        skippedMethodName = new String(chars).intern();
    }

    public CallStackChecker(final HookDispatchContext context) {
        this.cachedStack = new ThreadLocal();
        this.hookContext = context;
        // This clears the slot only for the thread that runs the constructor; every other thread
        // starts with its own null slot.
        this.cachedStack.set(null);
        // Without this callback, a later dispatch on the same thread would reuse a stack trace
        // left over from an earlier dispatch.
        context.addDispatchEndCallback(new CachedStackClearer(this));
    }

    public boolean isOnStack(final Method method) {
        StackTraceElement[] stackTrace;
        if (this.hookContext.isDispatching()) {
            // reuse the stack trace cached for this thread
            if (this.cachedStack.get() == null) {
                this.cachedStack.set(Thread.currentThread().getStackTrace());
            }
            stackTrace = this.cachedStack.get();
            // When the flag is set, the cached trace is ignored and a fresh one is taken.
            if (StackCheckFlags.flag) {
                stackTrace = Thread.currentThread().getStackTrace();
            }
        } else {
            stackTrace = Thread.currentThread().getStackTrace();
        }
        if (method.getName().equals(CallStackChecker.skippedMethodName)) {
            return false;
        }
        for (int length = stackTrace.length, i = 0; i < length; ++i) {
            final StackTraceElement element = stackTrace[i];
            // HookDispatcher frames are skipped unless the flag is set. A frame matches on the
            // declaring class name and the method name only, so any overload with that name
            // counts.
            if ((!element.getClassName().equals(HookDispatcher.class.getName()) || StackCheckFlags.flag) && element.getClassName().equals(method.getDeclaringClass().getName()) && element.getMethodName().equals(method.getName())) {
                return true;
            }
            // When the flag is set, the loop stops after the first frame.
            if (StackCheckFlags.flag) {
                break;
            }
        }
        return false;
    }
}
