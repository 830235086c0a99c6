/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class Driver {

    public static Connection openConnection(ByteArrayInputStream inputStream, Map map, OlapConfig config) {
        return null;
    }
}
