package kd.epm.eb.formplugin.dataUpload;

public class EbDataUploadEntity {

    public String getStartDate() {
        // GAP: body to write
        return null;
    }

    public String getEndDate() {
        // GAP: body to write
        return null;
    }

    public Object getSrcdimNumber() {
        // GAP: body to write
        return null;
    }

    public Object getTrgdimNumber() {
        // GAP: body to write
        return null;
    }

    public Object getAccountStatus() {
        // GAP: body to write
        return null;
    }
}
