package com.apptimize;

import android.app.Activity;

class ActivityRecordHandler extends NamedActivityListener {
    final TreeBuilder outer;
    
    ActivityRecordHandler(TreeBuilder treeBuilder) {
        this.outer = treeBuilder;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        if (outer.hasRecord(activity)) {
            MethodHookManager.disableHooks();
            outer.rootHolder.setRoot(outer.getRecord(activity).getRoot());
            outer.applyRecord(outer.getRecord(activity), ViewUtils.getDecorView(activity));
            if (!TreeBuilder.singlePass) {
                return;
            }
        }
        MethodHookManager.enableHooks();
        outer.rootHolder.setRoot(outer.buildRoot(activity));
        outer.applyRecord(null, ViewUtils.getDecorView(activity));
    }
}
