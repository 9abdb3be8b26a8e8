/*
 * Chained visitor that, for a lookup node, resolves its namespace and key through that node. While
 * the inherited chained visit runs, the result is held in cachedValue. When nothing is found it
 * logs at debug level and returns false. List and variable nodes are accepted without being passed
 * on. getCachedValue lets other code read the value while that visit is running.
 */
package com.apptimize;

class LookupVisitor extends ChainedVisitor {
    private final String namespace;
    private final String key;
    /**
     * Holds the current lookup's value only during a visit. Outside any visit it is null, and in a
     * nested visit it is restored to the outer visit's value afterwards.
     */
    private Integer cachedValue = null;

    private static final String missingMessage = decrypt("");

    public LookupVisitor(String namespace, String key, Visitor delegate) {
        super(delegate);
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public boolean visit(LookupNode filterNode) {
        // the previous value is restored afterwards, so nested visits keep their own
        Integer saved = cachedValue;
        try {
            cachedValue = filterNode.lookup(namespace, key);
            // A null result ends the visit without running the chain, and the finally block still
            // puts back the saved value.
            if (cachedValue == null) {
                Logger3.debug(ConfigSyncManager.logTag, missingMessage);
                return false;
            }

            // Reaches PairVisitor's dispatch to both halves through VisitorBase, with cachedValue
            // holding the value just looked up.
            super.visit(filterNode);
        } finally {
            cachedValue = saved;
        }
        return true;
    }

    @Override
    public boolean visit(ListNode filterNode) {
        return true;
    }

    @Override
    public boolean visit(VarNode filterNode) {
        return true;
    }

    /**
     * Static accessor for the value set by the lookup in progress; it returns null when no lookup
     * visit is running.
     */
    static Integer getCachedValue(LookupVisitor visitor) {
        return visitor.cachedValue;
    }

    // XORs each character with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
