/*
 * Turns a target scheme record into decomposition tasks. It reads the scheme's figures from OLAP,
 * checks them against the active dimension-member mappings, then saves a decomposition scheme and
 * one task per mapped member combination before spreading the values to detail. getSrcOlap builds
 * per-dimension member filters through getMappingMapByTargetScheme and returns the cells that have
 * values. checkDimMapper and executeTargetSchemeToDecompose take such cells and apply the same
 * mapping rules: the first only reports problems as TargetSchemeDimMapper entries, and the second
 * builds and saves tasks. The last two public methods read the saved tasks of a record back to
 * list receiving datasets and member ids.
 */
package kd.epm.eb.business.target.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.target.entity.TargetSchemeDimMapper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.TaskFirstFlag;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance fields; every method works only on its arguments, the model cache and persisted
 * records, and callers reach it through getInstance.
 */
public class TargetSchemeService {

    /**
     * Used only for the two info lines written before the task values are spread to detail: the
     * row count and the first data cell.
     */
    private final static Log log = LogFactory.getLog(TargetSchemeService.class);


    /**
     * Field key of the decomposition scheme that is set to FINISHED when every task was created as
     * DONE.
     */
    private static final String FIELD_STATUS = "status";


    /**
     * Holder class: the JVM initialises it, and so creates the single instance, on the first
     * getInstance call.
     */
    private static class InnerClass {
        private static TargetSchemeService instance = new TargetSchemeService();
    }

    public static TargetSchemeService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that the holder's instance is the only one.
     */
    private TargetSchemeService() {
    }


    /**
     * Localized suffix appended to the record description to name the generated decomposition
     * scheme.
     */
    private static String getDecomposeSchemeCn() {
        return ResManager.loadKDString("目标分解方案", "TargetSchemeService_1", "epm-eb-business", new Object[0]);
    }

    /**
     * Localized message for a receiving-side member whose number is already the target of a
     * mapping from the source member %1.
     */
    private static String getSomeAndTarMapperMemberDesc(String scrMember) {
        return ResManager.loadResFormat("承接方此编码的维度成员已被目标方%1映射占用", "TargetSchemeService_5", "epm-eb-business", scrMember);
    }

    /**
     * Localized message for a source member that is mapped to the receiving members %1 while a
     * receiving member with its own number also exists.
     */
    private static String getSomeAndSrcMapperMemberDesc(String memberNumbers) {
        return ResManager.loadResFormat("该维度成员已被映射到承接方%1，且承接方存在此编码的维度成员", "TargetSchemeService_2", "epm-eb-business", memberNumbers);
    }


    /**
     * Localized message for a member that has neither a mapping row nor a same-numbered member on
     * the receiving side.
     */
    private static String getNoneDimMapperDesc() {
        return ResManager.loadKDString("没有匹配到对应的维度承接成员", "TargetSchemeService_4", "epm-eb-business", new Object[0]);
    }


    /**
     * Reads the money measure of the scheme's source dataset for the scheme's member selection and
     * the record's entities. The record must load, and its scheme must carry model, business model
     * and the other references, or a dereference fails. Each dimension gets one filter list from
     * getMappingMapByTargetScheme with leaf members requested.
     */
    public List<IKDCell> getSrcOlap(Long id) {
        List<IKDCell> cells = new ArrayList<>(16);

        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(id, "bgm_targetschemerecord");
        DynamicObject targetScheme = targetSchemeRecord.getDynamicObject("targetscheme");
        DynamicObject srcModel = targetScheme.getDynamicObject("model");
        long srcModelId = srcModel.getLong("id");
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);

        //目标方业务模型ID
        DynamicObject srcBizModel = targetScheme.getDynamicObject("bizmodel");
        long srcDatasetId = srcBizModel.getLong("id");

        // With needLeaf true, ordinary dimensions that the scheme does not fix are filtered by
        // their leaf members rather than by empty lists.
        Map<String, List<String>> dimMemberMap = this.getMappingMapByTargetScheme(targetScheme, srcModel, srcModelId, srcModelCache, srcDatasetId, true);
        String srcEntity = targetSchemeRecord.getString("entity");
        List<String> entityMembers = Arrays.stream(srcEntity.split(",")).collect(Collectors.toList());
        String entityDimNumber = SysDimensionEnum.Entity.getNumber();
        // Put after the mapping is built, so it replaces whatever dealOtherDimMember chose for the
        // entity dimension. For example, entity "E01,E02" becomes [E01, E02]. Unlike the id lists,
        // the parts are not trimmed.
        dimMemberMap.put(entityDimNumber, entityMembers);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        dimMemberMap.forEach((dimNumber, members) -> {
            String[] memberArray = members.toArray(new String[0]);
            queryInfo.addFilter(dimNumber, memberArray);
        });
        // The query returns cells carrying every dimension of the dataset in getDimensionNums
        // order. Later callers pair member numbers with getDimensionList entries by index, which
        // relies on both lists having the same order.
        queryInfo.setDimensions(Arrays.asList(srcModelCache.getDimensionNums(srcDatasetId)));
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(srcDatasetId);
        // Try-with-resources closes the reader even if iteration throws.
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(srcModelCache.getModelobj(), dataSet, queryInfo,
                new LogStats("portionToDetailFromEntityInput"))) {


            // Cells whose conversion yields null, or whose value is null, are dropped, so an empty
            // selection gives an empty list rather than null.
            while (reader.hasNext()) {
                IKDCell cell = KDCell.of(reader.next());
                if (cell != null) {
                    IKDValue val = cell.getValue();
                    if (val != null) {
                        cells.add(cell);
                    }
                }
            }
        }


        return cells;
    }

    /**
     * Builds the map from dimension number to member numbers for a target scheme. Dimensions the
     * scheme fixes are put first and the account next. dealOtherDimMember fills only the
     * dimensions still absent, so the order of these puts decides which rule wins for a dimension.
     * needLeaf is only passed through to choose leaf lists for ordinary dimensions.
     */
    public Map<String, List<String>> getMappingMapByTargetScheme(DynamicObject targetScheme,
                                                                 DynamicObject srcModel,
                                                                 long srcModelId,
                                                                 IModelCacheHelper srcModelCache,
                                                                 long srcDatasetId,
                                                                 boolean needLeaf) {
        // 维度编码与维度成员编码集合
        Map<String, List<String>> dimMemberMap = new HashMap<>(16);
        //目标方业务体系ID
        DynamicObject srcBussModel = targetScheme.getDynamicObject("bizctrl");
        // This business system id chooses the member view that dealOtherDimMember reads for each
        // remaining dimension.
        long srcBizId = srcBussModel.getLong("id");
        //目标方数据类型维度成员
        DynamicObject srcDataType = targetScheme.getDynamicObject("datatype");
        List<String> dataTypeMembers = new ArrayList<>(16);
        dataTypeMembers.add(srcDataType.getString("number"));
        // Data type, version, audit trail and currency each hold exactly one member: the number of
        // the reference chosen on the scheme.
        dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeMembers);
        //目标方版本维度成员
        DynamicObject srcVersion = targetScheme.getDynamicObject("version");
        List<String> versionMembers = new ArrayList<>(16);
        versionMembers.add(srcVersion.getString("number"));
        dimMemberMap.put(SysDimensionEnum.Version.getNumber(), versionMembers);

        //目标方审计次数维度成员
        DynamicObject srcAuditTrail = targetScheme.getDynamicObject("audittrail");
        List<String> auditTrailMembers = new ArrayList<>(16);
        auditTrailMembers.add(srcAuditTrail.getString("number"));
        dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailMembers);

        //目标方变更类型维度成员
        String srcChangeType = targetScheme.getString("changetype");
        // changetype is a comma-separated list of member ids. Each part is trimmed and parsed, so
        // "101, 102" gives [101, 102], and each id is then turned into its member number through
        // the model cache. A part that is not a number makes parseLong throw.
        List<Long> srcChangeTypeList = Arrays.stream(srcChangeType.split(",")).map(s ->
                        Long.parseLong(s.trim()))
                .collect(Collectors.toList());
        String changeTypeDimNumber = SysDimensionEnum.ChangeType.getNumber();
        List<String> changeTypeMembers = srcChangeTypeList.stream().map(e -> {
            Member member = srcModelCache.getMember(changeTypeDimNumber, e);
            return member.getNumber();
        }).collect(Collectors.toList());
        dimMemberMap.put(changeTypeDimNumber, changeTypeMembers);

        //获取币种
        DynamicObject srcCurrency = targetScheme.getDynamicObject("currency");
        List<String> currencyMembers = new ArrayList<>(16);
        currencyMembers.add(srcCurrency.getString("number"));
        dimMemberMap.put(SysDimensionEnum.Currency.getNumber(), currencyMembers);

        //目标方预算期间维度成员
        String srcBudgetPeriod = targetScheme.getString("budgetperiod");
        // Budget periods follow the same id-list rule as change types: trimmed ids, parsed and
        // turned into member numbers.
        List<Long> srcBudgetPeriodList = Arrays.stream(srcBudgetPeriod.split(",")).map(s ->
                        Long.parseLong(s.trim()))
                .collect(Collectors.toList());
        String budgetPeriodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        List<String> budgetPeriodMembers = srcBudgetPeriodList.stream().map(e -> {
            Member member = srcModelCache.getMember(budgetPeriodDimNumber, e);
            return member.getNumber();
        }).collect(Collectors.toList());
        dimMemberMap.put(budgetPeriodDimNumber, budgetPeriodMembers);

        //目标方科目维度成员
        dealAccountDimMember(targetScheme, srcModelCache, srcDatasetId, dimMemberMap);
        List<Dimension> dimensionList = srcModelCache.getDimensionList(srcDatasetId);
        String modelNumber = srcModel.getString("shownumber");
        dealOtherDimMember(srcModelId, srcBizId, dimMemberMap, dimensionList, modelNumber, needLeaf);
        return dimMemberMap;
    }

    /**
     * Fills the account dimension. With no accounts chosen on the scheme, every leaf account of
     * the dataset is used; otherwise the comma-separated ids are turned into member numbers, as
     * for change types.
     */
    private void dealAccountDimMember(DynamicObject targetScheme, IModelCacheHelper srcModelCache, long srcDatasetId,
                                      Map<String, List<String>> dimMemberMap) {
        String accountDimNumber = SysDimensionEnum.Account.getNumber();
        String srcAccount = targetScheme.getString("account");
        //判断目标科目成员字段有无记录，没有记录的话则取目标方业务模型所有叶子科目的维度成员
        if (StringUtils.isBlank(srcAccount)) {
            Dimension dimension = srcModelCache.getDimension(accountDimNumber);
            List<Member> members = dimension.getAllMembersByDataSetId(srcDatasetId);
            List<String> accountMembers = members.stream().filter(Member::isLeaf)
                    .map(BaseCache::getNumber).collect(Collectors.toList());
            dimMemberMap.put(accountDimNumber, accountMembers);
        } else {
            List<Long> srcAccountList = Arrays.stream(srcAccount.split(",")).map(s ->
                            Long.parseLong(s.trim()))
                    .collect(Collectors.toList());
            List<String> accountMembers = srcAccountList.stream().map(e -> {
                Member member = srcModelCache.getMember(accountDimNumber, e);
                return member.getNumber();
            }).collect(Collectors.toList());
            dimMemberMap.put(accountDimNumber, accountMembers);
        }
    }

    /**
     * Adds a member list for each dataset dimension not yet in the map. Metric always gets its
     * leaf members that are neither date nor text, whatever needLeaf is. Other dimensions get
     * their leaf members only when needLeaf is true and otherwise start empty. A non-preset
     * dimension then also gets its own number, which this code treats as its root member, and
     * preset internal company gets ICTotal. With needLeaf false, any other preset dimension ends
     * up with an empty list.
     */
    private void dealOtherDimMember(long srcModelId, long srcBizId, Map<String, List<String>> dimMemberMap,
                                    List<Dimension> dimensionList, String modelNumber, boolean needLeaf) {
        //目标方其他维度成员,未知维度取所有叶子成员
        if (CollectionUtils.isNotEmpty(dimensionList)) {
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                if (!dimMemberMap.containsKey(dimNumber)) {
                    List<String> leafMembers = new ArrayList<>(16);
                    // Members come from the view the business system uses for this dimension, so
                    // members outside that view are never listed.
                    Long viewId = BusinessModelServiceHelper.getInstance().getViewId(srcBizId, dimNumber, srcModelId);
                    List<Member> members = dimension.getAllMembers(viewId);
                    //排序
                    members = members.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
                    //指标叶子非日期和文本类型
                    if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                        for (Member member : members) {
                            DataTypeEnum typeEnum = DataTypeEnum.getDataTypeEnumByIndex(member.getDatatype());
                            if (DataTypeEnum.DATETP != typeEnum && DataTypeEnum.TXT != typeEnum && member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            }
                        }
                    } else {
                        if (needLeaf) {
                            leafMembers = members.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toList());
                        }
                        //若为非预置维度，将维度编码作为维度成员
                        if (!dimension.isPreset()) {
                            // For example, a non-preset dimension "Project" with leaves P1 and P2
                            // and needLeaf true yields [P1, P2, Project].
                            leafMembers.add(dimNumber);
                        } else {
                            //若该维度为内部公司时，增加预置成员ICTotal
                            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                                leafMembers.add("ICTotal");
                            }
                        }
                    }
                    dimMemberMap.put(dimNumber, leafMembers);
                }
            }
        }
    }


    /**
     * 效验映射
     *
     * @param datas      目标数据 落多维数据集所有科目的本级
     * @param srcModelId 同步后的目标模型
     * @param srcBizCtrl 同步后的目标业务模型
     * @param tarBizCtrl 同步后的目标方体系
     * @return 维度映射集合
     */
    public List<TargetSchemeDimMapper> checkDimMapper(List<IKDCell> datas, long srcModelId,
                                                      long srcBizModelId, long srcBizCtrl,
                                                      long tarBizCtrl) {
        // Collects one entry per problem found. A cell can add several entries, and the same
        // problem repeats for every cell sharing the member, since nothing is deduplicated.
        List<TargetSchemeDimMapper> result = new ArrayList<>(16);
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        List<Dimension> srcDimensions = srcModelCache.getDimensionList(srcBizModelId);
        List<String> srcDimNumbers = srcDimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // Only active mapping rows for this model and this pair of business systems are read. Each
        // row carries one entry with a source member, a receiving member and an optional
        // sub-dimension and sub-member.
        DynamicObjectCollection dimMapper = getDimMapper(srcModelId, srcBizCtrl, tarBizCtrl);
        //获取维度与维度承接的映射集合
        Map<String, List<DynamicObject>> dimMapperMap = dimMapper.stream()
                .collect(Collectors.groupingBy(e -> e.getString("select_dimension")));
        //获取维度成员与子维度的映射集合
        Map<String, List<DynamicObject>> srcMemberMapperMap = dimMapper.stream()
                .collect(Collectors.groupingBy(e -> e.getString("entryentity.scrmember")));
        //获取维度承接成员与子维度的映射集合
        Map<String, DynamicObject> tarMemberMapperMap = dimMapper.stream()
                .collect(Collectors.toMap(e -> e.getString("entryentity.tarmember"), e -> e, (v1, v2) -> v1));
        // Of the three lookups above, the source-member and receiving-member maps are keyed on the
        // member number alone. Rows of different dimensions whose members share a number therefore
        // land in the same group, and the receiving map keeps only the first such row.
        if (CollectionUtils.isNotEmpty(datas)) {
            for (IKDCell cell : datas) {
                //本级数据的承接维度集合
                String[] number = cell.getMeta().getNumber();
                Map<String, String> srcMemberMap = new HashMap<>(16);
                // Members are paired with dimensions by index. For example, dimensions [Entity,
                // Account] and numbers [E01, A100] give {Entity=E01, Account=A100}.
                for (int i = 0; i < srcDimensions.size(); i++) {
                    Dimension srcDim = srcDimensions.get(i);
                    String srcDimNumber = srcDim.getNumber();
                    String srcMemberNumber = number[i];
                    srcMemberMap.put(srcDimNumber, srcMemberNumber);
                }
                //获取科目成员
                String accountDimNumber = SysDimensionEnum.Account.getNumber();
                Dimension account = srcModelCache.getDimension(accountDimNumber);
                String srcAccountMemberNumber = srcMemberMap.get(accountDimNumber);
                Member scrMember = srcModelCache.getMember(accountDimNumber, srcAccountMemberNumber);
                List<DynamicObject> accountMapper = dimMapperMap.get(accountDimNumber);
                // tarDatasetId is written only in the mapped-account branch. subDimNumber stays
                // empty in the other branches, so checkOtherDimMemberMapping then excludes no
                // sub-dimension.
                Long tarDatasetId = 0L;
                String subDimNumber = StringUtils.EMPTY;
                if (CollectionUtils.isNotEmpty(accountMapper)) {
                    List<String> srcAccountMappers = accountMapper.stream()
                            .map(e -> e.getString("entryentity.scrmember"))
                            .collect(Collectors.toList());
                    //科目没有维度承接
                    if (!srcAccountMappers.contains(srcAccountMemberNumber)) {
                        // An account member without a mapping row is reported, but the cell's
                        // other dimensions are still checked against the receiving business
                        // system's full dimension list.
                        TargetSchemeDimMapper targetSchemeDimMapper = new TargetSchemeDimMapper(accountDimNumber, account.getName(), srcAccountMemberNumber, scrMember.getName(), getNoneDimMapperDesc());
                        result.add(targetSchemeDimMapper);
                        //同步后的目标业务模型的
                        List<String> tarDimNumbers = srcModelCache.getDimensionListByBusModel(tarBizCtrl).stream()
                                .map(BaseCache::getNumber).collect(Collectors.toList());
                        // Only dimensions shared by the source dataset and the receiving side are
                        // checked. For example, source [Entity, Account, Product] and receiving
                        // [Entity, Account, Project] give [Entity, Account].
                        List<String> intersection = srcDimNumbers.stream().filter(tarDimNumbers::contains)
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(intersection)) {
                            // A shared dimension holding an unmapped non-preset root or ICTotal
                            // ends the checks for this cell. This mirrors execution, which skips
                            // such a combination without building a task.
                            boolean leafFlag = checkDimLeafExist(srcModelCache, intersection, srcMemberMap, srcMemberMapperMap);
                            if (BooleanUtils.isFalse(leafFlag)) {
                                continue;
                            }
                        }
                        checkOtherDimMemberMapping(tarBizCtrl, result, srcModelCache, dimMapperMap, srcMemberMap, subDimNumber, intersection, tarMemberMapperMap, srcMemberMapperMap);

                    } else {
                        //科目有维度承接
                        List<DynamicObject> srcAccountMemberMappers = srcMemberMapperMap.get(srcAccountMemberNumber);
                        if (CollectionUtils.isNotEmpty(srcAccountMemberMappers)) {
                            for (DynamicObject dynamicObject : srcAccountMemberMappers) {
                                String tarMemberNumber = dynamicObject.getString("entryentity.tarmember");
                                subDimNumber = dynamicObject.getString("entryentity.subdimension");
                                tarDatasetId = srcModelCache.getMember(accountDimNumber, tarMemberNumber).getDatasetId();
                                List<String> tarDimNumbers;
                                if (tarDatasetId == null || tarDatasetId == 0) {
                                    tarDimNumbers = srcModelCache.getDimensionListByBusModel(tarBizCtrl).stream()
                                            .map(BaseCache::getNumber).collect(Collectors.toList());
                                } else {
                                    tarDimNumbers = srcModelCache.getDimensionList(tarDatasetId).stream()
                                            .map(BaseCache::getNumber).collect(Collectors.toList());
                                }
                                //存在科目子维度的只需要判断交集是否存在
                                List<String> intersection = srcDimNumbers.stream()
                                        .filter(tarDimNumbers::contains).collect(Collectors.toList());
                                if (CollectionUtils.isNotEmpty(intersection)) {
                                    boolean leafFlag = checkDimLeafExist(srcModelCache, intersection, srcMemberMap, srcMemberMapperMap);
                                    if (BooleanUtils.isFalse(leafFlag)) {
                                        // This continue skips only the current mapping row; the
                                        // remaining rows of the same account member are still
                                        // checked.
                                        continue;
                                    }
                                }
                                checkOtherDimMemberMapping(tarBizCtrl, result, srcModelCache, dimMapperMap, srcMemberMap, subDimNumber, intersection, tarMemberMapperMap, srcMemberMapperMap);
                            }
                        }
                    }
                } else {
                    // No account mapping rows exist at all, so the cell is handled as for an
                    // unmapped account member.
                    TargetSchemeDimMapper targetSchemeDimMapper = new TargetSchemeDimMapper(accountDimNumber, account.getName(), srcAccountMemberNumber, scrMember.getName(), getNoneDimMapperDesc());
                    result.add(targetSchemeDimMapper);
                    //同步后的目标业务模型的
                    List<String> tarDimNumbers = srcModelCache.getDimensionListByBusModel(tarBizCtrl).stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    List<String> intersection = srcDimNumbers.stream().filter(tarDimNumbers::contains)
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(intersection)) {
                        boolean leafFlag = checkDimLeafExist(srcModelCache, intersection, srcMemberMap, srcMemberMapperMap);
                        if (BooleanUtils.isFalse(leafFlag)) {
                            continue;
                        }
                    }
                    checkOtherDimMemberMapping(tarBizCtrl, result, srcModelCache, dimMapperMap, srcMemberMap, subDimNumber, intersection, tarMemberMapperMap, srcMemberMapperMap);
                }
            }
        }
        return result;
    }

    /**
     * For each shared dimension other than account and the row's sub-dimension, looks up the
     * receiving member with the same number in the receiving business system's view. A mapped
     * source member is reported only if that same-numbered receiving member also exists, because
     * both the mapping and the plain number would then apply. An unmapped member goes to
     * checkOtherDimWithOutDimMapping.
     */
    private void checkOtherDimMemberMapping(long tarBizCtrl, List<TargetSchemeDimMapper> result, IModelCacheHelper srcModelCache, Map<String, List<DynamicObject>> dimMapperMap, Map<String, String> srcMemberMap, String subDimNumber, List<String> intersection, Map<String, DynamicObject> tarMemberMapperMap, Map<String, List<DynamicObject>> srcMemberMapperMap) {
        //其他维度交集的判断是否有映射值
        srcMemberMap.forEach((dimNumber, memberNumber) -> {
            if (!SysDimensionEnum.Account.getNumber().equals(dimNumber) && !subDimNumber.equals(dimNumber) && intersection.contains(dimNumber)) {
                List<DynamicObject> mapperList = dimMapperMap.get(dimNumber);
                // The receiving lookup goes through the view of the receiving business system,
                // while the dimension and source member are read from the model without a view.
                Long viewId = srcModelCache.getViewByBusModelAndDimNumber(tarBizCtrl, dimNumber);
                Member tarMember = srcModelCache.getMember(dimNumber, viewId, memberNumber);
                Dimension dimension = srcModelCache.getDimension(dimNumber);
                Member member = srcModelCache.getMember(dimNumber, memberNumber);
                if (CollectionUtils.isNotEmpty(mapperList)) {
                    List<String> dimMappers = mapperList.stream()
                            .map(e -> e.getString("entryentity.scrmember"))
                            .collect(Collectors.toList());
                    if (dimMappers.contains(memberNumber)) {
                        if (tarMember != null) {
                            // Only this dimension's mappings of the member are listed.
                            List<String> tarMembers = mapperList.stream()
                                    .filter(e -> memberNumber.equals(e.getString("entryentity.scrmember")))
                                    .map(e -> e.getString("entryentity.tarmember"))
                                    .collect(Collectors.toList());
                            // For example, source member E01 mapped to E10 and E11 while a
                            // receiving E01 also exists gives a message that lists "E10,E11".
                            TargetSchemeDimMapper targetSchemeDimMapper = new TargetSchemeDimMapper(dimNumber, dimension.getName(), memberNumber, member.getName(), getSomeAndSrcMapperMemberDesc(StringUtils.join(tarMembers, ",")));
                            result.add(targetSchemeDimMapper);
                        }
                    } else {
                        checkOtherDimWithOutDimMapping(result, tarMemberMapperMap, dimNumber, memberNumber, tarMember, dimension, member);
                    }
                } else {
                    checkOtherDimWithOutDimMapping(result, tarMemberMapperMap, dimNumber, memberNumber, tarMember, dimension, member);
                }
            }
        });
    }

    /**
     * Handles a member with no mapping row. If no same-numbered receiving member exists, it
     * reports that nothing matches. If that member exists but is already some mapping's receiving
     * member, it reports the occupying source member taken from the first such row. A
     * same-numbered receiving member that no mapping uses is accepted and adds nothing.
     */
    private void checkOtherDimWithOutDimMapping(List<TargetSchemeDimMapper> result, Map<String, DynamicObject> tarMemberMapperMap, String dimNumber, String memberNumber, Member tarMember, Dimension dimension, Member member) {
        if (tarMember == null) {
            TargetSchemeDimMapper targetSchemeDimMapper = new TargetSchemeDimMapper(dimNumber, dimension.getName(), memberNumber, member.getName(),
                    getNoneDimMapperDesc());
            result.add(targetSchemeDimMapper);
        } else if (tarMemberMapperMap.containsKey(tarMember.getNumber())) {
            DynamicObject dynamicObject = tarMemberMapperMap.get(tarMember.getNumber());
            String scrMember = dynamicObject.getString("entryentity.scrmember");
            TargetSchemeDimMapper targetSchemeDimMapper = new TargetSchemeDimMapper(dimNumber,
                    dimension.getName(), memberNumber, member.getName(), getSomeAndTarMapperMemberDesc(scrMember));
            result.add(targetSchemeDimMapper);
        }
    }


    /**
     * 执行目标下达数据到分解方案
     *
     * @param id         目标记录单据id
     * @param datas      目标数据 落多维数据集所有科目的本级
     * @param srcModelId 同步后的目标模型
     * @param srcBizCtrl 同步后的目标业务模型
     * @param tarBizCtrl 同步后的目标方体系
     */
    public void executeTargetSchemeToDecompose(long id, List<IKDCell> datas, long srcModelId, long srcBizModelId,
                                               long srcBizCtrl, long tarBizCtrl, String schemeStatus) {
        // Creates the decomposition scheme for record id, and a task for each source cell, account
        // mapping row and receiving member combination. It then saves the tasks and spreads their
        // values to detail with avgToDetail. Data type, version and audit trail come from the
        // record, not from the cells. schemeStatus sets the new scheme's status and also decides
        // task status. Nothing is created when datas is empty.
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(id, "bgm_targetschemerecord");
        DynamicObject tarDatatype = targetSchemeRecord.getDynamicObject("datatype");
        DynamicObject tarVersion = targetSchemeRecord.getDynamicObject("version");
        DynamicObject tarAuditTrail = targetSchemeRecord.getDynamicObject("audittrail");
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        List<Dimension> srcDimensions = srcModelCache.getDimensionList(srcBizModelId);
        DynamicObjectCollection dimMapper = getDimMapper(srcModelId, srcBizCtrl, tarBizCtrl);
        //获取维度与维度承接的映射集合
        Map<String, List<DynamicObject>> dimMapperMap = dimMapper.stream().collect(Collectors.groupingBy(e -> e.getString("select_dimension")));
        //获取维度成员与子维度的映射集合
        Map<String, List<DynamicObject>> srcMemberMapperMap = dimMapper.stream().collect(Collectors.groupingBy(e -> e.getString("entryentity.scrmember")));
        if (CollectionUtils.isNotEmpty(datas)) {
            // Maps each metric number to its hasAgg flag. A metric missing from this map is
            // treated as aggregating further down.
            Map<String, Boolean> metricMemberHasAggMap = new HashMap<>(16);
            List<Member> metricMembers = srcModelCache.getMembers(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isNotEmpty(metricMembers)) {
                metricMembers.forEach(e -> {
                    Boolean b = metricMemberHasAggMap.put(e.getNumber(), e.hasAgg());
                });
            }
            List<BgNumberCell> bgNumberCells = new ArrayList<>(16);
            // The scheme is saved before any task is built, since every task refers to it. If no
            // task is produced, it is deleted again at the end.
            DynamicObject scheme = saveTargetDecomposeScheme(id, schemeStatus);
            //保存的任务的集合
            DynamicObjectCollection saveDatas = new DynamicObjectCollection();
            // Ids of tasks created as DONE. If this list ends up as long as saveDatas, the scheme
            // itself is marked finished.
            List<Long> doneTaskIdList = new ArrayList<>(16);
            for (IKDCell cell : datas) {
                //同步后的承接维度维度集合
                Map<String, String> tarDimMemberMapperMap = new HashMap<>(16);
                //本级数据的承接维度集合
                String[] number = cell.getMeta().getNumber();
                Map<String, String> srcMemberMap = new HashMap<>(16);
                for (int i = 0; i < srcDimensions.size(); i++) {
                    Dimension srcDim = srcDimensions.get(i);
                    String srcDimNumber = srcDim.getNumber();
                    String srcMemberNumber = number[i];
                    srcMemberMap.put(srcDimNumber, srcMemberNumber);
                }
                //获取科目成员
                String accountDimNumber = SysDimensionEnum.Account.getNumber();
                String srcAccountMemberNumber = srcMemberMap.get(accountDimNumber);
                String srcMetricMemberNumber = srcMemberMap.get(SysDimensionEnum.Metric.getNumber());
                // Defaults to true, so an unknown metric member still triggers the root check on
                // source-only dimensions below.
                boolean metricMemberHasAgg = metricMemberHasAggMap.get(srcMetricMemberNumber) != null ?
                        metricMemberHasAggMap.get(srcMetricMemberNumber) : true;
                List<DynamicObject> accountMappers = dimMapperMap.get(accountDimNumber);
                // An account member that appears in no account mapping row aborts the whole run
                // with the exception below.
                List<String> srcAccountMappers = accountMappers.stream().map(e -> e.getString("entryentity.scrmember"))
                        .collect(Collectors.toList());
                if (srcAccountMappers.contains(srcAccountMemberNumber)) {
                    List<DynamicObject> accountMemberMappers = srcMemberMapperMap.get(srcAccountMemberNumber);
                    // One account member can map to several receiving accounts, and each row is
                    // handled as its own target. All rows of this cell write into the same
                    // tarDimMemberMapperMap, which is created once per cell.
                    for (DynamicObject accountMapper : accountMemberMappers) {
                        String accountTarMemberNumber = accountMapper.getString("entryentity.tarmember");
                        tarDimMemberMapperMap.put(accountDimNumber, accountTarMemberNumber);
                        String subDimNumber = accountMapper.getString("entryentity.subdimension");
                        String subMemberNumber = accountMapper.getString("entryentity.submember");
                        // The sub-dimension and sub-member are used only when both are filled. The
                        // sub-dimension is then left out of member mapping and of none-member
                        // filling below.
                        if (StringUtils.isNotBlank(subDimNumber) && StringUtils.isNotBlank(subMemberNumber)) {
                            tarDimMemberMapperMap.put(subDimNumber, subMemberNumber);
                        }
                        // A dataset id of null or 0 means the target member has no dataset, so the
                        // target business model's dimensions are used, as in checkDimMapper.
                        Long tarDatasetId = srcModelCache.getMember(accountDimNumber, accountTarMemberNumber).getDatasetId();
                        List<String> tarDimNumbers = (tarDatasetId == null || tarDatasetId == 0
                                ? srcModelCache.getDimensionListByBusModel(tarBizCtrl)
                                : srcModelCache.getDimensionList(tarDatasetId)).stream()
                                .map(BaseCache::getNumber).collect(Collectors.toList());
                        // Rebuilt for each row because removeAll below changes the list.
                        List<String> srcDimNumbers = srcDimensions.stream().map(BaseCache::getNumber)
                                .collect(Collectors.toList());
                        // 求交集
                        final List<String> intersection = srcDimNumbers.stream()
                                .filter(tarDimNumbers::contains).collect(Collectors.toList());
                        //不存在交集
                        srcDimNumbers.removeAll(intersection);
                        // After removeAll, srcDimNumbers holds the source-only dimensions and
                        // tarDimNumbers the receiving-only ones. For example, source [Entity,
                        // Account, Product] and receiving [Entity, Account, Project] leave
                        // [Product] and [Project].
                        tarDimNumbers.removeAll(intersection);
                        String finalSubDimNumber = subDimNumber;
                        // Source-only dimensions cannot be carried over. For an aggregating
                        // metric, each one must therefore sit at its top, meaning the root of a
                        // non-preset dimension or ICTotal; otherwise this mapping row is skipped.
                        if (CollectionUtils.isNotEmpty(srcDimNumbers) && metricMemberHasAgg) {
                            boolean dimRootFlag = checkDimRootAllExist(srcModelCache, srcDimNumbers, srcMemberMap);
                            if (BooleanUtils.isFalse(dimRootFlag)) {
                                continue;
                            }
                        }
                        // Shared dimensions must not sit at such a top unless the member has a
                        // mapping of its own, the same rule that checkDimMapper applies.
                        if (CollectionUtils.isNotEmpty(intersection)) {
                            boolean leafFlag = checkDimLeafExist(srcModelCache, intersection, srcMemberMap, srcMemberMapperMap);
                            if (BooleanUtils.isFalse(leafFlag)) {
                                continue;
                            }
                        }
                        // tarMemberList gets one candidate list per shared dimension that
                        // resolves, and carDimNumbers holds the dimension at the same index.
                        // carDimNumbers grows only when tarMemberList grew, which keeps both lists
                        // aligned.
                        List<List<String>> tarMemberList = new ArrayList<>(16);
                        List<String> carDimNumbers = new ArrayList<>(16);
                        for (Map.Entry<String, String> entry : srcMemberMap.entrySet()) {
                            String dimNumber = entry.getKey();
                            String memberNumber = entry.getValue();
                            if (!SysDimensionEnum.Account.getNumber().equals(dimNumber) && !finalSubDimNumber.equals(dimNumber)) {
                                Long viewId = srcModelCache.getViewByBusModelAndDimNumber(tarBizCtrl, dimNumber);
                                // Data type, version and audit trail are not mapped; they take the
                                // single members chosen on the record.
                                if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                                    tarDimMemberMapperMap.put(dimNumber, tarDatatype.getString("number"));
                                } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                                    tarDimMemberMapperMap.put(dimNumber, tarVersion.getString("number"));
                                } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                                    tarDimMemberMapperMap.put(dimNumber, tarAuditTrail.getString("number"));
                                } else {
                                    // Source-only dimensions are never written to the map, while
                                    // receiving-only dimensions get their none member further
                                    // down.
                                    if (CollectionUtils.isNotEmpty(intersection) && intersection.contains(dimNumber)) {
                                        String tarMemberNumber = "";
                                        List<DynamicObject> mapperList = dimMapperMap.get(dimNumber);
                                        if (CollectionUtils.isNotEmpty(mapperList)) {
                                            List<String> dimMappers = mapperList.stream()
                                                    .map(e -> e.getString("entryentity.scrmember"))
                                                    .collect(Collectors.toList());
                                            // A mapped member can list several receiving members,
                                            // and each of them later becomes a separate task.
                                            if (dimMappers.contains(memberNumber)) {
                                                List<String> tarMembers = mapperList.stream()
                                                        .filter(e -> memberNumber.equals(e.getString("entryentity.scrmember")))
                                                        .map(e -> e.getString("entryentity.tarmember"))
                                                        .collect(Collectors.toList());
                                                tarMemberList.add(tarMembers);
                                            } else {
                                                // Without a mapping, the member carries over only
                                                // when the receiving view has a member with the same
                                                // number. If not, the dimension gets no candidate
                                                // list and is not added to carDimNumbers.
                                                Member tarMember = srcModelCache.getMember(dimNumber, viewId, memberNumber);
                                                if (tarMember != null) {
                                                    tarMemberNumber = tarMember.getNumber();
                                                    tarMemberList.add(Lists.newArrayList(tarMemberNumber));
                                                }
                                            }
                                        } else {
                                            Member tarMember = srcModelCache.getMember(dimNumber, viewId, memberNumber);
                                            if (tarMember != null) {
                                                tarMemberNumber = tarMember.getNumber();
                                                tarMemberList.add(Lists.newArrayList(tarMemberNumber));
                                            }
                                        }
                                        if (tarMemberList.size() > carDimNumbers.size()) {
                                            carDimNumbers.add(dimNumber);
                                        }
                                    }
                                }
                            }
                        }
                        // Receiving-only dimensions other than the sub-dimension are set to their
                        // none member, so each task names a member for them.
                        if (CollectionUtils.isNotEmpty(tarDimNumbers)) {
                            for (String tarDimNumber : tarDimNumbers) {
                                if (!tarDimNumber.equals(finalSubDimNumber)) {
                                    Dimension dimension = srcModelCache.getDimension(tarDimNumber);
                                    tarDimMemberMapperMap.put(tarDimNumber, dimension.getNoneNumber());
                                }
                            }
                        }
                        // Guava's cartesianProduct turns the candidate lists into every
                        // combination: [[E1, E2], [P1]] gives [[E1, P1], [E2, P1]], which means
                        // two tasks. With no candidate lists it returns one empty combination, so
                        // exactly one task is attempted.
                        tarMemberList = Lists.cartesianProduct(tarMemberList);
                        for (int i = 0; i < tarMemberList.size(); i++) {
                            List<String> tarCarMember = tarMemberList.get(i);
                            //组装待分解的任务数据
                            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("eb_decompose_task");
                            // Index j of a combination belongs to carDimNumbers[j]. Each
                            // combination overwrites these entries of the shared map before it is
                            // turned into a task.
                            for (int j = 0; j < carDimNumbers.size(); j++) {
                                String dimNumber = carDimNumbers.get(j);
                                String tarMemberNumber = tarCarMember.get(j);
                                tarDimMemberMapperMap.put(dimNumber, tarMemberNumber);
                                //此步骤为设置任务的公司
                                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                                    Long viewId = srcModelCache.getViewByBusModelAndDimNumber(tarBizCtrl, dimNumber);
                                    // For entity combinations, the task's entity field also gets
                                    // the member id from the receiving business system's entity
                                    // view.
                                    task.set("entity", srcModelCache.getMember(dimNumber, viewId, tarMemberNumber).getId());
                                }
                            }
                            boolean someRootFlag = false;
                            //判断某公司任务交集层级是否层级根节点
                            for (Map.Entry<String, String> entry : tarDimMemberMapperMap.entrySet()) {
                                String dimNumber = entry.getKey();
                                Dimension dimension = srcModelCache.getDimension(dimNumber);
                                String memberNumber = entry.getValue();
                                // A non-preset shared dimension whose receiving member equals the
                                // dimension number is at its root, and such a combination produces
                                // no task.
                                if (!dimension.isPreset() && intersection.contains(dimNumber) && memberNumber.equals(dimNumber)) {
                                    someRootFlag = true;
                                }
                            }
                            if (!someRootFlag) {
                                Long taskId = GlobalIdUtil.genGlobalLongId();
                                task.set("id", taskId);
                                task.set("scheme", scheme);
                                // Every task built from a cell stores the whole cell value, so
                                // combinations fanned out from one cell each carry the full
                                // amount.
                                task.set("value", cell.getValue());
                                // The map is serialised here, so the task keeps this combination's
                                // members even though later combinations change the map. The
                                // hashcode field is taken from the same state.
                                String srcDimensionJson = AdjustServiceHelper.toJsonString(tarDimMemberMapperMap);
                                task.set("srcdimensionjson", srcDimensionJson);
                                task.set("hashcode", tarDimMemberMapperMap.hashCode());
                                task.set("firstflag", TaskFirstFlag.FIRST_FLAG.getNumber());
                                //组装下达至分解的任务
                                List<DecDimension> decDimension = DecDimensionUtil.getDecDimensionListFromSrc(srcModelCache, srcDimensionJson, null, scheme);
                                String decDimensionFromSrc = JSON.toJSONString(decDimension);
                                String metricNumber = SysDimensionEnum.Metric.getNumber();
                                String metricMemberNumber = tarDimMemberMapperMap.get(SysDimensionEnum.Metric.getNumber());
                                Member metricMember = srcModelCache.getMember(metricNumber, metricMemberNumber);
                                DecomposeTaskService instance = DecomposeTaskService.getInstance();
                                // Status is decided in this order. A metric failing
                                // metricIsCurrencyOrUnCurrencyAndHasAgg makes the task DONE at
                                // once. Otherwise a SAVE scheme keeps it WAIT, and in any other
                                // case it is WAIT only if decomposition dimensions exist, else
                                // DONE. Every DONE id is recorded for the scheme status.
                                if (!instance.metricIsCurrencyOrUnCurrencyAndHasAgg(metricMember)) {
                                    task.set("status", TaskStatus.DONE.getValue());
                                    doneTaskIdList.add(taskId);
                                } else if (DecomposeSchemeStatus.SAVE.getNumber().equalsIgnoreCase(schemeStatus)) {
                                    task.set("status", TaskStatus.WAIT.getValue());
                                } else if (CollectionUtils.isNotEmpty(decDimension)) {
                                    task.set("status", TaskStatus.WAIT.getValue());
                                } else {
                                    task.set("status", TaskStatus.DONE.getValue());
                                    doneTaskIdList.add(taskId);
                                }

                                task.set("decdimensionjson", decDimensionFromSrc);
                                task.set("creater", UserUtils.getUserId());
                                task.set("createdate", TimeServiceHelper.now());
                                task.set("modifier", UserUtils.getUserId());
                                task.set("modifydate", TimeServiceHelper.now());
                                DynamicObjectUtil.init2Update(task);
                                saveDatas.add(task);
                                BigDecimal decimal = cell.getValue().getDecimal();
                                // Each task gets a BgNumberCell pairing the receiving account's
                                // dataset id (possibly null or 0) with the member map and the
                                // cell's decimal value; avgToDetail later spreads these.
                                BgNumberCell bgNumberCell = new BgNumberCell(tarDatasetId, tarDimMemberMapperMap, decimal);
                                bgNumberCells.add(bgNumberCell);
                            }
                        }
                    }
                } else {
                    //该科目没有承接维度无法下达
                    throw new KDBizException(ResManager.loadKDString("科目成员无维度承接映射", "TargetSchemeService_0", "epm-eb-business", new Object[0]));
                }
            }
            // bgNumberCells grows together with saveDatas, so get(0) below always has an element
            // here.
            if (saveDatas.size() > 0) {
                SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
                //调用分解服务，分摊数据
                DataDecomposeService decomposeService = DataDecomposeService.getInstance();
                int size = bgNumberCells.size();
                log.info("目标下达生成分解方案落多维数据size:" + size);
                log.info("目标下达生成分解方案第一条落多维的数据:" + JSON.toJSONString(bgNumberCells.get(0)));
                // The save context tags the OLAP write made by avgToDetail with the
                // target-decompose audit event, so it is set right before that call.
                OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.TargetDecompose));
                decomposeService.avgToDetail(srcModelId, bgNumberCells);
                // When every saved task was created DONE, the scheme saved at the start is
                // reloaded through its record and set to FINISHED.
                if (doneTaskIdList.size() == saveDatas.size()) {
                    //获取分解方案
                    QFilter filter = new QFilter("targetrecord", "=", id);
                    DynamicObject decomposeScheme = BusinessDataServiceHelper.loadSingle("eb_decompose_scheme",
                            "id, number, name, status", new QFilter[]{filter});
                    decomposeScheme.set(FIELD_STATUS, DecomposeSchemeStatus.FINISHED.getNumber());
                    SaveServiceHelper.update(decomposeScheme);
                }
            } else {
                // No cell produced a task, so the scheme saved at the start is deleted and the run
                // fails.
                DeleteServiceHelper.delete("eb_decompose_scheme", new QFilter[]{new QFilter("targetrecord", "=", id)});
                //说明下达失败
                throw new KDBizException(ResManager.loadKDString("目标记录下达失败", "TargetSchemeService_3", "epm-eb-business", new Object[0]));
            }
        }
    }

    /**
     * Returns false when a shared dimension's source member is a top member with no mapping of its
     * own. That means the root of a non-preset dimension, whose number equals the dimension
     * number, or ICTotal of internal company. Members that have mapping rows are skipped, and an
     * empty dimension list returns true.
     */
    private boolean checkDimLeafExist(IModelCacheHelper srcModelCache, List<String> intersection,
                                      Map<String, String> srcMemberMap, Map<String, List<DynamicObject>> scrMemberMapperMap) {
        if (CollectionUtils.isNotEmpty(intersection)) {
            for (String dimNumber : intersection) {
                //判断交集成员不能为非预置维度的根节点和维度IC的ICTotal
                Dimension dimension = srcModelCache.getDimension(dimNumber);
                String srcMember = srcMemberMap.get(dimNumber);
                // Keyed by member number only, so a mapping row from any dimension that uses this
                // number counts as a mapping.
                List<DynamicObject> srcMemberMappers = scrMemberMapperMap.get(srcMember);
                //该成员存在承接映射时跳过
                if (CollectionUtils.isNotEmpty(srcMemberMappers)) {
                    continue;
                }
                //若非预置维度，且等于维度编码，返回false
                if (!dimension.isPreset() && dimNumber.equals(srcMember)) {
                    return false;
                }
                //若为维度IC，且成员为ICTotal，返回false
                if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber) && srcModelCache.getMember(dimNumber, srcMember) != null &&
                        "ICTotal".equals(srcModelCache.getMember(dimNumber, srcMember).getNumber())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counterpart for source-only dimensions: each non-preset one must sit on its root, and
     * internal company on ICTotal. Other preset dimensions pass, and an internal company member
     * missing from the cache is not rejected.
     */
    private boolean checkDimRootAllExist(IModelCacheHelper srcModelCache,
                                         List<String> srcDimensionNumbers,
                                         Map<String, String> srcMemberMap) {
        if (CollectionUtils.isNotEmpty(srcDimensionNumbers)) {
            for (String srcDimNumber : srcDimensionNumbers) {
                //判断非交集维度成员须为非预置维度的根节点和维度IC的ICTotal
                Dimension dimension = srcModelCache.getDimension(srcDimNumber);
                String srcMember = srcMemberMap.get(srcDimNumber);
                //若非预置维度，且不等于维度编码，返回false
                if (!dimension.isPreset() && !srcDimNumber.equals(srcMember)) {
                    return false;
                }
                //若为维度IC，且成员不为ICTotal，返回false
                if (SysDimensionEnum.InternalCompany.getNumber().equals(srcDimNumber) &&
                        srcModelCache.getMember(srcDimNumber, srcMember) != null &&
                        !"ICTotal".equals(srcModelCache.getMember(srcDimNumber, srcMember).getNumber())) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Builds and saves the eb_decompose_scheme for record id; for example, record number T001
     * gives scheme number T001-TarDec. Data type, version, audit trail, model and business system
     * come from the record. Budget periods, kept as the raw comma-separated id string, and
     * currency come from its target scheme.
     */
    private DynamicObject saveTargetDecomposeScheme(long id, String schemeStatus) {
        //方案的集合
        DynamicObjectCollection saveDatas = new DynamicObjectCollection();
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(id, "bgm_targetschemerecord");
        DynamicObject tarDatatype = targetSchemeRecord.getDynamicObject("datatype");
        DynamicObject tarVersion = targetSchemeRecord.getDynamicObject("version");
        DynamicObject tarAuditTrail = targetSchemeRecord.getDynamicObject("audittrail");
        DynamicObject tarModel = targetSchemeRecord.getDynamicObject("model");
        DynamicObject tarBussModel = targetSchemeRecord.getDynamicObject("bizctrl");
        //目标记录单据名称
        String name = targetSchemeRecord.getString("desc");
        //目标记录单据编码
        String number = targetSchemeRecord.getString("number");
        //组装分解方案
        String td = "-TarDec";
        //目标方案
        DynamicObject targetScheme = targetSchemeRecord.getDynamicObject("targetscheme");
        //获取币种
        DynamicObject srcCurrency = targetScheme.getDynamicObject("currency");
        //目标方预算期间维度成员
        String srcBudgetPeriod = targetScheme.getString("budgetperiod");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_decompose_scheme");
        long schemeId = GlobalIdUtil.genGlobalLongId();
        scheme.set("id", schemeId);
        //编码和名称为目标记录单据的信息+TarDec和目标分解方案
        scheme.set("number", number + td);
        scheme.set("name", name + getDecomposeSchemeCn());
        //业务方
        scheme.set("bizmodel", tarBussModel);
        //方案状态
        scheme.set("status", schemeStatus);
        //类型为目标下达数据
        scheme.set("type", "1");
        //设置关联目标记录单据id
        scheme.set("targetrecord", targetSchemeRecord);
        //目标方的数据类型
        scheme.set("datatype", tarDatatype);
        //目标方版本
        scheme.set("version", tarVersion);
        //目标方审核次数
        scheme.set("audittrail", tarAuditTrail);
        //目标方预算期间
        scheme.set("budgetperiod", srcBudgetPeriod);
        //目标方货币
        scheme.set("currency", srcCurrency);
        //目标模型
        scheme.set("model", tarModel);
        scheme.set("createoperator", UserUtils.getUserId());
        scheme.set("createtime", TimeServiceHelper.now());
        scheme.set("modifyoperator", UserUtils.getUserId());
        scheme.set("modifytime", TimeServiceHelper.now());
        // Any failure while reading the entity view is swallowed, so the scheme is still saved, in
        // that case without an entity view.
        try {
            // 设置分解方案模型表的视图
            IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModel.getLong("id"));
            Map<String, Long> viewsByBusModel = tarModelCache.getViewsByBusModelIncludeBase(tarBussModel.getLong("id"));
            scheme.set("entityview", viewsByBusModel.get(SysDimensionEnum.Entity.getNumber()));
        } catch (Exception ignored) {

        }
        saveDatas.add(scheme);
        // saveDatas always holds the one scheme at this point, so the scheme is saved on every
        // call.
        if (saveDatas.size() > 0) {
            SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
        }
        return scheme;
    }

    /**
     * Reads the active (usestatus 1) mapping rows between the two business systems of this model,
     * one row per mapping entry. Each row has the selected dimension and the entry's source
     * member, receiving member, sub-dimension and sub-member.
     */
    private DynamicObjectCollection getDimMapper(long srcModelId, long srcBizCtrl, long tarBizCtrl) {
        QFilter model = new QFilter("model", "=", srcModelId);
        QFilter scrBussModel = new QFilter("scrbussmodel", "=", srcBizCtrl);
        QFilter tarBussModel = new QFilter("tarbussmodel", "=", tarBizCtrl);
        QFilter useStatus = new QFilter("usestatus", "=", "1");
        String selectFields = "select_dimension,entryentity.scrmember,entryentity.tarmember,entryentity.subdimension,entryentity.submember";
        return QueryServiceHelper.query("bgm_targetschemedimmapper", selectFields,
                new QFilter[]{model, scrBussModel, tarBussModel, useStatus});
    }

    /**
     * Lists the receiving datasets of the tasks saved for record id. Only the first scheme found
     * for the record is read. Its tasks come newest first, each task's member JSON is resolved to
     * a dataset, and duplicates are dropped keeping the first occurrence. Returns an empty list
     * when the record has no scheme or no tasks.
     */
    public List<Long> getMappingDataSetByTargetRecord(long id) {
        List<Long> dataSets = new ArrayList<>(16);
        DynamicObjectCollection schemes = QueryServiceHelper.query("eb_decompose_scheme", "id,number,model",
                new QFilter("targetrecord", "=", id).toArray());
        if (CollectionUtils.isNotEmpty(schemes)) {
            long schemeId = schemes.get(0).getLong("id");
            long modelId = schemes.get(0).getLong("model");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            DynamicObjectCollection tasks = QueryServiceHelper.query("eb_decompose_task", "srcdimensionjson",
                    new QFilter("scheme", "=", schemeId).toArray(), "createdate desc");
            if (CollectionUtils.isNotEmpty(tasks)) {
                for (DynamicObject task : tasks) {
                    String srcDimensionJson = task.getString("srcdimensionjson");
                    Map<String, String> memberMap = JSON.parseObject(srcDimensionJson, HashMap.class);
                    Long datasetId = DecDimensionUtil.getDatasetId(modelCacheHelper, memberMap);
                    dataSets.add(datasetId);
                }
            }
        }
        dataSets = dataSets.stream().distinct().collect(Collectors.toList());
        return dataSets;
    }

    /**
     * For the tasks of record id whose members resolve to tarDatasetId, collects the distinct
     * member ids used in each dimension of that dataset, in order of first appearance, newest task
     * first. For example, tasks with Entity E01, E02, E01 give Entity=[id of E01, id of E02]. A
     * dimension missing from a task's JSON is skipped for that task.
     */
    public Map<String, List<Long>> getMappingByTargetRecord(long id, long tarDatasetId){
        Map<String, List<Long>> mappingIdMap = new HashMap<>(16);
        DynamicObjectCollection schemes = QueryServiceHelper.query("eb_decompose_scheme", "id,number,model",
                new QFilter("targetrecord", "=", id).toArray());
        if (CollectionUtils.isNotEmpty(schemes)) {
            long schemeId = schemes.get(0).getLong("id");
            long modelId = schemes.get(0).getLong("model");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            String[] dimensionNums = modelCacheHelper.getDimensionNums(tarDatasetId);
            DynamicObjectCollection tasks = QueryServiceHelper.query("eb_decompose_task", "srcdimensionjson",
                    new QFilter("scheme", "=", schemeId).toArray(), "createdate desc");
            if (CollectionUtils.isNotEmpty(tasks)) {
                for (DynamicObject task : tasks) {
                    String srcDimensionJson = task.getString("srcdimensionjson");
                    Map<String, String> memberMap = JSON.parseObject(srcDimensionJson, HashMap.class);
                    Long datasetId = DecDimensionUtil.getDatasetId(modelCacheHelper, memberMap);
                    if (tarDatasetId == datasetId) {
                        for (String dimensionNum : dimensionNums) {
                            if (memberMap.containsKey(dimensionNum)){
                                String memberNumber = memberMap.get(dimensionNum);
                                Member member = modelCacheHelper.getMember(dimensionNum, memberNumber);
                                long memberId = member.getId();
                                List<Long> memberIds = mappingIdMap.get(dimensionNum);
                                if (CollectionUtils.isNotEmpty(memberIds)){
                                    if (!memberIds.contains(memberId)){
                                        memberIds.add(memberId);
                                    }
                                }else {
                                    mappingIdMap.put(dimensionNum, Lists.newArrayList(memberId));
                                }
                            }
                        }
                    }
                }
            }
        }
        return mappingIdMap;
    }

}
