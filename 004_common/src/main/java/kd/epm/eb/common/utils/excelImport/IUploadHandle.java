/*
 * Receives each uploaded file as an open stream; handleUpload closes it afterwards.
 */
package kd.epm.eb.common.utils.excelImport;

import java.io.InputStream;

public interface IUploadHandle {

    void handle(InputStream is);
}
