package com.apptimize;

/**
 * Tracks, along the walk, whether the conditions of every enclosing test and batch match the context.
 */
class ContextFilter extends TypedStateStack<ItemSource, Boolean> implements EventGate {
    private final ExperimentContext context;

    ContextFilter(ExperimentContext context) {
        super(ItemSource.class, true);
        this.context = context;
    }

    /**
     * A node matches only if every enclosing one did; when peek() is false, allMatch isn't called
     * at all.
     */
    @Override
    protected Boolean createState(ItemSource source) {
        return peek() && ConfigSyncManager.allMatch(source.getItems(), context);
    }

    @Override
    public boolean isOpen() {
        return peek();
    }
}
