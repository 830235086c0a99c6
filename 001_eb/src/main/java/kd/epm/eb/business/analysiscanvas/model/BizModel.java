package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * Indicator card component: the indicators it shows.
 */
public class BizModel extends BaseModel {

    /**
     * 指标配置（主指标、副指标）
     */
    private List<BizValue> bizConfig;

    public List<BizValue> getBizConfig() {
        return bizConfig;
    }

    public void setBizConfig(List<BizValue> bizConfig) {
        this.bizConfig = bizConfig;
    }
}
