package kd.epm.eb.service.entity;

public class MsResult {

    public MsResult(boolean value, String message) {
        // GAP: body to write
    }

    public MsResult() {
        // GAP: body to write
    }
}
