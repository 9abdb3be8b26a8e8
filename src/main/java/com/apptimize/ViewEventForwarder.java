/*
 * Adapts DialogListener events for a TreeBuilder: an event that carries a view reports a window
 * shown, and an event without a view reports a window gone.
 */
package com.apptimize;

import android.view.View;

class ViewEventForwarder implements DialogListener {
   final TreeBuilder builder;

   ViewEventForwarder(TreeBuilder builder) {
      this.builder = builder;
   }

   @Override
   public void onEventWithView(DialogEvent event, View view) {
      this.builder.onWindowShown(event, view);
   }

   @Override
   public void onEvent(DialogEvent event) {
      this.builder.onWindowGone(event);
   }
}
