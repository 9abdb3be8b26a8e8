/*
 * Static read and write access to an ApptimizeVar's package-level fields, so the other classes in
 * this package can get and set a var's value.
 */
package com.apptimize;

// package access to the fields of an ApptimizeVar
final class VariableAccessor {
    private VariableAccessor() {
    }

    @SuppressWarnings("unchecked")
    static <T> T getDefaultValue(ApptimizeVar var) {
        return (T) var.defaultValue;
    }

    static String getName(ApptimizeVar var) {
        return var.name;
    }

    static String getType(ApptimizeVar var) {
        return var.type;
    }

    static String getCampaignId(ApptimizeVar var) {
        return var.campaignId;
    }

    static Object getValue(ApptimizeVar var) {
        return var.value;
    }

    static void setValue(ApptimizeVar var, Object value) {
        var.value = value;
    }
}
