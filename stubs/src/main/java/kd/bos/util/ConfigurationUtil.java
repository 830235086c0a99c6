/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.util;

public class ConfigurationUtil {

    public static boolean getBoolean(String key, boolean value) {
        return Boolean.parseBoolean(System.getProperty(key, String.valueOf(value)));
    }
}
