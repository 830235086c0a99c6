/*
 * Supplies the rows of a report-process list. It queries eb_reportprocess for the model, period,
 * version, data type and statuses passed in the custom parameters, once for organisations and
 * templates the user may edit and once for those without edit permission. Both paths run the same
 * enrichment: filterReviewInfo adds reviewer and review time from approval bills, then left joins
 * add the template number and name and the organisation name, so both end with one column layout
 * that query can union. The editable path is further narrowed by the user's template permissions
 * and an exclusion id set. query then sorts, keeps the current status tab, applies header filters
 * and posts per-status counts on the event bus, or posts all-zero counts when noData is used.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

public class ReportQueryListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Algo key for the main report-process query and the query in noData; the other lookups pass
     * their own fixed keys.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * Maps list-header property names to DataSet column names for sorting and header filters.
     * "template" resolves to repname and "entity" to entityName, the columns added by the template
     * and organisation joins. A property missing here maps to null, and setFilterStr then drops
     * its condition.
     */
    private static Map<String, String> tableFieldMap = new HashMap<>(10);
    static {
        tableFieldMap.put("repnumber", "repnumber");//报告编码
        tableFieldMap.put("repname", "repname");//报告名称
        tableFieldMap.put("template", "repname");
        tableFieldMap.put("repstatus", "repstatus");//状态
        tableFieldMap.put("entity", "entityName");//组织
        tableFieldMap.put("modifier", "modifier");//修改人
        tableFieldMap.put("modifydate", "modifydate");//修改时间
        tableFieldMap.put("submitter", "submitter");//提交人
        tableFieldMap.put("submittime", "submittime");//提交时间
        tableFieldMap.put("reviewer", "reviewer");//审核人
        tableFieldMap.put("reviewtime", "reviewtime");//审核时间
    }

    /**
     * Base columns read from eb_reportprocess. reviewer and reviewtime are selected as
     * empty-string constants so that the columns exist in the row meta before filterReviewInfo
     * fills them for approved rows.
     */
    private final static String SELECTFIELDS = "id as repid, template,"
            + "status as repstatus ,entity,modifier.name as modifier ,"
            + "modifydate,submituser.name as submitter,submitdate as submittime,"
            + "approvebill,'' as reviewer,'' as reviewtime";

	/**
	 * Same order as the SELECTFIELDS aliases; filterReviewInfo builds its rows by index against
	 * the original row meta, so both lists must change together.
	 */
	private final static String[] selectFiled = new String[] {"repid","template", "repstatus","entity",
			"modifier","modifydate","submitter", "submittime", "approvebill", "reviewer","reviewtime" };
	/**
	 * Layout after the template join adds repnumber and repname; both query paths project the
	 * organisation join through it plus entityName, which keeps their columns aligned for the
	 * union in query.
	 */
	private final static String[] selectFiledFinish = new String[] {"repid","template", "repstatus","entity",
			"modifier", "modifydate","submitter","submittime", "repnumber", "repname", "approvebill", "reviewer","reviewtime" };
	/**
	 * Left-side columns of the review join, leaving out reviewer and reviewtime so that those two
	 * come from the right side listed in selectFiledLeft.
	 */
	private final static String[] selectFiledReview = new String[] {"repid","template", "repstatus","entity",
			"modifier","modifydate","submitter", "submittime", "approvebill"};
    private final static String[] selectFiledLeft = new String[] { "reviewer","reviewtime" };

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        // Without custom parameters there is nothing to scope the query, so the noData set is
        // returned and zero counts are posted.
        if (customParam == null) {
            return noData();
        }

        //获取有编辑权限的组织 及方案 从自定义参数中获取
        HashSet<Long> orgSet = (HashSet<Long>)customParam.get("orgId");
        HashSet<Long> templateSet = (HashSet<Long>)customParam.get("tempId");
        //获取无编辑权限的组织和方案 从自定义参数中获取
        HashSet<Long> noPermOrgSet = (HashSet<Long>)customParam.get("noPermOrgId");
        HashSet<Long> noPermTemplateSet = (HashSet<Long>)customParam.get("noPermTempId");
        // A group is skipped only when one of its two sets is null; empty but non-null sets still
        // run their query.
        boolean hasPremEmpty = orgSet == null || templateSet == null;
        boolean noPermEmpty = noPermOrgSet == null || noPermTemplateSet == null;
        if (hasPremEmpty && noPermEmpty) {
            return noData();
        }
        //表头条件
        List<FilterItemInfo> tableHeadFilterItems = reportQueryParam.getFilter().getTableHeadFilterItems();
        // Built only for the editable group; getTaskProcess builds its own filter for the other
        // group.
        QFilter rowFilter = getRowFilter(customParam, orgSet, templateSet);
        //排序
        String sortInfo = reportQueryParam.getSortInfo() == null ? "repnumber" : reportQueryParam.getSortInfo();
        String[] sortParts = sortInfo.split(" ");

        if(sortParts.length > 1){
            sortInfo = tableFieldMap.get(sortParts[0])+" "+sortParts[1];
        }

        // Builds the status condition by appending each quoted status and a comma, then cutting
        // off the last comma; the closing bracket is added where the string is used. For statuses
        // 1 and 5 this gives "repstatus in ( '1','5')". currentStatus must be present in the
        // custom parameters.
        HashSet<String> currentStatus = (HashSet<String>)customParam.get("currentStatus");
        StringBuilder sqlBd = new StringBuilder("repstatus in ( ");
        currentStatus.forEach(status->sqlBd.append("'").append(status).append("'").append(","));
        String substring = sqlBd.substring(0, sqlBd.length() - 1);

        //合并有权限和无权限的数据
        if(!hasPremEmpty && !noPermEmpty){
            DataSet dataSetHasPerm = getProcess(rowFilter, null, customParam, orgSet);

            DataSet dataSetNoPerm = getTaskProcess(customParam, noPermOrgSet, noPermTemplateSet);
            // The groups are unioned before sorting, then distinct drops rows that appear in both.
            DataSet dataSetOrderBy = dataSetHasPerm.union(dataSetNoPerm).orderBy(new String[]{sortInfo}).distinct();
            Map<String, Object> map = new HashMap<>(16);
            // map collects the named parameters that the returned filter string refers to.
            String qFilterStr = buildTableHeadFilter(tableHeadFilterItems, map);

            //根据查询条件进行筛选
            DataSet dataSet1 = dataSetOrderBy.filter(substring+")");

            if(StringUtils.isNotEmpty(qFilterStr)){
                DataSet filter = dataSet1.filter(qFilterStr, map);
                //统计报告 状态个数
                DataSet copy = dataSetOrderBy.copy();
                countStatus(copy);
                return filter;
            }
            //统计报告 状态个数
            DataSet copy = dataSetOrderBy.copy();
            countStatus(copy);
            return dataSet1;
        }
        if(!hasPremEmpty){
            //按照查询条件返回符合条件的报告 -有权限
            DataSet dataSetHasPerm = getProcess(rowFilter, null, customParam, orgSet);
            // Here the status filter runs before sorting; the result is the same rows in sort
            // order.
            DataSet dataSet1 = dataSetHasPerm.filter(substring+")").orderBy(new String[]{sortInfo});
            // The counted copy comes from the unfiltered editable set, as in the merged branch.
            DataSet copy = dataSetHasPerm.copy();

            Map<String, Object> map = new HashMap<>(16);
            String qFilterStr = buildTableHeadFilter(tableHeadFilterItems, map);

            //统计报告 状态个数
            countStatus(copy);
            if(StringUtils.isNotEmpty(qFilterStr)){
                DataSet filter = dataSet1.filter(qFilterStr, map);
                return filter;
            }
            return dataSet1;
        }
        if (!noPermEmpty) {
            //获取符合条件的 - 无权限
            DataSet dataSetNoPerm = getTaskProcess(customParam, noPermOrgSet, noPermTemplateSet);
            DataSet dataSet1 = dataSetNoPerm.filter(substring+")").orderBy(new String[]{sortInfo});
            // The counted copy here is taken after the status filter, so the counts cover only the
            // current statuses.
            DataSet copy = dataSet1.copy();

            Map<String, Object> map = new HashMap<>(16);
            String qFilterStr = buildTableHeadFilter(tableHeadFilterItems, map);
            //统计报告 状态个数
            countStatus(copy);
            if(StringUtils.isNotEmpty(qFilterStr)){
                DataSet filter = dataSet1.filter(qFilterStr, map);
                return filter;
            }
            return dataSet1;
        }

        return noData();
    }

    /**
     * 按照条件返回符合条件的报告
     */
    private DataSet getProcess(QFilter rowFilter,String sortInfo,Map<String, Object> customParam,Set<Long> org1){
        // query passes sortInfo as null, so rows come back unordered and query sorts them later.
        // rowFilter is never null, since getRowFilter always builds one.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "eb_reportprocess",
                SELECTFIELDS, rowFilter.toArray(), sortInfo);
        // Review info is added before the joins, while the set still has the SELECTFIELDS layout
        // that filterReviewInfo expects.
        dataSet = filterReviewInfo(dataSet);
        // Permission details are read for the model and for the same editable template and
        // organisation ids that scope the query.
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails((Long) customParam.get("model"), TemplateTypeEnum.BUDGET, (HashSet<Long>) customParam.get("tempId"), (HashSet<Long>) customParam.get("orgId"));
        // Template numbers and names are looked up only within the model and its business model; a
        // report whose template falls outside gets null repnumber and repname from the left join.
        QFilter qFilter = new QFilter("model", "=", customParam.get("model"));
        qFilter.and("dataset.businessmodel", "=", customParam.get("businessModel"));
    	//查询方案名称及编码
    	DataSet templateSet = QueryServiceHelper.queryDataSet("queryTemplate", "eb_templateentity", "id,number,name", qFilter.toArray(), "number desc");
        //获取编码和方案名称
    	DataSet reportAndTemplate = dataSet.leftJoin(templateSet).on("template", "id").select(
                selectFiled, new String[] {"number as repnumber", "name","name as repname"}).finish();
    	//查询组织名称
        QFilter qFilterEntity = new QFilter("model", "=", customParam.get("model"));
        // Only names of the editable organisations are loaded; a row whose entity is not among
        // them keeps a null entityName.
        qFilterEntity.and("id", "in", org1);
		DataSet orgDataSet = QueryServiceHelper.queryDataSet("queryEntity", SysDimensionEnum.Entity.getMemberTreemodel(), "id,name", qFilterEntity.toArray(), null);
		//获取组织名称
		DataSet finish = reportAndTemplate.leftJoin(orgDataSet).on("entity", "id").select(selectFiledFinish,new String[] {"name as entityName"}).finish();
        // Report ids to remove from the result, whatever the permission outcome.
        Set<Long> noCheckProcessSet = (HashSet<Long>)customParam.get("noCheckProcessSet");
        // A null permission result is handled like full permission: only the ids in
        // noCheckProcessSet are removed.
        if(userTemplatePermDetails==null || userTemplatePermDetails.isHasAllPerm()) {
            //拥有全部权限
            //获取符合条件的 - 有权限
            //过滤掉业务单元
            if(CollectionUtils.isNotEmpty(noCheckProcessSet)){
                DataSet dataSet1 = filterByReportId(noCheckProcessSet, finish);
                return dataSet1;
            }
            return finish;
        }else {
            //非全部权限，需进行抽滤
            Map<Long, Set<Long>> templateEntityMap = userTemplatePermDetails.getTemplateEntityMap();
            // Partial permission without a template-to-organisation map yields the noData set,
            // which also posts zero counts.
            if(templateEntityMap == null) {
                //无权限，返回空数据集
                return noData();
            }
            //判断是否有报告不符合条件
            Set<Long> processIdSet = new HashSet<>(16);
            // A copy is walked so that finish stays available for filtering and return.
            DataSet copy = finish.copy();
            Iterator<Row> iterator = copy.iterator();
            while (iterator.hasNext()){
                Row next = iterator.next();
                // A row is kept when its template maps to exactly {0}, which keeps it whatever its
                // entity, or when the set contains the row's entity. An absent or empty set, or
                // one lacking the entity, puts the report id on the exclusion list. Example:
                // template 7 → {0} keeps all of its rows; template 8 → {101,102} drops a row with
                // entity 103.
                Set<Long> entityIds = templateEntityMap.get(next.getLong("template"));
                if(CollectionUtils.isEmpty(entityIds)){
                    processIdSet.add(next.getLong("repid"));
                }else if((entityIds.size() == 1 && entityIds.contains(0L)) || entityIds.contains(next.getLong("entity"))){
                    continue;
                }else {
                    processIdSet.add(next.getLong("repid"));
                }
            }

            if (CollectionUtils.isNotEmpty(processIdSet)) {
                // Exclusions are applied in turn: first the ids that fail the permission check,
                // then noCheckProcessSet on that result.
                DataSet dataSet1 = filterByReportId(processIdSet, finish);
                if (CollectionUtils.isNotEmpty(noCheckProcessSet)) {
                    DataSet dataSet2 = filterByReportId(noCheckProcessSet, dataSet1);
                    return dataSet2;
                }
                return dataSet1;
            }else {
                // 去除错报的业务单元
                if (CollectionUtils.isNotEmpty(noCheckProcessSet)) {
                    DataSet dataSet1 = filterByReportId(noCheckProcessSet, finish);
                    return dataSet1;
                }
                return finish;
            }
        }
    }

    /**
     * 根据reportid 排除id
     */
    private DataSet filterByReportId(Set<Long> noCheckProcessSet,DataSet dataSet1){
        // Turns the ids into one expression, e.g. {11,12} gives "repid not in ( 11,12)". Each
        // caller checks that the set is non-empty first, which this method needs because an empty
        // set would leave "repid not in ()".
        StringBuilder sqlBd1 = new StringBuilder("repid not in ( ");
        noCheckProcessSet.forEach(reportId->sqlBd1.append(reportId).append(","));
        String substring1 = sqlBd1.substring(0, sqlBd1.length() - 1);
        return dataSet1.filter(substring1+")");
    }

    /**
     * 返回无编辑权限的组织和方案的报告数据
     */
    private DataSet getTaskProcess(Map<String, Object> customParam,HashSet<Long> noPermOrgSet,HashSet<Long> noPermTemplateSet){
        // Parameters go into the conditions directly, even when null, unlike getRowFilter, which
        // skips null values.
        QFilter rowFilter2 = new QFilter("model", "=", customParam.get("model"));
        rowFilter2.and(new QFilter("period", "=", customParam.get("period")));
        rowFilter2.and(new QFilter("version", "=", customParam.get("version")));
        rowFilter2.and(new QFilter("datatype", "=", customParam.get("datatype")));
        rowFilter2.and(new QFilter("entity", "in", noPermOrgSet));
        rowFilter2.and(new QFilter("template", "in", noPermTemplateSet));
        rowFilter2.and(new QFilter("status", "in", customParam.get("status")));

        // This group gets no template-permission check and no id exclusions; it only runs the same
        // enrichment as getProcess.
        DataSet dataSet = QueryServiceHelper.queryDataSet("noPerm", "eb_reportprocess",
                SELECTFIELDS, rowFilter2.toArray(), null);
        dataSet = filterReviewInfo(dataSet);

        //无权限的 数据
        QFilter qFilter = new QFilter("id", "in", noPermTemplateSet);
        //查询方案名称及编码
        DataSet templateSet = QueryServiceHelper.queryDataSet("queryTemplate", "eb_templateentity", "id,number,name", qFilter.toArray(), "number desc");
        //获取编码和方案名称
        DataSet reportAndTemplate = dataSet.leftJoin(templateSet).on("template", "id").select(
                selectFiled, new String[] {"number as repnumber", "name","name as repname"}).finish();
        //查询组织名称
        QFilter qFilterEntity = new QFilter("model", "=", customParam.get("model"));
        qFilterEntity.and("id", "in", noPermOrgSet);
        DataSet orgDataSet = QueryServiceHelper.queryDataSet("queryEntity", SysDimensionEnum.Entity.getMemberTreemodel(), "id,name", qFilterEntity.toArray(), null);
        //获取组织名称
        DataSet finish = reportAndTemplate.leftJoin(orgDataSet).on("entity", "id").select(selectFiledFinish,new String[] {"name as entityName"}).finish();

        return finish;
    }

    /**
     * 筛选审核人和审批时间
     */
    private DataSet filterReviewInfo(DataSet dataSet){
        //查询已经走完审核流--status 为已审核的数据 for 审核人、审核事件
        DataSet needQueryApproveInfoDataSet = dataSet.copy().filter("repstatus = '5' and   approvebill  != 0");
        // The rows are materialised as plain dynamic objects so that reviewer and reviewtime can
        // be set per row.
        DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(needQueryApproveInfoDataSet);
        Set<Long> approvebillIdSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            approvebillIdSet.add(dynamicObject.getLong("approvebill"));
        }

        // With no qualifying rows, the set is returned unchanged, and reviewer and reviewtime keep
        // their empty-string values.
        if (CollectionUtils.isNotEmpty(approvebillIdSet)) {
            List<Object[]> objects = new ArrayList<>(16);
            // Keyed by approval bill id; each entry gives the assignee and the time used as
            // reviewer and review time.
            Map<Long, Map<String, Object>> approveInfoMap = ApproveUtils.getInstance().queryApprovebillUserAndTime(approvebillIdSet);
            // When the lookup returns nothing, objects stays empty, the join below finds no
            // matches, and every row ends with null reviewer fields.
            if(approveInfoMap.size() > 0){
                // Every looked-up row is copied into the new set; a row whose bill has no approval
                // entry keeps its original values.
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    // Filled in selectFiled order, which is the SELECTFIELDS order that the row
                    // meta below describes.
                    Object[] temp = new Object[selectFiled.length];
                    DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                    Map<String, Object> map = approveInfoMap.get(dynamicObject.getLong("approvebill"));
                    if(map != null){
                        dynamicObject.set("reviewer",map.get("assignee"));
                        dynamicObject.set("reviewtime",map.get("time"));
                    }
                    temp[0] = dynamicObject.get("repid");
                    temp[1] = dynamicObject.get("template");
                    temp[2] = dynamicObject.get("repstatus");
                    temp[3] = dynamicObject.get("entity");
                    temp[4] = dynamicObject.get("modifier");
                    temp[5] = dynamicObject.get("modifydate");
                    temp[6] = dynamicObject.get("submitter");
                    temp[7] = dynamicObject.get("submittime");
                    temp[8] = dynamicObject.get("approvebill");
                    temp[9] = dynamicObject.get("reviewer");
                    temp[10] = dynamicObject.get("reviewtime");
                    objects.add(temp);
                }
            }
            Iterator<Object[]> iterator = objects.iterator();
            // Built with the original row meta, so each value must sit at the same position as its
            // SELECTFIELDS column.
            DataSet resultDataSet =Algo.create(this.getClass().getName()).createDataSet(iterator, dataSet.getRowMeta());
            // The left join on repid keeps every row. Rows without a match, such as rows in other
            // statuses, get null reviewer and reviewtime, so later header filters see null rather
            // than an empty string for them.
            dataSet = dataSet.leftJoin(resultDataSet).on("repid", "repid").select(selectFiledReview
                    , selectFiledLeft).finish();
        }
        return dataSet;
    }

    /**
     * 无数据 返回空数据集
     */
    private DataSet noData(){
        // Runs an id = -1 query on eb_reportprocess, so the returned set carries the SELECTFIELDS
        // column layout.
        QFilter qFilter = new QFilter("id", "=", -1L);
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "eb_reportprocess",
                SELECTFIELDS, qFilter.toArray(), null);

        // Every call posts the zero counts, including the return from getProcess when the
        // permission map is missing.
        noDataEvent();
        return dataSet;
    }

    /**
     * Every path returns a filter: when no entity or template condition is built, a model
     * condition starts it. Entity and template limits are added only when both sets are non-empty;
     * otherwise the rows are scoped by the other parameters alone.
     */
    @Nullable
    private QFilter getRowFilter(Map<String, Object> customParam, HashSet<Long> orgSet, HashSet<Long> templateSet) {
        QFilter qFilter = null;
        if(CollectionUtils.isNotEmpty(orgSet) && CollectionUtils.isNotEmpty(templateSet)){
            if (CollectionUtils.isNotEmpty(orgSet)) {
                qFilter = new QFilter("entity","in", orgSet);
            }
            if (CollectionUtils.isNotEmpty(templateSet)) {
                if (qFilter != null) {
                    qFilter.and(new QFilter("template","in", templateSet));
                } else {
                    qFilter = new QFilter("template","in", templateSet);
                }
            }
        }

        // Model is joined through setFilter, which skips null values; the fallback creates the
        // model condition even when the value is null.
        if (qFilter != null) {
            setFilter(qFilter, customParam.get("model"), "model", "=");
        } else {
            qFilter = new QFilter("model", "=", customParam.get("model"));
        }
        // Each remaining parameter is added only when present; status is matched with "in" against
        // the value passed in.
        setFilter(qFilter, customParam.get("period"), "period", "=");
        setFilter(qFilter, customParam.get("version"), "version", "=");
        setFilter(qFilter, customParam.get("datatype"), "datatype", "=");
        setFilter(qFilter, customParam.get("status"), "status", "in");
        return qFilter;
    }

    /**
     * 根据表头过滤条件生成对应的过滤表达式
     */
    private String buildTableHeadFilter(List<FilterItemInfo> tableHeadFilterItems, Map<String, Object> map) {
        // Builds one "and"-joined expression whose values go into map under generated names.
        // Example: a contains filter on repname and an equals filter on modifier give " repname
        // like repname0 and modifier = modifier1", with map holding repname0 as "%x%" and
        // modifier1 as the chosen value.
        StringBuilder stringBuilder = new StringBuilder();

        if (CollectionUtils.isNotEmpty(tableHeadFilterItems)) {
            for (FilterItemInfo tableHeadFilterItem : tableHeadFilterItems) {
                //包含
                if ("LIKE".equals(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, "%" + tableHeadFilterItem.getValue() + "%", tableFieldMap.get(tableHeadFilterItem.getPropName()), "like",map);
                }
                //不包含
                else if ("not like".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, "%" + tableHeadFilterItem.getValue() + "%", tableFieldMap.get(tableHeadFilterItem.getPropName()), "not like",map);
                }
                //等于
                else if ("=".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // Equals on a date column becomes a day range: later than the day's start time
                    // and up to its end time.
                    if (tableHeadFilterItem.getPropName().equals("modifydate") || tableHeadFilterItem.getPropName().equals("submittime") || tableHeadFilterItem.getPropName().equals("reviewtime")) {
                        Object value = tableHeadFilterItem.getValue();
                        if (null != value) {
                            setFilterStr(stringBuilder, DateTimeUtils.getDayStartTime(value.toString()), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">",map);
                            setFilterStr(stringBuilder, DateTimeUtils.getDayEndTime(value.toString()), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=",map);
                        }
                    } else {
                        setFilterStr(stringBuilder, tableHeadFilterItem.getValue(), tableFieldMap.get(tableHeadFilterItem.getPropName()), "=",map);
                    }
                }
                //不等于
                else if ("<>".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, tableHeadFilterItem.getValue(), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<>",map);
                }
                //以此开头
                else if ("lIKE".equals(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, tableHeadFilterItem.getValue() + "%", tableFieldMap.get(tableHeadFilterItem.getPropName()), "like",map);
                }
                //以此结尾
                else if ("like".equals(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, "%" + tableHeadFilterItem.getValue(), tableFieldMap.get(tableHeadFilterItem.getPropName()), "like",map);
                }
                //为空
                else if ("ISNULL".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // reviewer may hold null after the review join or an empty string from
                    // SELECTFIELDS, so both are matched.
                    if ("reviewer".equals(tableFieldMap.get(tableHeadFilterItem.getPropName()))) {
                        // The fragment is spliced into the "and" chain as one bracketed condition,
                        // "... and (reviewer is null or reviewer = '') and ...", so an
                        // empty-string reviewer also matches without affecting other conditions.
                        stringBuilder.append(" (reviewer is null or reviewer = \'\') and");
                    } else {
                        setFilterStr(stringBuilder, "", tableFieldMap.get(tableHeadFilterItem.getPropName()), "is null",map);
                    }
                }
                //不为空
                else if ("NOTISNULL".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // For reviewer, empty strings are also excluded, since rows without joined
                    // approval info can hold '' there.
                    setFilterStr(stringBuilder, "", tableFieldMap.get(tableHeadFilterItem.getPropName()), "is not null",map);
                    if ("reviewer".equals(tableFieldMap.get(tableHeadFilterItem.getPropName()))) {
                        stringBuilder.append(" reviewer != \'\' and ");
                    }
                }
                //今天
                else if ("TODAY".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // Relative periods use start and end dates from DateTimeUtils, with the same
                    // exclusive start and inclusive end as the day range.
                    Map todayTime = DateTimeUtils.getTodayTime();
                    setFilterStr(stringBuilder, todayTime.get("startDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">",map);
                    setFilterStr(stringBuilder, todayTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=",map);
                }
                //本周
                else if ("THISWEEK".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map todayTime = DateTimeUtils.getThisWeekTime();
                    setFilterStr(stringBuilder, todayTime.get("startDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">",map);
                    setFilterStr(stringBuilder, todayTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=",map);
                }
                //本月
                else if ("THISMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map todayTime = DateTimeUtils.getThisMonthTime();
                    setFilterStr(stringBuilder, todayTime.get("startDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">",map);
                    setFilterStr(stringBuilder, todayTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=",map);
                }
                //上月
                else if ("LASTMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map lastMonthTime = DateTimeUtils.getLastMonthTime();
                    setFilterStr(stringBuilder, lastMonthTime.get("startDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">",map);
                    setFilterStr(stringBuilder, lastMonthTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=",map);
                }
                //最近三个月
                else if ("LASTTHREEMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map<String, Date> lastThreeMonthTime = DateTimeUtils.getLastThreeMonthTime();
                    setFilterStr(stringBuilder, lastThreeMonthTime.get("startDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">",map);
                    setFilterStr(stringBuilder, lastThreeMonthTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=",map);
                }
                //日期区间
                else if ("BETWEEN".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Object value = tableHeadFilterItem.getValue();
                    // Only a two-element list is used; other value shapes add no condition.
                    if (value instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList) value;
                        if (list.size() == 2) {
                            String startDate = list.get(0);
                            String endDate = list.get(1);
                            // compareTo below 1 means that the start string sorts before or equals
                            // the end; a reversed pair adds no condition.
                            if (startDate.compareTo(endDate) < 1) {
                                setFilterStr(stringBuilder, DateTimeUtils.getDayStartTime(startDate), tableFieldMap.get(tableHeadFilterItem.getPropName()), ">",map);
                                setFilterStr(stringBuilder, DateTimeUtils.getDayEndTime(endDate), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=",map);
                            }
                        }
                    }
                }
            }
        }
        String result = stringBuilder.toString();
        // Drops the trailing " and" (four characters) left by the last condition; an empty builder
        // yields an empty string, which query reads as no header filter.
        if (result.length() > 4 && result.endsWith("and")) {
            return result.substring(0, result.length() - 4);
        }
        return result;
    }

    /**
     * 统计报告 状态个数
     */
    private void countStatus(DataSet dataSet){
        // Counts rows per repstatus and stores the total under the ALL status number. The counts
        // are posted asynchronously, so query returns without waiting for listeners.
        Map<String, Integer> statusMap = new HashMap<>(16);
        Iterator<Row> iterator = dataSet.iterator();
        Integer all = 0;
        while (iterator.hasNext()){
            Row next = iterator.next();
            String repstatus = next.getString("repstatus");
            Integer count = statusMap.get(repstatus);
            if(count == null){
                count = 1;
            }else {
                count +=1;
            }
            statusMap.put(repstatus,count);
            all +=1;
        }
        statusMap.put(ReportQueryStatusEnum.ALL.getNumber(),all);

        EventBusUtil.asyncPost(new ReportListDataChangeEvent(statusMap));
    }

    /**
     * 返回空集合 统计个数全部为0
     */
    private void noDataEvent(){
        // Posts 0 for each list tab key that resolves to a status; keys without a matching status
        // are skipped.
        Map<String, Integer> statusMap = new HashMap<>(ReportQueryListPagePlugin.LAB_KEYS.size());
        for (String labKey : ReportQueryListPagePlugin.LAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null) {
                statusMap.put(enumByKey.getNumber(), 0);
            }
        }

        EventBusUtil.asyncPost(new ReportListDataChangeEvent(statusMap));
    }

    /**
     * Adds the condition onto the given filter in place, and only when the value is present;
     * getRowFilter always passes a non-null filter, so the caller sees the change.
     */
    private void setFilter(QFilter qFilter, Object object, String entry, String qcp) {
        if (StringUtils.isNotEmpty(entry) && object != null) {
            if (qFilter != null) {
                qFilter.and(new QFilter(entry, qcp, object));
            } else {
                qFilter = new QFilter(entry, qcp, object);
            }
        }
    }

    private void setFilterStr(StringBuilder stringBuilder, Object object, String entry, String qcp,Map<String, Object> map) {
        // Conditions without a column name, as for unmapped header properties, or with a null
        // value are dropped.
        if (StringUtils.isNotEmpty(entry) && object != null) {
            String key = entry;
            if(object instanceof String){
                // An empty string appends the operator with no operand; the null tests pass "" for
                // this.
                if(StringUtils.isEmpty((String) object)){
                    stringBuilder.append(" ").append(entry).append(" ").append(qcp).append(" and");
                }else {
                    // Parameter names are the column name plus the current map size, so each name
                    // is unique within one build: the third parameter, if it is on modifydate, is
                    // named modifydate2.
                    int size = map.size();
                    key+=size;
                    stringBuilder.append(" ").append(entry).append(" ").append(qcp).append(" ").append(key).append(" and");
                    map.put(key,object);
                }
            }else {
                int size = map.size();
                key+=size;
                stringBuilder.append(" ").append(entry).append(" ").append(qcp).append(" ").append(key).append(" and");
                map.put(key,object);
            }
        }
    }

}
