/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The file server's files, kept in memory by path. */
public class FileService {

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** Stores the file under the path (the file server's upload). */
    public static String put(String path, byte[] bytes) {
        FILES.put(path, bytes);
        return path;
    }

    public boolean exists(String url) {
        return url != null && FILES.containsKey(url);
    }

    public void delete(String url) {
        if (url != null) {
            FILES.remove(url);
        }
    }

    public InputStream getInputStream(String resourcePath) {
        byte[] bytes = resourcePath == null ? null : FILES.get(resourcePath);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
