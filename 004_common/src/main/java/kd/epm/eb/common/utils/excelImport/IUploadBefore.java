/*
 * Callback that handleUpload runs once, before it opens any cached file.
 */
package kd.epm.eb.common.utils.excelImport;

public interface IUploadBefore {

    void before();
}
