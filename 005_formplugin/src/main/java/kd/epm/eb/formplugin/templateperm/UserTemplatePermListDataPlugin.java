/*
 * Builds the rows of a report that lists template permissions: which users or user groups hold
 * rights on which budget or apply templates, and for which entity members or property values,
 * within one chosen model. query turns the report filter into conditions on
 * "eb_templateuser_entity" through the add*QFilter helpers. Each helper also stores
 * id-to-name/number pairs in a shared baseDataMap and collects side data such as group membership
 * and the selected members. After TemplatePermQueryUtil prunes the records, each record becomes
 * one or more 11-column rows whose display text is looked up in baseDataMap. The rows are then
 * wrapped in an Algo DataSet that uses TemplatePermQueryUtil's row meta.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermQueryUtil;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class UserTemplatePermListDataPlugin extends AbstractReportListDataPlugin {

    // 算法标识，唯一
    private final String algoKey = this.getClass().getName();

    /**
     * The helpers must all run before the query, because they fill baseDataMap, usrGroupMap and
     * selectedEntityIds, which the record loop and removeNotIncludeRecord then read. A helper that
     * finds nothing selected adds no condition, so that dimension is left unfiltered.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        FilterInfo filter = reportQueryParam.getFilter();

        QFBuilder qfBuilder = new QFBuilder();
        // 基础数据ID到名字、名称映射
        Map<Long, BasedataPojo> baseDataMap = new HashMap<>(16);

        // 一.添加查询条件

        // 添加模型
        addModelQFilter(qfBuilder, filter, baseDataMap);
        // 添加用户和用户组
        Map<Long, List<Long>> usrGroupMap = new HashMap<>(16);
        addUserQFilter(qfBuilder, filter, usrGroupMap, baseDataMap);
        // 添加模板
        addTemplateQFilter(qfBuilder, filter, baseDataMap);
        // 添加实体
        Set<Long> selectedEntityIds = new HashSet<>(16);
        addEntityQFilter(qfBuilder, filter, selectedEntityIds, baseDataMap);

        // 二.执行查询
        List<Object[]> data = new ArrayList<>(10);
        DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity",
                "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entitytype",
                qfBuilder.toArrays());

        long modelId_filter = getModelIdByFilter(filter);
        // The record list is pruned in place using the entities picked in the filter and the name
        // map, so only the surviving records produce rows.
        TemplatePermQueryUtil.removeNotIncludeRecord(records, baseDataMap, selectedEntityIds, modelId_filter);

        // The property cache for the filtered model is used by setSourceValue to tell whether an
        // entity id is a property value rather than a member.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId_filter);

        if (records.size() != 0) {

            for (DynamicObject record : records) {
                long userId = record.getLong("userid");
                String userType = record.getString("usertype");
                UserTypeEnum userTypeEnum = UserTypeEnum.getUserTypeByCode(userType);

                // 如果id为user，但是存在usergroup映射，则取映射，不去用user
                List<Long> refUserIds = usrGroupMap.get(userId);

                boolean isInGroup = false; // 是否直接用usergroup id，还是映射解析到user
                // usrGroupMap holds entries only when the filter selected individual users. A
                // record granted to one of their groups is then shown once per selected member of
                // that group, typed as USER. Every other record yields a single row for its own
                // userid with its own type.
                if (refUserIds == null || refUserIds.size() == 0) {
                    refUserIds = new ArrayList<>(16);
                    refUserIds.add(userId);
                } else {
                    isInGroup = true;
                    userTypeEnum = UserTypeEnum.USER;
                }

                Long modelId = record.getLong("modelid");

                // 模板可能为预算模板或申报模板，取值不同
                String templateType = record.getString("templatetype");
                Long template = null;
                TemplateTypeEnum templateTypeEnum = null;
                // Apply-type records keep the template in "applytemplate" and budget-type records
                // in "templateid". Any other type leaves template null, so columns 4 to 6 stay
                // empty.
                if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
                    template = record.getLong("applytemplate");
                    templateTypeEnum = TemplateTypeEnum.APPLY;
                } else if (TemplateTypeEnum.BUDGET.getCode().equals(templateType)) {
                    template = record.getLong("templateid");
                    templateTypeEnum = TemplateTypeEnum.BUDGET;
                }

                // 实体、范围类型
                Long entityId = record.getLong("entityid"); // 可能是实体，也可能是属性值
                String entityRange = record.getString("entity_range");

                // 准备数据行
                for (Long refUserId : refUserIds) {
                    // Row layout: 0 subject type, 1 to 2 subject name and number, 3 model name, 4
                    // template type, 5 to 6 template name and number, 7 to 8 entity or property
                    // name and number, 9 range type, 10 group name and/or source. The order has to
                    // agree with the row meta passed to createDataSet.
                    Object[] datum = new Object[11];

                    // 若为用户组，则需保存用户组信息
                    if (isInGroup) {
                        // 用户组：name
                        setBaseDataValue(baseDataMap, userId, "name", datum, 10);
                    }

                    // 主体类型
                    setValue(userTypeEnum.getDesc(), datum, 0);

                    // 主体名称
                    setBaseDataValue(baseDataMap, refUserId, "name", datum, 1);

                    // 主体编码
                    setBaseDataValue(baseDataMap, refUserId, "number", datum, 2);

                    // 模型名称
                    setBaseDataValue(baseDataMap, modelId, "name", datum, 3);

                    // 模板类型
                    if (templateTypeEnum != null) {
                        setValue(templateTypeEnum.getDesc(), datum, 4);
                    }

                    // 模板名称
                    setBaseDataValue(baseDataMap, template, "name", datum, 5);

                    // 模板编码
                    setBaseDataValue(baseDataMap, template, "number", datum, 6);

                    // 实体/属性 名称
                    setBaseDataValue(baseDataMap, entityId, "name", datum, 7);

                    // 实体/属性 编码
                    setBaseDataValue(baseDataMap, entityId, "number", datum, 8);

                    // 属性来源
                    setSourceValue(memberPropCache, datum, entityId);

                    // 范围类型
                    if (entityId != 0 && StringUtils.isNotEmpty(entityRange)) {
                        // The range column is filled only for a non-zero entity id with a stored
                        // range; the stored value is parsed as an integer and mapped through
                        // RangeEnum to its display name.
                        setValue(RangeEnum.getRangeByVal(Integer.parseInt(entityRange)).getName(), datum, 9);
                    }

                    data.add(datum);
                }
            }
        }

        // The class name, kept in algoKey, identifies this Algo instance; the DataSet is built
        // lazily from the iterator over the prepared rows.
        Algo algo = Algo.create(algoKey);
        Iterator<Object[]> iterator = data.iterator();
        return algo.createDataSet(iterator, TemplatePermQueryUtil.getRowMeta());
    }

    private void setSourceValue(MemberPropCache memberPropCache, Object[] datum, Long propertyValueId) {
        // Only ids found among the model's custom property values are marked; for ordinary members
        // nothing is written.
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(propertyValueId);
        if (propertyValue == null) {
            return;
        }
        String property = ResManager.loadKDString("属性","UserTemplatePermListDataPlugin_0",
                "epm-eb-formplugin",new Object[0]);

        // Column 10 may already hold a group name, so the localized property label is appended
        // after a ";" instead of replacing it; with no group it becomes the whole value.
        Object source = datum[10];
        if (source != null) {
            datum[10] = source.toString() + ";" + property;
        } else {
            datum[10] = property;
        }
    }


    /**
     * 设置列，基础数据类型
     *
     * @param baseDataMap 基础数据map
     * @param baseDataId 基础数据id
     * @param baseDataField 基础数据字段，name/number等
     * @param datum 一行报表数据
     * @param column datum.column
     */
    private void setBaseDataValue(Map<Long, BasedataPojo> baseDataMap, Long baseDataId, String baseDataField, Object[] datum, int column) {
        // A null id or an id missing from baseDataMap leaves the column null. A field other than
        // "name" or "number" writes an empty string.
        if (baseDataId == null) {
            return;
        }

        BasedataPojo basedataPojo = baseDataMap.get(baseDataId);
        if (basedataPojo == null) {
            return;
        }

        String showValue = "";
        switch (baseDataField) {
            case "name":
                showValue = basedataPojo.getName();
                break;
            case "number":
                showValue = basedataPojo.getNumber();
                break;
        }

        setValue(showValue, datum, column);
    }

    /**
     * 设置某一列的值
     *
     * @param showValue 要显示的值
     * @param datum 一行数据
     * @param column 第几列
     */
    private void setValue(String showValue, Object[] datum, int column) {
        datum[column] = showValue;
    }

    private void addModelQFilter(QFBuilder qfBuilder, FilterInfo filter, Map<Long, BasedataPojo> baseDataMap) {
        // The model filter is always added, and as a side effect the model's name and "shownumber"
        // are registered in baseDataMap for column 3.
        QFilter model = new QFilter("modelid", "=", getModelIdByFilter(filter, baseDataMap));
        qfBuilder.add(model);
    }

    /**
     * 根据过滤条件获取modelId
     * 并在baseDataMap中，放置模型的基础数据
     */
    private long getModelIdByFilter(FilterInfo filter) {
        return getModelIdByFilter(filter, null);
    }

    private long getModelIdByFilter(FilterInfo filter, Map<Long, BasedataPojo> baseDataMap) {
        // The report filter must carry a "selectmodel" object; its "id" becomes the model id used
        // by the query, the entity filter and the property cache.
        DynamicObject selectModel = (DynamicObject) filter.getDynamicObject("selectmodel");
        long modelId = selectModel.getLong("id");
        if (baseDataMap != null) {
            BasedataPojo basedataPojo = new BasedataPojo(modelId, selectModel.getString("name"), selectModel.getString("shownumber"));
            baseDataMap.put(modelId, basedataPojo);
        }
        return modelId;
    }

    /**
     * 添加用户或者用户组过滤条件
     * @param qfBuilder 查询条件
     * @param filter 报表查询条件
     * @param usrGroupMap 用户组/用户到用户的映射 <群组id,人员id集合>
     * @param baseDataMap 基础数据
     */
    private void addUserQFilter(QFBuilder qfBuilder, FilterInfo filter, Map<Long, List<Long>> usrGroupMap, Map<Long, BasedataPojo> baseDataMap) {
        String selectUserType = filter.getString("selectusertype");

        // 如果是用户
        if (UserTypeEnum.USER.getCode().equals(selectUserType)) {
            // For a user selection, the chosen users are collected into userIds. The
            // user-to-groups lists from the service are then inverted into usrGroupMap as group id
            // to selected users, and the known groups' ids are added to userIds. For example, user
            // 1 in groups 10 and 11 and user 2 in group 10 give {10: [1, 2], 11: [1]}, and the
            // condition becomes userid in {1, 2, 10, 11}.
            DynamicObjectCollection selectUsers = filter.getDynamicObjectCollection("selectuser");
            if (selectUsers == null || selectUsers.size() == 0) {
                return;
            }

            Set<Long> userIds = new HashSet<>(16); // 由用户和用户组展开而得的userId集合
            TemplatePermQueryUtil.addToBaseDataMap(selectUsers, baseDataMap, userIds); // 加到已选用户，userId与用户基础信息的映射

            // 获取已选用户所加入的用户组
            Map<Long, List<Long>> usrGrpUserList = TemplatePermServiceHelper.getUsrGrpUserList(userIds);

            Set<Long> userGroupIds = new HashSet<>(16); // 已选用户，所包含的用户组id集合
            // 加入已选用户所存在的用户群列表 ~ 用户群的用户展开为用户
            usrGrpUserList.forEach((key, value) -> value.forEach(j -> {
                // 用户组id到用户id的映射
                List<Long> users = usrGroupMap.computeIfAbsent(j, k -> new ArrayList<>(16));
                users.add(key);
                userGroupIds.add(j);
            }));

            // 再把用户组的基础数据放置到baseDataMap中
            Map<Object, DynamicObject> usrGrpInfoMap = TemplatePermQueryUtil.getUsrGrpObjById(new ArrayList<>(userGroupIds));
            // 加入用户组的基础数据信息
            for (Map.Entry<Object, DynamicObject> entry : usrGrpInfoMap.entrySet()) {
                // Only groups returned by getUsrGrpObjById are added to the condition and to
                // baseDataMap; their names later fill column 10.
                Long usrGrpId = ConvertUtils.toLong(entry.getKey());
                userIds.add(usrGrpId); // 鉴权用，用户和用户组都作为鉴权id
                DynamicObject userGroup = entry.getValue();
                BasedataPojo basedataPojo = new BasedataPojo(usrGrpId, userGroup.getString("name"), userGroup.getString("number"));
                baseDataMap.put(usrGrpId, basedataPojo);
            }

            QFilter user = new QFilter("userid", "in", userIds);
            qfBuilder.add(user);
        }
        // 如果是用户组
        else if (UserTypeEnum.USERGROUP.getCode().equals(selectUserType)) {
            // For a group selection, only records granted directly to the chosen groups match;
            // usrGroupMap stays empty, so the rows show the groups themselves.
            DynamicObjectCollection selectUserGroups = filter.getDynamicObjectCollection("selectusergroup");
            if (selectUserGroups == null || selectUserGroups.size() == 0) {
                return;
            }

            Set<Long> grpIds = new HashSet<>(16);
            TemplatePermQueryUtil.addToBaseDataMap(selectUserGroups, baseDataMap, grpIds);
            QFilter user = new QFilter("userid", "in", grpIds);
            qfBuilder.add(user);
        }
    }

    /**
     * 模板类型 ~ 预算模板 or 申报模板
     */
    private void addTemplateQFilter(QFBuilder qfBuilder, FilterInfo filter, Map<Long, BasedataPojo> baseDataMap) {
        String selectTemplateType = filter.getString("selecttemplatetype");

        DynamicObjectCollection selectTemplates = null;
        String templateField = null;
        // The template type picks both the selection field and the column to filter. An unknown
        // type or an empty selection adds no template condition.
        if (TemplateTypeEnum.BUDGET.getCode().equals(selectTemplateType)) {
            selectTemplates = filter.getDynamicObjectCollection("selectbudgettpt");
            templateField = "templateid";
        } else if (TemplateTypeEnum.APPLY.getCode().equals(selectTemplateType)) {
            selectTemplates = filter.getDynamicObjectCollection("selectapplytpt");
            templateField = "applytemplate";
        }

        if (selectTemplates == null || selectTemplates.size() == 0 || StringUtils.isEmpty(templateField)) {
            return;
        }

        Set<Long> templateIds = new HashSet<>(16);
        TemplatePermQueryUtil.addToBaseDataMap(selectTemplates, baseDataMap, templateIds);
        qfBuilder.add(new QFilter(templateField, "in", templateIds));
    }

    /**
     * 添加范围 过滤权限表
     * 对于成员范围，则过滤ID、成员对应的属性值、祖先
     *
     * @param qfBuilder 查询条件
     * @param filter 报表查询条件
     * @param selectedEntityIds 选中的实体集合
     * @param baseDataMap 基础数据
     */
    private void addEntityQFilter(QFBuilder qfBuilder, FilterInfo filter, Set<Long> selectedEntityIds, Map<Long, BasedataPojo> baseDataMap) {
        String selectedEntityJson = filter.getString("selectedentity");
        if (StringUtils.isEmpty(selectedEntityJson)) {
            return;
        }

        // "selectedentity" is JSON mapping a category index to id lists. An empty string or empty
        // map means no entity condition.
        Map<String, List<Long>> selectEntityIds = SerializationUtils.fromJsonString(selectedEntityJson, HashMap.class);
        if (selectEntityIds.size() == 0) {
            return;
        }

        // computeIfAbsent stores the property-value list in the map, so it becomes the single
        // growing list of ids for the final "entityid in" condition, even when no properties were
        // selected.
        List<Long> toQueryEntityIds = selectEntityIds.computeIfAbsent(RangeF7PropertyCataEnum.Property.getIndex(), k -> new ArrayList<>(16));
        long modelId = getModelIdByFilter(filter);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        for (Long toQueryEntityId : toQueryEntityIds) {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(toQueryEntityId);
            if (propertyValue != null) {
                BasedataPojo basedataPojo = new BasedataPojo(toQueryEntityId, propertyValue.getName(), propertyValue.getNumber());
                baseDataMap.put(toQueryEntityId, basedataPojo);
            }
        }

        // Selecting members widens the match beyond their own ids to their property values, their
        // ancestors in the Entity dimension, and 0. For example, member 100 whose relation points
        // to property value 500 gives [100, 500, ancestors of 100, 0].
        List<Long> memberIds = selectEntityIds.get(RangeF7PropertyCataEnum.Member.getIndex());
        if (memberIds != null && memberIds.size() != 0) {
            toQueryEntityIds.addAll(memberIds);
            selectedEntityIds.addAll(memberIds);

            // 增加对应的属性值
            List<CustomPropRelation> propRelations = memberPropCache.getPropRelations();
            propRelations.stream().filter(e -> memberIds.contains(e.getMemberId())).forEach(e -> {
                Long propValueId = e.getPropValueId();

                // The contains check keeps a property value that is already listed from being
                // added or registered twice.
                if (toQueryEntityIds.contains(propValueId)) {
                    return;
                }

                toQueryEntityIds.add(propValueId);

                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(propValueId);
                BasedataPojo basedataPojo = new BasedataPojo(propValueId, propertyValue.getName(), propertyValue.getNumber());
                baseDataMap.put(propValueId, basedataPojo);
            });

            // 增加对应的所有祖先
            Set<Long> ancestors = new HashSet<>(memberIds);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            for (Long memberId : memberIds) {
                TemplatePermQueryUtil.addAncestors(ancestors, dimension, toQueryEntityIds, baseDataMap, memberId);
            }

            // Id 0 is added only when members were selected; it stands for the subject range, per
            // the existing comment.
            toQueryEntityIds.add(0L); // 主体范围
        }

        qfBuilder.add(new QFilter("entityid", "in", toQueryEntityIds));
    }

}
