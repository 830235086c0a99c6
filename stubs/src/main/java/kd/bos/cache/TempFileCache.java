/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;

/** Temporary files kept in memory; saveAsUrl gives the url to read one back. */
public class TempFileCache extends TempFileCacheDownloadable {

    private static final String URL_PREFIX = "tempfile/download.do?configKey=tempfile&id=";

    /**
     * The timeout is ignored in this stub, so stored files stay in memory for the life of the
     * process, unlike the host platform, which drops them after the timeout.
     */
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
            bytes = String.valueOf(content).getBytes(StandardCharsets.UTF_8);
        }
        return URL_PREFIX + store(fileName, bytes);
    }

    public InputStream getInputStream(String url) {
        if (url == null) {
            return null;
        }
        Content c = find(url.startsWith(URL_PREFIX) ? url.substring(URL_PREFIX.length()) : url);
        return c == null ? null : c.getInputStream();
    }
}
