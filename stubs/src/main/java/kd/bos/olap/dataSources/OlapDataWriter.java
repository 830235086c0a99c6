/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Writes rows of a SaveCommandInfo into the cube at once: measure values first, then the members. */
public class OlapDataWriter implements AutoCloseable {

    private final OlapConnection connection;
    private final SaveCommandInfo save;

    public OlapDataWriter(OlapConnection connection, SaveCommandInfo save) {
        this.connection = connection;
        this.save = save;
    }

    public void setValues(Object[] values) {
        List<String> measures = save.getMeasures();
        List<String> dims = save.getDimensions();
        Map<String, String> members = new HashMap<>();
        for (FixedDimension f : save.getFixedDimensions()) {
            members.put(f.getName(), f.getValue());
        }
        for (int i = 0; i < dims.size(); i++) {
            Object m = values[measures.size() + i];
            members.put(dims.get(i), m == null ? null : String.valueOf(m));
        }
        for (int i = 0; i < measures.size(); i++) {
            Object v = values[i];
            if (v instanceof ValuePair) {
                v = ((ValuePair) v).getCurrentValue();
            }
            connection.writeCell(measures.get(i), members, v, save.isIncrement());
        }
    }

    public void flush() {
    }

    @Override
    public void close() {
    }
}
