/*
 * Builds a permission query report for users and user groups. Two listeners restrict the
 * business-model and dimension F7 pickers to the chosen model, small parsers turn comma-separated
 * selections into permission types and member keys, and getRowMeta defines the report columns.
 * getPermRecord then takes each result that DimMembPermHelper.readMemberPermBat passes back and
 * turns it into Object[] rows whose slot order mirrors those columns. Every row goes into the
 * caller's full list and into the "single" or "group" list of permMap. A set shared across
 * callbacks keeps one row per member string, permission item and source user group.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.permission.pojo.UserPermQueryPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PermQueryReportUtil {

    /**
     * 业务模型F7按模型过滤
     */
    public static void setBizModelFilter(BasedataEdit bizModel, long model) {
        // Runs each time the picker opens. It starts from the control's current filters, or from
        // an empty list when the control has none, adds model equal to the id given at
        // registration, and hands the list to the picker as its list filter.
        bizModel.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<QFilter> qFilters = bizModel.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(10);
            }
            QFilter qFilter = new QFilter("model", "=", model);
            qFilters.add(qFilter);
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
            formShowParameter.setListFilterParameter(listFilterParameter);
        });
    }

    /**
     * 维度F7过滤
     */
    public static void setDimensionFilter(BasedataEdit dimension, long model, DynamicObject bizModel, String formType) {
        // On each opening, the manage form hides only the dimension numbered Metric. Any other
        // form shows only the dimensions that DimMembPermUtil.getPermControlDim returns for the
        // model. A business model can narrow the ids further, and the model filter is added last.
        dimension.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<QFilter> qFilters = dimension.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(10);
            }
            if ("manage".equals(formType)) {
                //管理权限维值过滤 非度量
                QFilter number = new QFilter("number", "!=", "Metric");
                qFilters.add(number);
            } else {
                //其他权限维值过滤 可控维度
                List<Long> ids = DimMembPermUtil.getPermControlDim(model)
                        .stream()
                        .map(BaseCache::getId)
                        .collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", ids);
                qFilters.add(qFilter);
            }

            QFilter qFilter = new QFilter("model", "=", model);
            if (bizModel != null) {
                List<Dimension> dimensions = getDimensionListByBizModel(bizModel.getLong("id"));
                // When the business model has no dimensions, no id restriction is added for it, so
                // the picker keeps only the filters added above.
                if (CollectionUtils.isNotEmpty(dimensions)) {
                    QFilter bizQFilter = new QFilter("id", "in", dimensions.stream()
                            .map(Dimension::getId)
                            .collect(Collectors.toList()));
                    qFilters.add(bizQFilter);
                }
            }
            qFilters.add(qFilter);
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
            formShowParameter.setListFilterParameter(listFilterParameter);
        });
    }

    public static List<Dimension> getDimensionListByBizModel(long bizModel) {
        // Reads the dimensions bound to a business model id through DatasetServiceHelper;
        // setDimensionFilter uses it to narrow the dimension picker.
        DatasetServiceHelper instance = DatasetServiceHelper.getInstance();
        return instance.listDimensionBybizmodelId(bizModel);
    }

    /**
     * 构造RowMeta
     */
    public static RowMeta getRowMeta(long modelId, String formType, boolean needBuildDimension, boolean needBuildDimGroup) {
        // Columns go in report order: four identity columns, then the optional groups, and
        // permitem and permsource last. With no option there are 6 columns, with only the business
        // model 7, with only the dimension trio 9, and with every option 13. getPermRecord fills
        // its rows slot by slot in this order.
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("usertype", DataType.StringType));
        fields.add(new Field("user", DataType.StringType));
        fields.add(new Field("number", DataType.StringType));
        fields.add(new Field("model", DataType.StringType));

        // 业务模型
        if (ModelServiceHelper.isBGMDModel(modelId) && !"manage".equals(formType)) {
            fields.add(new Field("bizctrlmodel", DataType.StringType));
        }
        // 维度
        if (needBuildDimension) {
            fields.add(new Field("dimension", DataType.StringType));
            fields.add(new Field("dimnumber", DataType.StringType));
            fields.add(new Field("dimname", DataType.StringType));
        }
        // 逻辑维度
        if (needBuildDimGroup) {
            fields.add(new Field("dimgroup", DataType.StringType));
            fields.add(new Field("groupmembnumber", DataType.StringType));
            fields.add(new Field("groupmembname", DataType.StringType));
        }
        // 权限项
        fields.add(new Field("permitem", DataType.StringType));
        // 权限分配来源
        fields.add(new Field("permsource", DataType.StringType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * 选择的权限项
     */
    public static List<String> getPermItem(String selectPermItem) {
        List<String> permItem = new ArrayList<>(10);
        // Splits on commas and drops empty pieces. "1,,3" gives [1, 3], and a null or empty input
        // gives an empty list.
        if (StringUtils.isNotEmpty(selectPermItem)) {
            String[] split = selectPermItem.split(",");
            for (String s : split) {
                if (StringUtils.isNotEmpty(s)) {
                    permItem.add(s);
                }
            }
        }
        return permItem;
    }

    /**
     * 根据index获取权限类型
     */
    public static DimMembPermType getDimMembPerTypeByIndex(int index) {
        // Searches the enum linearly by index. An index that no constant carries ends in a
        // KDBizException rather than a null return.
        for (DimMembPermType value : DimMembPermType.values()) {
            if (value.getIndex() == index) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("权限项不存在", "PermQueryReportUtil_1", "epm-eb-formplugin"));
    }

    /**
     * 选择的权限类型列表
     */
    public static List<DimMembPermType> getDimMembPermTypeList(String selectPermItem) {
        List<DimMembPermType> types = new ArrayList<>(4);
        // Each non-empty piece must parse as an int, or Integer.parseInt throws
        // NumberFormatException, and it must match a type index. A null or empty selection yields
        // [MANAGER], while a string of only commas such as "," yields an empty list.
        if (StringUtils.isNotEmpty(selectPermItem)) {
            String[] split = selectPermItem.split(",");
            for (String s : split) {
                if (StringUtils.isNotEmpty(s)) {
                    types.add(getDimMembPerTypeByIndex(Integer.parseInt(s)));
                }
            }
        } else {
            //为空默认管理权限
            types.add(DimMembPermType.MANAGER);
        }
        return types;
    }

    /**
     * 选择的成员
     */
    public static Set<String> getMemberQuery(String selectMember) {
        Set<String> memberList = new HashSet<>(16);
        // Unlike getPermItem, this keeps empty pieces and merges duplicates, so "a,,a" gives {a,
        // ""}. A null or empty input gives an empty set.
        if (StringUtils.isNotEmpty(selectMember)) {
            String[] split = selectMember.split(",");
            memberList.addAll(Arrays.asList(split));
        }
        return memberList;
    }

    /**
     * 获取所有的维度
     */
    public static List<List<String>> getAllDimensionByType(long modelId, String formType) {
        // Each dimension number is wrapped in its own one-element list, so the result holds one
        // group per dimension, in query order: dimensions Entity and Account give [[Entity],
        // [Account]].
        List<List<String>> groupNumber = new ArrayList<>(10);
        // 根据模型id查询所有维度
        QFilter modelQf = new QFilter("model", "=", modelId);
        // On the manage form, the numbers in DimMembPermHelper.noCheckDimsOnManPerm are excluded
        // by a not-in filter joined to the model filter.
        if (StringUtils.equals("manage", formType)) {
            //不查询管理权限无需校验的维度
            QFilter qFilter = new QFilter("number", "not in", DimMembPermHelper.noCheckDimsOnManPerm);
            modelQf.and(qFilter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension", "number", new QFilter[]{modelQf});
        for (DynamicObject dynamicObject : dynamicObjects) {
            groupNumber.add(Collections.singletonList(dynamicObject.getString("number")));
        }
        return groupNumber;
    }

    public static boolean isBGMDModel(long modelId) {
        // A model id of 0 returns false without calling ModelServiceHelper.
        return modelId != 0 && ModelServiceHelper.isBGMDModel(modelId);
    }

    public static Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * 按模型维度顺序拼接成员id串
     */
    public static String getMemberIdStr(Map<String, MemberItem> memberGroup, IModelCacheHelper modelCacheHelper) {
        // Walks the model's dimensions in cache order. For each dimension present in memberGroup
        // it appends memberId!1 for a member or memberId!2 otherwise, then '_'. For example,
        // Entity member 55 and Account non-member 101 give "55!1_101!2". The fixed order makes the
        // string a stable key, and getPermRecord pairs its '_' parts with dimensions by index.
        // Keys of memberGroup that are not model dimensions are ignored.
        StringBuilder stringBuilder = new StringBuilder();
        modelCacheHelper.getDimensionList().forEach(dimension -> {
            MemberItem memberItem = memberGroup.get(dimension.getNumber());
            if (memberItem != null) {
                stringBuilder.append(memberItem.getMemberId())
                        .append("!")
                        .append(memberItem.isMember() ? "1" : "2")
                        .append("_");
            }
        });
        // Every part ends with '_', so finding one means at least one part was written and the
        // trailing separator is cut. With no parts, the empty string is returned.
        if (stringBuilder.toString().contains("_")) {
            return stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * Preconditions: permMap holds lists under "single" and "group", and dimGroupNameMap is keyed
     * by dimension numbers joined with '#'. Rows are appended to list and to one of those two
     * lists, so the caller owns and reads all three after the call.
     */
    public static void getPermRecord(UserPermQueryPojo userPermQueryPojo, List<Object[]> list, Map<String, String> dimGroupNameMap, Map<String, List<Object[]>> permMap, Map<String, Map<String, Set<Long>>> memberFilters) {
        List<UserInfo> userInfos = userPermQueryPojo.getUserInfos();
        List<Long> userIds = userInfos.stream().map(UserInfo::getId).collect(Collectors.toList());
        // Only user groups enter this id-to-name map. It turns the user group a permission came
        // from into the text of the permission-source slot.
        Map<Long, String> userGroupMap = userInfos.stream().filter(UserInfo::isUserGroup).collect(Collectors.toMap(UserInfo::getId, UserInfo::getName));

        long modelId = userPermQueryPojo.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);

        long bizModelId = userPermQueryPojo.getBizModelId();

        Map<String, Set<String>> memberNumberMap = userPermQueryPojo.getMemberNumberMap();
        Set<String> singleMember = new HashSet<>(16);
        // The values of both maps are flattened into sets that are compared with getMemberIdStr
        // strings. An empty set means that kind of member is not filtered.
        for (Map.Entry<String, Set<String>> stringSetEntry : memberNumberMap.entrySet()) {
            singleMember.addAll(stringSetEntry.getValue());
        }

        Map<String, Set<String>> groupMemberNumberMap = userPermQueryPojo.getGroupMemberNumberMap();
        Set<String> groupMember = new HashSet<>(16);
        for (Map.Entry<String, Set<String>> stringSetEntry : groupMemberNumberMap.entrySet()) {
            groupMember.addAll(stringSetEntry.getValue());
        }

        UserInfo currentUser = userPermQueryPojo.getCurrentUser();
        boolean currentUserIsGroup = currentUser.isUserGroup();

        boolean needBuildGroupColumn = userPermQueryPojo.isNeedBuildGroupColumn();
        boolean needBuildDimension = userPermQueryPojo.isNeedBuildDimension();

        String formType = userPermQueryPojo.getFormType();
        String bizModelName = userPermQueryPojo.getBizModelName();
        String modelName = userPermQueryPojo.getModelName();

        List<DimMembPermType> permTypes = userPermQueryPojo.getPermTypes();

        List<List<String>> dimGroups = userPermQueryPojo.getDimGroups();

        boolean isManage = "manage".equals(formType);


        // Holds keys of rows already built, in the form memberIdStr!permIndex!refUserGroup, and is
        // shared by all callbacks. When Set.add returns false, a second row for the same member
        // string, permission item and source group is skipped.
        Set<String> hasBuildRow = new HashSet<>(16);
        DimMembPermHelper.readMemberPermBat(modelId, bizModelId, dimGroups, userIds, permTypes, memberFilters, permCheckResult -> {
            // The cap is checked at the start of each callback. One callback can therefore push
            // list past 200000 by its own rows before the next callback throws and stops the
            // query.
            if (list.size() > 200000) {
                throw new KDBizException(ResManager.loadResFormat("当前查询条件获取到较大数据量(超过预设上限%1行)，考虑性能问题，不允许继续查询。建议修改查询条件", "PermQueryReportUtil_4", "epm-eb-formplugin", 200000));
            }
            //组合查询
            Map<String, MemberItem> memberGroup = permCheckResult.getMemberGroup();

            byte permVal = permCheckResult.getPermVal();
            String memberIdStr = getMemberIdStr(memberGroup, modelCacheHelper);

            // Splitting on '_' gives one id!flag part per dimension in model order.
            // split[i].split("!")[0] later yields the member id or property value id.
            String[] split = memberIdStr.split("_");

            Set<String> set = memberGroup.keySet();
            List<String> strings = new ArrayList<>(set.size());
            // 是否为逻辑维度
            boolean isGroup = set.size() != 1;

            String dimShortNumStr = permCheckResult.getDimShortNumStr();
            boolean isFromGroup = false;
            // The result counts as coming from a group when dimShortNumStr has at least two
            // non-empty parts between '!'. "A!B" qualifies, but "A" and "!A" do not.
            if (StringUtils.isNotBlank(dimShortNumStr)) {
                String[] dimSplit = dimShortNumStr.split("!");
                List<String> collect = Arrays.stream(dimSplit).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                if (collect.size() >= 2) {
                    isFromGroup = true;
                }
            }
            List<Object[]> single = permMap.get("single");
            List<Object[]> group = permMap.get("group");

            // 管理权限
            if (isManage) {
                boolean hasPerm = DimMembPermType.MANAGER.hasPerm(permVal);
                if (hasPerm
                        && (singleMember.isEmpty() || singleMember.contains(memberIdStr))
                        && hasBuildRow.add(memberIdStr + "!" + DimMembPermType.MANAGER.getIndex() + "!" + permCheckResult.getRefUserGroup())) {
                    kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(set.iterator().next());
                    Object[] objects = new Object[9];
                    objects[0] = currentUserIsGroup ? ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin") : ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin");
                    objects[1] = currentUser.getName();
                    objects[2] = currentUser.getNumber();
                    objects[3] = modelName;

                    objects[4] = dimension.getName();
                    MemberItem memberItem = memberGroup.get(set.iterator().next());
                    boolean isMember = memberItem.isMember();
                    // A member is resolved through the dimension cache. Otherwise the id is a
                    // custom property value, shown as propertyNumber!valueNumber together with the
                    // value's name.
                    if (isMember) {
                        Member member = dimension.getMember(IDUtils.toLong(split[0].split("!")[0]));
                        objects[5] = member.getNumber();
                        objects[6] = member.getName();
                    } else {
                        CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(split[0].split("!")[0]));
                        objects[5] = propertyValue.getProp().getNumber() + "!" + propertyValue.getNumber();
                        objects[6] = propertyValue.getName();
                    }

                    objects[7] = DimMembPermType.MANAGER.getName();
                    // This slot is empty when the result has no referencing user group id.
                    // Otherwise it holds that group's name from userGroupMap.
                    objects[8] = IDUtils.isNull(permCheckResult.getRefUserGroup()) ? "" : userGroupMap.get(permCheckResult.getRefUserGroup());
                    list.add(objects);
                    single.add(objects);
                }
            } else {
                String userGroupPermSource = IDUtils.isNull(permCheckResult.getRefUserGroup()) ? "" : userGroupMap.get(permCheckResult.getRefUserGroup());
                // Without group columns, a result is listed when it matches the single-member
                // filter and does not come from a group. The first dimension of memberGroup
                // supplies the dimension and member slots, and one row is built for each requested
                // type that permVal grants.
                if (!needBuildGroupColumn) {
                    if ((singleMember.isEmpty() || singleMember.contains(memberIdStr)) && !isFromGroup) {

                        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(set.iterator().next());
                        MemberItem memberItem = memberGroup.get(set.iterator().next());
                        boolean isMember = memberItem.isMember();
                        for (DimMembPermType permType : permTypes) {
                            boolean hasPerm = permType.hasPerm(permVal);
                            if (hasPerm && hasBuildRow.add(memberIdStr + "!" + permType.getIndex() + "!" + permCheckResult.getRefUserGroup())) {
                                // BGM models get a 10-slot row, with the business model name right
                                // after the model; other models get 9 slots.
                                if (AdjustUtil.isBGMModel(modelId)) {
                                    Object[] objects = new Object[10];
                                    objects[0] = currentUserIsGroup ? ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin") : ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin");
                                    objects[1] = currentUser.getName();
                                    objects[2] = currentUser.getNumber();
                                    objects[3] = modelName;

                                    objects[4] = bizModelName;
                                    objects[5] = dimension.getName();

                                    if (isMember) {
                                        Member member = dimension.getMember(IDUtils.toLong(split[0].split("!")[0]));
                                        objects[6] = member.getNumber();
                                        objects[7] = member.getName();
                                    } else {
                                        CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(split[0].split("!")[0]));
                                        objects[6] = propertyValue.getProp().getNumber() + "!" + propertyValue.getNumber();
                                        objects[7] = propertyValue.getName();
                                    }
                                    objects[8] = permType.getName();
                                    objects[9] = userGroupPermSource;
                                    list.add(objects);
                                    single.add(objects);
                                } else {
                                    Object[] objects = new Object[9];
                                    objects[0] = currentUserIsGroup ? ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin") : ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin");
                                    objects[1] = currentUser.getName();
                                    objects[2] = currentUser.getNumber();
                                    objects[3] = modelName;

                                    objects[4] = dimension.getName();

                                    if (isMember) {
                                        Member member = dimension.getMember(IDUtils.toLong(split[0].split("!")[0]));
                                        objects[5] = member.getNumber();
                                        objects[6] = member.getName();
                                    } else {
                                        CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(split[0].split("!")[0]));
                                        objects[5] = propertyValue.getProp().getNumber() + "!" + propertyValue.getNumber();
                                        objects[6] = propertyValue.getName();
                                    }

                                    objects[7] = permType.getName();
                                    objects[8] = userGroupPermSource;
                                    list.add(objects);
                                    single.add(objects);
                                }
                            }
                        }
                    }
                } else if ((!isGroup && singleMember.isEmpty()) || singleMember.contains(memberIdStr) ||
                        isGroup && (groupMember.isEmpty() || groupMember.contains(memberIdStr))) {
                    // Collects the dimension numbers of memberGroup in model order, the same order
                    // getMemberIdStr used, so strings.get(i) lines up with split[i].
                    modelCacheHelper.getDimensionList().forEach(dimension -> {
                        if (set.contains(dimension.getNumber())) {
                            strings.add(dimension.getNumber());
                        }
                    });
                    // 维度
                    if (!isGroup && needBuildDimension && !isFromGroup) {
                        for (int i = 0; i < strings.size(); i++) {
                            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(strings.get(i));
                            MemberItem memberItem = memberGroup.get(strings.get(i));
                            boolean isMember = memberItem.isMember();
                            for (DimMembPermType permType : permTypes) {
                                boolean hasPerm = permType.hasPerm(permVal);
                                if (hasPerm && hasBuildRow.add(memberIdStr + "!" + permType.getIndex() + "!" + permCheckResult.getRefUserGroup())) {
                                    if (AdjustUtil.isBGMModel(modelId)) {
                                        Object[] objects = new Object[13];
                                        objects[0] = currentUserIsGroup ? ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin") : ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin");
                                        objects[1] = currentUser.getName();
                                        objects[2] = currentUser.getNumber();
                                        objects[3] = modelName;

                                        objects[4] = bizModelName;
                                        objects[5] = dimension.getName();

                                        if (isMember) {
                                            Member member = dimension.getMember(IDUtils.toLong(split[i].split("!")[0]));
                                            objects[6] = member.getNumber();
                                            objects[7] = member.getName();
                                        } else {
                                            CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(split[i].split("!")[0]));
                                            objects[6] = propertyValue.getProp().getNumber() + "!" + propertyValue.getNumber();
                                            objects[7] = propertyValue.getName();
                                        }
                                        objects[8] = "";
                                        objects[9] = "";
                                        objects[10] = "";
                                        objects[11] = permType.getName();
                                        objects[12] = userGroupPermSource;
                                        list.add(objects);
                                        single.add(objects);
                                    } else {
                                        Object[] objects = new Object[12];
                                        objects[0] = currentUserIsGroup ? ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin") : ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin");
                                        objects[1] = currentUser.getName();
                                        objects[2] = currentUser.getNumber();
                                        objects[3] = modelName;

                                        objects[4] = dimension.getName();

                                        if (isMember) {
                                            Member member = dimension.getMember(IDUtils.toLong(split[i].split("!")[0]));
                                            objects[5] = member.getNumber();
                                            objects[6] = member.getName();
                                        } else {
                                            CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(split[i].split("!")[0]));
                                            objects[5] = propertyValue.getProp().getNumber() + "!" + propertyValue.getNumber();
                                            objects[6] = propertyValue.getName();
                                        }
                                        objects[7] = "";
                                        objects[8] = "";
                                        objects[9] = "";
                                        objects[10] = permType.getName();
                                        objects[11] = userGroupPermSource;
                                        list.add(objects);
                                        single.add(objects);
                                    }
                                }
                            }
                        }
                    } else {
                        if (!isGroup) {
                            // The return ends only this callback. One-dimension results that lack
                            // dimension columns, or that come from a group, produce no row in this
                            // mode.
                            return;
                        }

                        // Member numbers and names are joined with ',' and dimension numbers with
                        // '#', each ending in a separator that is cut when the row is filled.
                        // Entity E01 and Account A01 give the key "Entity#Account", the numbers
                        // "E01,A01" and the names joined the same way.
                        StringBuilder memberGroupNumber = new StringBuilder();
                        StringBuilder dimensionGroupNumber = new StringBuilder();
                        StringBuilder memberGroupName = new StringBuilder();

                        for (int i = 0; i < strings.size(); i++) {
                            String dimensionStr = strings.get(i);
                            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimensionStr);
                            MemberItem memberItem = memberGroup.get(dimensionStr);
                            boolean isMember = memberItem.isMember();
                            if (isMember) {
                                Member member = dimension.getMember(IDUtils.toLong(split[i].split("!")[0]));
                                memberGroupNumber.append(member.getNumber()).append(",");
                                memberGroupName.append(member.getName()).append(",");
                            } else {
                                CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(split[i].split("!")[0]));
                                memberGroupNumber.append(propertyValue.getProp().getNumber()).append("!").append(propertyValue.getNumber()).append(",");
                                memberGroupName.append(propertyValue.getName()).append(",");
                            }
                            dimensionGroupNumber.append(dimensionStr).append("#");
                        }

                        for (DimMembPermType permType : permTypes) {
                            boolean hasPerm = permType.hasPerm(permVal);
                            if (hasPerm && hasBuildRow.add(memberIdStr + "!" + permType.getIndex() + "!" + permCheckResult.getRefUserGroup())) {
                                // With dimension columns, the dimension trio is blank and the
                                // group trio is filled, giving 13 slots for BGM models and 12
                                // otherwise. Without dimension columns, the row has 10 or 9 slots.
                                if (needBuildDimension) {
                                    if (AdjustUtil.isBGMModel(modelId)) {
                                        Object[] objects = new Object[13];
                                        objects[0] = currentUserIsGroup ? ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin") : ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin");
                                        objects[1] = currentUser.getName();
                                        objects[2] = currentUser.getNumber();
                                        objects[3] = modelName;

                                        objects[4] = bizModelName;

                                        objects[5] = "";
                                        objects[6] = "";
                                        objects[7] = "";

                                        // The '#'-joined dimension numbers look up the group's
                                        // display name. A combination missing from dimGroupNameMap
                                        // leaves this slot null.
                                        objects[8] = dimGroupNameMap.get(dimensionGroupNumber.substring(0, dimensionGroupNumber.length() - 1));
                                        objects[9] = memberGroupNumber.substring(0, memberGroupNumber.length() - 1);
                                        objects[10] = memberGroupName.substring(0, memberGroupName.length() - 1);

                                        objects[11] = permType.getName();
                                        objects[12] = IDUtils.isNull(permCheckResult.getRefUserGroup()) ? "" : userGroupMap.get(permCheckResult.getRefUserGroup());
                                        list.add(objects);
                                        group.add(objects);
                                    } else {
                                        Object[] objects = new Object[12];
                                        objects[0] = currentUserIsGroup ? ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin") : ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin");
                                        objects[1] = currentUser.getName();
                                        objects[2] = currentUser.getNumber();
                                        objects[3] = modelName;
                                        objects[4] = "";
                                        objects[5] = "";
                                        objects[6] = "";

                                        objects[7] = dimGroupNameMap.get(dimensionGroupNumber.substring(0, dimensionGroupNumber.length() - 1));
                                        objects[8] = memberGroupNumber.substring(0, memberGroupNumber.length() - 1);
                                        objects[9] = memberGroupName.substring(0, memberGroupName.length() - 1);

                                        objects[10] = permType.getName();
                                        objects[11] = IDUtils.isNull(permCheckResult.getRefUserGroup()) ? "" : userGroupMap.get(permCheckResult.getRefUserGroup());
                                        list.add(objects);
                                        group.add(objects);
                                    }
                                } else if (AdjustUtil.isBGMModel(modelId)) {
                                    Object[] objects = new Object[10];
                                    objects[0] = currentUserIsGroup ? ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin") : ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin");
                                    objects[1] = currentUser.getName();
                                    objects[2] = currentUser.getNumber();
                                    objects[3] = modelName;
                                    objects[4] = bizModelName;
                                    // The group-name, member-number and member-name slots come
                                    // right after the business model name, because there are no
                                    // dimension columns to skip.
                                    objects[5] = dimGroupNameMap.get(dimensionGroupNumber.substring(0, dimensionGroupNumber.length() - 1));

                                    objects[6] = memberGroupNumber.substring(0, memberGroupNumber.length() - 1);
                                    objects[7] = memberGroupName.substring(0, memberGroupName.length() - 1);

                                    objects[8] = permType.getName();
                                    objects[9] = IDUtils.isNull(permCheckResult.getRefUserGroup()) ? "" : userGroupMap.get(permCheckResult.getRefUserGroup());
                                    list.add(objects);
                                    group.add(objects);
                                } else {
                                    Object[] objects = new Object[9];
                                    objects[0] = currentUserIsGroup ? ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin") : ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin");
                                    objects[1] = currentUser.getName();
                                    objects[2] = currentUser.getNumber();
                                    objects[3] = modelName;

                                    // On non-BGM models the group name directly follows the model
                                    // name, which gives the 9-slot layout.
                                    objects[4] = dimGroupNameMap.get(dimensionGroupNumber.substring(0, dimensionGroupNumber.length() - 1));

                                    objects[5] = memberGroupNumber.substring(0, memberGroupNumber.length() - 1);
                                    objects[6] = memberGroupName.substring(0, memberGroupName.length() - 1);

                                    objects[7] = permType.getName();
                                    objects[8] = IDUtils.isNull(permCheckResult.getRefUserGroup()) ? "" : userGroupMap.get(permCheckResult.getRefUserGroup());
                                    list.add(objects);
                                    group.add(objects);
                                }
                            }
                        }
                    }
                }
            }

        });
    }
}
