/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

import java.io.InputStream;

public class TempFileCache {

    public String saveAsUrl(String value, Object value2, int value3) {
        return null;
    }

    public InputStream getInputStream(String excelUrl) {
        return null;
    }
}
