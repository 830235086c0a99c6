package kd.epm.eb.formplugin.report.excel.entity;

import java.io.InputStream;

public class ImportExcelFileInfo {

    public void setFileName(String fileName) {
        // GAP: body to write
    }

    public void setInputStream(InputStream inputStream) {
        // GAP: body to write
    }

    public void setLength(Object length) {
        // GAP: body to write
    }

    public String getFileName() {
        // GAP: body to write
        return null;
    }

    public Object getInputStream() {
        // GAP: body to write
        return null;
    }
}
