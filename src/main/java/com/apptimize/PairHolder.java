/*
 * Holds one primary part and one secondary part, set and read only through static helpers that
 * take the holder as a raw type. Each setter returns the part it stored.
 */
package com.apptimize;

class PairHolder<T> {
    private PrimaryPart<T> primary;
    private SecondaryPart<T> secondary;

    PairHolder() {}

    static PrimaryPart setPrimary(PairHolder holder, PrimaryPart primary) {
        holder.primary = primary;
        return primary;
    }

    static SecondaryPart setSecondary(PairHolder holder, SecondaryPart secondary) {
        holder.secondary = secondary;
        return secondary;
    }

    static SecondaryPart getSecondary(PairHolder holder) {
        return holder.secondary;
    }

    static PrimaryPart getPrimary(PairHolder holder) {
        return holder.primary;
    }
}
