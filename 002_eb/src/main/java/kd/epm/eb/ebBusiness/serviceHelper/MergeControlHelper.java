/*
 * Reads, builds and saves rows of the merge-control entity "eb_mergecontrolentity", where each row
 * holds single-letter status columns for one org within a model, scenario, year and period.
 * batchGetMcStatusForSave loads the rows for a set of orgs. It then overwrites three of their
 * statuses in memory with the values from rows of the orgs' base members, which getBaseMcDyMap
 * finds through MemberReader and keys by org number. buildNewMcData creates a new row and fills
 * its status columns through setFieldsValue according to the org's level and leaf flag, and add
 * saves that row. getProperties and getSelectStr name the same nineteen status columns, once as a
 * list that drives setFieldsValue and once as a query field string.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.PairList;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

// 工具类
public class MergeControlHelper {
    // 抵消合并控制置数据列
        // 合并数据来源
        public static final String col_mergedatasource = "mergedatasource";
        // 以前期间结转
        public static final String col_ybcarried = "ybcarried";
        // 数据采集
        public static final String col_datacollect = "datacollect";
        // 计算状态
        public static final String col_calculatestatus = "calculatestatus";
        // 核对状态
        public static final String col_articulationchksta = "articulationchksta";
        // 部件计算状态
        public static final String col_pccalculatestatus = "pccalculatestatus";
        // 部件核对状态
        public static final String col_pcarticulationchksta = "pcarticulationchksta";
        // 批准状态
        public static final String col_flowstatus = "flowstatus";
        // 部件批准状态
        public static final String col_pcflowstatus = "pcflowstatus";
        // 抵消比例合并
        public static final String col_ratiomerge = "ratiomerge";
        // 调整
        public static final String col_adjust = "adjust";
        // 抵消
        public static final String col_offset = "offset";
        // 合并贡献
        public static final String col_mergecontribution = "mergecontribution";
        // 合并报表汇总状态
        public static final String col_rptsum = "rptsum";
        // 合并调整汇总状态
        public static final String col_adjustsum = "adjustsum";
        // 合并抵消汇总状态
        public static final String col_offsetsum = "offsetsum";
        // 合并汇总状态
        public static final String col_mergesum = "mergesum";
        // begintime
        public static final String col_begintime = "begintime";
        // endtime
        public static final String col_endtime = "endtime";
        // 无
        public static final String status_none = "A";
        // 待处理
        public static final String status_undone = "B";
        // 已完成
        public static final String status_success = "C";
        // 已归档
        public static final String status_archive = "D";
        // 执行中
        public static final String status_processing = "Z";

    /**
     * Wraps the batch lookup for a single org and returns the first row found, or null when the
     * org has none; orgId is converted through toString to a Long, so it must be non-null numeric
     * text.
     */
    public static DynamicObject get(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId) {
        Collection<DynamicObject> map = batchGetMcStatusForSave(modelId, Collections.singletonList(Long.valueOf(orgId.toString())), scenarioId, yearId, periodId);
        if (!map.isEmpty()) {
            return map.iterator().next();
        }
        return null;
    }

    /**
     * Rows are loaded rather than queried so the caller gets objects it can change and pass on to
     * save; the base-member overlay is applied only in memory and nothing is written here.
     */
    public static Collection<DynamicObject> batchGetMcStatusForSave(Object modelId, List<Long> orgIds, Object scenarioId, Object yearId, Object periodId) {
        // 从合并台账的对应组织对应的基础组织中读取状态列的值
        Map<String, DynamicObject> baseMcDyMap = getBaseMcDyMap(modelId, orgIds.stream().collect(Collectors.toSet()), scenarioId, yearId, periodId);

        // 查询条件
        QFBuilder qcf = new QFBuilder("model", "=", modelId)
                .and("scenario", "=", scenarioId)
                .and("year", "=", yearId)
                .and("period", "=", periodId)
                .and("org", "in", orgIds);
        // org.number must be in the field list because the overlay below matches rows by it.
        String selectMemberFields = "id, org.id, org.number, " + getSelectStr();

        // The loaded array is copied into a list so it can be iterated and returned as a
        // collection.
        Collection<DynamicObject> selfMCs = Lists.newArrayList(BusinessDataServiceHelper.load("eb_mergecontrolentity", selectMemberFields, qcf.toArray()));
        selfMCs.forEach(mc -> {
            // A row takes base statuses only when a base row has the same org number; otherwise it
            // keeps all of its own values.
            DynamicObject baseMC = baseMcDyMap.get(mc.getString("org.number"));
            if (baseMC != null) {
                // Only these three columns come from the base row; the pc columns and every other
                // status stay as loaded.
                mc.set("calculatestatus", baseMC.get("calculatestatus"));
                mc.set("articulationchksta", baseMC.get("articulationchksta"));
                mc.set("flowstatus", baseMC.get("flowstatus"));
            }
        });
        return selfMCs;
    }

    /**
     * Converts the org ids to base members of "epm_entitymembertree", then queries their rows for
     * the same model, scenario, year and period, returning them keyed by org number.
     */
    public static Map<String, DynamicObject> getBaseMcDyMap(Object modelId, Set<Long> orgIds, Object scenarioId, Object yearId, Object periodId){
        // 查询条件
        String selectMemberFields = "id, org.id, org.number, " + getSelectStr();
        QFilter qcf = new QFilter("model", "=", modelId);
        qcf.and("scenario", "=", scenarioId);
        qcf.and("year", "=", yearId);
        qcf.and("period", "=", periodId);
        qcf.and("org", "in", MemberReader.change2BaseMember("epm_entitymembertree", orgIds));
        Map<String, DynamicObject> baseMcMap = new HashMap<>();
        // If two rows share an org number, the one read later replaces the earlier one in the map.
        QueryServiceHelper.query("eb_mergecontrolentity", selectMemberFields, new QFilter[]{qcf}).forEach(mc -> baseMcMap.put(mc.getString("org.number"), mc));

        return baseMcMap;
    }

    /**
     * Builds one row and saves it, returning element zero of the saved array, which is that row.
     */
    public static DynamicObject add(Object modelId, DynamicObject org, Object scenarioId, Object yearId, Object periodId,
                                    PairList<String, String> pairList) {
        // 添加到数据库表中
        return SaveServiceHelper.save(new DynamicObject[]{buildNewMcData(modelId, org, scenarioId, yearId, periodId, pairList)})[0];
    }

    /**
     * The org object must carry id, level and isleaf, because the row's org reference and the
     * status rules are read from it.
     */
    public static DynamicObject buildNewMcData(Object modelId, DynamicObject org, Object scenarioId, Object yearId,
                                               Object periodId, PairList<String, String> pairList){
        // 记录可能需要的数据
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_mergecontrolentity");

        // 添加必须列
        dynamicObject.set("model", modelId);
        dynamicObject.set("scenario", scenarioId);
        dynamicObject.set("year", yearId);
        dynamicObject.set("period", periodId);
        dynamicObject.set("org", org.getString("id"));

        // 初始化或者修改状态
        if (pairList != null) {
            // Each pair runs a full pass over all columns, and later passes keep earlier values
            // because filled columns are left alone; for example, a level-3 leaf with pairs
            // (datacollect, C) then (ybcarried, C) ends with both at C and the others at B, while
            // a non-leaf org's datacollect stays A whatever is passed.
            pairList.forEach(p -> setFieldsValue(dynamicObject, org.getString("level"), org.getBoolean("isleaf"), p.p1, p.p2, false));
        } else { // 空时数据初始化
            // With no data name, each column falls through to its default: A for a level-1 org,
            // otherwise the forced A columns plus B for every empty column.
            setFieldsValue(dynamicObject, org.getString("level"), org.getBoolean("isleaf"), null, null, false);
        }
        return dynamicObject;

    }

    /**
     * Each status column takes the first branch that matches it, with level compared as the text
     * "1" or "2"; isleaf is unboxed, so it must be non-null.
     */
    public static void setFieldsValue(DynamicObject dynamicObject, String level, Boolean isleaf, String dataName, String dataValue, boolean isInitByCalculate){
        // 遍历所有状态列
        List<String> properties = getProperties("mergecontrol");
        for(String col : properties){
            // 重新计算时清空时间
            if("begintime".equals(col) || "endtime".equals(col)){
                // 先置空
                if (isInitByCalculate) {
                    dynamicObject.set(col, null);
                }
                continue;
            }

            // 合并数据来源不处理
            if("mergedatasource".equals(col)){
                continue;
            }

            // 一级节点
            if("1".equals(level)){
                // 初始A：无
                dynamicObject.set(col, status_none);
                continue;
            }

            // 二级节点
            if("2".equals(level)){
                // 非明细组织的数据收集，以及pccalculatestatus/pcflowstatus/ratiomerge/adjust/offset/mergecontribution置为A
                if(!isleaf && col_datacollect.equals(col)){
                    dynamicObject.set(col, status_none);
                    continue;
                }
                // These six columns are forced to A for every level-2 org, leaf or not.
                if(col_pccalculatestatus.equals(col) || col_pcflowstatus.equals(col) || col_ratiomerge.equals(col) || col_adjust.equals(col) || col_offset.equals(col) || col_mergecontribution.equals(col)){
                    dynamicObject.set(col, status_none);
                    continue;
                }
                // 当业务组织为明细组织时，局部状态列（合并报表汇总状态，合并调整汇总状态，合并抵消汇总状态，合并汇总状态）应置为A
                if (isleaf) {
                    if (col_rptsum.equals(col) || col_adjustsum.equals(col) || col_offsetsum.equals(col) || col_mergesum.equals(col)) {
                        dynamicObject.set(col, status_none);
                        continue;
                    }
                }

                // 数据来源，直接赋值
                if(dataName != null && dataName.equals(col)){
                    dynamicObject.set(col, dataValue);
                    continue;
                }

                // 重新计算时
                if (isInitByCalculate) {
                    // 任务级数据重新计算不需要修改 ybcarried/datacollect/flowstatus/pcflowstatus/pcarticulationchksta/articulationchksta的值
                    if(  !col_ybcarried.equals(col) && !col_datacollect.equals(col) && !col_flowstatus.equals(col) && !col_pcflowstatus.equals(col) && !col_pcarticulationchksta.equals(col) && !col_articulationchksta.equals(col) ){
                        dynamicObject.set(col, status_undone);
                        continue;
                    } else {
                        if (dynamicObject.get(col) == null || "".equals(dynamicObject.getString(col).trim())) {
                            dynamicObject.set(col, status_undone);
                        }
                        continue;
                    }
                }

                // 为空时初始B：待处理，否则保持原状态
                if (dynamicObject.get(col) == null || "".equals(dynamicObject.getString(col).trim())) {
                    dynamicObject.set(col, status_undone);
                }
                continue;
            }

            // 非明细组织节点
            if(!isleaf){
                // 非明细组织的数据收集置为A
                if(col_datacollect.equals(col)){
                    dynamicObject.set(col, status_none);
                    continue;
                }

                // 数据来源，直接赋值
                if(dataName != null && dataName.equals(col)){
                    dynamicObject.set(col, dataValue);
                    continue;
                }

                // 重新计算时
                if (isInitByCalculate) {
                    // 重新计算时不需要修改ybcarried/datacollect/flowstatus/pcflowstatus/pcarticulationchksta/articulationchksta的值
                    if(  !col_ybcarried.equals(col) && !col_datacollect.equals(col) && !col_flowstatus.equals(col) && !col_pcflowstatus.equals(col) && !col_pcarticulationchksta.equals(col) && !col_articulationchksta.equals(col) ){
                        dynamicObject.set(col, status_undone);
                        continue;
                    } else {
                        if (dynamicObject.get(col) == null || "".equals(dynamicObject.getString(col).trim())) {
                            dynamicObject.set(col, status_undone);
                        }
                        continue;
                    }
                }

                // 为空时初始B：待处理，否则保持原状态
                if (dynamicObject.get(col) == null || "".equals(dynamicObject.getString(col).trim())) {
                    dynamicObject.set(col, status_undone);
                }
                continue;
            }

            // 最后，非一级，明细组织节点
            // 当业务组织为明细组织时，局部状态列（合并报表汇总状态，合并调整汇总状态，合并抵消汇总状态，合并汇总状态）应置为A
            if (col_rptsum.equals(col) || col_adjustsum.equals(col) || col_offsetsum.equals(col)|| col_mergesum.equals(col)) {
                dynamicObject.set(col, status_none);
                continue;
            }

            // 数据来源，直接赋值
            if(dataName != null && dataName.equals(col)){
                dynamicObject.set(col, dataValue);
                continue;
            }

            // 重新计算时不需要修改ybcarried/datacollect/flowstatus/pcflowstatus/pcarticulationchksta/articulationchksta的值
            if(  !col_ybcarried.equals(col) && !col_datacollect.equals(col) && !col_flowstatus.equals(col) && !col_pcflowstatus.equals(col) && !col_pcarticulationchksta.equals(col) && !col_articulationchksta.equals(col) ){

                // 重新计算时置为B
                if (isInitByCalculate) {
                    dynamicObject.set(col, status_undone);
                    continue;
                }
            }

            // 为空时初始B：待处理，否则保持原状态
            if (dynamicObject.get(col) == null || "".equals(dynamicObject.getString(col).trim())) {
                dynamicObject.set(col, status_undone);
            }

        }

    }

    /**
     * 获取合并台账实体属性
     * @param entityType 实体类型：为空默认返回全部，org会返回组织实体属性，mergecontrol会返回合并控制置状态的属性
     * @return 属性列表
     */
    public static List<String> getProperties(String entityType) {

        List<String> properties = new ArrayList<>(20);
        // 默认返回全部
        if (entityType == null || "org".equals(entityType)) {
            properties.add("id");
            properties.add("number");
            properties.add("longnumber");
            properties.add("name");
            properties.add("memberid");
            properties.add("level");
            properties.add("isleaf");
            properties.add("currency");
        }

        if (entityType == null || "mergecontrol".equals(entityType)) {
            properties.add(col_mergedatasource);
            properties.add(col_ybcarried);
            properties.add(col_datacollect);
            properties.add(col_calculatestatus);
            properties.add(col_flowstatus);
            properties.add(col_articulationchksta);
            properties.add(col_pccalculatestatus);
            properties.add(col_pcflowstatus);
            properties.add(col_pcarticulationchksta);
            properties.add(col_ratiomerge);
            properties.add(col_adjust);
            properties.add(col_offset);
            properties.add(col_mergecontribution);
            properties.add(col_rptsum);
            properties.add(col_adjustsum);
            properties.add(col_offsetsum);
            properties.add(col_mergesum);
            properties.add(col_begintime);
            properties.add(col_endtime);
        }
        return properties;
    }

    /**
     * Lists the same nineteen columns in the same order as the mergecontrol set of getProperties;
     * loaded rows carry only these fields while setFieldsValue writes every listed column, so both
     * lists should change together.
     */
    public static String getSelectStr(){
        return "mergedatasource, ybcarried, datacollect, calculatestatus, flowstatus, articulationchksta, pccalculatestatus, " +
                "pcflowstatus, pcarticulationchksta, ratiomerge, adjust, offset, mergecontribution, rptsum, adjustsum, offsetsum, mergesum, begintime, endtime";
    }
}
