/*
 * Helpers for budget adjustment bills in two kinds of model: EB models, whose detail rows carry
 * Year and Period, and BGM models, whose rows carry BudgetPeriod and Metric and whose dataset is
 * found from each row's account. Custom dimensions are numbered customdim1, customdim2 and so on,
 * and those keys are read as field names on the detail rows, so every method that reads custom
 * members depends on the same numbering. The methods read current cube values for the bill's rows
 * and write negative adjustments as incremental BudgetOccupation values. They also build per-row
 * dimension maps for balance queries, split by quarter, half-year or month. Finally they build
 * compare objects to match against those balances and check the user's model permission.
 */
package kd.epm.eb.service.openapi.adjust.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Has only static methods and no fields; calls share no state apart from the model caches reached
 * through ModelCacheContext.getOrCreate.
 */
public class AdjustBillUtil {

    /**
     * Picks the form entity for a bill from two inputs: the model's report type, through isEb, and
     * billType.
     */
    public static String getPageEntityName(Long modelId, int billType) {
        String entityName = "";
        // Any model whose report type is not EB falls into the bgm_ branch, BGM and BGMD models
        // included.
        if (isEb(modelId)) {
            // Only billType 1 selects the adjustment bill; every other value, 0 and negatives
            // included, selects the adjpst form. Example: an EB model with billType 2 gives
            // eb_adjpstbill.
            if (billType == 1) {
                entityName = "eb_adjustbill";
            } else {
                entityName = "eb_adjpstbill";
            }
        } else {
            if (billType == 1) {
                entityName = "bgm_adjustbill";
            } else {
                entityName = "bgm_adjpstbill";
            }
        }
        return entityName;
    }

    /**
     * Queries the database for the model's non-system dimensions and keys them customdim1,
     * customdim2 and so on. The EB methods below read each key as a detail-row field name to get
     * that dimension's member.
     */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {

        Map<String, Dimension> customDimMap = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        // The flag is compared with the string "0", so only rows marked as non-system dimensions
        // are returned.
        qfBuilder.add("issysdimension", "=", "0");
        // Sorting by dseq fixes the numbering. Example: three custom dimensions with dseq 1, 2 and
        // 3 become customdim1, customdim2 and customdim3 in that order, so reordering dseq changes
        // which row field each dimension is read from.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "number,name,id,shortnumber", qfBuilder.toArray(), "dseq");
        int seq = 1;
        for (DynamicObject customDim : dims) {
            String id = customDim.getString("id");
            String number = customDim.getString("number");
            String shortNum = customDim.getString("shortnumber");
            String name = customDim.getString("name");
            Dimension dimension = new Dimension();
            dimension.setId(Long.valueOf(id));
            dimension.setNumber(number);
            dimension.setName(name);
            dimension.setShortNumber(shortNum);
            // Only id, number, name and short number are copied onto the new Dimension; other
            // Dimension properties are left at their defaults.
            customDimMap.put("customdim" + seq++, dimension);
        }
        return customDimMap;
    }

    /**
     * Same customdimN numbering as getCustomDimsByModel, but taken from the cached dimension list
     * of one business model instead of a database query; BGM rows use these keys as field names.
     */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        Map<String, Dimension> customDimMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);

        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            // Preset dimensions are dropped before numbering, so the first non-preset dimension
            // becomes customdim1 whatever its position in the cached list.
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }

        int seq = 1;
        for (Dimension dimension : customDimList) {
            customDimMap.put("customdim" + seq++, dimension);
        }

        return customDimMap;
    }

    /**
     * Narrows a business-model custom map to the dimensions that the given dataset also uses. It
     * keeps each dimension's customdimN key from the input map, so a row still reads the same
     * field for it.
     */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId,
                                                                Map<String, Dimension> customDimMap) {
        Map<String, Dimension> rowCustomDimMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);

        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }

        // For each non-preset dataset dimension, the input map is scanned for a Dimension with the
        // same id, and the first match is copied over with its key. A dataset dimension with no
        // match in the input map is left out. Example: input {customdim1: A, customdim2: B,
        // customdim3: C} and a dataset using A and C gives {customdim1: A, customdim3: C}.
        for (Dimension dimension : customDimList) {
            Long dimensionId = dimension.getId();
            for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                String dimKey = entry.getKey();
                Dimension customDim = entry.getValue();
                Long id = customDim.getId();
                if (id.equals(dimensionId)) {
                    rowCustomDimMap.put(dimKey, customDim);
                    break;
                }
            }
        }

        return rowCustomDimMap;
    }

    /**
     * True only when the cached model's report type equals the EB enum index; a null report type
     * gives false.
     */
    public static boolean isEb(Long modelId) {
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /**
     * True for either the BGM or the BGMD report type; checkPermission uses it to choose the bgm
     * application.
     */
    public static boolean isBgm(Long modelId) {
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.BGM.getIndex().equals(reportType) ||
                ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
    }

    /**
     * Reads current money values of an EB cube for the cells named by the bill's detail rows. As a
     * side effect it fills rowDimMap, which the caller passes in, with one entry per row: the key
     * is the row's member numbers joined by "!!", and the value pairs the row index with a zero
     * amount.
     */
    public static Map<String, Object> queryEbOlapData(DynamicObject adjustBill,
                                                      Map<String, Pair<Integer, BigDecimal>> rowDimMap) {
        DynamicObject model = (DynamicObject) adjustBill.get("model");
        long modelId = model.getLong("id");
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        // Year, DataType, ChangeType, Version and Currency come from the bill header, so each of
        // these filters holds exactly one member.
        String yearNumber = adjustBill.getString("year.number");
        Set<String> yearSet = new HashSet<>(1);
        yearSet.add(yearNumber);
        memberInfo.put(SysDimensionEnum.Year.getNumber(), yearSet);
        String dataTypeNumber = adjustBill.getString("datatype.number");
        Set<String> dataTypeSet = new HashSet<>(1);
        dataTypeSet.add(dataTypeNumber);
        memberInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypeSet);
        String changeTypeNumber = adjustBill.getString("changetype.number");
        Set<String> changeTypeSet = new HashSet<>(1);
        changeTypeSet.add(changeTypeNumber);
        memberInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeSet);
        String versionNumber = adjustBill.getString("version.number");
        Set<String> versionSet = new HashSet<>(1);
        versionSet.add(versionNumber);
        memberInfo.put(SysDimensionEnum.Version.getNumber(), versionSet);
        String currencyNumber = adjustBill.getString("currency.number");
        Set<String> currencySet = new HashSet<>(1);
        currencySet.add(currencyNumber);
        memberInfo.put(SysDimensionEnum.Currency.getNumber(), currencySet);
        DynamicObjectCollection billDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");

        // Period, Entity and Account vary per row; they are both filters and output dimensions of
        // the query.
        List<String> dimKeys = new ArrayList<>(3);
        dimKeys.add(SysDimensionEnum.Period.getNumber());
        dimKeys.add(SysDimensionEnum.Entity.getNumber());
        dimKeys.add(SysDimensionEnum.Account.getNumber());
        // Custom dimensions are taken from the whole model, not from a business model, which fits
        // the EB row layout.
        Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByModel(model.getLong("id"));

        // Reused for every row and emptied after the key is cut, so each row key starts clean.
        StringBuilder dims = new StringBuilder();
        for (int i = 0; i < billDetails.size(); i++) {
            DynamicObject billDetail = billDetails.get(i);
            for (String dimKey : dimKeys) {
                DynamicObject dimObj = billDetail.getDynamicObject(dimKey);
                String dimMemberNum = dimObj.getString("number");
                // Filter sets are keyed by the dimension's number and collect each distinct member
                // number once, however many rows repeat it.
                memberInfo.computeIfAbsent(dimKey, value ->
                        new HashSet<>(16)).add(dimMemberNum);
                dims.append(dimMemberNum).append("!!");
            }

            for (Map.Entry<String, Dimension> dimEntry : customDimMap.entrySet()) {
                String customDimKey = dimEntry.getKey();
                Dimension customDim = dimEntry.getValue();
                // The map key, such as customdim2, is the row field name; a row with that field
                // empty adds neither a filter member nor a key part for that dimension.
                DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                if (customDimObj != null) {
                    String dimNum = customDim.getNumber();
                    String dimMemberNum = customDimObj.getString("number");
                    memberInfo.computeIfAbsent(dimNum, value ->
                            new HashSet<>(16)).add(dimMemberNum);
                    dims.append(dimMemberNum).append("!!");
                }
            }

            // Removes the trailing "!!". Example: period M_01, entity E1, account A1 and one
            // custom member X give "M_01!!E1!!A1!!X". Custom parts follow customDimMap's iteration
            // order, so any code that rebuilds these keys must use the same map.
            String memberNumStr = dims.substring(0, dims.length() - 2);
            // The amount starts at zero. A later row with the same member numbers replaces the
            // earlier row's entry, so its row index is the one kept.
            rowDimMap.put(memberNumStr, new Pair(i, new BigDecimal(0)));
            dims.setLength(0);
        }

        // Output dimensions are Period, Entity, Account and every model custom dimension, even
        // those that no row filled in.
        SelectCommandInfo commandInfo = new SelectCommandInfo();
        for (String dimKey : dimKeys) {
            commandInfo.addDims(new String[]{dimKey});
        }

        for (Map.Entry<String, Dimension> dimEntry : customDimMap.entrySet()) {
            Dimension customDim = dimEntry.getValue();
            String dimNum = customDim.getNumber();
            commandInfo.addDims(new String[]{dimNum});
        }

        // Each collected dimension becomes a filter holding all its distinct members, so the
        // result can contain member combinations that no single row holds.
        memberInfo.forEach((dimName, memberNums) -> commandInfo.addFilter(dimName, memberNums.toArray(new String[1])));
        String billType = adjustBill.getString("billtype");
        // The audit trail member depends on the model and on the bill type, so different bill
        // types can read different audit trail members.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, billType, ModelUtil.isEbOrBgModel(modelId));
        commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{auditTrail});
        // Scenario is fixed to NoScenario, and only the money measure is read.
        commandInfo.addFilter(SysDimensionEnum.Scenario.getNumber(), new String[]{"NoScenario"});
        commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        Map<String, Object> olapData = EbShrekOlapServiceHelper.queryDataToMap(ModelCacheContext.getOrCreate(modelId).getModelobj(), commandInfo);
        return olapData;
    }

    /**
     * Reads current BGM cube values for the bill in one query per dataset. The datasets are found
     * from each row's account, and the result is keyed by each returned cell's dimension-to-member
     * map.
     */
    public static Map<Map<String, String>, Object> queryBgmOlapData(DynamicObject adjustBill) {

        DynamicObject modelObj = (DynamicObject) adjustBill.get("model");
        long modelId = modelObj.getLong("id");
        DynamicObject bizModelObj = (DynamicObject) adjustBill.get("bizmodel");
        Long bizModelId = bizModelObj.getLong("id");

        Map<String, Dimension> customDimMap = getCustomDimsByBizModel(modelId, bizModelId);
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        // Groups member filters by dataset id, because rows whose accounts belong to different
        // datasets must be queried against different dimension sets.
        Map<Long, Map<String, Set<String>>> dimMap = new HashMap<>(16);

        DynamicObjectCollection billDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject rowObj : billDetails) {
            String entityNumber = rowObj.getDynamicObject("entity").getString("number");
            Set<String> entitySet = new HashSet<>(1);
            entitySet.add(entityNumber);
            String accountNumber = rowObj.getDynamicObject("account").getString("number");
            Set<String> accountSet = new HashSet<>(1);
            accountSet.add(accountNumber);
            String metricNumber = rowObj.getDynamicObject("metric").getString("number");
            Set<String> metricSet = new HashSet<>(1);
            metricSet.add(metricNumber);
            // The dataset is derived from the account, and the custom dimensions are narrowed to
            // those that this dataset uses.
            Long accountId = rowObj.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            Map<String, Dimension> rowCustomDimMap = getCustomDimsByDataset(modelId, datasetId, customDimMap);

            // The first row of a dataset seeds the filter map. Later rows of that dataset only add
            // members to dimensions already present in it, matching each key against Entity,
            // Account, Metric or a custom dimension number.
            if (dimMap.containsKey(datasetId)) {
                Map<String, Set<String>> oldDimMap = dimMap.get(datasetId);
                for (Map.Entry<String, Set<String>> entry : oldDimMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Set<String> dimSet = entry.getValue();
                    if (SysDimensionEnum.Entity.getNumber().equals(dimKey)) {
                        dimSet.add(entityNumber);
                    } else if (SysDimensionEnum.Account.getNumber().equals(dimKey)) {
                        dimSet.add(accountNumber);
                    } else if (SysDimensionEnum.Metric.getNumber().equals(dimKey)) {
                        dimSet.add(metricNumber);
                    } else {
                        // Finds which customdimN field of the row holds the member for this custom
                        // dimension number. A later row whose field is empty adds nothing, unlike
                        // the first row, which falls back to the none member.
                        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                            String controlKey = customDimEntry.getKey();
                            Dimension customDim = customDimEntry.getValue();
                            if (customDim.getNumber().equals(dimKey)) {
                                DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                                if (customDimObj != null) {
                                    dimSet.add(customDimObj.getString("number"));
                                }
                            }
                        }
                    }
                }
            } else {
                // The first row's own members seed the Entity, Account and Metric sets; these set
                // instances are then extended by later rows of the same dataset.
                Map<String, Set<String>> datasetMemberInfo = new HashMap<>(16);
                datasetMemberInfo.put(SysDimensionEnum.Entity.getNumber(), entitySet);
                datasetMemberInfo.put(SysDimensionEnum.Account.getNumber(), accountSet);
                datasetMemberInfo.put(SysDimensionEnum.Metric.getNumber(), metricSet);
                // Only datasets that have an internal company dimension get it, and it is fixed to
                // ICNone.
                if(AdjustHelper.isHasInternalCompany(modelId,datasetId)){
                    Set<String> companySet = new HashSet<>(1);
                    companySet.add("ICNone");
                    datasetMemberInfo.put(SysDimensionEnum.InternalCompany.getNumber(),companySet);
                }

                for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                    String controlKey = customDimEntry.getKey();
                    Dimension customDim = customDimEntry.getValue();
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    Set<String> customDimSet = new HashSet<>(1);
                    if (customDimObj != null) {
                        customDimSet.add(customDimObj.getString("number"));
                    } else {
                        // An empty custom field on the first row becomes the dimension's none
                        // member, so every custom dimension of the dataset has a filter.
                        customDimSet.add(customDim.getNoneNumber());
                    }
                    datasetMemberInfo.put(customDim.getNumber(), customDimSet);
                }

                dimMap.put(datasetId, datasetMemberInfo);
            }
        }

        // Budget periods come from the bill's multi-select field and not from the rows, so every
        // dataset is filtered by all the bill's budget periods.
        Set<String> budgetPeriodSet = new HashSet<>(16);
        DynamicObjectCollection periodList = (DynamicObjectCollection) adjustBill.get("budgetperiods");
        for (DynamicObject periodObj : periodList) {
            String periodNum = periodObj.getString("fbasedataid.number");
            budgetPeriodSet.add(periodNum);
        }

        DynamicObject dataTypeObj = (DynamicObject) adjustBill.get("datatype");
        String dataTypeNumber = dataTypeObj.getString("number");
        Set<String> dataTypeSet = new HashSet<>(1);
        dataTypeSet.add(dataTypeNumber);

        DynamicObject changeTypeObj = (DynamicObject) adjustBill.get("changetype");
        String changeTypeNumber = changeTypeObj.getString("number");
        Set<String> changeTypeSet = new HashSet<>(1);
        changeTypeSet.add(changeTypeNumber);

        DynamicObject versionObj = (DynamicObject) adjustBill.get("version");
        String versionNumber = versionObj.getString("number");
        Set<String> versionSet = new HashSet<>(1);
        versionSet.add(versionNumber);

        DynamicObject currencyObj = (DynamicObject) adjustBill.get("currency");
        String currencyNumber = currencyObj.getString("number");
        Set<String> currencySet = new HashSet<>(1);
        currencySet.add(currencyNumber);

        String formType = adjustBill.getString("billtype");
        // Same audit trail lookup as in queryEbOlapData, keyed by the bill type.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        Set<String> auditTrailSet = new HashSet<>(1);
        auditTrailSet.add(auditTrail);

        memberInfo.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriodSet);
        memberInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypeSet);
        memberInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeSet);
        memberInfo.put(SysDimensionEnum.Version.getNumber(), versionSet);
        memberInfo.put(SysDimensionEnum.Currency.getNumber(), currencySet);
        memberInfo.put(SysDimensionEnum.AuditTrail.getNumber(),auditTrailSet);

        Map<Map<String, String>, Object> olapData = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, Set<String>>> entry : dimMap.entrySet()) {
            long datasetId = entry.getKey();
            Map<String, Set<String>> dimMemberMap = entry.getValue();
            // Adds the bill-level sets to each dataset's map. The same set objects are shared by
            // every dataset map, and no row-level key has one of these dimension names.
            dimMemberMap.putAll(memberInfo);
            QueryRequest queryRequest = new QueryRequest(modelId, datasetId, dimMemberMap);
            // One query per distinct dataset; a bill whose rows all map to one dataset makes a
            // single query.
            List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
            for (BGCell bgCell : bgCells) {
                Map<String, String> olapDimMemMap = bgCell.getMemberMap();
                // Map keys compare by content, so a cell whose member map equals one returned
                // earlier, even from another dataset, overwrites that value.
                olapData.put(olapDimMemMap, bgCell.getValue());
            }
        }

        return olapData;
    }

    /**
     * Writes the bill's negative adjustments into the EB cube under the BudgetOccupation audit
     * trail as additions to the existing cell values.
     */
    public static void saveEbOccupationData2Olap(DynamicObject adjustBill, boolean isSubmit) {
        long modelId = adjustBill.getLong("model.id");
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Dimension> customDimMap = getCustomDimsByModel(modelId);
        List<BgData> adjustData = Lists.newLinkedList();

        String yearNumber = adjustBill.getString("year.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");

        // With isSubmit true, adjustdata is read and written unchanged; with false, submitvalue is
        // read and its negation is written. Example: adjustdata -300 on submit adds -300 to the
        // cell, and a later call with isSubmit false and submitvalue -300 adds +300 to the same
        // cell, taking it back by that amount.
        String valueField = isSubmit ? "adjustdata" : "submitvalue";
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject billDetail : adjustBillDetails) {
            // A null amount becomes zero and is then skipped by the check below.
            BigDecimal adjustValue = billDetail.getBigDecimal(valueField) == null ?
                    new BigDecimal(0) : billDetail.getBigDecimal(valueField);
            // compareTo ignores scale, so 0 and 0.00 are both skipped. Only amounts below zero are
            // written; increases never reach the occupation cells.
            if (adjustValue.compareTo(BigDecimal.ZERO) >= 0) {
                continue;
            }
            BgData data = new BgData(modelId);
            data.setMember(SysDimensionEnum.Year.getNumber(), yearNumber);
            data.setMember(SysDimensionEnum.Version.getNumber(), versionNumber);
            data.setMember(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            // Scenario, Process, ChangeType, InternalCompany, DataType and AuditTrail are fixed
            // members here and are not taken from the bill, unlike Year, Version and Currency.
            data.setMember(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            data.setMember(SysDimensionEnum.Process.getNumber(), "IRpt");
            data.setMember(SysDimensionEnum.ChangeType.getNumber(), "CurrentPeriod");
            data.setMember(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            data.setMember(SysDimensionEnum.DataType.getNumber(), "Budget");
            data.setMember(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");

            String periodNumber = billDetail.getString("period.number");
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            data.setMember(SysDimensionEnum.Period.getNumber(), periodNumber);
            data.setMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
            data.setMember(SysDimensionEnum.Account.getNumber(), accountNumber);

            // Every model custom dimension gets a member: the row's member when set, otherwise the
            // dimension's none member. That gives each cell a member on every custom dimension.
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String dimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                DynamicObject customDim = billDetail.getDynamicObject(dimKey);
                if (customDim != null) {
                    data.setMember(customDimension.getNumber(), customDim.getString("number"));
                } else {
                    data.setMember(customDimension.getNumber(), customDimension.getNoneNumber());
                }
            }
            if (isSubmit) {
                data.setValue(adjustValue);
            } else {
                data.setValue(adjustValue.negate());
            }

            adjustData.add(data);

        }

        // The same model dimension order goes to the command and to each add call, so the members
        // of each BgData line up with the command's dimensions.
        List<String> dimNumbers = Arrays.asList(cacheHelper.getModelobj().getDimensionNums());
        EbBatchSave save = EbOlapServiceHelper.getBatchSave();
        try {
            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            command.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // Increment mode adds the value to what the cell already holds instead of replacing
            // it; the negate-on-cancel arithmetic above relies on this.
            command.setIncrement(true);
            save.open(cacheHelper.getModelobj().getCubeNumber(), command);
            for (BgData data : adjustData) {
                save.add(dimNumbers, data);
            }
            // Everything is sent in one flush after all rows are queued; a bill with no negative
            // amounts still opens, flushes and closes an empty save.
            save.flush();
        } finally {
            // Close runs even when open, add or flush throws, so the batch saver is released on
            // failure.
            save.close();
        }
    }

    /**
     * BGM counterpart of saveEbOccupationData2Olap. Each negative row is written to its own
     * dataset, found from the row's account, using that dataset's dimension order.
     */
    public static void saveBgmOccupationData2Olap(DynamicObject adjustBill, boolean isSubmit) {

        long modelId = adjustBill.getLong("model.id");
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = adjustBill.getLong("bizmodel.id");
        Map<String, Dimension> customDims = getCustomDimsByBizModel(modelId, bizModelId);
        String dataTypeNumber = adjustBill.getString("datatype.number");
        String changeTypeNumber = adjustBill.getString("changetype.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");
        // Same value rule as the EB save: adjustdata on submit, otherwise the negated submitvalue;
        // zero, positive and null amounts are skipped.
        String valueField = isSubmit ? "adjustdata" : "submitvalue";
        DynamicObjectCollection entryEntity = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject rowObj : entryEntity) {
            BigDecimal value;
            BigDecimal adjustValue = rowObj.getBigDecimal(valueField) == null ?
                    new BigDecimal(0) : rowObj.getBigDecimal(valueField);
            if (adjustValue.compareTo(BigDecimal.ZERO) >= 0) {
                continue;
            }
            if (isSubmit) {
                value = adjustValue;
            } else {
                value = adjustValue.negate();
            }
            // These rows must have budgetperiod, entity, account and metric set, because
            // getDynamicObject is dereferenced without a null check.
            String budgetPeriodNumber = rowObj.getDynamicObject("budgetperiod").getString("number");
            String entityNumber = rowObj.getDynamicObject("entity").getString("number");
            String accountNumber = rowObj.getDynamicObject("account").getString("number");
            String metricNumber = rowObj.getDynamicObject("metric").getString("number");
            Map<String, String> dimMemberMap = new HashMap<>(16);
            dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
            dimMemberMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
            dimMemberMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            dimMemberMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            dimMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriodNumber);
            dimMemberMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            dimMemberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            dimMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            // DataType, ChangeType, Version and Currency come from the bill, while the audit trail
            // is fixed to BudgetOccupation.
            dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
            Long accountId = rowObj.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            // InternalCompany is added as ICNone only when the row's dataset has that dimension,
            // so getCellMeta has no member to place for datasets without it.
            if(AdjustHelper.isHasInternalCompany(modelId,datasetId)){
                dimMemberMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            }
            // Only the dataset's own custom dimensions are written; an empty row field becomes the
            // dimension's none member.
            Map<String, Dimension> rowCustomDims = getCustomDimsByDataset(modelId, datasetId, customDims);
            for (Map.Entry<String, Dimension> customDimEntry : rowCustomDims.entrySet()) {
                String dimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                DynamicObject customDimObj = (DynamicObject) rowObj.get(dimKey);
                if (customDimObj != null) {
                    dimMemberMap.put(customDimension.getNumber(), customDimObj.getString("number"));
                } else {
                    dimMemberMap.put(customDimension.getNumber(), customDimension.getNoneNumber());
                }
            }
            // A saver is opened and closed for each row inside the loop, so each row goes to the
            // cube in its own save call with its own dataset.
            IShrekSave shrekSave = null;
            try {
                Model model = cacheHelper.getModelobj();
                DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(datasetId);
                Dataset dataset = Dataset.of(datasetObj);
                // The dataset's dimension order decides the order of members passed to add.
                String[] dimensionNums = cacheHelper.getDimensionNums(datasetId);
                // Converts the name-keyed member map into a positional array that follows
                // dimensionNums.
                String[] metas = getCellMeta(dimMemberMap, dimensionNums);
                LogStats stats = new LogStats("budget-shrek-log : ");
                stats.addInfo("begin-saveBgmOccupationData2Olap");
                shrekSave = ShrekOlapServiceHelper.saveDataByIncrement(
                        model,
                        dataset,
                        dimensionNums,
                        ShrekIdCodeUtils.getDefaultIdCodes(stats));
                shrekSave.add(metas, value);
            } catch (Exception ex) {
                // Any failure is rethrown as KDBizException built from the original message alone.
                throw new KDBizException(ex.getMessage());
            } finally {
                // Null when the failure happened before the saver was opened; otherwise the saver
                // is closed even after an error.
                if (shrekSave != null) {
                    shrekSave.close();
                }
            }

        }
    }

    /**
     * Lays out member numbers in the order of dimensionNums, skipping dimensions that have no
     * member or an empty one in the map.
     */
    public static String[] getCellMeta(Map<String, String> dimMemberMap, String[] dimensionNums) {
        // The array length is the number of map entries, not the number of dimensions. If the map
        // holds a dimension that is absent from dimensionNums, the matching slots at the end stay
        // null.
        int length = dimMemberMap.size();
        String[] cellMeta = new String[length];
        int index = 0;
        // Example: dimensionNums [Entity, Account, Metric] and the map {Metric: M1, Entity: E1,
        // Account: A1} give [E1, A1, M1].
        for (String dimNum : dimensionNums) {
            String dimMemberNum = dimMemberMap.get(dimNum);
            if (StringUtils.isNotEmpty(dimMemberNum)) {
                cellMeta[index++] = dimMemberMap.get(dimNum);
            }
        }

        return cellMeta;
    }

    /**
     * Fetches budget balances for the EB bill's non-zero rows, grouped by period granularity. It
     * passes the bill's adjust and submit value maps on to the balance query.
     */
    public static Collection<IBudgetBalance> queryEbBalance(DynamicObject adjustBill, Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {


        long modelId = adjustBill.getLong("model.id");
        Collection<String> types = new ArrayList<>(16);
        List<Map<String, String>> dimList = new ArrayList<>(16);
        // Rows are first added with each custom dimension set to the dimension's own number. If
        // custom dimensions exist, the same rows are added again with their actual custom members.
        // Example: two non-zero rows give four maps.
        dimList.addAll(getEbDimList(adjustBill, true));

        // EB models pass 0 as the business model id, both here and to the balance queries below.
        if (BudgetAdjustCheckUtils.checkCustomDimExist(modelId, 0L)) {
            dimList.addAll(getEbDimList(adjustBill, false));
        }

        // A true result means all counted periods share one granularity, and the matching control
        // type is already in types, so the whole list is queried once. Otherwise
        // getAllIbCollection splits the rows by granularity; this covers mixed periods and an
        // empty or unrecognised list.
        if (!isExitMixturePeriod(dimList, types)) {
            return getAllIbCollection(modelId, 0l, dimList, types, adjustValueMap, submitValueMap);
        } else {
            return queryBalanceByType(modelId, 0l, dimList, types, adjustValueMap, submitValueMap);
        }

    }

    /**
     * BGM counterpart of queryEbBalance, built from getBgmDimList and scoped to the bill's
     * business model.
     */
    public static Collection<IBudgetBalance> queryBgmBalance(DynamicObject adjustBill, Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {

        long modelId = adjustBill.getLong("model.id");
        long bizModelId = adjustBill.getLong("bizmodel.id");
        Collection<String> types = new ArrayList<>(16);
        List<Map<String, String>> dimList = new ArrayList<>(16);
        dimList.addAll(getBgmDimList(adjustBill, true));

        // The second, per-row-member list is added only when the model and business model have
        // custom dimensions.
        if (BudgetAdjustCheckUtils.checkCustomDimExist(modelId, bizModelId)) {
            dimList.addAll(getBgmDimList(adjustBill, false));
        }

        if (!isExitMixturePeriod(dimList, types)) {
            return getAllIbCollection(modelId, bizModelId, dimList, types, adjustValueMap, submitValueMap);
        } else {
            return queryBalanceByType(modelId, bizModelId, dimList, types, adjustValueMap, submitValueMap);
        }
    }

    /**
     * Counts the period members of every row by granularity: Period prefixes Q_, HF_ or M_, and
     * BudgetPeriod markers .Q, .H or .M. Returns true, and adds the matching control type to
     * types, only when every counted member has the same granularity. Example: two Q_ rows and one
     * M_ row return false and leave types untouched. Rows with no recognised marker are not
     * counted.
     */
    public static boolean isExitMixturePeriod(List<Map<String, String>> dimList, Collection<String> types) {
        // i counts quarter periods, j half-year periods and z month periods.
        int i = 0, j = 0, z = 0;
        for (Map<String, String> map : dimList) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // A row map from getEbDimList carries Period; one from getBgmDimList carries
                // BudgetPeriod, so each row is counted at most once.
                if ("Period".equals(entry.getKey())) {
                    String value = entry.getValue();
                    if (value.startsWith("Q_")) {
                        i++;
                    } else if (value.startsWith("HF_")) {
                        j++;
                    } else if (value.startsWith("M_")) {
                        z++;
                    }
                }
                if ("BudgetPeriod".equals(entry.getKey())) {
                    String value = entry.getValue();
                    // indexOf(".H") also matches a value containing ".HF", so such budget periods
                    // count as half-year here.
                    if (value.indexOf(".Q") >= 0) {
                        i++;
                    } else if (value.indexOf(".H") >= 0) {
                        j++;
                    } else if (value.indexOf(".M") >= 0) {
                        z++;
                    }
                }
            }
        }
        // When all three counts are zero, such as for an empty list, no branch matches and false
        // is returned with types unchanged.
        if (i != 0 && j == 0 && z == 0) {
            types.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            return true;
        } else if (i == 0 && j != 0 && z == 0) {
            types.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            return true;
        } else if (i == 0 && j == 0 && z != 0) {
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
            return true;
        }
        return false;
    }

    /**
     * 获取到所有的预算
     * 对期间进行分组: "Period".equals(key) && dimList.get(k).get(key).startsWith("Q_") || "BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".Q"); 季度
     * "HF_" 半年   "M_" 月
     *
     * @param modelId
     * @param bizModelId
     * @param dimList
     * @param types
     * @return
     */
    private static Collection<IBudgetBalance> getAllIbCollection(Long modelId, Long bizModelId, List<Map<String, String>> dimList, Collection<String> types,Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {

        // Splits the rows into quarter, half-year and month lists, then queries each non-empty
        // list with a types collection holding only that list's control type.
        Collection<IBudgetBalance> cl = new ArrayList<>(16);
        List<Map<String, String>> qlist = new ArrayList<>(16);
        List<Map<String, String>> hlist = new ArrayList<>(16);
        List<Map<String, String>> mlist = new ArrayList<>(16);

        for (int k = 0; k < dimList.size(); k++) {

            // Each key of a row is tested, but only a Period or BudgetPeriod key can match, so a
            // row lands in at most one list. A row whose period matches none of the prefixes or
            // markers is left out of every query.
            for (String key : dimList.get(k).keySet()) {
                boolean isQ = ("Period".equals(key) && dimList.get(k).get(key).startsWith("Q_")) ||
                        ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".Q"));
                // For budget periods this test looks for ".HF", while isExitMixturePeriod looks
                // for ".H".
                boolean isHF = ("Period".equals(key) && dimList.get(k).get(key).startsWith("HF_")) ||
                        ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".HF"));
                boolean isM = ("Period".equals(key) && dimList.get(k).get(key).startsWith("M_")) ||
                        ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".M"));

                if (isQ) {
                    qlist.add(dimList.get(k));

                } else if (isHF) {
                    hlist.add(dimList.get(k));

                } else if (isM) {
                    mlist.add(dimList.get(k));

                }
            }
        }

        // Example: rows with Period M_01, Q_1 and M_02 give one quarter query with one row and one
        // month query with two rows; the results are returned quarter first, then half-year, then
        // month.
        if (qlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(modelId, bizModelId, qlist, types, adjustValueMap, submitValueMap);
            cl.addAll(budgetBalances);
            // Clearing after each query means the next group starts with a single type and the
            // caller's collection ends empty.
            types.clear();
        }
        if (hlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(modelId, bizModelId, hlist, types, adjustValueMap, submitValueMap);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (mlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(modelId, bizModelId, mlist, types, adjustValueMap, submitValueMap);
            cl.addAll(budgetBalances);
            types.clear();
        }

        // Empty when no row has a recognised period granularity.
        return cl;
    }

    /**
     * 根据控制帐套周期单位查询
     *
     * @param modelId
     * @param bizModelId
     * @param dimList
     * @param types
     * @return
     */
    private static Collection<IBudgetBalance> queryBalanceByType(Long modelId, Long bizModelId, List<Map<String, String>> dimList, Collection<String> types, Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
        // Builds a new control caller for each query and passes true plus both value maps together
        // with the rows and control types.
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        try {
           return  bgControlCaller.queryBalance(modelId, dimList, types,
                    true, bizModelId, adjustValueMap, submitValueMap);
        } catch (Exception ex) {
            // Any failure is rethrown as KDBizException carrying only the original message.
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Builds one CompareDataPojo per EB detail row, zero amounts included. Each one carries its
     * row index, the bill header members and the row's amounts, for matching against balances with
     * isDimMemberSame.
     */
    public static List<CompareDataPojo> getFinalDataByPeriodAndOrg(DynamicObject adjustBill) {

        long modelId = adjustBill.getLong("model.id");
        Map<String, Dimension> customDimMap = getCustomDimsByModel(modelId);
        String dataTypeNumber = adjustBill.getString("datatype.number");
        String yearNumber = adjustBill.getString("year.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");
        String billNumber = adjustBill.getString("billno");
        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // The loop index is stored in the pojo, so a match can be traced back to its detail row.
        for (int i = 0; i < adjustBillDetails.size(); i++) {
            DynamicObject billDetail = adjustBillDetails.get(i);
            String periodNumber = billDetail.getString("period.number");
            String periodName = billDetail.getString("period.name");
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            BigDecimal finalData = billDetail.getBigDecimal("finaldata");
            BigDecimal submitValue = billDetail.getBigDecimal("submitvalue");
            // periodName goes into the constructor and the period number is set separately;
            // isDimMemberSame compares the number.
            CompareDataPojo com = new CompareDataPojo(periodName, finalData, adjustData, entityNumber, accountNumber, i);
            com.setPreiod(periodNumber);
            com.setCurrencyNumber(currencyNumber);
            com.setYearNumber(yearNumber);
            com.setVersionNumber(versionNumber);
            com.setDatatypeNumber(dataTypeNumber);
            com.setModel(modelId);
            com.setBillNumber(billNumber);
            com.setSubmitValue(submitValue);

            // Only custom dimensions filled on the row are recorded, keyed by dimension number.
            // Empty ones are left out and so never count as a mismatch.
            Map<String, String> customDimMemberMap = new HashMap<>(16);
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                DynamicObject customDim = billDetail.getDynamicObject(customDimKey);
                if (customDim != null) {
                    customDimMemberMap.put(customDimension.getNumber(), customDim.getString("number"));
                }
            }

            com.setCustomdimMemberMap(customDimMemberMap);
            compareDataPojoList.add(com);
        }

        return compareDataPojoList;
    }

    /**
     * BGM counterpart of getFinalDataByPeriodAndOrg. It records budget period, metric, change type
     * and the business model, and limits custom members to the row's dataset.
     */
    public static List<CompareDataPojo> getBgmFinalDataByPeriodAndOrg(DynamicObject adjustBill) {

        long modelId = adjustBill.getLong("model.id");
        long bizModelId = adjustBill.getLong("bizmodel.id");
        Map<String, Dimension> customDimMap = getCustomDimsByBizModel(modelId, bizModelId);
        String dataTypeNumber = adjustBill.getString("datatype.number");
        String changeTypeNumber = adjustBill.getString("changetype.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");
        String billNumber = adjustBill.getString("billno");
        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (int i = 0; i < adjustBillDetails.size(); i++) {
            DynamicObject billDetail = adjustBillDetails.get(i);
            // The budget period number is stored in the same period field that the EB version
            // uses, which is where isDimMemberSame compares BudgetPeriod.
            String periodNumber = billDetail.getString("budgetperiod.number");
            String periodName = billDetail.getString("budgetperiod.name");
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            String metricNumber = billDetail.getString("metric.number");
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            BigDecimal finalData = billDetail.getBigDecimal("finaldata");
            BigDecimal submitValue = billDetail.getBigDecimal("submitvalue");
            CompareDataPojo com = new CompareDataPojo(periodName, finalData, adjustData, entityNumber, accountNumber, i);
            com.setPreiod(periodNumber);
            com.setCurrencyNumber(currencyNumber);
            com.setVersionNumber(versionNumber);
            com.setDatatypeNumber(dataTypeNumber);
            com.setChangetypeNumber(changeTypeNumber);
            com.setMetricNumber(metricNumber);
            com.setModel(modelId);
            com.setBizmodel(bizModelId);
            com.setBillNumber(billNumber);
            com.setSubmitValue(submitValue);

            // The dataset comes from the account, the same way the BGM query and save methods find
            // it.
            Long accountId = billDetail.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            Map<String, Dimension> rowCustomDimMap = AdjustBillUtil.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            Map<String, String> customDimMemberMap = new HashMap<>(16);
            for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                DynamicObject customDim = billDetail.getDynamicObject(customDimKey);
                if (customDim != null) {
                    customDimMemberMap.put(customDimension.getNumber(), customDim.getString("number"));
                }
            }

            com.setCustomdimMemberMap(customDimMemberMap);
            compareDataPojoList.add(com);
        }

        return compareDataPojoList;
    }

    /**
     * Builds one member map per EB row with a non-zero adjustdata, for balance queries. Each map
     * has the header members, the row's Period, Entity and Account, the audit trail, the custom
     * dimensions and an extra billNumber key.
     */
    public static List<Map<String, String>> getEbDimList(DynamicObject adjustBill, boolean isTotalCustomDim) {

        long modelId = adjustBill.getLong("model.id");
        Map<String, Dimension> customDimMap = getCustomDimsByModel(modelId);
        String yearNumber = adjustBill.getString("year.number");
        String dataTypeNumber = adjustBill.getString("datatype.number");
        String changeTypeNumber = adjustBill.getString("changetype.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");
        String billNumber = adjustBill.getString("billno");
        String formType = adjustBill.getString("billtype");
        // Computed once for the whole bill, so every map carries the same audit trail member.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        List<Map<String, String>> dimList = new ArrayList<>(16);

        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (int i = 0; i < adjustBillDetails.size(); i++) {
            DynamicObject billDetail = adjustBillDetails.get(i);
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            // compareTo ignores scale, so rows with zero adjustment, whatever their scale, produce
            // no map and are never queried.
            if (adjustData.compareTo(BigDecimal.ZERO) != 0) {

                String periodNumber = billDetail.getString("period.number");
                String entryNumber = billDetail.getString("entity.number");
                String accountNumber = billDetail.getString("account.number");
                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                dimMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                    String dimKey = customDimEntry.getKey();
                    Dimension customDimension = customDimEntry.getValue();
                    // In total mode each custom dimension is given its own number as the member.
                    // Otherwise the row's member is used, and an empty field leaves that dimension
                    // out of the map.
                    if (isTotalCustomDim) {
                        dimMap.put(customDimension.getNumber(), customDimension.getNumber());
                    } else {
                        DynamicObject customDimObj = billDetail.getDynamicObject(dimKey);
                        if (customDimObj != null) {
                            dimMap.put(customDimension.getNumber(), customDimObj.getString("number"));
                        }
                    }
                }

                // billNumber is stored beside the dimension keys in the same map, so consumers
                // must tell it apart from dimension numbers.
                dimMap.put("billNumber", billNumber);

                dimList.add(dimMap);
            }

        }

        return dimList;
    }

    /**
     * BGM counterpart of getEbDimList. It uses BudgetPeriod and Metric instead of Year and Period,
     * and only the custom dimensions of each row's dataset.
     */
    public static List<Map<String, String>> getBgmDimList(DynamicObject adjustBill, boolean isTotalCustomDim) {

        long modelId = adjustBill.getLong("model.id");
        long bizModelId = adjustBill.getLong("bizmodel.id");
        Map<String, Dimension> customDimMap = getCustomDimsByBizModel(modelId, bizModelId);
        String dataTypeNumber = adjustBill.getString("datatype.number");
        String changeTypeNumber = adjustBill.getString("changetype.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");
        String billNumber = adjustBill.getString("billno");
        String formType = adjustBill.getString("billtype");
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        List<Map<String, String>> dimList = new ArrayList<>(16);
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (int i = 0; i < adjustBillDetails.size(); i++) {
            DynamicObject billDetail = adjustBillDetails.get(i);
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            // Only rows with a non-zero adjustdata are included, as in the EB list.
            if (adjustData.compareTo(BigDecimal.ZERO) != 0) {

                String periodNumber = billDetail.getString("budgetperiod.number");
                String entryNumber = billDetail.getString("entity.number");
                String accountNumber = billDetail.getString("account.number");
                String metricNumber = billDetail.getString("metric.number");
                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);

                // Custom dimensions are narrowed per row, so rows on different datasets can carry
                // different custom keys.
                Long accountId = billDetail.getLong("account.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                Map<String, Dimension> rowCustomDimMap = AdjustBillUtil.getCustomDimsByDataset(modelId, datasetId, customDimMap);
                for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                    String dimKey = customDimEntry.getKey();
                    Dimension customDimension = customDimEntry.getValue();
                    // Same total-or-row-member rule as getEbDimList.
                    if (isTotalCustomDim) {
                        dimMap.put(customDimension.getNumber(), customDimension.getNumber());
                    } else {
                        DynamicObject customDimObj = billDetail.getDynamicObject(dimKey);
                        if (customDimObj != null) {
                            dimMap.put(customDimension.getNumber(), customDimObj.getString("number"));
                        }
                    }
                }

                dimMap.put("billNumber", billNumber);

                dimList.add(dimMap);
            }

        }

        return dimList;
    }

    /**
     * True when the balance and the compare object name the same cell. The fixed dimensions must
     * all be equal, and the custom dimensions must not conflict.
     */
    public static boolean isDimMemberSame(IBudgetBalance budgetBalance, CompareDataPojo compareData) {
        boolean isCustomDimSame = true;
        String version = budgetBalance.getVersion(true).getNumber();
        String currency = budgetBalance.getCurrency(true).getNumber();
        String account = budgetBalance.getAccount(true).getNumber();
        String orgUnit = budgetBalance.getOrgUnit(true).getNumber();
        // The balance's business model decides the fixed set: EB compares Year and Period, BGM
        // compares Metric and BudgetPeriod; both compare account, org, version and currency.
        boolean isEb = budgetBalance.getBizModel().isEBByModel();
        boolean isFixDimSame;
        if (isEb) {
            String year = budgetBalance.getYear(true).getNumber();
            String period = budgetBalance.getPeriod(true).getNumber();
            // equals is called on the balance's numbers, so a null value on the compare side makes
            // that dimension unequal rather than throwing.
            isFixDimSame = account.equals(compareData.getAccountNumber())
                    && orgUnit.equals(compareData.getOrgnumber())
                    && period.equals(compareData.getPreiod())
                    && version.equals(compareData.getVersionNumber())
                    && year.equals(compareData.getYearNumber())
                    && currency.equals(compareData.getCurrencyNumber());
        } else {
            String metric = budgetBalance.getMember(true, SysDimensionEnum.Metric.getNumber()).getNumber();
            String period = budgetBalance.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            isFixDimSame = account.equals(compareData.getAccountNumber())
                    && orgUnit.equals(compareData.getOrgnumber())
                    && metric.equals(compareData.getMetricNumber())
                    && period.equals(compareData.getPreiod())
                    && version.equals(compareData.getVersionNumber())
                    && currency.equals(compareData.getCurrencyNumber());
        }

        Map<String, String> customDimMap = compareData.getCustomdimMemberMap();
        // With no custom members recorded, only the fixed dimensions decide the result.
        if (customDimMap != null && customDimMap.size() > 0) {

            for (Map.Entry<String, String> customDimEntry : customDimMap.entrySet()) {
                String memberNumber = customDimEntry.getKey();
                String customDimMemNum = customDimEntry.getValue();
                Member member = budgetBalance.getMember(true, memberNumber);
                // A custom dimension is a mismatch only when both sides have a non-empty,
                // different number. Example: compare member X against balance member Y gives
                // false, while an absent or empty balance member still counts as the same.
                if (member != null) {
                    if (StringUtils.isNotEmpty(member.getNumber())
                            && StringUtils.isNotEmpty(customDimMemNum)
                            && !member.getNumber().equals(customDimMemNum)) {
                        isCustomDimSame = false;
                        break;
                    }
                }
            }
        }
        return isFixDimSame && isCustomDimSame;
    }

    /**
     * Throws when the current user lacks the given permission item on the model for the given
     * entity. The check runs under the eb application, or under bgm for BGM and BGMD models.
     */
    public static void checkPermission(Long modelId, String entityNum, String permItemId) {

        String appId = "eb";
        if (isBgm(modelId)) {
            appId = "bgm";
        }
        // The app id goes through the metadata cache, and its returned getAppId value is what
        // reaches the permission check.
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        // The permission is checked on the model record of type epm_model.
        int resultCode = PermissionServiceHelper.checkPermission(
                UserUtils.getUserId(),
                "epm_model",
                modelId,
                app.getAppId(),
                entityNum,
                permItemId);
        // Only a result code of exactly 0 counts as denied; any other code lets the method return
        // normally. The message is loaded as a localized resource telling the user they have no
        // permission for the operation.
        if (resultCode == 0) {
            throw new KDBizException(ResManager.loadKDString(
                    "当前用户没有操作的权限",
                    "ICubeCheckApi_0",
                    "epm-eb-mservice",
                    new Object[0]));
        }
    }
}
