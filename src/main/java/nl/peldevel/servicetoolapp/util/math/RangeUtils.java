package nl.peldevel.servicetoolapp.util.math;

public class RangeUtils {
    /**
     * Check if the given value is between min and max (inclusive).
     *
     * @param value The value to check
     * @param min The minimum value of the range
     * @param max The maximum value of the range
     * @return True if value is in range, false otherwise
     */
    public static boolean isInRange(int value, int min, int max) {
        // If min is greater than max, no value is in range. For example, isInRange(5, 1, 5) is
        // true, while isInRange(3, 5, 1) is false.
        return min <= value && value <= max;
    }
}
