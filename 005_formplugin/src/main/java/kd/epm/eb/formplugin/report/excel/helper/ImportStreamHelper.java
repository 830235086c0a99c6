package kd.epm.eb.formplugin.report.excel.helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImportStreamHelper {

    public static ByteArrayOutputStream cacheInputStream(Object inputStream) {
        // GAP: body to write
        return null;
    }

    public static InputStream getInputStream(ByteArrayOutputStream outputStream) {
        // GAP: body to write
        return null;
    }
}
