/*
 * Relays Android activity lifecycle callbacks to the SnapshotEvent callbacks held by a
 * LifecycleMonitor. Each Application callback reads ActivityTracker.counter once, then walks
 * owner.callbacks and calls the matching SnapshotEvent method with the activity. The Bundle
 * arguments of the create and save-state callbacks are not passed on. The monitor's collection is
 * read afresh on every event, so changes to it apply from the next lifecycle callback.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

/*package*/ class ActivityLifecycleForwarder
      implements Application.ActivityLifecycleCallbacks
{
   /**
    * Monitor whose callbacks collection is iterated on every lifecycle event; each element is cast
    * to SnapshotEvent, so anything else stored there throws ClassCastException.
    */
   final LifecycleMonitor owner;

   ActivityLifecycleForwarder(LifecycleMonitor monitor) {
      this.owner = monitor;
   }

   public void onActivityCreated(Activity activity, Bundle bundle) {
      // The counter is read once per event. The loop moves on to the next callback only while this
      // value is zero, and it returns as soon as the iterator is exhausted, so an empty collection
      // notifies nobody.
      int counter = ActivityTracker.counter;
      Iterator iterator = this.owner.callbacks.iterator();

      SnapshotEvent callback;
      do {
         if (!iterator.hasNext()) {
            return;
         }

         callback = (SnapshotEvent) iterator.next();
         callback.activityCreated(activity);
      } while (counter == 0);

   }

   public void onActivityStarted(Activity activity) {
      int counter = ActivityTracker.counter;
      Iterator iterator = this.owner.callbacks.iterator();

      SnapshotEvent callback;
      do {
         if (!iterator.hasNext()) {
            return;
         }

         callback = (SnapshotEvent) iterator.next();
         callback.activityStarted(activity);
      } while (counter == 0);

   }

   public void onActivityResumed(Activity activity) {
      int counter = ActivityTracker.counter;
      Iterator iterator = this.owner.callbacks.iterator();

      SnapshotEvent callback;
      do {
         if (!iterator.hasNext()) {
            return;
         }

         callback = (SnapshotEvent) iterator.next();
         callback.activityResumed(activity);
      } while (counter == 0);

   }

   public void onActivityPaused(Activity activity) {
      int counter = ActivityTracker.counter;
      Iterator iterator = this.owner.callbacks.iterator();

      SnapshotEvent callback;
      do {
         if (!iterator.hasNext()) {
            return;
         }

         callback = (SnapshotEvent) iterator.next();
         callback.activityPaused(activity);
      } while (counter == 0);

   }

   public void onActivityStopped(Activity activity) {
      int counter = ActivityTracker.counter;
      Iterator iterator = this.owner.callbacks.iterator();

      SnapshotEvent callback;
      do {
         if (!iterator.hasNext()) {
            return;
         }

         callback = (SnapshotEvent) iterator.next();
         callback.activityStopped(activity);
      } while (counter == 0);

   }

   public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
      int counter = ActivityTracker.counter;
      Iterator iterator = this.owner.callbacks.iterator();

      SnapshotEvent callback;
      do {
         if (!iterator.hasNext()) {
            return;
         }

         callback = (SnapshotEvent) iterator.next();
         callback.activitySaveState(activity);
      } while (counter == 0);

   }

   public void onActivityDestroyed(Activity activity) {
      // Same pattern as the other callbacks: one counter read, then callbacks in iteration order.
      int counter = ActivityTracker.counter;
      Iterator iterator = this.owner.callbacks.iterator();

      SnapshotEvent callback;
      do {
         if (!iterator.hasNext()) {
            return;
         }

         callback = (SnapshotEvent) iterator.next();
         callback.activityDestroyed(activity);
      } while (counter == 0);

   }
}
