/*
 * Gives thread pool sizes: the core size is half the processor count, capped at 4 (16 processors
 * give 4, 2 give 1, 1 gives 0), and the minimum is fixed at 2.
 */
package kd.epm.eb.common.utils;

public class ConcurrencyUtils
{
    private static final int availableProcessors = Runtime.getRuntime().availableProcessors() / 2;

    public static int getCoreThreadSize()
    {
        int processors = availableProcessors;
        if (availableProcessors > 4)
        {
            processors = 4;
        }
        return processors;
    }

    public static int getMinThreadSize(){
        return 2;
    }
}
