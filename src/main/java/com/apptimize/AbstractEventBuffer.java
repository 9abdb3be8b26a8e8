/*
 * Abstract contract for an event buffer that records timed category and name events with
 * arguments, accepts a pause/resume listener, and can be started, stopped, flushed, cleared and
 * sized.
 */
package com.apptimize;

abstract class AbstractEventBuffer {
   abstract void register(PauseResumeListener listener);

   abstract void record(String category, String name, long time, Object[] args);

   abstract void recordSafe(String category, String name, long time, Object[] args);

   abstract void start();

   abstract void stop();

   abstract void flush();

   abstract void clear();

   abstract int size();
}
