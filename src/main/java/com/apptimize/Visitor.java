/*
 * One visit overload per node or record type, each returning a boolean.
 */
package com.apptimize;

public interface Visitor {
    boolean visit(LiteralNode ln);
    boolean visit(AssignNode an);
    boolean visit(Event ne);
    boolean visit(TestRecord tr);
    boolean visit(VarNode vn);
    boolean visit(ListNode ln);
    boolean visit(LookupNode ln);
    boolean visit(EventBatch eb);
}
