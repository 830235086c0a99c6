package kd.epm.eb.business.examinev2;

import java.util.Map;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;

public class PanelEnvironment {

    public void setRuleKey(Object number) {
        // GAP: body to write
    }

    public void setExamineMemberBoMap(Object examineMemberBoMap) {
        // GAP: body to write
    }

    public Map<String, ReportShowExamineMemberBo> getExamineMemberBoMap() {
        // GAP: body to write
        return null;
    }

    public Object createKey() {
        // GAP: body to write
        return null;
    }
}
