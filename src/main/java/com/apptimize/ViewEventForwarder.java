package com.apptimize;

import android.view.View;

class ViewEventForwarder implements DialogListener {
   final TreeBuilder builder;

   private ViewEventForwarder(TreeBuilder builder) {
      this.builder = builder;
   }

   @Override
   public void onEventWithView(DialogEvent event, View view) {
      TreeBuilder.access$3500(this.builder, event, view);
   }

   @Override
   public void onEvent(DialogEvent event) {
      TreeBuilder.access$3600(this.builder, event);
   }

   // Constructor used by the owning class.
   ViewEventForwarder(TreeBuilder builder, ViewForwarderTag tag) {
      this(builder);
   }
}
