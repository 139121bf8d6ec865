/*
 * Hands out increasing ints from one process-wide counter, 1 first.
 */
package com.garsavik.lagupopuler;

/**
 * Unique request codes for PendingIntents.
 */
public class RequestCodeGenerator {

    private static int last;

    /**
     * Synchronized so two threads calling at once never get the same code.
     */
    public static synchronized int next() {
        return ++last;
    }
}
