/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.query.hugein;

public class HugeInConfig {

    public static int inMaxSize() {
        return 0;
    }
}
