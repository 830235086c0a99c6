/*
 * A FunctionResult whose only extra state is the display string, which nothing here checks or
 * formats.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

/**
 * 文本返回格式，直接替换为文本
 * */
public class FunctionStrResult extends FunctionResult {

    private String showStr;

    public String getShowStr() {
        return showStr;
    }

    public void setShowStr(String showStr) {
        this.showStr = showStr;
    }
}
