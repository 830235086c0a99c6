/*
 * Stops split schemes that already have decompose bills from being disabled. Before the
 * transaction, the id of each selected scheme is mapped to its number. The eb_bgdecompose entity
 * is then queried for bills that reference any of those ids. If any match, the whole operation is
 * cancelled with a message listing the matching scheme numbers.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 方案中已经生成分解单后，不可禁用
 */
public class BgSplitSchemeEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        //方案的id与方案编码对照关系
        Map<Long, String> idNumMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            idNumMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        // With no selected schemes, no query is run.
        if (idNumMap.size() > 0) {
            Set<Long> longs = checkHasSplitBillScheme(idNumMap.keySet());
            if (longs.size() > 0) {
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("方案[", "BgSplitSchemeEnableOp_1", "epm-eb-opplugin"));
                for (Long id : longs) {
                    sb.append(idNumMap.get(id)).append(',');
                }
                // Removes the comma after the last number, so schemes S1 and S2 give S1,S2 inside
                // the brackets.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(ResManager.loadKDString("]已生成分解单，不可禁用", "BgSplitSchemeEnableOp_2", "epm-eb-opplugin"));
                // The cancel covers every selected scheme, including those without decompose
                // bills.
                e.setCancel(true);
                e.setCancelMessage(sb.toString());
            }
        }
    }

    /**
     * 返回已经生成分解单的分解方案的id
     */
    private Set<Long> checkHasSplitBillScheme(Set<Long> schemeIds) {
        // Only the decomposescheme field is read, and several bills for one scheme collapse into
        // one id in the result set.
        DynamicObjectCollection splitBillObjs = QueryServiceHelper.query("eb_bgdecompose",
                "decomposescheme",
                new QFilter[]{new QFilter("decomposescheme", "in", schemeIds)});
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject dynamicObject : splitBillObjs) {
            result.add(dynamicObject.getLong("decomposescheme"));
        }
        return result;
    }
}
