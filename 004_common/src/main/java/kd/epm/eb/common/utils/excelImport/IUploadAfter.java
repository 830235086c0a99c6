/*
 * Callback that handleUpload runs once, after every cached file was handled.
 */
package kd.epm.eb.common.utils.excelImport;

public interface IUploadAfter {

    void after();
}
