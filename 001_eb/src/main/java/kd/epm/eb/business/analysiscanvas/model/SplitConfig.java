package kd.epm.eb.business.analysiscanvas.model;

/**
 * A split of a gauge: the member it reads and the value found.
 */
public class SplitConfig {

    /**
     * 分割点取数配置
     */
    private SplitModel splitModel;

    /**
     * 分割点数值
     */
    private Object num;

    public SplitModel getSplitModel() {
        return splitModel;
    }

    public void setSplitModel(SplitModel splitModel) {
        this.splitModel = splitModel;
    }

    public Object getNum() {
        return num;
    }

    public void setNum(Object num) {
        this.num = num;
    }
}
