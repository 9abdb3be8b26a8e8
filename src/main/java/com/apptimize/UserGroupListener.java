package com.apptimize;

// re-evaluates the experiments when the user's groups change
final class UserGroupListener {
    final ExperimentManager this$0;

    UserGroupListener(ExperimentManager manager) {
        this.this$0 = manager;
    }
}
