/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Temporary files kept in memory; saveAsUrl gives the url to read them back. */
public class TempFileCache {

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1);

    public String saveAsUrl(String fileName, Object content, int timeoutSeconds) {
        byte[] bytes;
        if (content instanceof byte[]) {
            bytes = (byte[]) content;
        } else if (content instanceof InputStream) {
            try (InputStream in = (InputStream) content; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                in.transferTo(out);
                bytes = out.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            bytes = String.valueOf(content).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        String url = "tempfile/" + SEQ.getAndIncrement() + "/" + fileName;
        FILES.put(url, bytes);
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = FILES.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    public void remove(String url) {
        FILES.remove(url);
    }
}
