/*
 * Automatically creates budget approval bills from a list of ApproveBill requests, after first
 * adding any missing report rows. The first pass works per bill: it resolves the year and period
 * members, expands the bill's entity scope and builds new eb_reportentity rows for entities that
 * have no report under the bill's first template. It saves those rows in one batch. The second
 * pass turns each bill that passes isCheckOk into a bcm_eb_approvebill object, with header fields,
 * a serialized entity scope, one entry per template with its task process IDs, and year/period
 * ranges, and saves those in a second batch. getTempPojoFromMap also writes the resolved version
 * number back into the ApproveBill, which setSaveBillValue reads later for dim_version.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.util.CodeRuleUtil;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.EBApproveTempPojo;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

public class ApproveBillAutoCreate {

    /**
     * The Year, Period and Version keys choose the branch in getBeginEndFieldMap and are also used
     * as keys into the dimension form map from ApproveCommon.getDimFormID.
     */
    private static final String CON_MAPFIELD_YEAR = "Year";

    private static final String CON_MAPFIELD_PERIOD = "Period";

    private static final String CON_MAPFIELD_VERSTION = "Version";

    private static final String CON_BEGIN = "begin";

    private static final String CON_END = "end";
    
    /**
     * Prefix joined with "entity" in getTaskProcessIDList to build the "dim_entity" key used
     * throughout for the entity scope list.
     */
    private static final String CON_PRE = "dim_";

    /**
     * With find(), this reluctant pattern anchored at the end matches the run of digits that ends
     * the string. For example, "FY2023" gives "2023" and "M3" gives "3". A string with no trailing
     * digits gives an empty match at the end.
     */
    private Pattern pattern = Pattern.compile("[0-9]*?$");


    /**
     * 创建审批单
     *
     */
    public Object[] createApproveBillAuto(List<ApproveBill> approveBills) {
        // Stays null when the input list is null or when neither batch has anything to save.
        Object[] obj = null;
        if (approveBills == null) {
            return obj;
        }
        // Report rows are saved before any approval bill, so reports for the scoped entities exist
        // by the time bills are created.
        List<DynamicObject> needSaveReportDatas = getNeedSaveReportData(approveBills);
        if (needSaveReportDatas.size() > 0) {
            // Every object in the list is a new eb_reportentity, so the first element's entity
            // type fits the whole batch.
            obj = SaveServiceHelper.save(needSaveReportDatas.get(0).getDataEntityType(), needSaveReportDatas.toArray(new Object[0]));
        }

        List<DynamicObject> needSaveDatas = new ArrayList<>();
        for (ApproveBill approveBill : approveBills) {
            if (!isCheckOk(approveBill)) {
                //无模版数据，不插入审批单
                continue;
            }
            // setSaveBillValue returns null when getUserInfosFromUserId returns null, and such
            // bills are left out of the batch.
            DynamicObject billData = setSaveBillValue(approveBill);
            if (billData != null) {
                needSaveDatas.add(billData);
            }
        }
        if (needSaveDatas.size() > 0) {
            // This overwrites the report-save result, so that result is returned only when no
            // approval bill was saved.
            obj = SaveServiceHelper.save(needSaveDatas.get(0).getDataEntityType(), needSaveDatas.toArray(new Object[0]));
        }

        return obj;
    }


    /**
     * Builds, but does not save, eb_reportentity rows for scoped entities that have no report yet
     * for the bill's model, template, year, period, version and currency. Bills whose entity scope
     * cannot be built or expanded are skipped.
     */
    private List<DynamicObject> getNeedSaveReportData(List<ApproveBill> approveBills) {
        List<DynamicObject> saveDynamicObjects = new ArrayList<>(16);
        for (ApproveBill approveBill : approveBills) {
            long modelId = approveBill.getModelId();

            Map<String, String> dimformMap = ApproveCommon.getDimFormID(modelId);
            // The year and period members are looked up by the bill's begin numbers only; end
            // values play no part in which reports are created.
            DynamicObject year = ApproveCommon.cacheMembDynamicObject(dimformMap.get(SysDimensionEnum.Year.getNumber()), ApproveCommon.getCommonFilter(approveBill.getModelId(), approveBill.getDimYearBegin()));
            Long yearId = year.getLong("id");
            DynamicObject period = ApproveCommon.cacheMembDynamicObject(dimformMap.get(SysDimensionEnum.Period.getNumber()), ApproveCommon.getCommonFilter(approveBill.getModelId(), approveBill.getDimPeriodBegin()));
            Long periodId = period.getLong("id");

            // Takes only the first template ID the map's iterator returns. Other templates on the
            // same bill get no report rows in this pass.
            Long templateId = approveBill.getTemplateTaskProcessId().keySet().iterator().next();

            // Returns null only when the bill has no template dimension map.
            Map<String, List<EBApproveTempPojo>> tempPojoMap = getTempPojoFromMap(approveBill);
            if (tempPojoMap == null) {
                continue;
            }
            // Expands the single entity scope entry into concrete member IDs, for example a
            // non-leaf org into the members its scope covers.
            List<Long> listFromScop = ApproveCommon.getListMemberFromScope(tempPojoMap.get("dim_entity"), modelId);
            if (listFromScop == null) {
                continue;
            }

            DynamicObjectCollection entities = QueryServiceHelper.query("eb_reportentity", "entity.id", new QFilter[]{
                    new QFilter("model", "=", modelId),
                    new QFilter("template", "=", templateId),

                    new QFilter("entity", "in", listFromScop),
                    new QFilter("period", "=", periodId),
                    new QFilter("fyear", "=", yearId),
                    new QFilter("version", "=", IDUtils.toLong(approveBill.getDimVersionID())),
                    new QFilter("currency", "=", approveBill.getDimCurrencyID())
            });
            List<Long> entityList = entities.stream().map(e -> e.getLong("entity.id")).collect(Collectors.toList());

            // Leaves only the entities that still lack a report. For example, a scope of [1,2,3]
            // with an existing report for 2 leaves [1,3], and new rows are built for 1 and 3.
            listFromScop.removeAll(entityList);

            DynamicObject templateInfo = QueryServiceHelper.queryOne("eb_templateentity_bg",
                    "rptdata, rptspreadjson",
                    new QFilter[]{
                            new QFilter("id", "=", templateId)
                    });

            for (Long entity : listFromScop) {
                DynamicObject reportEntity = BusinessDataServiceHelper.newDynamicObject("eb_reportentity");
                reportEntity.set("model", modelId);
                reportEntity.set("version", approveBill.getDimVersionID());
                reportEntity.set("fyear", yearId);
                reportEntity.set("period", periodId);
                reportEntity.set("entity", entity);
                reportEntity.set("scene", approveBill.getDimScenarioID());
                reportEntity.set("currency", approveBill.getDimCurrencyID());
                reportEntity.set("template", templateId);
                reportEntity.set("reporttype", "1");
                reportEntity.set("reportstatus", "B");
                // New reports start from the template's stored spread JSON and data.
                reportEntity.set("spreadjson", templateInfo.getString("rptspreadjson"));
                reportEntity.set("data", templateInfo.getString("rptdata"));
                reportEntity.set("creator", UserUtils.getUserId());
                reportEntity.set("createtime", TimeServiceHelper.now());
                reportEntity.set("modifier", UserUtils.getUserId());
                reportEntity.set("modifytime", TimeServiceHelper.now());

                saveDynamicObjects.add(reportEntity);
            }
        }
        return saveDynamicObjects;
    }


    /**
     * Gate for the bill pass. It needs a non-zero model and org and a non-empty template dimension
     * map. The map condition is the same one getTempPojoFromMap checks, so after this check that
     * method does not return null for the empty-map reason.
     */
    private boolean isCheckOk(ApproveBill approveBill) {
        if (approveBill.getModelId() == 0 || approveBill.getEbOrgId() == 0) {
            return false;
        }
        if (approveBill.getTemplateDimMapWithScope() == null || approveBill.getTemplateDimMapWithScope().size() == 0) {
            return false;
        }
        return true;
    }


    /**
     * Builds one unsaved bcm_eb_approvebill object. getTempPojoFromMap must run before dim_version
     * is set, because it replaces the bill's version with the resolved member number.
     */
    private DynamicObject setSaveBillValue(ApproveBill approveBill) {

        // These hold the matched begin/end member numbers. They feed dim_year and dim_period
        // through getNumberFromMap.
        Map<String, String> yearBeginEndNumberMap = getDimBeginEndNumberMap(CON_MAPFIELD_YEAR, approveBill);
        Map<String, String> periodBeginEndNumberMap = getDimBeginEndNumberMap(CON_MAPFIELD_PERIOD, approveBill);

        //bcm_eb_approvebill
        DynamicObject billData = BusinessDataServiceHelper.newDynamicObject("bcm_eb_approvebill");
        //模型ID
        billData.set("modelid", approveBill.getModelId());
        //组织ID
        billData.set("eborgid", approveBill.getEbOrgId());

        billData.set("dim_datatype", approveBill.getDimDataType());

        //过滤组织(组织树) 交互数据  实体分录->维度基础数据
        Map<String, List<EBApproveTempPojo>> tempPojoMap = getTempPojoFromMap(approveBill);
        //过滤组织  基础数据
        billData.set("dimensionjson", SerializationUtils.serializeToBase64(tempPojoMap));

        //按模版分录->模版ID,任务流ID,实体范围交互数据
        if (tempPojoMap != null) {
            // Adds one entry per template, with the task process IDs derived from the entity
            // scope.
            getTempEntry(approveBill, billData, tempPojoMap);
        }

        String number = CodeRuleUtil.getCodeRuleNumber("bcm_eb_approvebill", "createdate");
        // The bill's department ID is passed here. The method looks up the current user and
        // returns their company, department and position.
        Map<String, String> userInfos = getUserInfosFromUserId(approveBill.getDepartment());
        if (userInfos == null) {
            return null;
        }

        billData.set("billno", number);
        //创建人
        billData.set("createrid", UserUtils.getUserId());
        //创建人归属组织
        billData.set("createorgid", userInfos.get("createorgid"));
        //创建人所属部门
        billData.set("department", userInfos.get("deptid"));
        //岗位
        billData.set("position", userInfos.get("position"));
        //创建日期
        billData.set("createdate", TimeServiceHelper.now());
        //eborgmasterid
        billData.set("eborgmasterid", getOrgMasterId(approveBill));
        //版本说明信息
        billData.set("approveinfo", approveBill.getApproveBillDescription());
        //billType:2
        billData.set("billtype", "2");
        //dimYear
        billData.set("dim_year",
                getNumberFromMap(CON_BEGIN, yearBeginEndNumberMap) + "-" + getNumberFromMap(CON_END, yearBeginEndNumberMap));
        //dimPeriod
        billData.set("dim_period",
                getNumberFromMap(CON_BEGIN, periodBeginEndNumberMap) + "-" + getNumberFromMap(CON_END, periodBeginEndNumberMap));
        //dimVersion
        billData.set("dim_version", approveBill.getDimVersion());
        //billStatus
        billData.set("billstatus", "A");
        //处理人
        billData.set("handler", UserUtils.getUserId());
        //处理时间
        billData.set("dealdate", TimeServiceHelper.now());

        return billData;
    }

    /**
     * @param depid 部门ID
     * @return 创建人归属组织、部门和岗位
     */
    private Map<String, String> getUserInfosFromUserId(long depid) {
        // These defaults are what every early return yields: company "0", department "0" and an
        // empty position.
        Map<String, String> returns = new HashMap<>(3);
        returns.put("createorgid", "0");
        returns.put("deptid", "0");
        returns.put("position", "");

        Long userid = UserUtils.getUserId();
        QFBuilder qb = new QFBuilder();
        qb.add("id", "=", userid);
        // Loads the current user with department and position data from the user's entryentity
        // rows.
        DynamicObject dy = queryDy("bos_user", qb, "id,dpt,entryentity.position ");
        if (dy == null) {
            return returns;
        }

        //用户 获取
        DynamicObjectCollection companyInfos = dy.getDynamicObjectCollection("entryentity");
        if (companyInfos.isEmpty()) {
            return returns;
        }

        // The department is recorded only when the user has at least one entry row.
        String deptid = String.valueOf(depid);
        returns.put("deptid", String.valueOf(depid));
        //岗位 取与部门匹配的第一条
        String position = "";
        for (DynamicObject dynamicObject : companyInfos) {
            // Picks the position of the first entry whose dpt.id equals the given department. If
            // none matches, the position stays empty.
            if (Long.valueOf(deptid).compareTo(Long.valueOf(dynamicObject.getLong("dpt.id"))) == 0) {
                position = dynamicObject.getString("position");
                break;
            }
        }

        returns.put("position", position);

        //创建人归属组织 获取  用户是否可以对当前组织编辑 不检测
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(depid);
        if (company == null) {
            return returns;
        }
        if (!company.containsKey("id")) {
            return returns;
        }
        // String.valueOf of a null id gives "null", so this check also catches an id key that maps
        // to null.
        if (String.valueOf(company.get("id")).equalsIgnoreCase("null")) {
            return returns;
        }
        returns.put("createorgid", company.get("id").toString());
        return returns;
    }

    private DynamicObject queryDy(String sFormID, QFBuilder qFBuilder, String strSelectFields) {
        return BusinessDataServiceHelper.loadSingle(sFormID, strSelectFields, qFBuilder.toArray());
    }


    /**
     * Adds one entry per template in the bill's dimension map, holding the template ID, its mapped
     * task process ID, a serialized set of task process IDs and the serialized page dimension map.
     */
    private void getTempEntry(ApproveBill approveBill, DynamicObject billData, Map<String, List<EBApproveTempPojo>> tempPojoMap) {
        DynamicObjectCollection entryCollect = billData.getDynamicObjectCollection("entryentity");
        Map<Long, Map<String, List<Pair<String, Integer>>>> entryList = approveBill.getTemplateDimMapWithScope();
        Map<Long, Long> templateTaskProcessId = approveBill.getTemplateTaskProcessId();
        for (Map.Entry<Long, Map<String, List<Pair<String, Integer>>>> e : entryList.entrySet()) {
            Long tempID = e.getKey();
            DynamicObject entry = entryCollect.addNew();
            entry.set("tempid", tempID);
            entry.set("taskprocessid", templateTaskProcessId.get(tempID));

            // By default the set holds only the template's mapped task process ID, which is a
            // report ID.
            Set<Long> taskprocess = new HashSet<>();
            taskprocess.add(templateTaskProcessId.get(tempID));

            //获取对应的任务流ID
            if (tempPojoMap != null && tempPojoMap.get("dim_entity") != null
                    && tempPojoMap.get("dim_entity").get(0).getScope() == RangeEnum.VALUE_50.getValue()) {
                //如果为非明细级别，需要根据模版ID和上报单ID进行查找
                //查询任务流程ID
                taskprocess = getTaskProcessIDList(tempPojoMap, approveBill.getModelId(), tempID, templateTaskProcessId.get(tempID));
            }

            entry.set("taskprocessjson", ObjectSerialUtil.toByteSerialized(taskprocess));
            entry.set("pagedimjson", ObjectSerialUtil.toByteSerialized(e.getValue()));
        }
    }


    /**
     * Reads the model, year, period, scene, currency and version of the given report. It then
     * returns the IDs of every report with the same values and the given template, for any entity.
     * Returns null when the report does not exist.
     */
    private Set<Long> queryReport(Long reportId, Long tempId) {
        QFBuilder qb = new QFBuilder("id", "=", reportId);
        String selectFields = "model.id as fmodelid,fyear.id as ffyid, period.id as fperiodid,scene.id as fsceneid," +
                "currency.id as fcurrencyid,entity.id as fentityid,version.id as fversionid";
        DynamicObject conditions = QueryServiceHelper.queryOne("eb_reportentity", selectFields, qb.toArray());
        if (conditions == null) {
            return null;
        }

        Set<Long> returns = new HashSet<>(16);
        QFBuilder qbs = new QFBuilder("model.id", "=", conditions.getLong("fmodelid"));

        qbs.add("fyear.id", "=", conditions.getLong("ffyid"));
        qbs.add("period.id", "=", conditions.getLong("fperiodid"));
        qbs.add("scene.id", "=", conditions.getLong("fsceneid"));
        qbs.add("currency.id", "=", conditions.getLong("fcurrencyid"));
        qbs.add("version.id", "=", conditions.getLong("fversionid"));
        qbs.add("template.id", "=", tempId);

        // The try-with-resources closes the DataSet even if reading rows fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_reportentity",
                " id ",
                qbs.toArray(), null)) {
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    returns.add(row.getLong("id"));
                }
            }
        }
        return returns;
    }

    //按组织范围和模版查询上报单ID作为任务流程ID
    private Set<Long> queryTaskByOrg(List<Long> lstOrg, Long tempid, Long modelid, Long reportid) {
        QFBuilder qb = new QFBuilder();
        qb.add("model.id", "=", modelid);
        qb.add("entity.id", "in", lstOrg.toArray());
        qb.add("template.id", "=", tempid);

        // When the reference report has siblings, results are limited to them. Otherwise only the
        // model, entity and template filters apply.
        Set<Long> reportids = queryReport(reportid, tempid);
        if (reportids != null && reportids.size() > 0) {
            qb.add("id", "in", reportids);
        }
        Set<Long> taskProcessIds = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_reportentity",
                "id as taskprocessid, template.id as tempid ",
                qb.toArray(), null)) {
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long taskprocessid = row.getLong("taskprocessid");
                    // Rows whose ID fails IDUtils.isNotNull are dropped.
                    if (IDUtils.isNotNull(taskprocessid)) {
                        taskProcessIds.add(taskprocessid);
                    }
                }
            }
        }

        return taskProcessIds;
    }


    /**
     * 根据非明细层级的实体范围查找对应的任务流程ID
     *
     * @param headDimMap 业务组织信息
     * @param lngModelID modelID
     * @param tempid 模版ID
     * @param reportid 上报单ID
     * @return 任务流程ID集合
     */
    private Set<Long> getTaskProcessIDList(Map<String, List<EBApproveTempPojo>> headDimMap, Long lngModelID, Long tempid, Long reportid) {
        // Returns null when the entity scope is absent or cannot be expanded. Otherwise it returns
        // report IDs for the expanded entities under this template.
        String Entity = "entity";
        String dimKey = CON_PRE + Entity;

        if (headDimMap == null || headDimMap.get(dimKey) == null) {
            return null;
        }
        List<Long> lstFromScop = ApproveCommon.getListMemberFromScope(headDimMap.get(dimKey), lngModelID);
        if (lstFromScop == null) {
            return null;
        }
        Set<Long> taskSet = queryTaskByOrg(lstFromScop, tempid, lngModelID, reportid);
        return taskSet;
    }

    /**
     * 获取维度的基础数据
     */
    private DynamicObject getMembDynamic(ApproveBill approveBill, String dimKey) {
        // Finds the org member by model and the bill's org ID in the dimension form passed as
        // dimKey.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", approveBill.getModelId());
        qf.add("id", "=", approveBill.getEbOrgId());

        return ApproveCommon.cacheMembDynamicObject(dimKey, qf.toArray());
    }

    /**
     * 获取版本维度的基础数据
     */
    private DynamicObject getVerMembDynamic(ApproveBill approveBill, String dimKey) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", approveBill.getModelId());
        // Matches by the bill's current version value. getTempPojoFromMap then overwrites that
        // value with this member's number.
        qf.add("number", "=", approveBill.getDimVersion());
        return ApproveCommon.cacheMembDynamicObject(dimKey, qf.toArray());
    }

    /**
     * 根据模板构建实体对应的范围数据
     */
    private Map<String, List<EBApproveTempPojo>> getTempPojoFromMap(ApproveBill approveBill) {
        // Called from both passes, so these lookups and the version write-back run twice per bill.
        Map<Long, Map<String, List<Pair<String, Integer>>>> dimMap = approveBill.getTemplateDimMapWithScope();
        if (dimMap == null || dimMap.size() == 0) {
            return null;
        }

        String Entity = "Entity";
        Map<String, List<EBApproveTempPojo>> ebPojoMap = new HashMap<>();
        List<EBApproveTempPojo> ebPojoLst = new ArrayList<>();
        //根据模型获取所有维度数据
        Map<String, String> dimformMap = ApproveCommon.getDimFormID(approveBill.getModelId());
        //实体范围
        DynamicObject dimObjOrgDim = getMembDynamic(approveBill, dimformMap.get(Entity));
        // Member found through getCommonFilter with the key "Entity". Only its dimension_id is
        // used.
        DynamicObject dimObjOrgRoot = ApproveCommon.cacheMembDynamicObject(dimformMap.get(Entity), ApproveCommon.getCommonFilter(approveBill.getModelId(), Entity));
        DynamicObject dimObjVersion = getVerMembDynamic(approveBill, dimformMap.get("Version"));

        EBApproveTempPojo ebPojo = new EBApproveTempPojo();
        ebPojo.setDimensionId(dimObjOrgRoot.getString("dimension_id"));
        ebPojo.setDimension(ApproveCommon.getDimNumber("entity"));
        // The scope entry describes the bill's org member itself: its ID, name and number.
        ebPojo.setDimid(Long.toString(approveBill.getEbOrgId()));
        ebPojo.setDimName(dimObjOrgDim.getString("name"));
        ebPojo.setDimNumber(dimObjOrgDim.getString("number"));
        // Side effect on the caller's bill: the version becomes the number of the member that was
        // found.
        approveBill.setDimVersion(dimObjVersion.getString("number"));

        // A leaf org gets scope VALUE_10. Any other org gets VALUE_50, which makes getTempEntry
        // search reports across the expanded scope.
        if (dimObjOrgDim.getBoolean("isLeaf")) {
            ebPojo.setScope(RangeEnum.VALUE_10.getValue());
        } else {
            ebPojo.setScope(RangeEnum.VALUE_50.getValue());
        }
        ebPojo.setPid("");

        ebPojoLst.add(ebPojo);
        ebPojoMap.put("dim_entity", ebPojoLst);

        return ebPojoMap;
    }


    /**
     * Returns the trailing digits of the stored number, left-padded with "0" when fewer than two.
     * For example, "M3" gives "03", "M12" gives "12", and a number with no trailing digits gives
     * "0". A missing key or a null map gives "".
     */
    private String getNumberFromMap(String key, Map<String, String> beginEndNumberMap) {
        if (!(beginEndNumberMap != null && beginEndNumberMap.containsKey(key))) {
            return "";
        }
        String res = beginEndNumberMap.get(key);
        Matcher matcher = pattern.matcher(res);
        if (matcher.find()) {
            String retStr = matcher.group().length() > 1 ? matcher.group() : "0" + matcher.group();
            return retStr;
        }
        return "";
    }


    /**
     * 获取维度起止值对应的字段
     */
    private Map<String, String> getBeginEndFieldMap(String strDimKey, ApproveBill approveBill) {
        Map<String, String> mapField = new HashMap<>();

        // An unrecognised key leaves the map empty, so getDimBeginEndNumberMap returns an empty
        // map for it.
        switch (strDimKey) {
            case CON_MAPFIELD_YEAR:
                mapField.put(CON_BEGIN, approveBill.getDimYearBegin());
                // An empty end value falls back to the begin value, which makes a single-member
                // range.
                mapField.put(CON_END, StringUtils.isEmpty(approveBill.getDimYearEnd()) ? approveBill.getDimYearBegin() : approveBill.getDimYearEnd());
                break;
            case CON_MAPFIELD_PERIOD:
                mapField.put(CON_BEGIN, approveBill.getDimPeriodBegin());
                mapField.put(CON_END, StringUtils.isEmpty(approveBill.getDimPeriodEnd()) ? approveBill.getDimPeriodBegin() : approveBill.getDimPeriodEnd());
                break;
            case CON_MAPFIELD_VERSTION:
                mapField.put(CON_BEGIN, approveBill.getDimVersion());
                mapField.put(CON_END, approveBill.getDimVersion());
                break;
            default:
        }

        return mapField;
    }

    /**
     * 获取维度起止值对应的成员编码
     */
    private Map<String, String> getDimBeginEndNumberMap(String strDimKey, ApproveBill approveBill) {
        Map<String, String> returnMap = new HashMap<>();
        //获取维度起止值对应的字段 begin end
        Map<String, String> mapField = getBeginEndFieldMap(strDimKey, approveBill);
        // Passed to getListMember as its last argument when listing members from the begin member.
        int CONMAXMEMBERNUM = 10;
        Map<String, String> dimformMap = ApproveCommon.getDimFormID(approveBill.getModelId());

        if (mapField.get(CON_BEGIN) == null) {
            return returnMap;
        }
        // Resolves the begin member, then lists members starting from its number. Only listed
        // members can supply begin or end.
        DynamicObject dimCache = ApproveCommon.cacheMembDynamicObject(dimformMap.get(strDimKey), ApproveCommon.getCommonFilter(approveBill.getModelId(), mapField.get(CON_BEGIN)));
        List<DynamicObject> lstMem = ApproveCommon.getListMember(approveBill.getModelId(), strDimKey, dimCache.getString("number"), CONMAXMEMBERNUM);
        for (DynamicObject member : lstMem) {
            // Matching ignores case, but the stored value keeps the member's own casing. A member
            // with a non-positive ID is never used. An end not found among the listed members is
            // left out, which shows up as an empty side in dim_year or dim_period.
            if (member.getLong("id") > 0 && member.getString("number").equalsIgnoreCase(mapField.get(CON_BEGIN))) {
                returnMap.put(CON_BEGIN, member.getString("number"));
            }
            if (member.getLong("id") > 0 && member.getString("number").equalsIgnoreCase(mapField.get(CON_END))) {
                returnMap.put(CON_END, member.getString("number"));
            }
        }
        return returnMap;
    }

    private Long getOrgMasterId(ApproveBill approveBill) {
        // A positive master ID already on the bill is used as is. Otherwise it is read from the
        // owner field of the entity member tree row for the bill's model and org, and 0 is
        // returned when that row is missing.
        if (approveBill.getEborgMasterId() > 0) {
            return approveBill.getEborgMasterId();
        }

        //查询主表eborgmasterid
        QFilter qFilter = getFilter(approveBill);
        String strSelectFields = getSelectFields("epm_entitymembertree");
        DynamicObject dy = getDy("epm_entitymembertree", qFilter, strSelectFields);
        if (dy == null) {
            return 0L;
        }
        return dy.getLong("owner");
    }

    private DynamicObject getDy(String sFormID, QFilter qFilter, String strSelectFields) {
        return QueryServiceHelper.queryOne(sFormID, strSelectFields, new QFilter[]{qFilter});
    }


    private QFilter getFilter(ApproveBill approveBill) {
        Long modelID = approveBill.getModelId();
        Long orgID = approveBill.getEbOrgId();
        QFilter qFilter = new QFilter("model", "=", modelID);
        qFilter = qFilter.and(new QFilter("id", "=", orgID));
        return qFilter;
    }


    /**
     * Only "epm_entitymembertree" has a field list. Any other key returns null.
     */
    private String getSelectFields(String key) {
        String strSelect = null;
        switch (key) {
            case "epm_entitymembertree":
                strSelect = "id,owner ";
                break;
        }

        return strSelect;
    }
}
