/*
 * A registry for the whole process that groups vars by name, in order of each name's first
 * registration. Both methods synchronize on the class, so a registration and a copy never
 * interleave.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The dynamic variables the app has made, by name.
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    static synchronized void register(ApptimizeVar var) {
        String name = VariableAccessor.getName(var);
        List<ApptimizeVar> list = variables.get(name);
        if (list == null) {
            list = new ArrayList<ApptimizeVar>();
            variables.put(name, list);
        }
        // Every var with the same name is kept, in registration order. The same var registered
        // twice appears twice.
        list.add(var);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        // Copies both the map and each list, so callers can iterate while other threads register.
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
