package kd.epm.eb.service.upload;

public interface DataUploadMSService {

    default String interModelDataUpload(String json) {
        // GAP: body to write
        return null;
    }
}
