/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public class DataMutex implements Closeable {

    public void close() throws IOException {
    }

    public boolean require(String value, String value2, String value3, String value4, boolean value5) {
        return false;
    }

    public boolean release(String value, String value2, String value3) {
        return false;
    }

    public Map<String, String> getLockInfo(String key, String value, String value2) {
        return null;
    }
}
