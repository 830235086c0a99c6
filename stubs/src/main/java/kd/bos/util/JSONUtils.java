/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.util;

import java.io.IOException;

/** JSON text of an object (plain: the object's string form); cast is not available here. */
public class JSONUtils {

    public static String toString(Object value) throws IOException {
        return String.valueOf(value);
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        throw new IOException("JSON parsing is not available in the stand-in");
    }
}
