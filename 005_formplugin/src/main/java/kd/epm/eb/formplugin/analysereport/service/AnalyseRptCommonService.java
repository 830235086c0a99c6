package kd.epm.eb.formplugin.analysereport.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;

/**
 * Helpers shared by the analysis report pages: number check, share users of a generated report
 * (eb_analysereport.shareusers) and the stored files (bos_attachment rows of a file id).
 */
public class AnalyseRptCommonService {

    private static final String ENTITY_REPORT = "eb_analysereport";

    /**
     * Whether the number is filled and made of letters, digits, "-", "_" and "." (starting with a
     * letter or digit, no ".."); otherwise a tip is shown on the view.
     */
    public static boolean numberFormatCheck(String number, Object view) {
        IFormView formView = view instanceof IFormView ? (IFormView) view : null;
        if (number == null || number.trim().isEmpty()) {
            if (formView != null) {
                formView.showTipNotification(ResManager.loadKDString("编码不能为空。", "AnalyseRptCommonService_0", "epm-eb-formplugin"));
            }
            return false;
        }
        if (!NumberCheckUtils.checkNumber(number)) {
            if (formView != null) {
                formView.showTipNotification(ResManager.loadKDString("编码只能包含数字、字母、中划线、下划线和小数点，且须以数字或字母开头，不能包含连续的小数点，请修改后重试。", "AnalyseRptCommonService_1", "epm-eb-formplugin"));
            }
            return false;
        }
        return true;
    }

    /**
     * Replaces the share users of the generated report fileId by the given users.
     */
    @SuppressWarnings("rawtypes")
    public static void updateUserAndRptRelation(Set set, Long fileId, Object modelid) {
        if (fileId == null || fileId == 0L) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "=", fileId));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(ENTITY_REPORT, "shareusers", filters.toArray(new QFilter[0]));
        if (report == null) {
            return;
        }
        DynamicObjectCollection shareUsers = report.getDynamicObjectCollection("shareusers");
        shareUsers.clear();
        if (set != null) {
            for (Object userId : set) {
                if (userId != null) {
                    shareUsers.addNew().set("fbasedataid_id", Long.valueOf(userId.toString()));
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /**
     * The attachment rows (bos_attachment: ffileid, fattachmentname, fextname, finterid) of the
     * given file ids, newest first.
     */
    @SuppressWarnings("rawtypes")
    public static DynamicObject[] getFileObj(List list) {
        if (list == null || list.isEmpty()) {
            return new DynamicObject[0];
        }
        List<String> ids = new ArrayList<>(list.size());
        for (Object id : list) {
            if (id != null) {
                ids.add(id.toString());
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_attachment", "id,ffileid,fattachmentname,fextname,finterid,fcreatetime",
                new QFilter[]{new QFilter("finterid", "in", ids)}, "fcreatetime desc");
        if (rows == null) {
            return new DynamicObject[0];
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
