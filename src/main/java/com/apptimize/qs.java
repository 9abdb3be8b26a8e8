package com.apptimize;

import java.lang.reflect.Method;

public class qs
{
    ThreadLocal<StackTraceElement[]> a;
    private qz b;
    private static final String c;

    static {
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
        c = new String(chars).intern();
    }

    public qs(final qz context) {
        this.a = new ThreadLocal();
        this.b = context;
        this.a.set(null);
        context.a(new e9(this));
    }

    public boolean a(final Method method) {
        StackTraceElement[] stackTrace;
        if (this.b.d()) {
            // reuse the stack trace cached for this thread
            if (this.a.get() == null) {
                this.a.set(Thread.currentThread().getStackTrace());
            }
            stackTrace = this.a.get();
            if (n5.a) {
                stackTrace = Thread.currentThread().getStackTrace();
            }
        } else {
            stackTrace = Thread.currentThread().getStackTrace();
        }
        if (method.getName().equals(qs.c)) {
            return false;
        }
        final StackTraceElement[] elements = stackTrace;
        for (int length = elements.length, i = 0; i < length; ++i) {
            final StackTraceElement element = elements[i];
            if ((!element.getClassName().equals(rb.class.getName()) || n5.a) && element.getClassName().equals(method.getDeclaringClass().getName()) && element.getMethodName().equals(method.getName())) {
                return true;
            }
            if (n5.a) {
                break;
            }
        }
        return false;
    }
}
