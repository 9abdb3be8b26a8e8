package com.apptimize;

// Tag names of the classes whose objects serve as tags, shared or per context.
final class TagRegistry {
    private TagRegistry() {
    }

    static String forClass(Class<?> type) {
        return type.getName();
    }

    static String forContext(EvalContext context, Class<?> type) {
        // For example, com.example.Foo@1b6d3586. Identity hashes can repeat, so two contexts may
        // share a tag.
        return forClass(type) + '@' + Integer.toHexString(System.identityHashCode(context));
    }
}
