/*
 * Base type for tasks run as a Runnable; each subclass supplies run.
 */
package com.apptimize;

public abstract class BaseTask implements Runnable {
    public static int flag = 0;
    public static int counter = 0;
    public static int state = 0;
    public static int count = 0;

    @Override
    public abstract void run();
}
