/*
 * Carries one file to import as a name, a content stream and a byte length, set through plain
 * setters with no checks. The holder neither opens nor closes the stream, and the length is stored
 * as given rather than measured.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import java.io.InputStream;

/**
 * 一个待导入的 Excel 文件：文件名、内容流和长度。
 */
public class ImportExcelFileInfo {

    private String fileName;

    private InputStream inputStream;

    private long length;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }
}
