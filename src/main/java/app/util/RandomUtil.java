/*
 * Shares one Random across all callers of both helpers.
 */
package app.util;

import java.util.Random;

/** Random numbers from one shared generator. */
public final class RandomUtil {
    private static final Random RANDOM = new Random();

    private RandomUtil() {
    }

    /** A number from 0 to n - 1. */
    public static int nextInt(int n) {
        return RANDOM.nextInt(n);
    }

    /** A number from min to max, both included. */
    public static int nextInRange(int min, int max) {
        // nextInRange(3, 5) adds nextInt(3) to 3, giving 3, 4 or 5; max below min makes the bound
        // zero or less, and Random throws.
        return min + RANDOM.nextInt(max - min + 1);
    }
}
