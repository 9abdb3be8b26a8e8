/*
 * Component contract with callbacks for each lifecycle stage from create to destroy, a way to bind
 * a hook to a reflected method, and a way to attach another component with a priority.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface EventSink extends Component2 {
    void onCreate();

    void onShow();

    void onResume();

    void onStop();

    void onPause();

    void onDestroy();

    <S, T, V> void bind(Hook<S, T, V> hook, Method method);

    void attach(Component2 component, Integer priority);
}
