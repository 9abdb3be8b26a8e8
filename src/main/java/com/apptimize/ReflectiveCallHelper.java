/*
 * Adapts a call that has a primitive long argument so it can be passed to CallForwarder.forward
 * alongside plain object arguments.
 */
package com.apptimize;

public class ReflectiveCallHelper {
    // Boxes the long argument before forwarding the call
    public static Object invokeWithLong(Object methodName, long data, Object arg1, Object arg2,
        Object arg3, Object arg4, Object arg5,
        Object arg6, Object arg7, Object arg8) {
        // The long reaches the forwarder right after methodName, wrapped by ValueWrapper.wrap; the
        // eight other arguments follow unchanged and in order.
        return CallForwarder.forward(methodName,
                      ValueWrapper.wrap(Long.valueOf(data)),
                      arg1,
                      arg2,
                      arg3,
                      arg4,
                      arg5,
                      arg6,
                      arg7,
                      arg8);
    }

}
