package com.apptimize;

/**
 * A listener that stays bound to the matched view while it lives.
 */
public abstract class BindingListener extends Listener {

    // The view event that triggers the action.
    public abstract String getEvent();

    /**
     * The action to perform when the view fires the event named by getEvent.
     */
    public abstract Object getAction();
}
