/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Driver {

    /** A connection to the cube the schema describes, its tables being the inputs of the map under their names. */
    public static Connection openConnection(ByteArrayInputStream inputStream, Map map, OlapConfig config) {
        return new Connection(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8), map);
    }
}
