/*
 * Builder base with no fields of its own; build wraps itself in a TaskResult.
 */
package com.apptimize;

public abstract class RequestBuilder<T extends RequestBuilder<T>> extends AbstractBuilder<T, TaskResult> {

    public RequestBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    public TaskResult build() {
        return new TaskResult(this);
    }

}
