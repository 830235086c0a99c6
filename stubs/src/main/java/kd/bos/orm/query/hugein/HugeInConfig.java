/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.query.hugein;

public class HugeInConfig {

    /** The most ids an "in" filter may hold: the in-memory store takes any number. */
    public static int inMaxSize() {
        return Integer.MAX_VALUE;
    }
}
