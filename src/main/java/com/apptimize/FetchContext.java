package com.apptimize;

/**
 * Fetches the given request's address and marks its client validated when the answer says so.
 */
class FetchContext extends BaseTask {
    final Request<?> parent;

    FetchContext(Request<?> parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // The callback gets this task, so the answer is handled against the same request.
        parent.owner.fetchConfig(parent.userId, parent.url, new ResponseCallback(this));
    }
}
