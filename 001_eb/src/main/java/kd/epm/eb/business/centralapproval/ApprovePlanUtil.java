package kd.epm.eb.business.centralapproval;

import java.util.List;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralScheme;
import java.util.Collection;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;

public class ApprovePlanUtil {

    public static ApprovePlanUtil getInstance() {
        // GAP: body to write
        return null;
    }

    public List<CentralScheme> getCentralSchemes(QFilter qFilter, boolean value) {
        // GAP: body to write
        return null;
    }

    public List<ApprovePlan> getApprovePlansByNumber(Set set, Long modelId) {
        // GAP: body to write
        return null;
    }

    public List<CentralScheme> getCentralSchemesById(List schemeIds, boolean value) {
        // GAP: body to write
        return null;
    }

    public String getApprovePlanClassifyName(ApprovePlan approvePlan) {
        // GAP: body to write
        return null;
    }

    public String getPlanByWorkFlow(String key, String curNode) {
        // GAP: body to write
        return null;
    }

    public Collection<? extends Long> getApprovers(ApproverTypeEnum key, List value, ApproveBill approveBill) {
        // GAP: body to write
        return null;
    }

    public List<CentralScheme> getCentralSchemesByModelId(Long modelId) {
        // GAP: body to write
        return null;
    }
}
