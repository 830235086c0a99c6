/*
 * Finds the budget control rules that apply to one bill type at run time and returns them grouped
 * by rule group. A first query reads the enabled rule groups bound to the bill, ordered by group
 * number. A second query reads the rule rows of those groups that match the business models in the
 * control data and, outside batch mode, are in force at the business time. Each row becomes a
 * BgControlScheme for its BizModel, and the result keeps group order with schemes sorted by
 * ascending priority.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * 预算控制规则
 */
public class BgControlSchemeUtils {
    private static final Log log = LogFactory.getLog(BgControlSchemeUtils.class);

    /**
     * 运行期-预算控制规则
     * @param controlData   运行数据
     * @param entityNumber  单据标识
     * @return
     */
    public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String entityNumber) {
        // Non-batch call, so rules are also filtered by their effective and invalid times against
        // the business time.
        return query(controlData,entityNumber,false);
    }

    /**
     * 运行期-预算控制规则
     * @param controlData   运行数据
     * @param entityNumber  单据标识
     * @param isBatch       是否批量，批量时不按业务时间过滤
     * @return
     */
    public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String entityNumber,boolean isBatch) {
        // Returned as it is, empty, when the inputs give nothing to match or the group check
        // fails, so callers get an empty map rather than null.
        Map<String, Collection<BgControlScheme>> controlSchemes = new HashMap<>(10);
        if(StringUtils.isEmpty(entityNumber)
                || controlData ==null ||controlData.getBizModels() ==null || controlData.getBizModels().isEmpty()){
            return controlSchemes;
        }

        SqlBuilder groupSql = new SqlBuilder();
        // Only groups with status '1' for this bill number are taken, sorted by group number; the
        // LinkedHashSet below keeps that order for the final result.
        groupSql.append("select g.fid from t_eb_dimmaterulegroup g inner join t_eb_structofbill b on g.fbill = b.fid");
        groupSql.append(" where");
        groupSql.append(" b.fnumber = ?", entityNumber);
        groupSql.append(" and g.fstatus = ?", '1');
        groupSql.append(" order by g.fnumber");

        Set<Long> groupIds = new LinkedHashSet<>(10);
        // A null data set just leaves the group set empty; try-with-resources closes the data set.
        try (DataSet ds = DB.queryDataSet("queryControlSchemaEntry", BgBaseConstant.epm, groupSql)){
            if (ds != null) {
                ds.forEach(f ->groupIds.add(f.getLong("fid")));
            }
        }

        // With no enabled group there is nothing to look up. Without multi-control, more than one
        // group is an error: ControlException.errorMoreGroup is called with the bill number and,
        // if that call returns, an empty map is returned.
        if (groupIds.isEmpty()) {
            return controlSchemes;
        } else if (!controlData.isMultiControl()) {
            if (groupIds.size() > 1) {
                ControlException.errorMoreGroup(entityNumber);
                return controlSchemes;
            }
        }

        Set<Long> modelIds = new HashSet<>(controlData.getBizModels().size());
        Set<Long> busModelIds = new HashSet<>(controlData.getBizModels().size());
        for (BizModel bizModel : controlData.getBizModels().values()) {
            modelIds.add(bizModel.getId());
            // A model with no control business model id is matched against rule rows stored with
            // business model id 0.
            if (bizModel.getControlBusModelId() == null) {
                busModelIds.add(0L);
            } else {
                busModelIds.add(bizModel.getControlBusModelId());
            }
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Rule rows share their id with their group (g.fid = t.fid), so each row's fid is also its
        // group id.
        sqlBuilder.append("select g.fisonlycheck, t.fisonlycontrolsuit,"
                + " g.fnumber groupnumber, g.fbill, t.fid, t.fmodelid, t.fdetailid, t.fbillid, t.fnumber,"
                + " t.fbussmodelid,"
                + "t.feffectivetime,t.finvalidtime,"
                + "t.fentryfieldid, t.faccountfieldid, t.fyearfieldid, t.fcurrencyfieldid, t.fchangetypefield, t.fmetricfield, "
                + "t.fuserdefined1fieldid, t.fuserdefined2fieldid, t.fuserdefined3fieldid, t.fuserdefined4fieldid, t.fuserdefined5fieldid, t.fuserdefined6fieldid, "
                + "t.fentryfieldextid, t.faccountfieldextid, t.fcurrencyfieldextid, t.fchangetypefieldextid, "
                + "t.fuserdefined1fieldextid, t.fuserdefined2fieldextid, t.fuserdefined3fieldextid, t.fuserdefined4fieldextid, t.fuserdefined5fieldextid, t.fuserdefined6fieldextid, "
                + "t.fentrydimsionmapid, t.faccountdimsionmapid, t.fcurrencydimsionmapid, t.fchangetypedimsionmapid, "
                + "t.fuserdefined1dimsionmapid, t.fuserdefined2dimsionmapid, t.fuserdefined3dimsionmapid, t.fuserdefined4dimsionmapid, t.fuserdefined5dimsionmapid, t.fuserdefined6dimsionmapid, "
                + "t.fuserdefineddimid1, t.fuserdefineddimid2, t.fuserdefineddimid3, t.fuserdefineddimid4, t.fuserdefineddimid5, t.fuserdefineddimid6, "
                + "t.fqfilter,t.fserqfilter, t.fpriority "
                + "from t_eb_dimmaterulebill t "
                + "inner join t_eb_dimmaterulegroup g on g.fid = t.fid "
                + "inner join t_eb_structofbill b on g.fbill = b.fid ");
        sqlBuilder.append(" where ");
        sqlBuilder.append(" b.fnumber = ?"  , entityNumber);
        // Group, business model and model ids go into separate IN lists, so a row may pair a model
        // id with a business model id from another BizModel; the key lookup below finds no
        // BizModel for such rows and skips them.
        sqlBuilder.appendIn(" and g.fid", groupIds.toArray());
        sqlBuilder.appendIn(" and t.fbussmodelid", busModelIds.toArray());
        sqlBuilder.appendIn(" and t.fmodelid", modelIds.toArray());

        // In batch mode no time window is applied. Otherwise a rule applies when it became
        // effective at or before the business time and has no invalid time, or one at or after it.
        if(!isBatch) {
            sqlBuilder.append(" and t.feffectivetime <= ?"  , controlData.getBizTime());
            sqlBuilder.append(" and (t.finvalidtime is null or t.finvalidtime >= ?)"  , controlData.getBizTime());
        }

        List<Map<String, Object>> schemas = null;
        try (DataSet ds = DB.queryDataSet("queryControlSchemaEntry", BgBaseConstant.epm, sqlBuilder)) {
            schemas = CommonServiceHelper.transDataSet(ds);
        }
        BgControlScheme controlScheme = null;

        if (schemas != null) {
            for (Map<String, Object> schema : schemas) {
                BgControlLogUtils.infoThread(controlData.getStats(),true,() -> "schema = " + JSONUtils.toString(schema));

                // The row's model and business model ids are combined with BizModel.getKey, the
                // key type of the control data's model map.
                Long key = BizModel.getKey(IDUtils.toLong(schema.get("fmodelid"))
                        , IDUtils.toLong(schema.get("fbussmodelid")));
                BizModel bizModel = controlData.getBizModels().get(key);
                if (bizModel == null) {
                    BgControlLogUtils.info(controlData.getStats(),true,"schema-nofound-bizmodel=" + key);
                    continue;
                }

                controlScheme = new BgControlScheme(entityNumber, bizModel, schema, controlData.getStats());
                // Schemes are bucketed by scheme key; the loop below looks buckets up by group id
                // as a string, so only buckets keyed that way reach the result.
                controlSchemes.computeIfAbsent(controlScheme.getSchemeKey(),f -> new ArrayList<>(10)).add(controlScheme);
            }
        } else {
            BgControlLogUtils.info(controlData.getStats(),true,"schemas is null.");
        }

        // 按分组顺序输出，组内按优先级正序
        Map<String, Collection<BgControlScheme>> _controlSchemes = new LinkedHashMap<>(10);
        // Rebuilds the map in group order and sorts each bucket in place by ascending priority,
        // which works because every bucket is an ArrayList; a group with no scheme gets an empty
        // list. Example: groups 101 then 205, where 205 holds priorities 3 and 1, give {101: [],
        // 205: [priority 1, priority 3]}.
        for (Long groupId : groupIds) {
            Collection<BgControlScheme> schemes = controlSchemes.get(String.valueOf(groupId));
            if (schemes != null) {
                ((List)schemes).sort(Comparator.comparingInt(BgControlScheme::getPriority));
                _controlSchemes.put(String.valueOf(groupId), schemes);
            } else {
                _controlSchemes.put(String.valueOf(groupId), new ArrayList<>(1));
            }
        }

        return _controlSchemes;
    }

}
