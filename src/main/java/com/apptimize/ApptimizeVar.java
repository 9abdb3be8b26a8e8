/*
 * A named, typed variable whose current value starts as its default; it registers itself with
 * VariableRegistry when it is constructed.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String campaignId;
    /**
     * Volatile, so a value written on one thread is seen on others; its declared type is Object,
     * not T.
     */
    volatile Object value;

    public ApptimizeVar(String name, String type, T defaultValue, String campaignId) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.campaignId = campaignId;
        this.value = defaultValue;
        VariableRegistry.register(this);
    }
}
