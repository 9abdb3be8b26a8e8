package com.apptimize;

public class ReflectiveCallHelper {
    // Boxes the long argument before forwarding the call
    public static Object invokeWithLong(Object methodName, long data, Object arg1, Object arg2,
        Object sSEAuditEventsPtr, Object requestTimeoutMs, Object callback,
        Object sdkVersion, Object platformVersion, Object context) {
        return CallForwarder.forward(methodName,
                      ValueWrapper.wrap(Long.valueOf(data)),
                      arg1,
                      arg2,
                      sSEAuditEventsPtr,
                      requestTimeoutMs,
                      callback,
                      sdkVersion,
                      platformVersion,
                      context);
    }

}
