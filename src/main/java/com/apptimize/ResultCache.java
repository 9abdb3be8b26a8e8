package com.apptimize;

/**
 * Keeps the results of the latest audience evaluation.
 */
public interface ResultCache {
    /**
     * Takes the results as a plain Object; no type is enforced here.
     */
    void store(Object results);
}
