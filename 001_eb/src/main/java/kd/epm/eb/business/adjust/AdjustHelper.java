/*
 * Supports budget adjustment bills in four ways: mapping a model's non-preset (custom) dimensions
 * to bill row fields, writing the negative adjustment amounts of bill rows to OLAP through the
 * Shrek incremental save, querying OLAP cells and budget balances for bill rows, and comparing
 * balances or cells with row dimension members. Custom dimensions are numbered by their position
 * in the business model's non-preset dimension list. buildCustomDimInfo names them "adjcustomdimN"
 * and getCustomDimsByBizModel names them "customdimN", and callers strip the "adj" prefix to reach
 * a row property of that name. Each row's dataset comes from its account through getDatasetId.
 * That dataset decides which custom dimensions apply and whether the InternalCompany member is
 * set. Balance queries split dimension maps into quarter, half-year and month groups and fill the
 * caller's types collection once per group before calling the balance service.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.DynamicInfoCollection.InfoObject;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * All members are static and the class has no fields; model metadata is fetched from the cache
 * returned by ModelCacheContext.getOrCreate on each call.
 */
public class AdjustHelper {
    /**
     * 构建自定义维度信息
     *
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {

        // Seven columns per custom dimension; getRowCustomDimInfo uses the same column layout, so
        // entries from both collections are read with the same property names.
        DynamicInfoCollection customDimInfo = new DynamicInfoCollection("customDimInfo", new String[]{
                "controlkey",
                "number",
                "shortnumber",
                "name",
                "id",
                "defMemberId",
                "defMemberNum"
        });

        // When IDUtils.isNull reports no model id, the collection is returned with its column
        // layout but no entries.
        if (IDUtils.isNull(modelId)) {
            return customDimInfo;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Preset dimensions are dropped because callers fill those from SysDimensionEnum numbers;
        // the order of the remaining list fixes each custom dimension's sequence number.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }
        // Numbering starts at 1 in list order, so three custom dimensions get adjcustomdim1,
        // adjcustomdim2 and adjcustomdim3. The id is stored as a String because
        // getRowCustomDimInfo matches it with String.equals, and both default-member columns are
        // left null.
        int seq = 1;
        for (Dimension dimension : customDimList) {
            customDimInfo.addInfo(new Object[]{"adjcustomdim" + seq++, dimension.getNumber(),
                    dimension.getShortNumber(), dimension.getName(), String.valueOf(dimension.getId()), null, null});

        }
        return customDimInfo;
    }

    /**
     * 根据数据集获取行自定义维度信息
     *
     * @param customDims
     * @param modelId
     * @param datasetId
     * @return
     */
    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDims,
                                                            Long modelId, Long datasetId) {

        // Same columns as buildCustomDimInfo, so entries copied from customDims keep their values,
        // including the control key numbered in the business model.
        DynamicInfoCollection rowCustomDim = new DynamicInfoCollection("customDimInfo", new String[]{
                "controlkey",
                "number",
                "shortnumber",
                "name",
                "id",
                "defMemberId",
                "defMemberNum"
        });

        // getDatasetId returns 0 when the account is null or 0, so such rows get no custom
        // dimensions at all.
        if (datasetId == 0L) {
            return rowCustomDim;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The dataset's dimensions decide which of the business model's custom dimensions apply to
        // this row.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }
        // Result order follows the dataset's dimension list, but each entry keeps its
        // business-model control key. For example, if the business model has custom dimensions A,
        // B and C (adjcustomdim1 to 3) and the dataset uses only C, the result holds one entry
        // with control key adjcustomdim3.
        for (Dimension dimension : customDimList) {
            String dimensionId = String.valueOf(dimension.getId());
            List<InfoObject> customDimsValues = customDims.getValues();
            for (InfoObject dimInfo : customDimsValues) {
                String id = (String) dimInfo.getValueByPropName("id");
                // Ids are compared as strings, which relies on buildCustomDimInfo storing
                // String.valueOf of the dimension id. The first match ends the inner loop, and a
                // dataset dimension with no match in customDims is left out.
                if (id.equals(dimensionId)) {
                    String dimKey = (String) dimInfo.getValueByPropName("controlkey");
                    String number = (String) dimInfo.getValueByPropName("number");
                    String shortNum = (String) dimInfo.getValueByPropName("shortnumber");
                    String name = (String) dimInfo.getValueByPropName("name");
                    String defMemberId = (String) dimInfo.getValueByPropName("defMemberId");
                    String defMemberNum = (String) dimInfo.getValueByPropName("defMemberNum");
                    // defMemberId and defMemberNum are copied as they are; entries built by
                    // buildCustomDimInfo carry null in both.
                    rowCustomDim.addInfo(new Object[]{dimKey, number, shortNum, name, id, defMemberId, defMemberNum});
                    break;
                }
            }
        }

        return rowCustomDim;
    }

    /**
     * 根据科目获取数据集
     *
     * @param accountId
     * @return
     */
    public static Long getDatasetId(Long accountId) {
        Long datasetId;
        // Null and 0 both count as no account and give dataset 0, which getRowCustomDimInfo treats
        // as no dataset.
        if (accountId == null || accountId == 0L) {
            datasetId = 0L;
        } else {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "=", accountId);
            // Reads only the dataset field of the account member whose id matches; the long read
            // from it is the id of the referenced dataset.
            DynamicObject accountObj = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset", qfBuilder.toArray());
            datasetId = accountObj.getLong("dataset");
        }
        return datasetId;
    }

    /**
     * Scans the dataset's dimension numbers from the model cache and returns true as soon as the
     * InternalCompany system dimension appears; callers then fix that dimension's member to
     * ICNone.
     */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId) {
        boolean hasInternalCompany = false;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String[] dimensionNums = modelCache.getDimensionNums(datasetId);
        for (String dimensionNum : dimensionNums) {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNum)) {
                hasInternalCompany = true;
                break;
            }
        }
        return hasInternalCompany;
    }

    /**
     * 将占用金额数据保存至Olap服务
     *
     * @param adjustBill
     * @param cacheHelper
     * @param isSubmit
     */
    public static void saveOccupationData2Olap(DynamicObject adjustBill, IModelCacheHelper cacheHelper, boolean isSubmit) {
        // Custom dimension info is built once for the whole bill and narrowed per row by dataset
        // further down.
        long modelId = adjustBill.getDynamicObject("model").getLong("id");
        Long bizModelId = adjustBill.getDynamicObject("bizmodel").getLong("id");

        DynamicInfoCollection customDims = buildCustomDimInfo(modelId, bizModelId);

        String dataTypeNumber = adjustBill.getDynamicObject("datatype").getString("number");
        String changeTypeNumber = adjustBill.getDynamicObject("changetype").getString("number");
        String versionNumber = adjustBill.getDynamicObject("version").getString("number");
        String currencyNumber = adjustBill.getDynamicObject("currency").getString("number");

        // On submit, the row's adjustdata is written. Otherwise submitvalue is read and its sign
        // flipped below, so an amount recorded at submit is written back with the opposite sign.
        String valueField = isSubmit ? "adjustdata" : "submitvalue";
        DynamicObjectCollection entryEntity = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject rowObj : entryEntity) {
            // A null amount becomes 0 and is then skipped by the non-negative check below.
            BigDecimal adjustValue = rowObj.getBigDecimal(valueField) == null ? new BigDecimal(0L) : rowObj.getBigDecimal(valueField);

            //Shrek只保存占用的数据，负值才是占用的
            if (adjustValue.compareTo(BigDecimal.ZERO) >= 0) {
                continue;
            }

            // Worked example: on submit, an adjustdata of -500 is added as -500. On the other
            // path, a submitvalue of -500 is added as +500, and because the save is incremental
            // the two net to 0 for the same dimension members.
            BigDecimal value = adjustValue;
            if (!isSubmit) {
                value = adjustValue.negate();
            }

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
            // Every occupation cell written here uses the BudgetOccupation audit trail member,
            // whatever the bill's own audit trail is.
            dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");

            //根据数据集维度组织数据、获取自定义维度
            Long accountId = rowObj.getLong("account.id");
            // The dataset is resolved per row from the account, so rows of one bill may go to
            // different datasets, and each lookup is a separate database query.
            Long datasetId = getDatasetId(accountId);

            //判断是否有内部公司
            if (isHasInternalCompany(modelId, datasetId)) {
                dimMemberMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            }

            // Only custom dimensions present in this row's dataset are added. If the row's
            // property is null, that dimension is left out of dimMemberMap, and getCellMeta then
            // skips it.
            DynamicInfoCollection rowCustomDims = getRowCustomDimInfo(customDims, modelId, datasetId);

            for (InfoObject customDim : rowCustomDims.getValues()) {
                String dimKey = (String) customDim.getValueByPropName("controlkey");
                dimKey = dimKey.substring(3);//去掉前缀adj
                //获取行自定义维度值
                DynamicObject customDimObj = (DynamicObject) rowObj.get(dimKey);
                if (customDimObj != null) {
                    dimMemberMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                }
            }

            // A new incremental save is opened for each row and closed in finally even when add
            // fails, so no save handle outlives its row.
            IShrekSave shrekSave = null;
            try {
                Model model = cacheHelper.getModelobj();
                // The dataset is loaded again for every row, even when consecutive rows share a
                // dataset.
                DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(datasetId);
                Dataset dataset = Dataset.of(datasetObj);

                String[] dimensionNums = cacheHelper.getDimensionNums(datasetId);
                // The dataset's dimension numbers fix the coordinate order, and the same array is
                // passed to saveDataByIncrement, so metas line up with it position by position.
                String[] metas = getCellMeta(dimMemberMap, dimensionNums);

                LogStats stats = new LogStats("budget-shrek-log : ");
                stats.addInfo("begin-saveAdjustOccupationData");
                // The LogStats instance, labelled with the budget-shrek-log prefix, is passed to
                // ShrekIdCodeUtils when the default id codes are obtained.
                shrekSave = ShrekOlapServiceHelper.saveDataByIncrement(model, dataset, dimensionNums,
                        ShrekIdCodeUtils.getDefaultIdCodes(stats));
                shrekSave.add(metas, value);

            } catch (Exception ex) {
                // Any failure, including one from the OLAP save, is rethrown as a KDBizException
                // carrying only the original message, and the loop stops at that row.
                throw new KDBizException(ex.getMessage());
            } finally {
                if (shrekSave != null) {
                    shrekSave.close();
                }
            }
        }
    }

    /**
     * Builds one cell's member coordinates in the order of dimensionNums, taking each member from
     * dimMemberMap and skipping dimensions with no member or an empty one. Example: dimensionNums
     * [Entity, Account, Metric] with the map {Account=A1, Entity=E1, Metric=M1} gives [E1, A1,
     * M1].
     */
    public static String[] getCellMeta(Map<String, String> dimMemberMap, String[] dimensionNums) {
        int length = dimMemberMap.size();
        String[] cellMeta = new String[length];

        int index = 0;
        for (String dimNum : dimensionNums) {
            String dimMemberNum = dimMemberMap.get(dimNum);
            if (StringUtils.isNotEmpty(dimMemberNum)) {
                cellMeta[index++] = dimMemberNum;
            }
        }

        return cellMeta;
    }

    /**
     * 判断集合中的时间是否包含混合时间
     *
     * @param dimList
     * @param types
     * @return
     */
    public static boolean isExitMixturePeriod(List<Map<String, String>> dimList, Collection<String> types) {
        // i counts quarter periods, j half-year periods and z month periods, with one count per
        // Period or BudgetPeriod key a map holds. Period values are matched by prefix and
        // BudgetPeriod values by the substrings .Q, .H and .M, tested in that order.
        int i = 0;
        int j = 0;
        int z = 0;
        String value;
        for (Map<String, String> map : dimList) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if ("Period".equals(entry.getKey())) {
                    value = entry.getValue();
                    if (value.startsWith("Q_")) {
                        i++;
                    } else if (value.startsWith("HF_")) {
                        j++;
                    } else if (value.startsWith("M_")) {
                        z++;
                    }
                }
                if ("BudgetPeriod".equals(entry.getKey())) {
                    value = entry.getValue();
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
        // The periods count as unmixed only when exactly one kind is present. Example: Q_1 and Q_2
        // give i=2 and j=z=0, so QUARTER is added and true returned; Q_1 with M_03 gives i=1 and
        // z=1 and returns false.
        if (i != 0 && j == 0 && z == 0) {
            types.add(BgControlSettingTypeEnum.QUARTER.getNumber());
        } else if (i == 0 && j != 0 && z == 0) {
            types.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
        } else if (i == 0 && j == 0 && z != 0) {
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        } else {
            // Mixed kinds, and also a list with no recognised period at all (all three counts 0),
            // return false without touching types.
            return false;
        }

        return true;
    }


    /**
     * 差异报表获取余额
     *
     * @param dimList
     * @param types
     * @return
     */
    public static Collection<IBudgetBalance> getAllIbCollection(Long modelId, List<Map<String, String>> dimList,
                                                                Collection<String> types,
                                                                List<CompareDataPojo> compareDataPojoList, String formType) {
        // cl collects the balances of all three period groups; the three lists hold the same map
        // objects as dimList, not copies.
        Collection<IBudgetBalance> cl = new ArrayList<>();
        List<Map<String, String>> qlist = new ArrayList<>();
        List<Map<String, String>> hlist = new ArrayList<>();
        List<Map<String, String>> mlist = new ArrayList<>();
        // A map is placed once for each Period or BudgetPeriod key it holds, so a map with both
        // keys can land in two lists or twice in one. Maps with neither key, or with an unmatched
        // value, are never queried.
        for (int k = 0; k < dimList.size(); k++) {
            Set<String> keySet = dimList.get(k).keySet();
            for (String key : keySet) {
                // Half-year here is matched by "HF_" and ".HF"; isExitMixturePeriod checks "HF_"
                // and ".H".
                if (("Period".equals(key) && dimList.get(k).get(key).startsWith("Q_")) || (
                        "BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(
                                ".Q"))) {
                    qlist.add(dimList.get(k));
                } else if (("Period".equals(key) && dimList.get(k).get(key).startsWith("HF_")) || (
                        "BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(
                                ".HF"))) {
                    hlist.add(dimList.get(k));
                } else if (("Period".equals(key) && dimList.get(k).get(key).startsWith("M_")) || (
                        "BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(
                                ".M"))) {
                    mlist.add(dimList.get(k));
                }
            }
        }
        // types works as a per-call filter: the period kind is added, the group is queried, then
        // types is cleared. Entries the caller added beforehand reach only the first non-empty
        // group, and types is empty on return if any group was queried.
        if (qlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalance(modelId, qlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (hlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalance(modelId, hlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (mlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalance(modelId, mlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        return cl;
    }

    /**
     * 管报差异报表获取余额
     *
     * @param modelId
     * @param bizModelId 业务模型id
     * @param dimList
     * @param types
     * @param compareDataPojoList
     * @return
     */
    public static Collection<IBudgetBalance> getBgmAllIbCollection(Long modelId, Long bizModelId,
                                                                   List<Map<String, String>> dimList,
                                                                   Collection<String> types,
                                                                   List<CompareDataPojo> compareDataPojoList, String formType) {
        // Same grouping and per-group handling of types as getAllIbCollection; only the balance
        // query differs, passing the business model id through queryBgmBalance.
        Collection<IBudgetBalance> cl = new ArrayList<>();
        List<Map<String, String>> qlist = new ArrayList<>();
        List<Map<String, String>> hlist = new ArrayList<>();
        List<Map<String, String>> mlist = new ArrayList<>();
        for (int k = 0; k < dimList.size(); k++) {
            Set<String> keySet = dimList.get(k).keySet();
            for (String key : keySet) {
                if (("Period".equals(key) && dimList.get(k).get(key).startsWith("Q_")) || (
                        "BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(
                                ".Q"))) {
                    qlist.add(dimList.get(k));
                } else if (("Period".equals(key) && dimList.get(k).get(key).startsWith("HF_")) || (
                        "BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(
                                ".HF"))) {
                    hlist.add(dimList.get(k));
                } else if (("Period".equals(key) && dimList.get(k).get(key).startsWith("M_")) || (
                        "BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(
                                ".M"))) {
                    mlist.add(dimList.get(k));
                }
            }
        }
        if (qlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBgmBalance(modelId, bizModelId, qlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (hlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBgmBalance(modelId, bizModelId, hlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (mlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBgmBalance(modelId, bizModelId, mlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        return cl;
    }

    /**
     * 查询余额
     *
     * @param modelId
     * @param dimList
     * @param types
     * @param compareDataPojoList
     * @return
     */
    public static Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimList, Collection<String> types,
                                                          List<CompareDataPojo> compareDataPojoList, String formType) {
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances;

        // When reduce-bill is enabled for this model and form type, BudgetAdjustCheckUtils
        // collects the submitValue amounts of the compare rows, and they are passed to the balance
        // query as an extra map. Otherwise the overload without that map is used.
        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, formType)) {
            Map<String, BigDecimal> submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, "submitValue", formType);
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true, submitValueMap);
        } else {
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true);
        }
        return iBudgetBalances;
    }

    /**
     * 查询管报余额
     *
     * @param modelId
     * @param bizModelId 业务模型id
     * @param dimList
     * @param types
     * @param compareDataPojoList
     * @return
     */
    public static Collection<IBudgetBalance> queryBgmBalance(Long modelId, Long bizModelId,
                                                             List<Map<String, String>> dimList, Collection<String> types,
                                                             List<CompareDataPojo> compareDataPojoList, String formType) {
        // Mirrors queryBalance but calls the balance overloads that also take the business model
        // id.
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances;

        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, formType)) {
            Map<String, BigDecimal> submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, "submitValue", formType);
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true, bizModelId, submitValueMap);
        } else {
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true, bizModelId);
        }
        return iBudgetBalances;
    }

    /**
     * 判断每一项的维度成员是否一致
     *
     * @param budgetBalance
     * @param compareData
     * @param customDims
     * @return
     */
    public static boolean isDimMemberSame(IBudgetBalance budgetBalance, CompareDataPojo compareData, DynamicInfoCollection customDims) {
        // Version, currency, account and org unit are compared for both model kinds; which other
        // fixed dimensions are compared depends on isEb below.
        String version = budgetBalance.getVersion(true).getNumber();
        String currency = budgetBalance.getCurrency(true).getNumber();
        String account = budgetBalance.getAccount(true).getNumber();
        String orgUnit = budgetBalance.getOrgUnit(true).getNumber();
        //兼容eb模型与bg模型
        boolean isEb = budgetBalance.getBizModel().isEBByModel();

        // EB models compare year and period; otherwise metric and budget period are compared, with
        // the budget period checked against the same getPreiod field.
        boolean isFixDimSame;
        if (isEb) {
            String year = budgetBalance.getYear(true).getNumber();
            String period = budgetBalance.getPeriod(true).getNumber();
            isFixDimSame = account.equals(compareData.getAccountNumber()) && orgUnit.equals(compareData.getOrgnumber()) && period.equals(compareData.getPreiod()) && version.equals(compareData.getVersionNumber()) && year.equals(compareData.getYearNumber()) && currency.equals(compareData.getCurrencyNumber());
        } else {
            String metric = budgetBalance.getMember(true, SysDimensionEnum.Metric.getNumber())
                    .getNumber();
            String period = budgetBalance
                    .getMember(true, SysDimensionEnum.BudgetPeriod.getNumber())
                    .getNumber();
            isFixDimSame = account.equals(compareData.getAccountNumber()) && orgUnit.equals(compareData.getOrgnumber()) && metric.equals(compareData.getMetricNumber()) && period.equals(compareData.getPreiod()) && version.equals(compareData.getVersionNumber()) && currency.equals(compareData.getCurrencyNumber());
        }
        // Custom dimensions are compared only when the compare data carries a non-empty custom
        // dimension map; otherwise only the fixed dimensions decide the result.
        boolean isCustomDimSame = true;
        Map<String, String> customDimMap = compareData.getCustomdimMap();
        if (customDimMap != null && customDimMap.size() > 0) {
            for (InfoObject customDim : customDims.getValues()) {
                String controlKey = (String) customDim.getValueByPropName("controlkey");
                String memberNumber = (String) customDim.getValueByPropName("number");
                // The balance member is looked up by dimension number, while the compare value is
                // looked up by control key.
                Member member = budgetBalance.getMember(true, memberNumber);
                //如果member为空，则说明该单据子表无指定自定义维度，此处不做比较
                if (member == null) {
                    continue;
                }
                // First tries the key with the prefix, for example adjcustomdim2, then the same
                // key without it, customdim2.
                String customDimMemNum = customDimMap.get(controlKey);
                if (StringUtils.isEmpty(customDimMemNum)) {
                    //兼容前端保存单据会变化controlkey去掉adj
                    customDimMemNum = customDimMap.get(controlKey.substring(3));
                }
                // A mismatch needs both member numbers non-empty and different. An empty number on
                // either side counts as matching, and the first mismatch ends the loop.
                if (member != null && StringUtils.isNotEmpty(member.getNumber()) && StringUtils.isNotEmpty(customDimMemNum) && !member.getNumber().equals(customDimMemNum)) {
                    isCustomDimSame = false;
                    break;
                }
            }
        }
        return isFixDimSame && isCustomDimSame;
    }

    /**
     * 根据调整单查询各行Olap数据
     *
     * @param adjustBill
     * @param isActualData true 获取实际发生数据   false 获取填写数据
     * @return
     */
    public static Map<Map<String, String>, Object> queryBgmOlapData(DynamicObject adjustBill, boolean isActualData) {
        // Collects member sets per dataset from the bill rows, adds the bill-level members, runs
        // one OLAP list query per dataset and returns each cell's value keyed by its member map.
        DynamicObject modelObj = (DynamicObject) adjustBill.get("model");
        long modelId = modelObj.getLong("id");
        DynamicObject bizModelObj = (DynamicObject) adjustBill.get("bizmodel");
        Long bizModelId = bizModelObj.getLong("id");
        // Keys here are customdimN, which are also the row property names read with rowObj.get
        // below.
        Map<String, Dimension> customDimMap = getCustomDimsByBizModel(modelId, bizModelId);
        // memberInfo holds the bill-level members set below, which are added to every dataset's
        // query; each dataset keeps its own map of row members in dimMap.
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        Map<Long, Map<String, Set<String>>> dimMap = new HashMap<>(16);
        DynamicObjectCollection billDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // Each row adds its entity, account and metric to its dataset's member sets. The first row
        // of a dataset also decides the InternalCompany member and the starting custom dimension
        // members.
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

            Long accountId = rowObj.getLong("account.id");
            // The dataset is looked up per row from the account and serves as the grouping key in
            // dimMap; rows with no account share dataset 0.
            Long datasetId = getDatasetId(accountId);
            Map<String, Dimension> rowCustomDimMap = getCustomDimsByDataset(modelId, datasetId, customDimMap);
            // For a dataset already seen, each existing key receives this row's member. Keys that
            // are not entity, account, metric or a custom dimension, such as InternalCompany, stay
            // as they are. A null custom dimension on a later row adds nothing, whereas the first
            // row used the dimension's none member.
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
                        // Finds the row property whose dimension number equals this key.
                        // rowCustomDimMap comes from this row's dataset, so it holds the same
                        // dimensions as when the entry was created.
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
                // First row of this dataset: the single-element sets built above seed its map.
                Map<String, Set<String>> datasetMemberInfo = new HashMap<>(16);
                datasetMemberInfo.put(SysDimensionEnum.Entity.getNumber(), entitySet);
                datasetMemberInfo.put(SysDimensionEnum.Account.getNumber(), accountSet);
                datasetMemberInfo.put(SysDimensionEnum.Metric.getNumber(), metricSet);
                //判断是否有内部公司
                if (isHasInternalCompany(modelId, datasetId)) {
                    Set<String> companySet = new HashSet<>(1);
                    companySet.add("ICNone");
                    datasetMemberInfo.put(SysDimensionEnum.InternalCompany.getNumber(), companySet);
                }
                for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                    String controlKey = customDimEntry.getKey();
                    Dimension customDim = customDimEntry.getValue();
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    Set<String> customDimSet = new HashSet<>(1);
                    if (customDimObj != null) {
                        customDimSet.add(customDimObj.getString("number"));
                    } else {
                        // A row with no value for a custom dimension queries that dimension's none
                        // member instead.
                        customDimSet.add(customDim.getNoneNumber());
                    }
                    datasetMemberInfo.put(customDim.getNumber(), customDimSet);
                }
                dimMap.put(datasetId, datasetMemberInfo);
            }
        }


        // Budget periods come from the bill's multi-value budgetperiods field, read through
        // fbasedataid.number, so every dataset is queried for all of the bill's periods, not only
        // the period of each row.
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
        // The audit trail member comes from the model's control parameters for this bill type,
        // together with the result of ModelUtil.isEbOrBgModel for the model.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        Set<String> auditTrailSet = new HashSet<>(1);
        auditTrailSet.add(auditTrail);

        memberInfo.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriodSet);
        memberInfo.put(SysDimensionEnum.Currency.getNumber(), currencySet);
        memberInfo.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailSet);

        // For actual data, the bill's data type, change type and version are replaced by the fixed
        // members Actual, ActualChanges and ACTUAL; otherwise the bill's own members are used.
        if (isActualData) {
            Set<String> dataTypeExecuteSet = new HashSet<>(1);
            dataTypeExecuteSet.add("Actual");
            memberInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypeExecuteSet);
            Set<String> changeTypeExecuteSet = new HashSet<>(1);
            changeTypeExecuteSet.add("ActualChanges");
            memberInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeExecuteSet);
            Set<String> versionExecuteSet = new HashSet<>(1);
            versionExecuteSet.add("ACTUAL");
            memberInfo.put(SysDimensionEnum.Version.getNumber(), versionExecuteSet);
        } else {
            memberInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypeSet);
            memberInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeSet);
            memberInfo.put(SysDimensionEnum.Version.getNumber(), versionSet);
        }
        // Cells of all datasets go into one map keyed by each cell's member map; when two cells
        // have equal member maps, the value put last is kept.
        Map<Map<String, String>, Object> olapData = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, Set<String>>> entry : dimMap.entrySet()) {
            long datasetId = entry.getKey();
            Map<String, Set<String>> dimMemberMap = entry.getValue();
            // Bill-level sets are merged into each dataset's map, and a key present in both takes
            // the bill-level set. The Set objects in memberInfo are shared by every dataset's
            // request.
            dimMemberMap.putAll(memberInfo);
            QueryRequest queryRequest = new QueryRequest(modelId, datasetId, dimMemberMap);
            List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
            for (BGCell bgCell : bgCells) {
                Map<String, String> olapDimMemMap = bgCell.getMemberMap();
                olapData.put(olapDimMemMap, bgCell.getValue());
            }
        }

        return olapData;
    }

    /**
     * 判断Olap维度是否与行维度一致
     *
     * @param olapDimMemMap
     * @param rowDims
     * @return
     */
    public static boolean isSameDims(Map<String, String> olapDimMemMap, String rowDims) {
        boolean isSameDims = true;
        // rowDims is parsed as dimension@member pairs joined by !!, for example
        // Account@A1!!Entity@E1. Every pair must equal the OLAP cell's member for true; dimensions
        // in the cell but not in rowDims are not checked.
        String[] dimArr = rowDims.split("!!");
        for (String dimStr : dimArr) {
            String[] dimStrArr = dimStr.split("@");
            String dimNum = dimStrArr[0];
            // Each pair must contain an @ so that index 1 exists.
            String dimMem = dimStrArr[1];
            String olapDimMem = olapDimMemMap.get(dimNum);
            // A dimension missing from the cell, or with an empty member, counts as a mismatch and
            // ends the scan.
            if (StringUtils.isEmpty(olapDimMem)) {
                isSameDims = false;
                break;
            } else if (!olapDimMem.equals(dimMem)) {
                isSameDims = false;
                break;
            }
        }

        return isSameDims;
    }

    /**
     * 获取业务模型中的所有自定义维度
     *
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        // Keys are customdim1, customdim2 and so on, numbered like buildCustomDimInfo's control
        // keys minus the adj prefix. The two agree as long as the cache returns the business
        // model's dimensions in the same order.
        Map<String, Dimension> customDimMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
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
     * 根据模型获取数据集中的自定义维度
     *
     * @param modelId
     * @param datasetId
     * @param customDimMap 业务模型所有自定义维度
     * @return
     */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId,
                                                                Map<String, Dimension> customDimMap) {
        // Keeps only the business-model entries whose dimension id appears among the dataset's
        // non-preset dimensions, with their customdimN keys unchanged; the returned HashMap has no
        // defined order.
        Map<String, Dimension> rowCustomDimMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }
        for (Dimension dimension : customDimList) {
            Long dimensionId = dimension.getId();
            for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                String dimKey = entry.getKey();
                Dimension customDim = entry.getValue();
                Long id = customDim.getId();
                // Ids are compared with Long.equals, so the boxed values match by value rather
                // than by reference.
                if (id.equals(dimensionId)) {
                    rowCustomDimMap.put(dimKey, customDim);
                    break;
                }
            }
        }

        return rowCustomDimMap;
    }

    /**
     *  校验单据重复审核
     */
    public static boolean verifyBillStatus(DynamicObject[] dataEntities){
        // Only the first entity's billstatus is checked; a null or empty array, or any status
        // other than E, returns true.
        if (dataEntities != null && dataEntities.length > 0) {
            DynamicObject dataEntity = dataEntities[0];
            String status = dataEntity.getString("billstatus");
            // Status E stops a repeated audit with a localized KDBizException rather than a false
            // return, so the method never returns false.
            if("E".equals(status)){
                throw new KDBizException(ResManager.loadKDString("单据已审核完成，无法再次审核，请检查工作流配置！", "AdjustHelper_1", "epm-eb-business", new Object[0]));
            }else {
                return true;
            }
        }
        return true;
    }
}
