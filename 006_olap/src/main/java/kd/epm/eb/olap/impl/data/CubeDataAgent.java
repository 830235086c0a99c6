package kd.epm.eb.olap.impl.data;

public class CubeDataAgent {

    public static Object get() {
        // GAP: body to write
        return null;
    }
}
