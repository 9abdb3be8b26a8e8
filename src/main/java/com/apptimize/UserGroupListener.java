package com.apptimize;

// re-evaluates the experiments when the user's groups change
final class UserGroupListener {
    final ExperimentManager manager;

    UserGroupListener(ExperimentManager manager) {
        this.manager = manager;
    }
}
