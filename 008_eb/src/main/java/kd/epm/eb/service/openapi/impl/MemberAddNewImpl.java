/*
 * Adds new members to one dimension of a model through an open-API request and reports which
 * numbers were saved and why others were rejected. $addNew checks the request keys, refuses
 * period-type dimensions, drops numbers already stored, and hands the rest to verifyMember.
 * verifyMember builds one DynamicObject per entry and checks number, parent, name and options; it
 * resolves parents from the cache, the batch itself, or stored rows (checkParent), assigns ids and
 * fills in the tree fields. Only when no error has been recorded at all does it pass members
 * through a per-dimension BaseMember subclass that sets audit, sequence and dimension-specific
 * fields. After the save, even a failed one, the finally block in $addNew adds the members to the
 * OLAP cube, bumps several version counters, fixes parent leaf flags and evicts the model cache.
 * The datasets field links checkParent, which sets it, to that finally block, which reads it.
 */
package kd.epm.eb.service.openapi.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

public class MemberAddNewImpl extends AbstractImpl {

    /**
     * Factory; each call builds a fresh instance bound to the given stats, so per-call state such
     * as datasets never carries over between requests.
     */
    public static MemberAddNewImpl get(@NotNull LogStats stats) {
        return new MemberAddNewImpl(stats);
    }

    private MemberAddNewImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * Runs $addNew and calls the inherited destory afterwards whether $addNew returns or throws.
     */
    public Map<String, Object> addNew(@NotNull Map<String, Object> params) {
        try {
            return $addNew(params);
        } finally {
            destory();
        }
    }

    /**
     * Dimension numbers for which $addNew rejects the whole request before touching any member.
     */
    private static final Set<String> EXCLUDE = new HashSet<>();

    static {

        EXCLUDE.add(SysDimensionEnum.BudgetPeriod.getNumber());
        EXCLUDE.add(SysDimensionEnum.Year.getNumber());
        EXCLUDE.add(SysDimensionEnum.Period.getNumber());
    }

    /**
     * Keys made of a dimension number, '@' and a parent member number; a new member whose
     * dimension and parent join to one of these keys is rejected in verifyMember.
     */
    private static final Set<String> EXCLUDE_MEMBER;
    private static final Set<String> INCLUDE_MEMBER;

    static {

        EXCLUDE_MEMBER = new HashSet<>();
        EXCLUDE_MEMBER.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + "BudgetOccupation");
        EXCLUDE_MEMBER.add(SysDimensionEnum.DataType.getNumber() + '@' + "DataType");
        EXCLUDE_MEMBER.add(SysDimensionEnum.DataType.getNumber() + '@' + "Actual");
        EXCLUDE_MEMBER.add(SysDimensionEnum.DataType.getNumber() + '@' + "RollBudget");
        EXCLUDE_MEMBER.add(SysDimensionEnum.ChangeType.getNumber() + '@' + "EndingBalance");
        EXCLUDE_MEMBER.add(SysDimensionEnum.ChangeType.getNumber() + '@' + "CurrentPeriod");
        EXCLUDE_MEMBER.add(SysDimensionEnum.ChangeType.getNumber() + '@' + "BOP");
        EXCLUDE_MEMBER.add(SysDimensionEnum.ChangeType.getNumber() + '@' + "YTD");
        EXCLUDE_MEMBER.add(SysDimensionEnum.ChangeType.getNumber() + '@' + "EBChanges");
        EXCLUDE_MEMBER.add(SysDimensionEnum.ChangeType.getNumber() + '@' + "Occupation");
        EXCLUDE_MEMBER.add(SysDimensionEnum.ChangeType.getNumber() + '@' + "Execute");
        EXCLUDE_MEMBER.add(SysDimensionEnum.ChangeType.getNumber() + '@' + "ControlChanges");
        EXCLUDE_MEMBER.add(SysDimensionEnum.ChangeType.getNumber() + '@' + "DataIntegration");
        EXCLUDE_MEMBER.add(SysDimensionEnum.Version.getNumber() + '@' + "ACTUAL");
        EXCLUDE_MEMBER.add(SysDimensionEnum.Version.getNumber() + '@' + "VNone");
    }

    static {

        // The only parent numbers that verifyMember accepts for new members of the InternalCompany
        // dimension.
        INCLUDE_MEMBER = new HashSet<>();
        INCLUDE_MEMBER.add("ICOEntity");
        INCLUDE_MEMBER.add("ICEntity");
    }

    /**
     * Key lists given to verify: compelKeys first, then accountKeys for the Account dimension
     * (which adds datasetNumber) or otherKeys for any other dimension.
     */
    private static final String[] compelKeys = {"modelNumber", "dimNumber"};
    private static final String[] accountKeys = {"datasetNumber", "members", "currencyNumber"};
    private static final String[] otherKeys = {"members", "currencyNumber"};

    /**
     * Returns a map whose "success" entry is a linked set of saved numbers and whose "errors"
     * entry is a linked map from member number to message; both are placed in the map before any
     * early return.
     */
    protected Map<String, Object> $addNew(@NotNull Map<String, Object> params) {

        // The first pass checks only compelKeys, so apiObject.dimNumber is known before choosing
        // the second key list.
        ApiObject apiObject = verify(params, compelKeys, Type.ADDNEW, true);
        apiObject.userNumber = (String) params.get("userNumber");
        if (SysDimensionEnum.Account.getNumber().equals(apiObject.dimNumber)) {

            // The second pass receives the apiObject from the first pass and fills in members,
            // currency and, for accounts, the dataset.
            apiObject = verify(params, accountKeys, apiObject, Type.ADDNEW, true);
        } else {

            apiObject = verify(params, otherKeys, apiObject, Type.ADDNEW, true);
        }
        // Tested after both verify passes because it needs the resolved dimension number; the
        // check applies even to an empty member list.
        if (EXCLUDE.contains(apiObject.dimNumber)) {

            throw new KDBizException(ResManager.loadKDString("维度成员新增不支持预算期间及年、期等维度", "MemberAddNewImpl_2", "epm-eb-mservice", new Object[0]));
        }
        Map<String, Object> result = Maps.newHashMap();
        Set<String> success = Sets.newLinkedHashSetWithExpectedSize(apiObject.members.size());
        Map<String, String> errors = Maps.newLinkedHashMapWithExpectedSize(apiObject.members.size());
        result.put("success", success);
        result.put("errors", errors);
        // An empty request returns both collections empty, without checking permissions or
        // querying anything.
        if (apiObject.members == null || apiObject.members.isEmpty()) return result;
        // Permission problems are written into the same errors map; every later step that checks
        // for errors sees them too.
        verifyFunPerm(apiObject, errors, Type.ADDNEW);
        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");
        // Keyed by trimmed number, so two entries such as "A" and " A" collapse into the later one
        // before any validation runs.
        Map<String, Map<String, Object>> memberMap = new HashMap<>(apiObject.members.size());
        for (Map<String, Object> entry : apiObject.members) {
            memberMap.put(StringUtils.toTrimString(entry.get("number")), entry);
        }
        {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            builder.add("dimension", "=", dimensionId);
            builder.add("number", "in", memberMap.keySet());
            // Each number already stored for this model and dimension gets an error and leaves
            // memberMap, so it is never rebuilt or saved.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryMembers", apiObject.getMemberModel(), "id,number", builder.toArray(), null)) {

                if (ds != null) {

                    for (Row row : ds) {
                        errors.put(row.getString("number"), ResManager.loadKDString("维度成员已存在，不能进行新增操作", "MemberAddNewImpl_0", "epm-eb-mservice", new Object[0]));
                        memberMap.remove(row.getString("number"));
                    }
                }
            }
        }
        // The request's member list is replaced with the remaining entries; HashMap order means
        // the original request order is not kept.
        apiObject.members.clear();
        apiObject.members.addAll(memberMap.values());
        // verifyMember returns null whenever errors holds any entry, including the already-exists
        // and permission errors above, so one bad number keeps the whole batch from being saved.
        DynamicObjectCollection objects = verifyMember(apiObject, errors);
        if (objects == null || objects.isEmpty()) return result;
        // Numbers are collected before the save so the same set can feed both the success report
        // and the cache lookup in the finally block.
        Set<String> numbers = objects.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
        try {

            // success is filled only if the save returns normally; if it throws, the exception
            // propagates after the finally block has still run the cube and cache updates.
            DynamicObjectUtils.save(objects.toArray(new DynamicObject[0]));
            success.addAll(numbers);
        } finally {

            IModelCacheHelper modelCacheHelper = getModelCache(modelId, true);
            List<Member> _members = modelCacheHelper.getMembers(apiObject.dimNumber, numbers);
            // EB-type models add cube members without datasets; other models need the datasets
            // list that checkParent stored in this instance.
            if (modelCacheHelper.getModelobj().isModelByEB()) {

                EbShrekOlapServiceHelper.addCubeMembers(modelCacheHelper.getModelobj(), apiObject.dimNumber, _members);
            } else {

                // datasets is still null when checkParent returned early or never ran for this
                // request, and then no cube update happens on this branch.
                if (datasets != null) {
                    ShrekOlapServiceHelper.addCubeMembers(modelCacheHelper.getModelobj(), datasets, apiObject.dimNumber, _members, ShrekConfigServiceHelper.getBgMDConfig());
                }
            }
            // Bumps the dimension version, the member-property version and the permission version
            // so that readers of those caches reload.
            CubeUtils.updateDimensionVersion(modelId, dimensionId);
            MemberPropCacheService.updateVersion(modelId);
            DimMembPermVerHelper.updateVer4MembChanged(0L, modelId, dimensionId, "afterBatViewMembChanged");
            // After checkParent, "parent" holds the parent's Long id rather than an object, which
            // is why getLong works here; each distinct parent id is passed once.
            Set<Long> parents = objects.stream().map(o -> o.getLong("parent")).collect(Collectors.toSet());
            DimensionServiceHelper.updateIsLeafByParentId(parents, modelId, dimensionId, getTreeModelType(apiObject.dimNumber));
            // Evicts the model cache last, after the version bumps, so the next getModelCache call
            // rebuilds it with the new members.
            ModelCacheContext.removeModel(modelId);
        }
        return result;
    }

    /**
     * Member-tree entity used for the leaf-flag update; numbers that match no system dimension
     * (case-insensitive) fall back to the user-defined tree.
     */
    private String getTreeModelType(String dimNumber) {
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimNumber);
        if (dimEnum == null) return "epm_userdefinedmembertree";
        return dimEnum.getMemberTreemodel();
    }

    /**
     * Supplies "parent" as the field name for the inherited permission verification called in
     * $addNew.
     */
    @Override
    protected String getVerifyFunPermField() {
        return "parent";
    }

    /**
     * Builds and checks members in two passes and returns them ready to save, or null if verifyRst
     * holds any error. The first pass reads each raw entry, collects its messages in _verifyStr,
     * and puts members without messages into memberMap and memberObjMap under their trimmed
     * number. The second pass links members whose parent exists only in the batch. Ids are then
     * allocated, checkParent sets tree fields and checks for existing data, and transMember fills
     * the remaining fields.
     */
    protected DynamicObjectCollection verifyMember(@NotNull ApiObject apiObject, Map<String, String> verifyRst) {

        if (apiObject.members == null || apiObject.members.isEmpty()) return null;
        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");
        String entityNumber = apiObject.getMemberModel();
        DynamicObjectType dt = apiObject.getDt();
        StringBuilder _verifyStr = new StringBuilder();
        Set<String> numbers = Sets.newHashSetWithExpectedSize(apiObject.members.size());
        // Parent number to the new members placed under it; checkParent uses the keys to load
        // stored parents and blames a parent's first child when that parent holds data.
        Map<String, List<DynamicObject>> parents = Maps.newHashMapWithExpectedSize(apiObject.members.size());
        Map<String, DynamicObject> memberMap = Maps.newLinkedHashMapWithExpectedSize(apiObject.members.size());
        Map<String, Map<String, Object>> memberObjMap = Maps.newLinkedHashMapWithExpectedSize(apiObject.members.size());
        Object value;
        // cacheDim is stored on apiObject because the parent lookups below and the none-member
        // check read it.
        IModelCacheHelper modelCacheHelper = getModelCache(modelId);
        apiObject.cacheDim = modelCacheHelper.getDimension(apiObject.dimNumber);
        DynamicObject dataset = null;
        if (apiObject.hasAccount()) {

            dataset = apiObject.datasetMap.get(apiObject.datasetNumber);
        }
        Set<String> auditTrails = null;
        // For the AuditTrail dimension, numbers of members whose use is DECOMPOSE are collected;
        // new children under any of them are rejected further down.
        if (SysDimensionEnum.AuditTrail.getNumber().equals(apiObject.dimNumber)) {

            {
                QFBuilder builder = new QFBuilder();
                builder.add("model", "=", modelId);
                builder.add("dimension", "=", dimensionId);
                builder.add("use", "=", AuditTrailUseEnum.DECOMPOSE.getCode());
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryAuditTrail", "epm_audittrialmembertree", "number", builder.toArray(), null)) {

                    if (ds != null) {

                        auditTrails = new LinkedHashSet<>();
                        for (Row row : ds) {
                            auditTrails.add(row.getString("number"));
                        }
                    }
                }
            }
        }
        for (Map<String, Object> _member : apiObject.members) {

            value = _member.get("number");
            // An entry with no number is skipped without any error, so it appears in neither
            // success nor errors.
            if (value == null) continue;
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            // The shared buffer is cleared for each entry, so messages never leak from one member
            // to the next.
            _verifyStr.setLength(0);
            if (value instanceof String) {

                String tmpNumber = (String) value;
                String memberNumber = StringUtils.toTrimString(tmpNumber);
                member.set("number", memberNumber);

                // The trimmed number is written back into the raw entry because the second pass
                // and transMember look entries up by this value.
                if (memberNumber != null && tmpNumber != null
                        && !memberNumber.equals(tmpNumber)) {

                    _member.put("number", memberNumber);
                }

                // verifyMetaLength compares the value against the field length defined in the
                // entity type dt.
                if (memberNumber != null && !verifyMetaLength(dt, "number", memberNumber)) {
                    _verifyStr.append(ResManager.loadResFormat("维度成员(%1)的编码长度大于元数据定义长度", "CommonApi_46", "epm-eb-mservice", new Object[]{memberNumber}));
                }

                // Reserved words are matched ignoring case, so "ALL" or "Null" is rejected just
                // like "all".
                if (!NumberCheckUtils.checkNumber(memberNumber) || memberNumber.equalsIgnoreCase("other")
                        || memberNumber.equalsIgnoreCase("all") || memberNumber.equalsIgnoreCase("none") || memberNumber.equalsIgnoreCase("null")) {
                    _verifyStr.append(ResManager.loadResFormat("维度成员编码(%1)只能使用半角字符；只能使用数字、字母、小数点、下划线和减号组成，并且只能由数字、字母开头；两个小数点之间必须由其他字符隔开；不能为保留字：'all', 'none', 'null', 'other'", "CommonApi_21", "epm-eb-mservice", new Object[]{member.getString("number")}));
                }
                // A second entry with the same trimmed number gets a duplicate message, preceded
                // by a line break.
                if (!numbers.add(memberNumber)) {
                    _verifyStr.append("\r\n").append(ResManager.loadResFormat("维度成员编码(%1)重复", "CommonApi_20", "epm-eb-mservice", new Object[]{memberNumber}));
                }

                value = _member.get("parent");
                if (value instanceof String) {

                    String tmpNumber1 = (String) value;
                    String parentNumber = StringUtils.toTrimString(value);
                    if (StringUtils.isEmpty(parentNumber))
                        _verifyStr.append(ResManager.loadResFormat("维度成员编码(%1)的父成员编码不能为空或者格式不正确", "CommonApi_23", "epm-eb-mservice", new Object[]{memberNumber}));

                    // The trimmed parent number is written back so that the lookup in the second
                    // pass and the cache lookup in BaseMember.trans use the same value.
                    if (parentNumber != null && tmpNumber1 != null
                            && !parentNumber.equals(tmpNumber1)) {
                        //修改父成员
                        _member.put("parent", parentNumber);
                    }

                    // A parent found in the cached dimension is attached right away; a missing one
                    // may still be another entry in this request.
                    Member pMember = apiObject.cacheDim.getMemberByNoView(parentNumber);
                    if (pMember == null) {
                        // A parent that is neither cached nor the number of some entry in the
                        // request is an error; if it is in the request, the second pass links it.
                        if (apiObject.members.stream().noneMatch(m -> parentNumber.equals(StringUtils.toTrimString(m.get("number")))))
                            _verifyStr.append(ResManager.loadResFormat("维度成员编码(%1)的父成员编码(%2)不存在", "CommonApi_24", "epm-eb-mservice", new Object[]{member.getString("number"), parentNumber}));
                    } else {
                        if (pMember.isDisable()) {
                            _verifyStr.append(ResManager.loadResFormat("当前成员(%1)的父成员(%2)为禁用状态，不允许新增下级成员", "MemberAddNewImpl_5", "epm-eb-mservice", new Object[]{memberNumber, parentNumber}));
                        }
                        // A stub carrying only id, number, name and longnumber; checkParent uses
                        // its number to swap in a full stored row or a batch member.
                        DynamicObject _parent = BusinessDataServiceHelper.newDynamicObject(entityNumber);
                        _parent.set("id", pMember.getId());
                        _parent.set("number", pMember.getNumber());
                        _parent.set("name", pMember.getName());
                        _parent.set("longnumber", pMember.getLongNumber());
                        member.set("parent", _parent);
                    }

                    //老账表模型
                    if (!apiObject.hasEbModel() && apiObject.hasAccount() && pMember != null && "Account".equals(pMember.getNumber()) && dataset == null) {
                        // For non-EB models on the Account dimension, a direct child of the root
                        // "Account" member needs datasetNumber, because checkParent copies that
                        // dataset onto it.
                        _verifyStr.append(ResManager.loadResFormat("维度成员(%1)的父成员是根科目成员，需要指定成员的默认数据集编码", "MemberAddNewImpl_1", "epm-eb-mservice", new Object[]{memberNumber}));
                    }

                    // For example, a parent whose number, joined to the dimension number with '@',
                    // appears in EXCLUDE_MEMBER cannot take new children.
                    if (EXCLUDE_MEMBER.contains(apiObject.dimNumber + '@' + parentNumber)) {

                        _verifyStr.append(ResManager.loadResFormat("当前成员(%1)的父成员(%2)不允许新增下级成员", "MemberAddNewImpl_3", "epm-eb-mservice", new Object[]{memberNumber, parentNumber}));
                    }
                    if (auditTrails != null && auditTrails.contains(parentNumber)) {

                        _verifyStr.append(ResManager.loadKDString("调整分解类型的线索成员不允许添加下级成员。", "DimMemBaseAction_28", "epm-eb-cube", new Object[0]));
                    }
                    // Metric members may only be added as direct children of the Metric root; any
                    // deeper parent is rejected.
                    if (SysDimensionEnum.Metric.getNumber().equals(apiObject.dimNumber) && !SysDimensionEnum.Metric.getNumber().equals(parentNumber)) {

                        _verifyStr.append(ResManager.loadKDString("度量只能在Metric下新增下级。", "DimMemBaseAction_47", "epm-eb-cube", new Object[0]));
                    }
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(apiObject.dimNumber) && !INCLUDE_MEMBER.contains(parentNumber)) {

                        _verifyStr.append(ResManager.loadResFormat("往来组织成员(%1)的父成员必须是内部往来组织或者外部往来组织", "MemberAddNewImpl_4", "epm-eb-mservice", new Object[]{memberNumber}));
                    }
                    // Parents equal to the cached dimension's none-member number are refused when
                    // hasUserDefinedDimension holds for that dimension.
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(apiObject.cacheDim) && parentNumber.equals(apiObject.cacheDim.getNoneNumber())) {

                        _verifyStr.append(ResManager.loadResFormat("当前成员(%1)的父成员(%2)不允许新增下级成员", "MemberAddNewImpl_3", "epm-eb-mservice", new Object[]{memberNumber, parentNumber}));
                    }

                    // The child is listed under its parent before the error check below, so
                    // parents also holds members that fail validation.
                    List<DynamicObject> children = parents.computeIfAbsent(parentNumber, f -> Lists.newArrayList());
                    children.add(member);
                } else {
                    _verifyStr.append(ResManager.loadResFormat("维度成员编码(%1)的父成员编码不能为空或者格式不正确", "CommonApi_23", "epm-eb-mservice", new Object[]{memberNumber}));
                }

                //成员名称
                value = _member.get("name");
                // A missing name, a non-string name or a name that is blank after trimming all
                // produce the same message.
                if (value instanceof String) {

                    String memberName = StringUtils.toTrimString(value);
                    member.set("name", memberName);
                    if (StringUtils.isEmpty(memberName)) {
                        _verifyStr.append(ResManager.loadResFormat("维度成员编码(%1)的名称不能为空或者格式不正确", "CommonApi_22", "epm-eb-mservice", new Object[]{memberNumber}));
                    }

                    if (memberName != null && !verifyMetaLength(dt, "name", memberName)) {
                        _verifyStr.append(ResManager.loadResFormat("维度成员(%1)的名称长度大于元数据定义长度", "CommonApi_41", "epm-eb-mservice", new Object[]{memberNumber}));
                    }
                } else {
                    _verifyStr.append(ResManager.loadResFormat("维度成员编码(%1)的名称不能为空或者格式不正确", "CommonApi_22", "epm-eb-mservice", new Object[]{memberNumber}));
                }

                //简称
                if (hasSimpleName(apiObject)) {
                    // The simple name is optional: a missing or non-string value is ignored, and
                    // only a non-empty one is length-checked.
                    value = _member.get("simplename");
                    if (value instanceof String) {

                        String simpleName = StringUtils.toTrimString(value);
                        member.set("simplename", simpleName);

                        if (StringUtils.isNotEmpty(simpleName) && !verifyMetaLength(dt, "simplename", simpleName)) {
                            _verifyStr.append(ResManager.loadResFormat("维度成员(%1)的名称长度大于元数据定义长度", "CommonApi_41", "epm-eb-mservice", new Object[]{memberNumber}));
                        }
                    }
                }

                // ADD is the default; a supplied name replaces it only if it maps to ADD,
                // SUBSTRACT or SKIP, and any other or unknown name is ignored without error.
                member.set("aggoprt", AggOprtEnum.ADD.getSign());
                if (hasAggOprt(apiObject)) {
                    value = _member.get("aggoprt");
                    if (value instanceof String) {

                        AggOprtEnum oprt = AggOprtEnum.getAggOprtEnumByName(StringUtils.toTrimString(value));
                        if (oprt != null
                                && (oprt == AggOprtEnum.ADD || oprt == AggOprtEnum.SUBSTRACT || oprt == AggOprtEnum.SKIP)) {
                            member.set("aggoprt", oprt.getSign());
                        }
                    }
                }
                // put replaces any message already stored for this number, such as one from the
                // permission check, instead of appending to it.
                if (_verifyStr.length() > 0) {

                    verifyRst.put(memberNumber, _verifyStr.toString());
                } else {

                    memberMap.put(memberNumber, member);
                    memberObjMap.put(memberNumber, _member);
                }
            } else {
                // A non-string number puts the message into verifyRst under its string form, and
                // the buffer is cleared at the next iteration.
                _verifyStr.append(ResManager.loadResFormat("维度成员编码(%1)只能使用半角字符；只能使用数字、字母、小数点、下划线和减号组成，并且只能由数字、字母开头；两个小数点之间必须由其他字符隔开；不能为保留字：'all', 'none', 'null', 'other'", "CommonApi_21", "epm-eb-mservice", new Object[]{value}));
                // A number that is not a String is reported under its String.valueOf form and
                // never becomes a member.
                verifyRst.put(String.valueOf(value), _verifyStr.toString());
            }
        }
        // Second pass: members still without a parent object had theirs accepted only because it
        // is in the batch; a parent that itself failed validation is absent from memberMap, so its
        // child fails here too.
        Set<String> removes = Sets.newHashSetWithExpectedSize(memberObjMap.size());
        for (Map<String, Object> _member : memberObjMap.values()) {

            String memberNumber = (String) _member.get("number");
            DynamicObject member = memberMap.get(memberNumber);

            if (member.get("parent") == null) {
                String parentNumber = (String) _member.get("parent");
                DynamicObject parent = memberMap.get(parentNumber);
                if (parent != null) {
                    member.set("parent", parent);
                } else {
                    String verifyInfo = ResManager.loadResFormat("维度成员编码(%1)的父成员编码(%2)不存在", "CommonApi_24", "epm-eb-mservice", new Object[]{memberNumber, parentNumber});
                    addVerifyRst(memberNumber, verifyInfo, verifyRst);
                    removes.add(memberNumber);
                }
            }
        }
        // Removal happens after the loop so the maps are not changed while memberObjMap is being
        // iterated.
        removes.forEach(m -> {
            DynamicObject object = memberMap.remove(m);
        });
        removes.forEach(m -> {
            Map map = memberObjMap.remove(m);
        });

        // All ids come from one genLongIds call on the dimension's tree table, or on
        // t_eb_structofdefined when the number matches no system dimension.
        if (!memberMap.isEmpty()) {
            String tableName = "t_eb_structofdefined";
            SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(apiObject.dimNumber);
            if (dimEnum != null) {
                tableName = dimEnum.getMemberTreetable();
            }
            int index = 0;
            // Ids are assigned in memberMap order, and this must happen before checkParent, which
            // copies a batch parent's id into its children.
            long[] ids = DBServiceHelper.genLongIds(tableName, memberMap.size());
            for (DynamicObject _member : memberMap.values()) {

                _member.set("id", ids[index++]);
            }
        }

        checkParent(apiObject, parents, memberMap, verifyRst);
        // Any error from any step, including ones recorded before this method was called, stops
        // the batch here.
        if (!verifyRst.isEmpty()) return null;
        return transMember(apiObject, memberMap, memberObjMap, verifyRst);
    }

    /**
     * Appends to an existing message with a CRLF instead of replacing it; for example "X" followed
     * by "Y" gives "X\r\nY".
     */
    private void addVerifyRst(@NotNull String memberNumber, @NotNull String verifyData, Map<String, String> verifyRst) {

        String _oldData = verifyRst.get(memberNumber);
        if (_oldData != null) {

            _oldData += "\r\n" + verifyData;
        } else {

            _oldData = verifyData;
        }
        verifyRst.put(memberNumber, _oldData);
    }

    /**
     * Datasets for the cube update, chosen in checkParent for non-EB models and read in $addNew's
     * finally block.
     */
    private List<Dataset> datasets = null;

    /**
     * Loads stored parents, rejects parents that already hold cube data, and fills parent id,
     * level, longnumber, isleaf and, for accounts, the dataset of each new member. Errors go into
     * verifyRst through addVerifyRst.
     */
    private void checkParent(ApiObject apiObject, Map<String, List<DynamicObject>> parents, Map<String, DynamicObject> memberMap, Map<String, String> verifyRst) {

        if (memberMap.isEmpty()) return;
        Map<String, DynamicObject> parentMap = Maps.newHashMapWithExpectedSize(parents.size());
        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");
        DynamicObject dataset = null;
        if (apiObject.hasAccount()) {

            dataset = apiObject.datasetMap.get(apiObject.datasetNumber);
        }
        // Stored parents are loaded with level, longnumber and parent.id so that checkParentMember
        // treats them as finished and does not recurse into them.
        if (!parents.isEmpty()) {
            String fields = "id,number,name,level,longnumber,isleaf,parent.id";
            if (apiObject.hasAccount()) {
                fields += ",dataset.id,dataset.number";
            }
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            builder.add("dimension", "=", dimensionId);
            builder.add("number", "in", parents.keySet());
            DynamicObject[] _parents = BusinessDataServiceHelper.load(apiObject.getMemberModel(), fields, builder.toArray());
            if (_parents != null) {

                for (DynamicObject _parent : _parents) {

                    if (apiObject.hasAccount()) {

                        String datasetNumber = _parent.getString("dataset.number");
                        // For accounts, a stored parent counts only if it has no dataset or the
                        // requested one; any other parent is left out of parentMap and can then
                        // only match a batch member of the same number.
                        if (datasetNumber == null || apiObject.datasetNumber.equals(datasetNumber)) {

                            parentMap.put(_parent.getString("number"), _parent);
                        }
                    } else {

                        parentMap.put(_parent.getString("number"), _parent);
                    }
                }
            }

        }

        IModelCacheHelper modelCacheHelper = getModelCache(modelId);
        //检查父成员下是否已存在数据
        Set<String> hasDataNums;
        // EB-type models check for data without datasets; otherwise the Account dimension checks
        // only the requested dataset and other dimensions check every dataset of the model.
        if (BizModel.isEBByModel(apiObject.model)) {
            hasDataNums = EbShrekOlapServiceHelper.getExistDataMember(modelCacheHelper.getModelobj(), apiObject.dimNumber, parentMap.keySet());

        } else {
            if (SysDimensionEnum.Account.getNumber().equals(apiObject.dimNumber)) {
                datasets = Collections.singletonList(Dataset.of(apiObject.datasetMap.get(apiObject.datasetNumber)));
            } else {
                datasets = DatasetServiceHelper.getAllDatasets(modelCacheHelper.getModelobj().getId());
            }
            hasDataNums = ShrekOlapServiceHelper.getExistDataMemberByNotNull(modelCacheHelper.getModelobj(), datasets,
                    apiObject.dimNumber, parentMap.keySet(), false);
        }

        // Each parent that already holds data is reported against the first new child listed under
        // it; a number missing from parents throws IllegalStateException.
        if (!hasDataNums.isEmpty()) {
            for (String parentNum : hasDataNums) {

                String verifyData = ResManager.loadResFormat("维度成员编码(%1)存在数据，不允许新增下级成员", "CommonApi_25", "epm-eb-mservice", new Object[]{parentNum});
                List<DynamicObject> children = parents.get(parentNum);
                if (children == null || children.isEmpty()) throw new IllegalStateException();
                String childNum = children.get(0).getString("number");
                addVerifyRst(childNum, verifyData, verifyRst);
            }
        }
        for (DynamicObject member : memberMap.values()) {

            String number = member.getString("number");
            DynamicObject parent = member.getDynamicObject("parent");
            // The parent number is read from the stub before the lookup, so the not-found message
            // can still name it.
            String parentNumber = parent.getString("number");
            parent = getParent(parent, parentMap, memberMap);
            if (parent != null) {

                //补上父节点的ID
                checkParentMember(apiObject, parent, memberMap, parentMap);
                parent.set("isleaf", "0");
                // "parent" switches from an object to the parent's Long id here, the form that
                // $addNew later reads with getLong.
                member.set("parent", parent.getLong("id"));
                member.set("level", parent.getInt("level") + 1);
                // For example, a parent at level 2 with longnumber "R!A" gives new member "B"
                // level 3 and longnumber "R!A!B".
                member.set("longnumber", parent.getString("longnumber") + '!' + number);
                // A batch member already marked "0" as some other member's parent keeps that
                // value, so processing order does not matter.
                if (member.get("isleaf") == null) {
                    member.set("isleaf", "1");
                }
                if (apiObject.hasAccount()) {

                    // Direct children of the root "Account" member take the requested dataset;
                    // deeper members inherit their parent's dataset.
                    if ("Account".equals(parent.getString("number"))) {

                        member.set("dataset", dataset);
                    } else {

                        member.set("dataset", parent.get("dataset"));
                    }
                }
            } else {

                String verifyData = ResManager.loadResFormat("维度成员编码(%1)的父成员编码(%2)不存在", "CommonApi_24", "epm-eb-mservice", new Object[]{number, parentNumber});
                addVerifyRst(number, verifyData, verifyRst);
            }
        }
    }

    /**
     * Resolves a parent by number, preferring stored parents and falling back to new batch
     * members; returns null if neither has it.
     */
    private DynamicObject getParent(DynamicObject parent, Map<String, DynamicObject> parentMap, Map<String, DynamicObject> memberMap) {

        if (parent == null) return null;
        String number = parent.getString("number");
        DynamicObject _parent = parentMap.get(number);
        if (_parent == null) {

            _parent = memberMap.get(number);
        }
        return _parent;
    }

    /**
     * Completes a batch member's tree fields from its resolved parent, going up first through
     * parents that are also new. It stops at a member that already has a parent and a longnumber:
     * stored rows, or batch members the main loop has already handled, whose "parent" is then a
     * Long and must not be read as an object.
     */
    private void checkParentMember(ApiObject apiObject, DynamicObject member, Map<String, DynamicObject> memberMap, Map<String, DynamicObject> parentMap) {

        if (member == null) return;
        if (member.get("parent") != null && StringUtils.isNotEmpty(member.getString("longnumber"))) return;
        DynamicObject parent = getParent(member.getDynamicObject("parent"), parentMap, memberMap);
        if (parent != null) {

            checkParentMember(apiObject, parent, memberMap, parentMap);
        }
        if (parent != null) {

            member.set("parent", parent);
            member.set("level", parent.getInt("level") + 1);
            member.set("longnumber", parent.getString("longnumber") + '!' + member.get("number"));
            if (apiObject.hasAccount()) {

                if ("Account".equals(parent.getString("number"))) {

                    member.set("dataset", apiObject.datasetMap.get(apiObject.datasetNumber));
                } else {

                    member.set("dataset", parent.get("dataset"));
                }
            }
            parent.set("isleaf", "0");
        }
    }

    /**
     * Returns null for an empty map; otherwise resolves the dimension enum ignoring case and
     * delegates.
     */
    private DynamicObjectCollection transMember(@NotNull ApiObject apiObject, @NotNull Map<String, DynamicObject> memberMap, @NotNull Map<String, Map<String, Object>> memObjMap, @NotNull Map<String, String> verifyRst) {

        if (memberMap.isEmpty()) return null;
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(apiObject.dimNumber);
        return transMember(apiObject, dimEnum, memberMap, memObjMap, verifyRst);
    }

    /**
     * One BaseMember instance is reused for all members, so currencies are loaded at most once per
     * call. A member whose trans throws gets its message in verifyRst and is left out, but the
     * others are still returned and saved by $addNew.
     */
    private DynamicObjectCollection transMember(@NotNull ApiObject apiObject, SysDimensionEnum dimEnum, @NotNull Map<String, DynamicObject> memberMap, @NotNull Map<String, Map<String, Object>> memObjMap, @NotNull Map<String, String> verifyRst) {

        BaseMember baseMember = getTransClass(apiObject, dimEnum);
        DynamicObjectCollection entity = new DynamicObjectCollection();
        for (DynamicObject member : memberMap.values()) {

            String number = (String) member.get("number");
            try {

                if (baseMember.trans(apiObject, member, memObjMap.get(number))) {

                    entity.add(member);
                }
            } catch (Exception ex) {

                addVerifyRst(number, ex.getMessage(), verifyRst);
            }
        }
        return entity;
    }

    /**
     * Entity, Account, Metric and Version get their own subclass, numbers that match no system
     * dimension get UserDefined, and every other system dimension uses plain BaseMember.
     */
    private BaseMember getTransClass(@NotNull ApiObject apiObject, SysDimensionEnum dimEnum) {

        BaseMember baseMember = new BaseMember();
        if (dimEnum == null) {
            return new UserDefined();
        }
        switch (dimEnum) {
            case Entity: {
                baseMember = new Entity();
            }
            break;
            case Account: {
                baseMember = new Account();
            }
            break;
            case Metric: {
                baseMember = new Metric();
            }
            break;
            case Version: {
                baseMember = new Version();
            }
            break;
            default:
                break;
        }
        return baseMember;
    }

    /**
     * Fills the fields common to every new member; subclasses call it first and then add
     * dimension-specific values.
     */
    static public class BaseMember {

        /**
         * Currency number to currency object, filled lazily by queryCurrency and kept for the life
         * of this instance.
         */
        private Map<String, DynamicObject> currencyMap = new HashMap<>();

        public Map<String, DynamicObject> getCurrencyMap() {

            return currencyMap;
        }

        /**
         * Loads all currency members of the model through loadFromCache and indexes them by
         * number.
         */
        protected void queryCurrency(@NotNull ApiObject apiObject) {

            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", apiObject.model.getLong("id"));
            Map<Object, DynamicObject> currencys = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.Currency.getMemberTreemodel(), "id,number,name", builder.toArray());
            if (currencys != null) {

                currencys.values().forEach(c -> currencyMap.put(c.getString("number"), c));
            }
        }

        /**
         * Returns true or throws KDBizException; transMember turns a throw into an error for that
         * member.
         */
        public boolean trans(@NotNull ApiObject apiObject, @NotNull DynamicObject member, @NotNull Map<String, Object> object) {

            Long userId = UserUtils.getUserId();
            member.set("creator", userId);
            member.set("createtime", apiObject.getTime());
            member.set("modifier", userId);
            member.set("modifytime", apiObject.getTime());
            member.set("enable", "1");
            member.set("status", "C");

            // dSeq is one more than the largest of the cached parent's seq and its children's
            // seqs; for example parent 3 with children 5 and 7 gives 8. A parent that is new in
            // this batch is not cached, so its children get 1.
            IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(apiObject.model.getLong("id"));
            Member parent = modelcache.getMember(apiObject.dimNumber, (String) object.get("parent"));
            if (parent != null) {

                List<Member> children = parent.getChildren();
                int seq = parent.getSeq();
                for (Member child : children) {
                    seq = Math.max(seq, child.getSeq());
                }
                member.set("dSeq", seq + 1);
            } else {

                member.set("dSeq", 1);
            }

            String description = StringUtils.toNoEmptyString(object.get("description"));
            member.set("description", description);
            // A description longer than the metadata length throws, so the member is dropped with
            // a message.
            if (StringUtils.isNotEmpty(description) && !verifyMetaLength(apiObject.getDt(), "description", description)) {

                throw new KDBizException(ResManager.loadResFormat("维度成员(%1)的描述长度大于元数据定义长度", "CommonApi_47", "epm-eb-mservice", new Object[]{member.getString("number")}));
            }

            member.set("model", apiObject.model);
            member.set("dimension", apiObject.dimension);
            // By now "parent" holds the Long id set in checkParent; null means no parent was
            // resolved.
            if (member.get("parent") == null) {

                throw new KDBizException(ResManager.loadKDString("当前成员的父成员的参数为空或者格式不正确", "CommonApi_45", "epm-eb-mservice", new Object[0]));
            }
            member.set("storagetype", StorageTypeEnum.STORAGE.getIndex());
            member.set("membersource", MemberSourceEnum.API_ADD.getIndex());
            // masterid mirrors the id allocated in verifyMember.
            member.set("masterid", member.get("id"));
            return true;
        }

    }

    /**
     * Adds currency and organisation flags for Entity members.
     */
    static public class Entity extends BaseMember {

        public Entity() {
        }

        @Override
        public boolean trans(@NotNull ApiObject apiObject, @NotNull DynamicObject member, Map<String, Object> object) {

            boolean re = super.trans(apiObject, member, object);
            Object value;
            value = object.get("currency");
            // The currency key must be a String, even an empty one; a missing or non-string value
            // throws.
            if (!(value instanceof String))
                throw new KDBizException(ResManager.loadKDString("币别参数为空或者格式不正确", "CommonApi_43", "epm-eb-mservice", new Object[0]));

            String _currencyNumber = StringUtils.toTrimString(value);
            // With an empty currency, the member takes apiObject.currency if one is set, otherwise
            // "CNY"; a non-empty value is looked up by number in the model's currencies.
            if (apiObject.currency == null && StringUtils.isEmpty(_currencyNumber)) _currencyNumber = "CNY";
            if (getCurrencyMap().isEmpty()) queryCurrency(apiObject);
            DynamicObject defCurrency = StringUtils.isNotEmpty(_currencyNumber) ? getCurrencyMap().get(_currencyNumber) : apiObject.currency;
            // An unknown number, or "CNY" when the model has no such currency, throws with the raw
            // requested value in the message.
            if (defCurrency == null) {

                throw new KDBizException(ResManager.loadResFormat("币别(%1)不存在", "CommonApi_44", "epm-eb-mservice", new Object[]{value}));
            }
            member.set("currency", defCurrency);
            member.set("isinnerorg", "0");
            member.set("isouterorg", "0");
            member.set("mergernode", "0");
            member.set("offsetsource", "0");
            return re;
        }
    }

    /**
     * Gives Account members fixed accounttype "50" and drcrdirect "0".
     */
    static public class Account extends BaseMember {

        public Account() {
        }

        @Override
        public boolean trans(@NotNull ApiObject apiObject, @NotNull DynamicObject member, @NotNull Map<String, Object> object) {

            boolean re = super.trans(apiObject, member, object);
            if (re) {

                member.set("accounttype", "50");
                member.set("drcrdirect", "0");
            }
            return re;
        }
    }

    /**
     * Gives Version members vtype "0".
     */
    static public class Version extends BaseMember {

        public Version() {
        }

        @Override
        public boolean trans(@NotNull ApiObject apiObject, @NotNull DynamicObject member, @NotNull Map<String, Object> object) {

            boolean re = super.trans(apiObject, member, object);
            if (re) {

                member.set("vtype", "0");
            }
            return re;
        }
    }

    /**
     * Sets datatype, use and versiontype for Metric members; absent or unknown values fall back to
     * CURRENCY and Prepare.
     */
    static public class Metric extends BaseMember {

        public Metric() {
        }

        @Override
        public boolean trans(@NotNull ApiObject apiObject, @NotNull DynamicObject member, @NotNull Map<String, Object> object) {

            boolean re = super.trans(apiObject, member, object);
            if (re) {

                MetricDataTypeEnum dataTypeEnum = MetricDataTypeEnum.CURRENCY;
                Object _dataType = object.get("datatype");
                if (_dataType != null) {

                    // A non-String datatype throws ClassCastException, which transMember records
                    // as that member's error; the same holds for use below.
                    dataTypeEnum = MetricDataTypeEnum.getByIndex((String) _dataType);
                    if (dataTypeEnum == null) dataTypeEnum = MetricDataTypeEnum.CURRENCY;
                }
                member.set("datatype", dataTypeEnum.getIndex());
                MetricUseEnum useEnum = MetricUseEnum.Prepare;
                Object _useEnum = object.get("use");
                if (_useEnum != null) {

                    useEnum = MetricUseEnum.getMetricUseByIndex((String) _useEnum);
                    if (useEnum == null) useEnum = MetricUseEnum.Prepare;
                }
                member.set("use", useEnum.getIndex());
                member.set("versiontype", "0");
            }
            return re;
        }
    }

    /**
     * Sets datatype "0" before the common fields; this is the class used when the dimension number
     * matches no system dimension.
     */
    static public class UserDefined extends BaseMember {

        @Override
        public boolean trans(@NotNull ApiObject apiObject, @NotNull DynamicObject member, @NotNull Map<String, Object> object) {
            member.set("datatype", "0");
            boolean re = super.trans(apiObject, member, object);
            return re;
        }
    }

}
