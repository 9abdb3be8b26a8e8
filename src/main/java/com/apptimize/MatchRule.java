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
    /**
     * Final, so the subtree is only changed, never replaced.
     */
    private final MatchRuleList subtree = MatchRuleList.empty();
    private int generation;

    private MatchRule(Component component, int generation) {
        this.component = component;
        this.generation = generation;
    }

    static MatchRule create(List<Component> path, List<Listener> actions, Component component, int generation) {
        MatchRule rule = new MatchRule(component, generation);
        rule.addPath(path, actions, 0, generation);
        return rule;
    }

    void addPath(List<Component> path, List<Listener> actions, int position, int generation) {
        if (this.generation != generation) {
            // first touch in this generation: drop the listeners of the previous one
            this.generation = generation;
            matches.clear();
        }
        // Once the path is used up it ends at this rule; otherwise the rest goes one level down.
        if (position >= path.size()) {
            // Duplicates are kept: the same path added twice in one generation lists its actions
            // twice.
            matches.addAll(actions);
        } else {
            subtree.addPath(path, actions, position, generation);
        }
    }

    /**
     * False for a rule untouched in this generation; a current rule prunes its subtree by the same
     * test.
     */
    boolean retainMatching(int generation) {
        if (this.generation != generation) {
            return false;
        }
        MatchRuleList.retainMatchingIn(subtree, generation);
        return true;
    }

    /**
     * Returned boxed as an Integer.
     */
    static Integer getGeneration(MatchRule rule) {
        return rule.generation;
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
