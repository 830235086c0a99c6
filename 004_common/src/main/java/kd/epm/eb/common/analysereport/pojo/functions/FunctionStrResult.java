package kd.epm.eb.common.analysereport.pojo.functions;

public class FunctionStrResult {

    public void setShowStr(String showStr) {
        // GAP: body to write
    }

    public String getShowStr() {
        // GAP: body to write
        return null;
    }
}
