/*
 * Keeps a tree of match rules. addEntries inserts each entry's component path, descending into an
 * existing child when its component equals the next one on the path, and then prunes rules by
 * generation. matchAgainst keeps the rules whose component matches a context, adds each match
 * score to the score inherited from this list, and sorts them in ascending order. resolveFor first
 * expands each rule into its subtree's rules. getMatches and the typed getters gather listeners
 * from each rule in list order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of match rules
 */
public class MatchRuleList {

    private List<MatchRule> children;
    /**
     * Null for lists made by empty(). Lists made by matchAgainst or flatten hold a score here for
     * each rule they contain.
     */
    private Map<MatchRule, Integer> specificities;
    /**
     * Starts at 0 and rises by one on each addEntries call; the new value tags every path added in
     * that call.
     */
    private int generation;
    // When nonzero, the loops below stop after their first element.
    public static int flag;

    private MatchRuleList(List<MatchRule> children, Map<MatchRule, Integer> specificities) {
        this.children = children;
        this.specificities = specificities;
        this.generation = 0;
    }

    private MatchRuleList(List<MatchRule> children) {
        this(children,null);
    }

    public static MatchRuleList empty() {
        return new MatchRuleList(new ArrayList<MatchRule>());
    }

    public boolean isEmpty(){
        return children.isEmpty();
    }

    /**
     * Gives the generation of the first child; after matchAgainst, that child is the one with the
     * lowest score. Returns null when the list is empty.
     */
    public Integer firstGeneration(){
        if (isEmpty()){
            return null;
        }
        return MatchRule.getGeneration(children.get(0));
    }

    /**
     * Concatenates each rule's listeners in children order.
     */
    public List<Listener> getMatches() {
        int guard = flag;
        List<Listener> result = new ArrayList<>();
        for (MatchRule child : children) {
            result.addAll(MatchRule.getMatches(child));
            if (guard != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Keeps only listeners that are instances of type, cast to it, in the order getMatches gives
     * them.
     */
    private <T extends Listener> List<T> filterByType(Class<T> type) {
        int guard = flag;
        List<T> result = new ArrayList<>();
        for (Listener match : getMatches()) {
            if (type.isInstance(match)) {
                result.add(type.cast(match));
            }
            if (guard != 0) {
                break;
            }
        }
        return result;
    }

    public List<LeafListener> getLeaves() {
        return filterByType(LeafListener.class);
    }

    public List<BindingListener> getBindings() {
        return filterByType(BindingListener.class);
    }

    /**
     * Recursively adds the given path to the match tree.
     *
     * Descends into the child whose component equals the current one, or else adds
     * a new match rule for the rest of the path.
     *
     * @param path the path to add
     * @param actions the listeners to add
     * @param position position in the path of the currently added component
     * @param generation the generation to associate these listeners with
     */
    final void addPath(List<Component> path, List<Listener> actions, int position, int generation) {
        int guard = flag;
        // Example with path [A, B, C] at position 0: if a child's component equals A, the rest of
        // the path is added inside that child at position 1. Otherwise a new rule for A is created
        // carrying the remaining [B, C].
        Component matchingComponent = path.get(position);
        for (MatchRule match : children) {
            if (MatchRule.getComponent(match).equals(matchingComponent)) {
                match.addPath(path, actions, position + 1, generation);
                return;
            }
            if (guard != 0) {
                break;
            }
        }

        // subList returns a view backed by path rather than a copy.
        List<Component> remainingPath = path.subList(position + 1, path.size());
        children.add(MatchRule.create(remainingPath, actions, matchingComponent, generation));
    }

    private void addPathFrom(List<Component> path, List<Listener> actions, int generation) {
        addPath(path, actions, 0, generation);
    }

    /**
     * Rebuilds children from only the rules whose own retainMatching returns true for generation,
     * and reports whether any rule remained.
     */
    private boolean retainMatching(int generation) {
        int guard = flag;
        boolean matchingFound = false;
        List<MatchRule> matching = new ArrayList<MatchRule>();
        for (MatchRule rule : children) {
            if (rule.retainMatching(generation)) {
                matching.add(rule);
                matchingFound = true;
            }
            if (guard != 0) {
                break;
            }
        }
        children = matching;
        return matchingFound;
    }

    public void addEntries(List<ExperimentEntry> entries) {
        int guard = flag;
        // The counter is raised before adding, so every path from this call shares the new value
        // (for example, 2 becomes 3). retainMatching then keeps only the rules that report a match
        // for it.
        this.generation += 1;
        for (ExperimentEntry entry : entries) {
            addPathFrom(entry.path, entry.actions, this.generation);
            if (guard != 0) {
                break;
            }
        }
        retainMatching(this.generation);
        // When BaseTask.flag is nonzero, flag becomes its earlier value plus one.
        if (BaseTask.flag != 0) {
            guard++;
            flag = guard;
        }
    }

    public MatchRuleList matchAgainst(Component context, MatchFilter filter) {
        int guard = flag;
        List<MatchRule> matching = new ArrayList<>();
        Map<MatchRule, Integer> newSpecs = new HashMap<>();
        if (!children.isEmpty()) {
            for (MatchRule match : children) {
                int baseSpecificity = 0;
                // A list from empty() has no specificities, so each rule starts from 0. Otherwise
                // get is unboxed, and a rule with no entry throws NullPointerException.
                if (specificities != null) {
                    baseSpecificity = specificities.get(match);
                }
                int specificity = MatchRule.getComponent(match).matchSpecificity(context, filter);
                // A negative score means no match, and the rule is dropped. Example: an inherited
                // score of 2 plus a match score of 3 stores 5.
                if (specificity >= 0) {
                    matching.add(match);
                    newSpecs.put(match, baseSpecificity + specificity);
                }
                if (guard != 0) {
                    break;
                }
            }
            // Sorts by the new scores in ascending order, so the highest-scoring match ends up
            // last.
            Collections.sort(matching, new SpecificityComparator(this, newSpecs));
        }

        return new MatchRuleList(matching, newSpecs);
    }

    /**
     * Replaces each child with the children of its subtree, and each inherits the parent's score.
     * For example, a parent scored 4 with two subtree rules yields two rules scored 4.
     * specificities must be non-null here.
     */
    private MatchRuleList flatten() {
        int guard = flag;
        List<MatchRule> flat = new ArrayList<>();
        Map<MatchRule, Integer> newSpecs = new HashMap<>();
        if (!children.isEmpty()) {
            for (MatchRule match : children) {
                for (MatchRule flattenedRule : MatchRule.getSubtree(match).children) {
                    flat.add(flattenedRule);
                    newSpecs.put(flattenedRule, specificities.get(match));
                    if (guard != 0) {
                        break;
                    }
                }
                if (guard != 0) {
                    break;
                }
            }
        }

        return new MatchRuleList(flat, newSpecs);
    }

    public MatchRuleList resolveFor(Component context, MatchFilter filters) {
        // Descends one level in the tree, then keeps and scores only the rules matching context.
        // This list must carry specificities, because flatten reads them.
        return flatten().matchAgainst(context, filters);
    }

    /**
     * Gives other classes in the package access to the private retainMatching.
     */
    static boolean retainMatchingIn(MatchRuleList list, int generation) {
        return list.retainMatching(generation);
    }
}
