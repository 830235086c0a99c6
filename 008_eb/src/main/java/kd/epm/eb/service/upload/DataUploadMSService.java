/*
 * Takes an upload request as JSON text and returns the result as text.
 */
package kd.epm.eb.service.upload;

public interface DataUploadMSService {

    String interModelDataUpload(String json);
}
