/*
 * Carries an adjustment bill from a sub model into its main model and fills in its amounts.
 * getAdjustBill loads and checks a bill, and getMainModelId, getReceiveVersion and getParentMember
 * map the sub model onto the main model. The next steps follow one order: getDimQueryListByEnd
 * builds one member map per detail row, getFinalDataByPeriodAndOrgByEnd builds matching
 * CompareDataPojo rows, and addDim copies each row's adjustment amount into its map.
 * updateBillInfoAfterChange reads OLAP to back-fill budget, final and balance values, sets the
 * status and saves the bill, and saveDataToOlap writes the maps to OLAP and starts rule chains.
 * The static entryEntityKeys list is shared by every caller.
 */
package kd.epm.eb.service.openapi.mainsub.adjust.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

/**
 * Stateless static helpers; the only shared state is the public entryEntityKeys list, so every
 * method can be called from any thread that has a request context.
 */
public class MainSubAdjustBillUtil {

    /**
     * Shared static list of detail-row dimension keys. updateBillInfoAfterChange works on its own
     * copy when it needs the budget period in front; every reader relies on system dimensions
     * coming before the custom dimensions.
     */
    public static List<String> entryEntityKeys = new ArrayList<>(Arrays.asList("Entity", "Account", "Metric", "customdim1",
            "customdim2", "customdim3", "customdim4", "customdim5", "customdim6", "customdim7", "customdim8", "customdim9", "customdim10",
            "customdim11", "customdim12", "customdim13", "customdim14", "customdim15", "customdim16", "customdim17", "customdim18", "customdim19", "customdim20",
            "customdim21", "customdim22", "customdim23", "customdim24", "customdim25", "customdim26", "customdim27", "customdim28", "customdim29", "customdim30",
            "customdim31", "customdim32", "customdim33", "customdim34", "customdim35", "customdim36", "customdim37", "customdim38", "customdim39", "customdim40",
            "customdim41", "customdim42", "customdim43", "customdim44", "customdim45", "customdim46", "customdim47", "customdim48", "customdim49", "customdim50"));

    /**
     * Resolves a bill by its number and checks its status for its role. A sub-model source bill
     * (mainBill false) must be in status E, B or C, and must be exactly E unless view is true. A
     * main-model bill produced by an earlier preview must be in status H. Every failed lookup or
     * check throws KDBizException.
     */
    public static DynamicObject getAdjustBill(String billNumber, boolean view, boolean mainBill) {
        // 查询调整单
        String queryBill = "select fid,fmodel,fbilltype,fbillstatus from t_eb_adjustbill where fbillnumber=?";
        // The raw SQL reads only the id, model and type. Try-with-resources closes the DataSet on
        // both the return path and the throw paths.
        try (DataSet ds = DB.queryDataSet("queryAdjustBill", BgBaseConstant.epm, queryBill, new Object[]{billNumber})) {
            // A null DataSet and an empty result are treated alike, so an unknown bill number
            // throws before any row is read.
            if (ds == null || !ds.hasNext()) {
                // 单据不存在
                throw new KDBizException(ResManager.loadKDString("单据不存在", "", "epm-eb-mservice"));
            } else {
                Row row = ds.next();

                Long billId = row.getLong("fid");
                Long modelId = row.getLong("fmodel");
                String billType = row.getString("fbilltype");

                // fbilltype is stored as a string but the page entity lookup takes an int. A
                // non-numeric value makes parseInt throw NumberFormatException, not
                // KDBizException.
                String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));

                // The full bill is reloaded through the ORM under the page entity that fits this
                // model and type, so its entry collections and base-data fields can be read later.
                DynamicObject adjustBill = BusinessDataServiceHelper.loadSingle(ConvertUtils.toLong(billId), entityName);
                if (adjustBill == null) {
                    // 单据不存在
                    throw new KDBizException(ResManager.loadKDString("单据不存在", "", "epm-eb-mservice"));
                }

                // Status letters are compared as raw strings. The error messages tie E to approved
                // and H to discarded.
                String billstatus = adjustBill.getString("billstatus");
                if (!mainBill) {
                    // Source-bill rule: a preview (view true) accepts E, B or C. A real run also
                    // needs E. Example: status B with view false passes the first test and then
                    // fails the second.
                    if (!"E".equals(billstatus) && !"B".equals(billstatus) && !"C".equals(billstatus)) {
                        // 子体系单据状态非已提交/审核中/审核通过
                        throw new KDBizException(ResManager.loadKDString("子体系单据状态非已提交/审核中/审核通过", "", "epm-eb-mservice"));
                    } else if (!view && !"E".equals(billstatus)) {
                        // 子体系单据状态非审核通过，不能直接在主体系生成审核通过的单据
                        throw new KDBizException(ResManager.loadKDString("子体系单据状态非审核通过，不能直接在主体系生成审核通过的单据", "", "epm-eb-mservice"));
                    }
                } else if (!"H".equals(billstatus)) {
                    // 预览生成的主体系单据状态非废弃，不能以此在主体系生成审核通过的单据
                    throw new KDBizException(ResManager.loadKDString("预览生成的主体系单据状态非废弃，不能以此在主体系生成审核通过的单据", "", "epm-eb-mservice"));
                }

                return adjustBill;
            }
        }
    }

    /**
     * Finds the main model by reading the sub model's parentnumber. It throws when that number is
     * empty or when no model matches it.
     */
    public static long getMainModelId(long subModelId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(subModelId, "epm_model", "parentnumber");
        String parentnumber = dynamicObject.getString("parentnumber");
        if (StringUtils.isEmpty(parentnumber)) {
            // 当前体系不存在父体系
            throw new KDBizException(ResManager.loadKDString("当前体系不存在父体系", "", "epm-eb-mservice"));
        }

        // The parent is matched on shownumber, not on number or id, so the sub model's
        // parentnumber must hold the parent's display number.
        DynamicObject parentModel = BusinessDataServiceHelper
                .loadSingle("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", parentnumber)});

        if (parentModel == null) {
            // 当前体系不存在父体系
            throw new KDBizException(ResManager.loadKDString("当前体系不存在父体系", "", "epm-eb-mservice"));
        }
        return parentModel.getLong("id");
    }

    /**
     * 获取主体系生效版本
     *
     * @param modelId 主体系id
     */
    public static long getReceiveVersion(long modelId) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        Date currentData = new Date();
        modelFilter.and("startdate", "<=", currentData);
        modelFilter.and("enddate", ">=", currentData);
        // loadSingle returns one record. With no record in the window it throws a KDBizException
        // that tells the user to check the receive-parameter setup.
        DynamicObject load = BusinessDataServiceHelper.loadSingle("eb_receiveparameter", "version", new QFilter[]{modelFilter});
        if (load == null) {
            throw new KDBizException(ResManager.loadKDString("主体系找不到生效的接收版本，请检查接收参数设置", "", ""));
        }

        return load.getLong("version.id");
    }

    /**
     * 设置当前用户 部门、职务、组织信息
     */
    public static void setUserInfo(Map<String, Object> userInfoData, DynamicObject mainDynamicObject) {

        mainDynamicObject.set("department", userInfoData.get("department"));
        mainDynamicObject.set("position", userInfoData.get("position"));
        mainDynamicObject.set("company", userInfoData.get("company"));

    }


    /**
     * 取主体系中对应的明细成员，主体系不存在该成员时递归取子体系上级成员
     *
     * @param subMemberNumber 子体系成员编码，错误提示用
     * @param number          成员编码
     * @param baseViewId      基准视图id
     * @param dimension       维度
     * @param modelCache      子体系缓存
     * @param parentModelCache        父体系缓存
     * @param entryErrorMsg   错误提示
     */
    public static Member getParentMember(String subMemberNumber, String number, long baseViewId, String dimension, IModelCacheHelper modelCache, IModelCacheHelper parentModelCache, Set<String> entryErrorMsg) {
        Member member = parentModelCache.getMember(dimension, baseViewId, number);
        // A member found in the main model ends the search either way. The climb never goes past a
        // non-leaf match to look further up.
        if (member != null) {
            // 在主体系能找到该成员，是明细成员则返回，否则记录非明细成员提示后返回null
            if (member.isLeaf()) {
                return member;
            } else {
                entryErrorMsg.add(ResManager.loadResFormat("主体系的%1维度的%2的上级成员%3为非明细成员，不允许生成调整调剂单", "", "", dimension, subMemberNumber, number));
                return null;
            }
        } else {
            // 主体系未找到该成员，取子体系上级成员，递归处理。
            Member sonModelMember = modelCache.getMember(dimension, number);
            String parentNumber = sonModelMember.getParentNumber();
            // The climb stops at a member with no parent, or at one whose parent number equals the
            // dimension number. In both cases the "not found" message is added.
            if (StringUtils.isNotEmpty(parentNumber) && !dimension.equals(parentNumber)) {
                // 该成员还存在父级
                return getParentMember(subMemberNumber, parentNumber, baseViewId, dimension, modelCache, parentModelCache, entryErrorMsg);
            } else {
                // 直到最上级成员都未找到
                entryErrorMsg.add(ResManager.loadResFormat("主体系的%1维度的%2成员编码不存在", "", "", dimension, subMemberNumber));
                return null;
            }
        }
    }

    /**
     * Builds a dimension-number to view-id map for every dimension the business model uses, with
     * one view lookup per dimension.
     */
    public static Map<String, Long> getDimensionViewMap(long modelId, long bizModelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String[] dimensionNumsByBusModel = modelCacheHelper.getDimensionNumsByBusModel(bizModelId);
        Map<String, Long> viewMap = new HashMap<>(dimensionNumsByBusModel.length);
        // 获取视图Id
        for (String dimension : dimensionNumsByBusModel) {
            Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModelId, dimension);
            viewMap.put(dimension, viewId);
        }
        return viewMap;
    }

    /**
     * Appends one member map per detail row to dimList, keyed by dimension number. It holds the
     * row members, the bill header members, the audit trail, ICNone when the dataset has an
     * internal-company dimension, and a member for each custom dimension of the row's dataset.
     * With checkFlag true, rows whose adjustment is exactly zero are skipped and each map also
     * gets a billNumber key. Skipped rows mean the list no longer lines up one-to-one with the
     * bill rows.
     */
    public static void getDimQueryListByEnd(DynamicObject doc, DynamicInfoCollection dynamicInfoCollection, List<Map<String, String>> dimList, boolean checkFlag, boolean customTotalFlag) {
        Long modelId = doc.getDynamicObject("model").getLong("id");
        String formType = doc.getString("billtype");
        String billNumber = doc.getString("billno");
        // A bill with no type is handled as an ordinary adjust bill, both for the audit trail here
        // and in the other methods that repeat this default.
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        // 获取审计追踪
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject entryDynamicObject : entryEntity) {
            // 验证时，如果调整数据为0，不进行查询
            if (checkFlag) {
                BigDecimal adjustValue = entryDynamicObject.getBigDecimal("adjustdata");
                // Only a non-null value equal to zero by compareTo is skipped, so 0.00 is skipped
                // too. A null adjustment is still queried.
                if (adjustValue != null && adjustValue.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
            }
            Long accountId = entryDynamicObject.getLong("account.id");
            //数据集
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            //获取科目集自定义维度
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(dynamicInfoCollection, modelId, datasetId);
            //存放单行各维度的成员
            Map<String, String> dimMap = new HashMap<>(16);

            // 填充下表体组织 科目 指标 期间 自定义维度的成员
            String entityNumber = ((DynamicObject) entryDynamicObject
                    .get("entity")).getString("number");
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);

            String accountNumber = ((DynamicObject) entryDynamicObject
                    .get("account")).getString("number");
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);

            dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), ((DynamicObject) entryDynamicObject
                    .get("budgetperiod")).getString("number"));

            // 基础单据头信息
            String datatypeNumber = ((DynamicObject) doc.get("datatype"))
                    .getString("number");
            dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);

            String versionNumber = ((DynamicObject) doc.get("version"))
                    .getString("number");
            dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);

            String currencyNumber = ((DynamicObject) doc.get("currency"))
                    .getString("number");
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);

            String changetypeNumber = ((DynamicObject) doc.get("changetype"))
                    .getString("number");
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);

            String metricNumber = ((DynamicObject) entryDynamicObject
                    .get("metric")).getString("number");

            // 指标
            dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            // 审计追踪
            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            // 公司间
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                dimMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            }

            // With both flags set, each custom dimension is given the member whose number equals
            // the dimension number, and the row's own member is ignored.
            if (!rowCustomDims.isEmpty()) {
                for (DynamicInfoCollection.InfoObject in : rowCustomDims.getValues()) {
                    if (checkFlag && customTotalFlag) {
                        dimMap.put(in.getValueByPropName("number"), in.getValueByPropName("number"));
                        continue;
                    }
                    String controlkey = (String) in.getValueByPropName("controlkey");
                    // Control keys carry a three-character prefix before the entry field name. For
                    // example, adjcustomdim3 becomes customdim3, which is the field read from the
                    // detail row.
                    controlkey = controlkey.substring(3);
                    // 自定义维度
                    if (entryDynamicObject.get(controlkey) != null) {
                        dimMap.put(in.getValueByPropName("number"), ((DynamicObject) entryDynamicObject.get(controlkey)).getString("number"));
                    } else {
                        // 无值时取维度简码加None的成员
                        dimMap.put(in.getValueByPropName("number"), in.getValueByPropName("shortnumber") + "None");
                    }
                }
            }

            if (checkFlag) {
                dimMap.put("billNumber", billNumber);
            }

            dimList.add(dimMap);
        }
    }

    // 获取分录所有值
    public static List<CompareDataPojo> getFinalDataByPeriodAndOrgByEnd(DynamicObject doc, DynamicInfoCollection dynamicInfoCollection) {
        List<CompareDataPojo> rowData = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection("adjdetailentity");

        String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
        String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
        String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
        String changetypeNumber = ((DynamicObject) doc.get("changetype")).getString("number");
        Long modelId = doc.getDynamicObject("model").getLong("id");
        Long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");

        String formType = doc.getString("billtype");
        String billNumber = doc.getString("billno");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        int row = 0;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            Long accountId = entry.getLong("account.id");
            //数据集
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            //获取科目集自定义维度
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(dynamicInfoCollection, modelId, datasetId);
            String orgNumber = ((DynamicObject) entry.get("entity")).getString("number");
            String accountNumber = ((DynamicObject) entry.get("account")).getString("number");
            String metricNumber = ((DynamicObject) entry.get("metric")).getString("number");
            String periodName = ((DynamicObject) entry.get("budgetperiod")).getString("name");
            String period = ((DynamicObject) entry.get("budgetperiod")).getString("number");
            String ordersign = entry.getString("ordersign");
            // The display row number comes from the text before the first colon of ordersign.
            // Example: "12:3" gives 12. A value with no colon keeps the previous row's number, or
            // 0 for the first row.
            if (ordersign.contains(":")) {
                String substring = ordersign.substring(0, ordersign.indexOf(":"));
                row = Integer.parseInt(substring);
            }
            BigDecimal adjadjustdata = (BigDecimal) entry.get("adjustdata");
            BigDecimal finaldata = (BigDecimal) entry.get("finaldata");
            BigDecimal submitValue = (BigDecimal) entry.get("submitvalue");

            CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, orgNumber,
                    accountNumber, row);

            com.setSubmitValue(submitValue);
            com.setPreiod(period);
            com.setRowIndex(i);
            com.setCurrencyNumber(currencyNumber);
            com.setVersionNumber(versionNumber);
            com.setChangetypeNumber(changetypeNumber);
            com.setDatatypeNumber(datatypeNumber);
            //审计追踪
            com.setAuditTrailNumber(ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId)));
            com.setMetricNumber(metricNumber);

            //公司间
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                com.setInternalCompanyNumber("ICNone");
            }

            //自定义维度
            Map<String, String> customdimMap = new HashMap<>(16);
            Map<String, String> customDimMemberMap = new HashMap<>(16);
            if (rowCustomDims.getValues().size() != 0) {
                for (DynamicInfoCollection.InfoObject in : rowCustomDims.getValues()) {
                    String controlkey = (String) in.getValueByPropName("controlkey");
                    String memberKey = (String) in.getValueByPropName("number");
                    controlkey = controlkey.substring(3);
                    // 自定义维度
                    if (entry.get(controlkey) == null) {
                        customdimMap.put(controlkey, in.getValueByPropName("shortnumber") + "None");
                        customDimMemberMap.put(memberKey, in.getValueByPropName("shortnumber") + "None");
                    } else {
                        customdimMap.put(controlkey, ((DynamicObject) entry.get(controlkey)).getString("number"));
                        customDimMemberMap.put(memberKey, ((DynamicObject) entry.get(controlkey)).getString("number"));
                    }
                }
                // The maps are set only when the dataset has custom dimensions. Otherwise the pojo
                // keeps its default, and dimlistSameComBycustom treats a null map as a match.
                com.setCustomdimMap(customdimMap);
                com.setCustomdimMemberMap(customDimMemberMap);
            }
            com.setModel(modelId);
            com.setBizmodel(bizModelId);
            com.setBillNumber(billNumber);
            rowData.add(com);
        }
        return rowData;
    }

    /**
     * Sets each pojo's final amount to stored money plus adjustment. First every final is set to
     * the adjustment alone, so a row with no OLAP cell ends with a stored amount of zero. Then one
     * OLAP query runs per distinct member combination, and every matching pojo gets the sum.
     * Example: a stored 100 and an adjustment of 20 give a final of 120.
     */
    public static void calculateFMoney(DynamicObject doc, DynamicInfoCollection customDimInfoList, List<CompareDataPojo> finalDataByPeriodAndOrg) {
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            // This reset must come before the queries. Rows whose combination returns no cell
            // would otherwise keep a final value from an earlier calculation.
            com.setFinaldata(com.getAdjustdata());
        }
        long modelId = doc.getDynamicObject("model").getLong("id");
        long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");
        String formType = doc.getString("billtype");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        String dataTypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
        String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
        String changeTypeNumber = ((DynamicObject) doc.get("changetype")).getString("number");
        String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
        Set<String> periodNums = new HashSet<>(16);
        // The period filter covers every period on the bill header, not only the row's own period.
        // Periods are added as an axis so each returned cell can be matched to one pojo by period.
        DynamicObjectCollection periodList = (DynamicObjectCollection) doc.get("budgetperiods");
        //整单期间
        for (DynamicObject periodObj : periodList) {
            String periodNum = periodObj.getString("fbasedataid.number");
            periodNums.add(periodNum);
        }
        //分录维度
        List<String> dimKeyList = new ArrayList<>(Arrays.asList("Entity", "Account", "Metric", "customdim1",
                "customdim2", "customdim3", "customdim4", "customdim5", "customdim6", "customdim7", "customdim8", "customdim9", "customdim10",
                "customdim11", "customdim12", "customdim13", "customdim14", "customdim15", "customdim16", "customdim17", "customdim18", "customdim19", "customdim20"));
        IOlapServiceCaller caller = new OlapServiceCaller();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //存放单据的不重复行
        Set<String> rowDims = new HashSet<>(16);
        //去重：相同维度组合的行只取一次数
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject rowObj : entryEntity) {
            String entityNumber = ((DynamicObject) rowObj.get("entity")).getString("number");
            String accountNumber = ((DynamicObject) rowObj.get("account")).getString("number");
            String metricNumber = ((DynamicObject) rowObj.get("metric")).getString("number");
            Map<String, String> sysDimMap = new HashMap<>(3);
            sysDimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            sysDimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            sysDimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            StringBuilder currRowDims = new StringBuilder();
            // The deduplication key is entity!!account!!metric followed by each custom member, so
            // rows that differ only in period share one query.
            currRowDims.append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
            Long accountId = rowObj.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDimInfoList, modelId, datasetId);
            List<Object> customDimCtlKeys = rowCustomDims.getAllValOfOneProp("controlkey");
            if (customDimCtlKeys != null && customDimCtlKeys.size() > 0) {
                for (Object customDimKey : customDimCtlKeys) {
                    String dimKey = customDimKey.toString().substring(3);
                    String customDimVal = rowObj.getString(dimKey + ".number");
                    currRowDims.append("!!").append(customDimVal);
                }
            }
            // A repeated combination is skipped because its cells were already applied to every
            // matching pojo in the first pass.
            if (rowDims.contains(currRowDims.toString())) {
                continue;
            } else {
                rowDims.add(currRowDims.toString());
            }
            //构建 指标 科目 公司 审计追踪 版本 数据类型 变动类型 币别 期间 自定义维度查询金额信息
            SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
            selectCommandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            selectCommandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId))});
            selectCommandInfo.addFilter(SysDimensionEnum.DataType.getNumber(), new String[]{dataTypeNumber});
            selectCommandInfo.addFilter(SysDimensionEnum.Version.getNumber(), new String[]{versionNumber});
            selectCommandInfo.addFilter(SysDimensionEnum.ChangeType.getNumber(), new String[]{changeTypeNumber});
            selectCommandInfo.addFilter(SysDimensionEnum.Currency.getNumber(), new String[]{currencyNumber});
            // toArray with a one-element seed returns an array sized to the set when the set has
            // members.
            selectCommandInfo.addFilter(SysDimensionEnum.BudgetPeriod.getNumber(), periodNums.toArray(new String[1]));
            selectCommandInfo.addDims(new String[]{SysDimensionEnum.BudgetPeriod.getNumber()});
            for (String dimKey : dimKeyList) {
                if (dimKey.startsWith("customdim")) {
                    String customDimKey = "adj" + dimKey;
                    assert customDimCtlKeys != null;
                    // Custom dimensions outside the row's dataset are left off the query
                    // completely, since the dataset's cube does not carry them.
                    if (!customDimCtlKeys.contains(customDimKey)) {
                        continue;
                    }
                    String customDimNum = rowObj.getString(dimKey + ".number");
                    // An empty custom member falls back to the dimension's None member, the same
                    // member the pojo holds for it.
                    if (StringUtils.isEmpty(customDimNum)) {
                        customDimNum = rowCustomDims.getValOfOnePropByAnotherProp("shortnumber", "controlkey", customDimKey) + "None";
                    }
                    if (StringUtils.isNotEmpty(customDimNum)) {
                        String customDimName = (String) rowCustomDims
                                .getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                        selectCommandInfo.addDims(new String[]{customDimName});
                        selectCommandInfo.addFilter(customDimName, new String[]{customDimNum});
                    }
                } else {
                    selectCommandInfo.addDims(new String[]{dimKey});
                    selectCommandInfo.addFilter(dimKey, new String[]{sysDimMap.get(dimKey)});

                }
            }
            IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper, modelId, bizModelId, datasetId, null,
                    selectCommandInfo, null);
            // Read permission is ignored so the amount reflects all stored data, not only the data
            // the current user may see.
            request.getProperties().setPropertyValue("IGNORE_PERM_READ", KDValue.TRUE);
            List<IKDCell> olapData = caller.get(request);
            //计算最终金额 最终金额 = 原始金额 + 调整数据
            for (IKDCell kdCell : olapData) {
                for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                    if (isSameDims(kdCell.getMeta().getNumber(), com)) {
                        BigDecimal budget = kdCell.getValue().getDecimal();
                        if (budget == null) {
                            // Some cells carry the amount only as text. It is parsed when present
                            // and counted as zero when blank, so an empty cell still gives final =
                            // adjustment.
                            String budgetStr = kdCell.getValue().getString();
                            if (StringUtils.isNotEmpty(budgetStr)) {
                                budget = new BigDecimal(budgetStr);
                            } else {
                                budget = BigDecimal.ZERO;
                            }
                        }
                        BigDecimal adjustData = com.getAdjustdata();
                        BigDecimal finalData = budget.add(adjustData);
                        com.setFinaldata(finalData);
                    }
                }
            }
        }
    }

    /**
     * Tests whether every member a pojo names appears among the cell's member numbers. Each number
     * is checked once per occurrence by removing it after a hit. Extra cell members such as the
     * audit trail are ignored. Example: cell V1,Budget,CT,CNY,P1,E1,A1,M1,AT and key
     * V1!!Budget!!CT!!CNY!!P1!!E1!!A1!!M1 give true. Matching is by number only, not by dimension
     * position.
     */
    public static boolean isSameDims(String[] cellNumbers, CompareDataPojo compareDataPojo) {
        List<String> longNums = new ArrayList<>(16);
        longNums.addAll(Arrays.asList(cellNumbers));
        StringBuilder dimKeys = new StringBuilder();
        String versionNumber = compareDataPojo.getVersionNumber();
        String dataTypeNumber = compareDataPojo.getDatatypeNumber();
        String changeTypeNumber = compareDataPojo.getChangetypeNumber();
        String currencyNumber = compareDataPojo.getCurrencyNumber();
        String periodNumber = compareDataPojo.getPreiod();
        String entityNumber = compareDataPojo.getOrgnumber();
        String accountNumber = compareDataPojo.getAccountNumber();
        String metricNumber = compareDataPojo.getMetricNumber();
        dimKeys.append(versionNumber).append("!!").append(dataTypeNumber).append("!!")
                .append(changeTypeNumber).append("!!").append(currencyNumber).append("!!")
                .append(periodNumber).append("!!").append(entityNumber).append("!!").append(accountNumber)
                .append("!!").append(metricNumber);
        // Custom members are appended in the map's iteration order. Since the test ignores order,
        // this does not change the result.
        Map<String, String> customDimMap = compareDataPojo.getCustomdimMap();
        if (customDimMap != null && customDimMap.size() > 0) {
            for (String customDimNum : customDimMap.values()) {
                dimKeys.append("!!").append(customDimNum);
            }
        }
        boolean isSameDims = true;
        // split drops trailing empty strings. A null member is appended as the text "null" and
        // then has to appear literally among the cell numbers.
        String[] shortNums = dimKeys.toString().split("!!");
        for (String shortNum : shortNums) {
            if (!longNums.contains(shortNum)) {
                isSameDims = false;
                break;
            } else {
                longNums.remove(shortNum);
            }
        }
        return isSameDims;
    }

    /**
     * For each member map in dimList, finds the pojos that agree on the custom members, account,
     * entity, metric, period, version, change type and currency. Data type is not compared. It
     * then copies the audit trail, the internal company and the adjustment amount under the money
     * field key into the map. When several pojos match one map, the last one's values are kept.
     */
    public static void addDim(List<CompareDataPojo> finalDataByPeriodAndOrg, DynamicInfoCollection dynamicInfoCollection, List<Map<String, String>> dimList) {
        List<DynamicInfoCollection.InfoObject> values = dynamicInfoCollection.getValues();
        for (Map<String, String> map : dimList) {
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if (dimlistSameComBycustom(com, map, values)
                        && map.get(SysDimensionEnum.Account.getNumber()).equals(com.getAccountNumber())
                        && map.get(SysDimensionEnum.Entity.getNumber()).equals(com.getOrgnumber())
                        && map.get(SysDimensionEnum.Metric.getNumber()).equals(com.getMetricNumber())
                        && map.get(SysDimensionEnum.BudgetPeriod.getNumber()).equals(com.getPreiod())
                        && map.get(SysDimensionEnum.Version.getNumber()).equals(com.getVersionNumber())
                        && map.get(SysDimensionEnum.ChangeType.getNumber()).equals(com.getChangetypeNumber())
                        && map.get(SysDimensionEnum.Currency.getNumber()).equals(com.getCurrencyNumber())
                ) {
                    // The audit trail is overwritten with the pojo's value, so maps built with the
                    // custom-total variant still end up with the row's audit trail.
                    map.put(SysDimensionEnum.AuditTrail.getNumber(), com.getAuditTrailNumber());
                    if (StringUtils.isNotEmpty(com.getInternalCompanyNumber())) {
                        map.put(SysDimensionEnum.InternalCompany.getNumber(), com.getInternalCompanyNumber());
                    }
                    // String.valueOf turns the BigDecimal into text. createCells later converts it
                    // back, and the maps with this entry are the ones written to OLAP.
                    map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), String.valueOf(com.getAdjustdata()));
                }
            }
        }
    }

    /**
     * Checks only the custom dimensions where the pojo has a non-empty member. A dimension the
     * pojo leaves blank is not checked against the map, and a pojo with no custom map matches any
     * map. values is the full custom-dimension list, so dimensions outside the pojo's dataset find
     * no member in the pojo and are ignored.
     */
    public static boolean dimlistSameComBycustom(CompareDataPojo com, Map<String, String> map, List<DynamicInfoCollection.InfoObject> values) {
        Map<String, String> customdimMap = com.getCustomdimMap();
        if (customdimMap == null) {
            return true;
        }
        for (DynamicInfoCollection.InfoObject in : values) {
            String controlkey = (String) in.getValueByPropName("controlkey");
            controlkey = controlkey.substring(3);
            String customMember = customdimMap.get(controlkey);
            if (StringUtils.isNotEmpty(customMember)) {
                // The pojo map is keyed by entry field name and the member map by dimension
                // number, which is why both keys come from the same InfoObject.
                if (customdimMap.get(controlkey).equals(map.get(in.getValueByPropName("number")))) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    // 回填分录的预算数、最终数和预算余额，设置单据状态后保存
    public static void updateBillInfoAfterChange(DynamicObject billObj, List<CompareDataPojo> finalDataByPeriodAndOrg, List<Map<String, String>> dimList, DynamicInfoCollection customDimInfoList, boolean view) {
        if (finalDataByPeriodAndOrg.isEmpty()) {
            return;
        }
        DynamicObjectCollection entityRows = billObj.getDynamicObjectCollection("adjdetailentity");
        Long modelId = billObj.getDynamicObject("model").getLong("id");
        long bizModelId = billObj.getDynamicObject("bizmodel").getLong("id");
        String formType = billObj.getString("billtype");
        // 获取审计追踪
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        // 是否显示预算余额
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(modelId, formType, false);
        QFilter modelQF = new QFilter("model", "=", modelId);
        QFilter bizModelQF = new QFilter("businessmodel", "=", bizModelId);
        // The control-dimension check decides between the two balance sources and is made once per
        // call.
        boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQF, bizModelQF});
        boolean needQueryBudgetBalance = false;

        if (isShowBudgetBalance){
            if (exists){
                // queryBudgetBalance also rewrites the audit trail in dimList. The loop at the end
                // of this branch puts this method's audit trail back.
                Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(modelId, bizModelId, finalDataByPeriodAndOrg, formType, dimList);
                for (IBudgetBalance budgetBalance: budgetBalances){
                    for (CompareDataPojo compareDataPojo: finalDataByPeriodAndOrg){
                        if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDimInfoList)){
                            BigDecimal balance = budgetBalance.getBalance();
                            if (balance == null){
                                balance = BigDecimal.ZERO;
                            }
                            // rowIndex is the position set by getFinalDataByPeriodAndOrgByEnd, so
                            // the pojos must come from that method for this bill, or the balance
                            // lands on the wrong row.
                            DynamicObject entityObj = entityRows.get(compareDataPojo.getRowIndex());
                            entityObj.set("budgetbalance", balance);
                        }
                    }
                }
            }else{
                needQueryBudgetBalance = true;
            }
            // Only maps that already have an audit trail entry are updated. This runs only when
            // the balance is shown, because only then does queryBudgetBalance change those maps.
            for (Map<String, String> map : dimList){
                if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                    map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                }
            }
        }

        //主表维度存放map <维度number, 成员number集合> 包括“预算期间”
        Map<String, Set<String>> allDimMembNums = new HashMap<>(16);
        List<String> headDimKeys = new ArrayList<>(16);
        // BudgetPeriods is a multi-value header field and is stored under the key BudgetPeriod.
        // The single-value fields are stored under their own key names.
        Collections.addAll(headDimKeys, new String[]{"DataType", "Version", "BudgetPeriods", "ChangeType", "Currency"});
        setHeadDimNumbers(headDimKeys, allDimMembNums, billObj);

        DynamicInfoCollection customDims = getCustomDimsInfoCache(modelId, bizModelId);
        Map<String, Object> allAdjustData = new HashMap<>(16);
        Map<String, Object>  budgetBalanceInfo = new HashMap<>(16);

        // The budget period is put in front of a copy of the key list used only while the two
        // lookup maps are built, so their keys start with the period member and can match OLAP
        // cells that carry a period. The row loop below uses the shared list, because it must not
        // filter or group on the period per row.
        List<String> periodKeys = new ArrayList<>(entryEntityKeys);
        periodKeys.add(0, SysDimensionEnum.BudgetPeriod.getNumber());
        // The two maps get identical keys but separate Pair objects starting at zero, so budget
        // money and actual money add up separately. Rows whose keys come out equal share one map
        // entry.
        initBudgetBalanceInfo(billObj, allAdjustData, customDims, periodKeys);
        initBudgetBalanceInfo(billObj, budgetBalanceInfo, customDims, periodKeys);

        Set<String> rowDims = new HashSet<>(entityRows.size());
        for (DynamicObject entityRow : entityRows) {
            //系统维度 科目 指标 组织
            //存放系统维度的map key=维度number value=成员number
            Map<String, String> sysDimMap = new HashMap<>(3);
            String entityNumber = entityRow.getString("entity.number");
            String accountNumber = entityRow.getString("account.number");
            String metricNumber = entityRow.getString("metric.number");
            sysDimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            sysDimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            sysDimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            //获取科目集自定义维度
            long accountId = entityRow.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            DynamicInfoCollection customDimRow = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
            List<Object> customDimCtlKeys = customDimRow.getAllValOfOneProp("controlkey");
            StringBuilder currRowDims = new StringBuilder();
            currRowDims.append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
            // The deduplication key uses the shared list with no period, so rows that differ only
            // in period query OLAP once. Their cells are spread across the period-keyed map
            // entries by matching.
            for (String dimKey : entryEntityKeys) {
                if (dimKey.startsWith("customdim")) {
                    String customDimKey = "adj" + dimKey;
                    // A null control-key list keeps every custom slot, which makes the key contain
                    // an entry for each of the fifty slots.
                    if (customDimCtlKeys != null && !customDimCtlKeys.contains(customDimKey)) {
                        continue;
                    }
                    String customDimVal = entityRow.getString(dimKey + ".number");
                    currRowDims.append("!!").append(customDimVal);
                }
            }

            //存放单据的不重复行
            if (rowDims.contains(currRowDims.toString())) {
                continue;
            } else {
                rowDims.add(currRowDims.toString());
            }

            //构建 指标 科目 公司 审计追踪 版本 数据类型 变动类型 币别 期间 自定义维度查询金额信息
            SelectCommandInfo commandInfo = new SelectCommandInfo();
            // Every header member set becomes a filter, including all the bill's periods, and
            // BudgetPeriod is added as an axis so cells come back one per period.
            allDimMembNums.forEach((dimNum, memberNums) ->
                    commandInfo.addFilter(dimNum, memberNums.toArray(new String[1])));
            commandInfo.addDims(new String[]{"BudgetPeriod"});
            commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{auditTrail});

            for (String dimKey : entryEntityKeys) {
                if (dimKey.startsWith("customdim")) {
                    String customDimKey = "adj" + dimKey;
                    if (customDimCtlKeys != null && !customDimCtlKeys.contains(customDimKey)) {
                        continue;
                    }
                    String customDimNum = entityRow.getString(dimKey + ".number");
                    // An empty custom member gets neither a filter nor an axis, unlike
                    // calculateFMoney, which falls back to the None member.
                    if (StringUtils.isNotEmpty(customDimNum)) {
                        String customDimName = (String) customDimRow
                                .getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                        commandInfo.addFilter(customDimName, new String[]{customDimNum});
                        commandInfo.addDims(new String[]{customDimName});
                    }
                } else {
                    commandInfo.addFilter(dimKey, new String[]{sysDimMap.get(dimKey)});
                    commandInfo.addDims(new String[]{dimKey});
                }
            }
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                commandInfo.addFilter(SysDimensionEnum.InternalCompany.getNumber(), new String[]{"ICNone"});
            }

            // Money from the cells is added into the Pair of the first matching key of
            // allAdjustData.
            addOlapBudgetData(commandInfo, allAdjustData, modelId, bizModelId, datasetId);

            if (needQueryBudgetBalance){
                // The actual-data query keeps the bill's periods, currency and row members. It
                // swaps version, data type and change type for the fixed members ACTUAL, Actual
                // and ActualChanges, and puts no filter on audit trail.
                SelectCommandInfo budgetCommand = new SelectCommandInfo();
                budgetCommand.addDims(new String[]{"BudgetPeriod"});
                for (Map.Entry<String, Set<String>> entry: allDimMembNums.entrySet()){
                    String key = entry.getKey();
                    Set<String> value = entry.getValue();
                    if (SysDimensionEnum.Version.getNumber().equals(key)){
                        budgetCommand.addFilter(key, new String[]{"ACTUAL"});
                    }else if (SysDimensionEnum.DataType.getNumber().equals(key)){
                        budgetCommand.addFilter(key, new String[]{"Actual"});
                    }else if (SysDimensionEnum.ChangeType.getNumber().equals(key)){
                        budgetCommand.addFilter(key, new String[]{"ActualChanges"});
                    }else{
                        budgetCommand.addFilter(key, value.toArray(new String[0]));
                    }
                }

                budgetCommand.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                for (String dimKey : entryEntityKeys) {
                    if (dimKey.startsWith("customdim")) {
                        String customDimKey = "adj" + dimKey;
                        if (customDimCtlKeys != null && !customDimCtlKeys.contains(customDimKey)) {
                            continue;
                        }
                        String customDimNum = entityRow.getString(dimKey + ".number");
                        if (StringUtils.isNotEmpty(customDimNum)) {
                            String customDimName = (String) customDimRow
                                    .getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                            budgetCommand.addFilter(customDimName, new String[]{customDimNum});
                            budgetCommand.addDims(new String[]{customDimName});
                        }
                    } else {
                        budgetCommand.addFilter(dimKey, new String[]{sysDimMap.get(dimKey)});
                        budgetCommand.addDims(new String[]{dimKey});
                    }
                }
                if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                    budgetCommand.addFilter(SysDimensionEnum.InternalCompany.getNumber(), new String[]{"ICNone"});
                }

                // Actual money is added into budgetBalanceInfo. Its keys still hold the bill's own
                // version, data type and change type numbers, since isSameDims needs all of a
                // key's numbers among the cell's numbers.
                addOlapBudgetData(budgetCommand, budgetBalanceInfo, modelId, bizModelId, datasetId);
            }


        }

        // Each Pair's key is the row index saved by initBudgetBalanceInfo. Example: budget cells
        // 60 and 40 with an adjustment of 20 give budgetdata 100 and finaldata 120. A row with no
        // cell gets budgetdata 0 and finaldata equal to its adjustment.
        for (Object indexAndVal : allAdjustData.values()){
            Pair<Integer, BigDecimal> vals = (Pair<Integer, BigDecimal>)indexAndVal;
            DynamicObject entityObj = entityRows.get(vals.getKey());
            BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
            entityObj.set("budgetdata", vals.getValue());
            entityObj.set("finaldata", adjustData.add(vals.getValue()));
        }

        // This must run after the loop above, because budgetdata is read back here. Example:
        // budget 100 and actual 30 give a balance of 70.
        if (needQueryBudgetBalance){
            for (Object indexAndVal : budgetBalanceInfo.values()){
                Pair<Integer, BigDecimal> vals = (Pair<Integer, BigDecimal>) indexAndVal;
                DynamicObject entityObj = entityRows.get(vals.getKey());
                BigDecimal budgetdata = entityObj.getBigDecimal("budgetdata");
                entityObj.set("budgetbalance", budgetdata.subtract(vals.getValue()));
            }
        }

        // A preview leaves the generated bill discarded, the state getAdjustBill later needs
        // before a real run. A real run marks it approved.
        if (view) {
            billObj.set("billstatus", AdjustBillStateEnum.DISCARD.getShortNumber());
        } else {
            billObj.set("billstatus", AdjustBillStateEnum.PASS.getShortNumber());
        }

        // Any save failure is rethrown as KDBizException with only the message, so the exception
        // type and stack trace are not kept.
        try {
            SaveServiceHelper.save(new DynamicObject[]{billObj});
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Fills allDimMembNums with header member numbers. A multi-value field is stored under
     * BudgetPeriod with the number of each fbasedataid, a single base-data field is stored under
     * its own key as a one-element set, and a key whose value is null or of another type is
     * skipped.
     */
    private static void setHeadDimNumbers(List<String> headDimKeys, Map<String, Set<String>> allDimMembNums, DynamicObject billObj) {
        for (String key : headDimKeys) {
            if (billObj.get(key) instanceof DynamicObjectCollection) {
                DynamicObjectCollection budgetPeriods = billObj.getDynamicObjectCollection(key);
                Set<String> membNums = new HashSet<>(16);
                for (DynamicObject bperiod : budgetPeriods) {
                    bperiod = (DynamicObject) bperiod.get("fbasedataid");
                    membNums.add(bperiod.getString("number"));
                }
                allDimMembNums.put("BudgetPeriod", membNums);
            } else if (billObj.get(key) instanceof DynamicObject) {
                DynamicObject F7Val = billObj.getDynamicObject(key);
                Set<String> membNums = new HashSet<>(16);
                membNums.add(F7Val.getString("number"));
                allDimMembNums.put(key, membNums);
            }
        }
    }

    /**
     * Public form that keys rows by the shared entryEntityKeys, without the budget period.
     */
    public static void initBudgetBalanceInfo(DynamicObject billObj, Map<String, Object> budgetBalanceInfo, DynamicInfoCollection customDims) {
        initBudgetBalanceInfo(billObj, budgetBalanceInfo, customDims, entryEntityKeys);
    }

    /**
     * Builds one lookup key per detail row and stores Pair(index, 0) under it. The key joins, with
     * "!!", the row's member numbers in dimKeys order and then the header data type, change type,
     * version and currency. index counts the recorded rows and is later used as the row position
     * in adjdetailentity. Example with the period first and no custom dimensions enabled:
     * P1!!E1!!A1!!M1!!Budget!!CT!!V1!!CNY.
     */
    private static void initBudgetBalanceInfo(DynamicObject billObj, Map<String, Object> budgetBalanceInfo, DynamicInfoCollection customDims, List<String> dimKeys) {
        DynamicObjectCollection entityRows = billObj.getDynamicObjectCollection("adjdetailentity");
        List<Object> customDimKeys = customDims.getAllValOfOneProp("controlkey");
        int index = 0;
        StringBuilder sb = new StringBuilder();
        rowLoop:
        for (DynamicObject entityObj : entityRows){
            for (String key : dimKeys){
                String membNum;
                if (key.startsWith("customdim")){
                    // 遇到未启用的自定义维度即结束该行
                    if (!customDimKeys.contains("adj" + key)){
                        break;
                    }
                    DynamicObject f7Val = entityObj.getDynamicObject(key);
                    if (f7Val == null){
                        // An enabled custom dimension with no value on the row adds nothing to the
                        // key, so the key then has fewer parts than the OLAP cell has members.
                        continue;
                    }
                    membNum = f7Val.getString("number");
                    sb.append(membNum);
                    sb.append("!!");
                }else{
                    DynamicObject f7Val = entityObj.getDynamicObject(key);
                    // 系统维度无值时不记录该行
                    if (f7Val == null){
                        // A missing system member skips the whole row without using an index or
                        // putting an entry.
                        continue rowLoop;
                    }
                    membNum = f7Val.getString("number");
                    sb.append(membNum);
                    sb.append("!!");
                }
            }
            buildDimMemberStr(billObj, sb);
            // Cuts off the final "!!". There is always at least one because the header members
            // each add one.
            String membNumStr = sb.substring(0, sb.length() - 2);
            budgetBalanceInfo.put(membNumStr, new Pair<>(index, new BigDecimal(0)));
            sb.setLength(0);
            index++;
        }
    }

    /**
     * Runs one OLAP query with the business model's views. It asks for all data and ignores read
     * permission, then adds each cell's money to the Pair of the first map entry whose key members
     * all appear in the cell. The break sends each cell to one entry only, and several cells can
     * add up in one entry, for example 60 + 40 = 100.
     */
    public static void addOlapBudgetData(SelectCommandInfo commandInfo, Map<String, Object> allAdjustData, long modelId, long bizModelId, Long datasetId) {
        IOlapServiceCaller caller = new OlapServiceCaller();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 传入视图
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizModelId);
        IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper, modelId, bizModelId, datasetId, null,
                commandInfo, viewIds);
        request.getProperties().setPropertyValue("DATA_GET_ALL", KDValue.TRUE);
        request.getProperties().setPropertyValue("IGNORE_PERM_READ", KDValue.TRUE);
        List<IKDCell> olapData = caller.get(request);
        for (IKDCell kdCell : olapData){
            for (Map.Entry<String, Object> entry : allAdjustData.entrySet()){
                if (isSameDims(kdCell.getMeta().getNumber(), entry.getKey())){
                    Pair<Integer, BigDecimal> rowVal = (Pair<Integer, BigDecimal>)entry.getValue();
                    BigDecimal budget = kdCell.getValue().getDecimal();
                    // Same conversion as in calculateFMoney: decimal first, then parsed text, then
                    // zero for a blank cell.
                    if (budget == null) {
                        String budgetStr = kdCell.getValue().getString();
                        if (StringUtils.isNotEmpty(budgetStr)) {
                            budget = new BigDecimal(budgetStr);
                        } else {
                            budget = BigDecimal.ZERO;
                        }
                    }
                    rowVal.setValue(rowVal.getValue().add(budget));
                    break;
                }
            }
        }
    }

    /**
     * Same occurrence-counted membership test as the pojo overload, applied to a key string
     * already joined with "!!". A key that is a subset of the cell's numbers matches, whatever the
     * order.
     */
    public static boolean isSameDims(String[] cellNumbers, String entryKey) {
        List<String> longNums = new ArrayList<>(16);
        longNums.addAll(Arrays.asList(cellNumbers));
        boolean isSameDims = true;
        String[] shortNums = entryKey.split("!!");
        for (String shortNum : shortNums) {
            if (!longNums.contains(shortNum)) {
                isSameDims = false;
                break;
            } else {
                longNums.remove(shortNum);
            }
        }
        return isSameDims;
    }

    /**
     * Gets the custom-dimension info for the model and business model and adds defMemberId and
     * defMemberNum to each dimension. These come from a member of that dimension with membersource
     * true and a number ending in None. If several such members exist, the one read last wins. Ids
     * that fail to convert become 0L and match no dimension.
     */
    public static DynamicInfoCollection getCustomDimsInfoCache(long modelId, long bizModelId) {
        DynamicInfoCollection customDimInfo = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);

        if (!customDimInfo.isEmpty()) {
            List<Object> id = customDimInfo.getAllValOfOneProp("id");
            //自定义维度 成员type不含数据集 只能确定到维度 id=自定义维度Id
            List<Long> dimensions = new ArrayList<>(id.size());
            id.forEach(e -> dimensions.add(Convert.toLong(e, 0L)));
            QFBuilder qb = new QFBuilder("dimension", "in", dimensions);
            qb.add("membersource", "=", true);
            qb.add("number", "like", "%None");
            DynamicObjectCollection defMembers = QueryServiceHelper
                    .query("epm_userdefinedmembertree", "id,dimension,number", qb.toArray());
            for (DynamicObject member : defMembers) {
                String memberId = member.getString("id");
                String dimensionId = member.getString("dimension");
                // The lookup compares the dimension id as a string, so the info's id property must
                // read the same way in text.
                DynamicInfoCollection.InfoObject infoOb = customDimInfo.getInfoByOneProp("id", dimensionId);
                infoOb.setValueByPropName("defMemberId", memberId);
                infoOb.setValueByPropName("defMemberNum", member.getString("number"));
            }
        }
        return customDimInfo;
    }

    /**
     * Gets balance records from the budget-control side. First it rewrites the audit trail in
     * every dimList map that has one to the show variant; this change stays in the caller's maps.
     * isExitMixturePeriod fills type, which is passed on. A false result takes the
     * getBgmAllIbCollection path and a true one the queryBgmBalance path.
     */
    public static Collection<IBudgetBalance> queryBudgetBalance(Long modelId, Long bizModelId, List<CompareDataPojo> finalDataByPeriodAndOrg, String formType, List<Map<String, String>> dimList) {
        // 获取审计追踪
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        for (Map<String, String> map : dimList){
            if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
        }
        // 预算期间类型设置
        Collection<String> type = new ArrayList<>();
        if (!AdjustHelper.isExitMixturePeriod(dimList, type)) {
            return AdjustHelper.getBgmAllIbCollection(modelId, bizModelId, dimList, type,
                    finalDataByPeriodAndOrg, formType);
        } else {
            return AdjustHelper.queryBgmBalance(modelId, bizModelId, dimList, type,
                    finalDataByPeriodAndOrg, formType);
        }
    }

    /**
     * Writes each detail row's amount to OLAP and then starts the rule chains for the changed
     * cells. Row i is paired with dimList.get(i), so dimList must hold one map per detail row in
     * row order. Rows whose map has no FMONEY entry are not written. Changed cells are collected
     * per dataset, so each dataset runs its rule chain once.
     */
    public static void saveDataToOlap(DynamicObject doc, List<Map<String, String>> dimList) {
        long modelId = doc.getDynamicObject("model").getLong("id");
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection("adjdetailentity");

        Map<Long, List<BGCell>> changeCellMap = new HashMap<>(entryEntity.size());

        for (int i = 0; i < entryEntity.size(); i++) {

            Long accountId = entryEntity.get(i).getLong("account.id");
            //数据集
            Long datasetId = AdjustHelper.getDatasetId(accountId);

            List<BGCell> cellValues = createCells(i, dimList);
            // 填报多维列
            if (cellValues != null) {
                // The save context marks the write as an adjustment for the data audit and is set
                // again before every row's save.
                OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
                OlapWriteOption opt = new OlapWriteOption();

                // 是否增量计算
                opt.setIncrement(true);
                // 是否校验写入权限
                opt.setValidPerm(false);
                // 是否校验数据锁
                opt.setValidDataLock(false);

                List<BGCell> changedCells = OlapCommService.getInstance().save(new SaveRequest(modelId, datasetId, cellValues), opt);

                List<BGCell> bgCells = changeCellMap.computeIfAbsent(datasetId, v -> Lists.newArrayList());
                bgCells.addAll(changedCells);
                changeCellMap.put(datasetId, bgCells);
            }
        }
        // 异步执行服务端规则链
        for (Map.Entry<Long, List<BGCell>> entry : changeCellMap.entrySet()) {
            Long datasetId = entry.getKey();
            List<BGCell> changedCells = entry.getValue();
            if (changedCells == null || changedCells.isEmpty()) {
                continue;
            }
            // The trace id is read on the calling thread and set again inside the task, so rule
            // execution on the pool thread logs under the same request trace.
            String traceId = RequestContext.getOrCreate().getTraceId();
            // The rule chain runs asynchronously. This method returns before the rules finish, and
            // a rule failure does not reach the caller.
            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, changedCells,
                        RuleExecuteTypeEnum.ADJUST.getType());
            });
        }
    }

    /**
     * Turns the member map at rowNum into one BGCell. Every key except FMONEY becomes a
     * dimension-to-member entry, including any billNumber key added when the map was built with
     * checkFlag. A map without FMONEY returns null, which saveDataToOlap reads as "nothing to
     * write".
     */
    public static List<BGCell> createCells(int rowNum, List<Map<String, String>> dimList) {
        Map<String, String> dimMap = dimList.get(rowNum);
        Object fmoney = dimMap.get("FMONEY");
        if (fmoney == null) {
            return null;
        }
        // The amount is stored as text by addDim and converted back to a decimal here.
        BigDecimal value = ConvertUtils.toDecimal(dimMap.get("FMONEY"));
        List<BGCell> cells = new LinkedList<>();
        Map<String, String> memberMap = Maps.newHashMap();
        dimMap.forEach((k, v) -> {
            if ("FMONEY".equals(k)) {
                return;
            }
            memberMap.put(k, v);
        });
        BGCell bgCell = new BGCell(memberMap, value);
        cells.add(bgCell);
        return cells;
    }

    /**
     * Appends the header data type, change type, version and currency numbers, each followed by
     * "!!". The order is fixed so the keys built in initBudgetBalanceInfo stay stable, and a null
     * header field is left out.
     */
    private static void buildDimMemberStr(DynamicObject billObj, StringBuilder dimStr) {
        List<String> headDimKeys = Arrays.asList("datatype", "changetype", "version", "currency");
        for (String headDimKey : headDimKeys) {
            DynamicObject headDim = billObj.getDynamicObject(headDimKey);
            if (headDim != null) {
                dimStr.append(headDim.getString("number")).append("!!");
            }
        }
    }

}
