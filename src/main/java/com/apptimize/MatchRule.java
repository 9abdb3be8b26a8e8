package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the rule tree: one path component, the listeners of the paths that end here and
 * the rules for the rest of longer paths.
 */
class MatchRule {
    private final Component component;
    private final List<Listener> matches = new ArrayList<>();
    private final MatchRuleList subtree = MatchRuleList.empty();
    private int priority;

    private MatchRule(Component component, int priority) {
        this.component = component;
        this.priority = priority;
    }

    static MatchRule create(List<Component> path, List<Listener> actions, Component component, int priority) {
        MatchRule rule = new MatchRule(component, priority);
        rule.addPath(path, actions, 0, priority);
        return rule;
    }

    void addPath(List<Component> path, List<Listener> actions, int position, int priority) {
        if (this.priority != priority) {
            // first touch in this generation: drop the listeners of the previous one
            this.priority = priority;
            matches.clear();
        }
        if (position >= path.size()) {
            matches.addAll(actions);
        } else {
            subtree.addPath(path, actions, position, priority);
        }
    }

    boolean retainMatching(int priority) {
        if (this.priority != priority) {
            return false;
        }
        MatchRuleList.retainMatchingIn(subtree, priority);
        return true;
    }

    static Integer getPriority(MatchRule rule) {
        return rule.priority;
    }

    static List<Listener> getMatches(MatchRule rule) {
        return rule.matches;
    }

    static Component getComponent(MatchRule rule) {
        return rule.component;
    }

    static MatchRuleList getSubtree(MatchRule rule) {
        return rule.subtree;
    }
}
