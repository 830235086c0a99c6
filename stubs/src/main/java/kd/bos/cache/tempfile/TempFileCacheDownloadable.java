/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Temporary files in memory, by id; a url names the file by its id. */
public class TempFileCacheDownloadable {

    private static final Map<String, Content> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1);

    /** Keeps a file and gives its id. */
    protected static String store(String fileName, byte[] bytes) {
        String id = String.valueOf(SEQ.getAndIncrement());
        FILES.put(id, new Content(fileName, bytes));
        return id;
    }

    protected static Content find(String id) {
        return id == null ? null : FILES.get(id);
    }

    public Content get(String configKey, String id) {
        return find(id);
    }

    public static class Content {

        private final String filename;
        private final byte[] bytes;

        public Content(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }

        public String getFilename() {
            return filename;
        }

        public long getLength() {
            return bytes.length;
        }
    }
}
