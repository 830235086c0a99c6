/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileService {

    public boolean exists(String url) {
        return false;
    }

    public void delete(String url) {
    }

    public InputStream getInputStream(String resourcePath) {
        return null;
    }
}
