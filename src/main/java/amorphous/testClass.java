/*
 * Computes base-2 logarithms of factorials and caches them in a shared static list that only
 * grows; main does nothing.
 */
package amorphous;

import java.util.ArrayList;
import java.util.List;

public class testClass {

    private static final double LOG2 = Math.log(2);
    private static List<Double> logValues = new ArrayList<Double>();

    public static void main(String args[]) {
        


    }

    /**
     * Returns a cached value directly, otherwise extends the cache from its last entry up to n;
     * for n=3 on an empty cache it adds 0, 0, 1 and about 2.585 and returns 2.585.
     */
    public static double logFactorial(int n) {

        if (testClass.logValues.size() > n) {
            return testClass.logValues.get(n);
        } else {

            // entry k of the cache holds log2(k!)
            if (testClass.logValues.isEmpty()) {
                testClass.logValues.add(0.0);
            }
            int start = testClass.logValues.size();
            // The running sum continues from log2((start-1)!), so each new entry costs one
            // logarithm.
            double val = testClass.logValues.get(start - 1);

            for (int i = start; i <= n; i++) {
                val = val + base2Log((double) i);
                testClass.logValues.add(val);
            }
            return (val);
        }
    }

    public static double base2Log(double value) {
        return Math.log(value) / LOG2;
    }
}
