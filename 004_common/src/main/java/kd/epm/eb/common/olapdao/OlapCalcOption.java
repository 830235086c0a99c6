/*
 * Mutable holder of two boolean switches for an OLAP calculation; both stay off unless a caller
 * sets them.
 */
package kd.epm.eb.common.olapdao;

public class OlapCalcOption {
    private boolean returnChangeData = false;   //返回计算元素结果
    private boolean calcNotLeafRule = false;    //计算非叶子节点计算规则

    public boolean isReturnChangeData() {
        return returnChangeData;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    public boolean isCalcNotLeafRule() {
        return calcNotLeafRule;
    }

    public void setCalcNotLeafRule(boolean calcNotLeafRule) {
        this.calcNotLeafRule = calcNotLeafRule;
    }
}
