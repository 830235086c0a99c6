/*
 * Sizes worker pools at a quarter of the processor count, never below 2.
 */
package kd.epm.eb.common.utils;

public class PoolUtils {

    /**
     * Integer division: 6 processors give 1, so getPoolSize returns 2; 16 give 4.
     */
    public static final int availableProcessors = Runtime.getRuntime().availableProcessors() / 4;


    public static final int default_processors = 2;


    public static int getPoolSize() {
        if (availableProcessors < default_processors) {
            return 2;
        }
        return availableProcessors;
    }

}
