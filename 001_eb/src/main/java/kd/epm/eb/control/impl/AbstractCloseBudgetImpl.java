/*
 * Collects the ids of bills downstream of the current business bill; the log message names this as
 * budget closing. getTargetBills first asks the BOTP tracker for target bills of the entity and
 * biz id. If the tracker finds none, it falls back to a single control-relation table. It then
 * adds voucher ids from the ai tracker table, and finally any comma-separated "lowerid" values
 * from the parameter's business object maps. Every source feeds one ordered set of string ids, so
 * an id found twice is kept once.
 */
package kd.epm.eb.control.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * Adds target-bill lookup to the shared control base; subclasses pass the control parameter
 * through the constructor.
 */
public abstract class AbstractCloseBudgetImpl extends AbstractControlImpl {
    
    private static final Log log = LogFactory.getLog(AbstractCloseBudgetImpl.class);


    public AbstractCloseBudgetImpl(IControlParameter parameter) {
        super(parameter);
    }

    protected Set<String> getTargetBills() {
        // Insertion order follows the lookup order: tracker or relation-table ids first, then
        // vouchers, then lowerid values.
        Set<String> targetIds = Sets.newLinkedHashSet();
        try {
            Map<String, HashSet<Long>> targetBills =BFTrackerServiceHelper.findTargetBills(getParameter().getEntityNumber(),
                    new Long[]{Long.valueOf(getParameter().getBizId())});
            // The relation table is used only when the tracker returns nothing.
            if (targetBills == null || targetBills.isEmpty()) {
                Set<String> tables = BgControlUtils.getCRTable(getParameter().getEntityNumber(), getParameter().getBizId());
                if (!tables.isEmpty()) {
                    // A bill found in more than one relation table is reported through
                    // ControlException instead of picking one.
                    if (tables.size() > 1) {
                        ControlException.moreControlTable();
                    }
                    targetIds.addAll(BgControlUtils.getBizIds(tables.iterator().next(), getParameter().getBizId()));
                }
            } else {
                BgControlLogUtils.info(getStats(),true,"botp-bills:"+JSONObject.toJSONString(targetBills));
                // The entity-number keys are dropped, and ids of every target entity type are
                // merged into one set.
                for (HashSet<Long> _bills : targetBills.values()) {
                    _bills.forEach(_billId -> targetIds.add(String.valueOf(_billId)));
                }
            }
        } catch (Exception ex) {
            // Any exception from the lookups above is logged and reported as a target-query error.
            log.error("close budget findDirtTargetBills error.", ex);
            ControlException.errorQueryTarget();
        }
        // Voucher bills skip this step; for other entities, voucher ids whose source bill id
        // equals the biz id are added.
        if (!"gl_voucher".equals(getParameter().getEntityNumber())) {
            String sql = "select fvoucherid from t_ai_daptracker where fsourcebillid = ?";
            try (DataSet ds = DB.queryDataSet("query-GL-REF", DBRoute.of("ai"), sql,
                    new Object[]{IDUtils.toLong(getParameter().getBizId())})) {
                if (ds != null) {
                    for (Row row : ds) {
                        targetIds.add(row.getString("fvoucherid"));
                    }
                }
            } catch (Throwable ex) {
                log.error("query-gl-dap-error", ex);
                ControlException.errorQueryTarget();
            }
        }

        List<Map<String, Object>> objMaps = getParameter().getBizObjMaps();
        if (objMaps != null) {
            for (Map<String, Object> entry : objMaps) {
                String _lowerId = (String) entry.get("lowerid");
                if (StringUtils.isNotEmpty(_lowerId)) {
                    // Only a comma after the first character triggers splitting: "12, 34" yields
                    // "12" and "34" after trim, while ",12" is added whole and a single value is
                    // never trimmed.
                    if (_lowerId.indexOf(",") > 0) {
                        String[] tmpStr = _lowerId.split(",");
                        for (String tmpLowerId : tmpStr) {
                            if (StringUtils.isNotEmpty(tmpLowerId)) {
                                targetIds.add(tmpLowerId.trim());
                            }
                        }
                    } else {
                        targetIds.add(_lowerId);
                    }
                }
            }
        }
        BgControlLogUtils.info(getStats(),true, "all-target-bills:" + JSONObject.toJSONString(targetIds));
        return targetIds;
    }
}
