package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class EventNameCollector extends AcceptAllVisitor2 {

    private final Set<String> eventNames = new HashSet<String>();
    private EventGate eventGate;
    private SessionState sessionState;

    public EventNameCollector() {
    }

    @Override
    public boolean visit(ListNode n) {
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

    static SessionState _access$602(EventNameCollector collector, SessionState sessionState) {
        collector.sessionState = sessionState;
        return sessionState;
    }

    static EventGate _access$702(EventNameCollector collector, EventGate eventGate) {
        collector.eventGate = eventGate;
        return eventGate;
    }

    static Set<String> _access$800(EventNameCollector collector) {
        return collector.eventNames;
    }
}
