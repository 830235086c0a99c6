package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;

/**
 * Dupont node component: its indicator and the members changed by the user for simulation.
 */
public class DupontModel extends BaseModel {

    /**
     * 指标配置
     */
    private List<BizValue> dupontConfig;

    /**
     * 修改过的成员及数值
     */
    private List<Map<String, Object>> changeMembers;

    public List<BizValue> getDupontConfig() {
        return dupontConfig;
    }

    public void setDupontConfig(List<BizValue> dupontConfig) {
        this.dupontConfig = dupontConfig;
    }

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }
}
