/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.cache.tempfile;

import java.io.InputStream;

public class TempFileCacheDownloadable {

    public TempFileCacheDownloadable.Content get(String key, String value) {
        return null;
    }

    public static class Content {

        public InputStream getInputStream() {
            return null;
        }
    
        public String getFilename() {
            return null;
        }

        public Object getLength() {
            return null;
        }
}

}
