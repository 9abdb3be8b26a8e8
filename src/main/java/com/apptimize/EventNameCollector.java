/*
 * A visitor that adds the names of visited list nodes to eventNames; eventGate and sessionState
 * must both be set before any visit.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class EventNameCollector extends AcceptAllVisitor2 {

    final Set<String> eventNames = new HashSet<String>();
    EventGate eventGate;
    SessionState sessionState;

    public EventNameCollector() {
    }

    @Override
    public boolean visit(ListNode n) {
        // In an explicit session that is not ready, nothing is added. When the session is ready,
        // the name is added, and the gate check runs only if RuntimeFlags.singlePass is set. In a
        // non-explicit session, the name is added only while the gate is closed.
        if (sessionState.isExplicit()) {
            if (!sessionState.isReady()) {
                return true;
            }
            eventNames.add(n.getName());
            if (!RuntimeFlags.singlePass) {
                return true;
            }
        }

        if (!eventGate.isOpen()) {
            eventNames.add(n.getName());
        }
        return true;
    }
}
