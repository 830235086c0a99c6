package kd.epm.eb.common.pojo;

public class UploadFilePojo {

    public String getUrlString() {
        // GAP: body to write
        return null;
    }
}
