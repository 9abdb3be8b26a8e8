/*
 * If the builder holds a record for the activity, this disables method hooks and applies that
 * record's root to the decor view. Otherwise it enables hooks, builds a fresh root and applies no
 * record.
 */
package com.apptimize;

import android.app.Activity;

class ActivityRecordHandler extends NamedActivityListener {
    final TreeBuilder builder;
    
    ActivityRecordHandler(TreeBuilder treeBuilder) {
        this.builder = treeBuilder;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        if (builder.hasRecord(activity)) {
            MethodHookManager.disableHooks();
            builder.rootHolder.setRoot(builder.getRecord(activity).getRoot());
            builder.applyRecord(builder.getRecord(activity), ViewUtils.getDecorView(activity));
            // When TreeBuilder.singlePass is set, the rebuild path below also runs after a stored
            // record has been applied.
            if (!TreeBuilder.singlePass) {
                return;
            }
        }
        MethodHookManager.enableHooks();
        builder.rootHolder.setRoot(builder.buildRoot(activity));
        builder.applyRecord(null, ViewUtils.getDecorView(activity));
    }
}
