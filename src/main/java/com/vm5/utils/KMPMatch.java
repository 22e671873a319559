package com.vm5.utils;

/**
 * Knuth-Morris-Pratt search of a byte pattern.
 */
public class KMPMatch {

    /**
     * Find the first match of the pattern within data[from, to)
     * 
     * @param data Data to search
     * @param pattern Pattern to find
     * @param from First index to search
     * @param to End of the search (exclusive)
     * @return The index just past the match, -1 when there is none
     */
    public static int indexOf(byte[] data, byte[] pattern, int from, int to) {
        int[] failure = computeFailure(pattern);
        int j = 0;
        for (int i = from; i < to; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                return i + 1;
            }
        }
        return -1;
    }

    private static int[] computeFailure(byte[] pattern) {
        int[] failure = new int[pattern.length];
        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }
        return failure;
    }
}
