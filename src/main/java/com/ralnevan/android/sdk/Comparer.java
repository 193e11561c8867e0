package com.ralnevan.android.sdk;

/**
 * Null-safe equality and similarity checks used to compare location records and their parts.
 */
class Comparer {

    /**
     * Similarity is looser than equality: similar parts describe the same place, equal parts the
     * same reading.
     */
    interface Similar {
        boolean isSimilar(Object other);
    }

    private Comparer() {
    }

    /**
     * Two nulls are equal; a null is equal to nothing else.
     */
    static boolean areEqual(Object first, Object second) {
        return (first == null) ? second == null : first.equals(second);
    }

    /**
     * Two nulls are similar; a null is similar to nothing else. Parts that know no similarity fall
     * back to equality.
     */
    static boolean areSimilar(Object first, Object second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first instanceof Similar) {
            return ((Similar) first).isSimilar(second);
        }
        return first.equals(second);
    }
}
