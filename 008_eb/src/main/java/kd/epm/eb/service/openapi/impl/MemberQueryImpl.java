/*
 * Serves two open-API member queries for one model dimension. `query` checks the request through
 * the inherited `verify` calls into an `ApiObject`. It then builds one filter from the model, the
 * dimension, the view or datasets, manager permission and the requested numbers, and loads the
 * rows sorted by long number. Afterwards it adds period types, simple names and custom property
 * names onto those same row maps. `queryByDataset` works only from the model cache: it resolves
 * the model, dimension, dataset and view, picks members by read permission or by a range under a
 * given member, and returns number, name and leaf-flag maps.
 */
package kd.epm.eb.service.openapi.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * @succinct 查询维度成员
 */
public class MemberQueryImpl extends AbstractImpl {

    /**
     * Each call builds a new instance tied to the given stats; `query` always ends by calling
     * `destory`, so take a fresh instance for each query.
     */
    public static MemberQueryImpl get(@NotNull LogStats stats) {
        return new MemberQueryImpl(stats);
    }

    private MemberQueryImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * Delegates to `$query`, and the `finally` block runs `destory` even when verification or a
     * query throws.
     */
    public List<Map<String, Object>> query(Map<String, Object> params) {
        try {
            return $query(params);
        } finally {
            this.destory();
        }
    }


    /**
     * These keys go to the first `verify` call with the flag `true`; the next array goes to a
     * second call with `false`, which also receives the `ApiObject` built by the first.
     */
    private static final String[] compelKeys = new String[]{"modelNumber", "dimNumber"};
    private static final String[] verifyKeys = new String[]{"busModelNumber", "datasetNumber", "viewNumber", "members"};

    private List<Map<String, Object>> $query(Map<String, Object> params) {
        ApiObject apiObject = this.verify(params, compelKeys, Type.QUERY, true);
        apiObject = this.verify(params, verifyKeys, apiObject, Type.QUERY, false);

        Long modelId = apiObject.model.getLong("id");
        // The business model id is fixed at 0, so the permission lookup below is made against
        // business model 0.
        Long busModelId = Long.valueOf(0L);
        // The view id is used only when a view was resolved and its `source` is not "1"; otherwise
        // it is 0.
        Long viewId = apiObject.view != null && !"1".equals(apiObject.view.getString("source")) ? apiObject.view.getLong("id") : 0L;

        Object members = params.get("members");

        // By default rows come from the dimension's own member entity.
        String entityNumber = apiObject.dimension.getString("membermodel");
        String fields = "id,number,name,longnumber,level,parent.number";
        // `simplename` is only appended here; the view branch replaces the whole field list, and
        // that case is filled in by the second query further down.
        if (this.hasSimpleName(apiObject)) {
            fields = fields + ",simplename";
        }
        String permField = "id";
        // For a view, `memberid` is aliased as `id` so rows keep an `id` key and `memberMap` works
        // unchanged; permission filtering must target `memberid` instead.
        if (IDUtils.isNotNull(viewId)) {
            entityNumber = "eb_viewmember";
            fields = "memberid as id,number,name,longnumber,level,parent.number";
            permField = "memberid";
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", apiObject.model.getLong("id"));
        builder.add("dimension", "=", apiObject.dimension.getLong("id"));
        if (IDUtils.isNotNull(viewId)) {
            builder.add("view", "=", viewId);
        } else if (apiObject.hasAccount()) {
            // Without a view, account dimensions filter by dataset, and 0 is always included.
            // Example: datasets {5, 7} give `dataset in {0, 5, 7}`.
            if (!apiObject.datasetIdMap.isEmpty()) {
                Set<Long> _datasetIds = new HashSet<>(apiObject.datasetIdMap.size());
                _datasetIds.add(0L);
                _datasetIds.addAll(apiObject.datasetIdMap.keySet());
                builder.add("dataset", "in", _datasetIds);
            }
        }

        Set<Long> memberIds = DimMembPermHelper.getPermMembIds(apiObject.dimNumber, modelId, busModelId, DimMembPermType.MANAGER, true);
        // A null set adds no permission filter at all. An empty set still adds a filter (on 0)
        // rather than dropping the restriction.
        if (memberIds != null) {
            if (memberIds.isEmpty()) {
                builder.add(permField, "=", 0L);
            } else {
                builder.add(permField, "in", memberIds);
            }
        }

        if (members != null) {
            // A list is used only when its first element is a String; lists of other types add no
            // filter.
            if (members instanceof List) {
                List _members = (List) members;
                if (!_members.isEmpty() && (_members.get(0) instanceof String)) {
                    builder.add("number", "in", members);
                }
            } else if (members instanceof String) {
                String _members = (String) members;
                if (StringUtils.isNotEmpty(_members)) {
                    // "A,B" becomes `number in [A, B]`, while "A" becomes `number = A`. A string
                    // that starts with a comma has `indexOf` 0, so the whole string is matched
                    // with `=`.
                    if (_members.indexOf(',') > 0) {
                        builder.add("number", "in", Arrays.asList(_members.split(",")));
                    } else {
                        builder.add("number", "=", _members);
                    }
                }
            }
        }

        List<Map<String, Object>> rst;
        // Rows are ordered by long number and capped at 50000.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMember", entityNumber, fields, builder.toArray(), "longnumber", 50000)) {
            rst = CommonServiceHelper.transDataSet(ds);
        }

        // This also fires when `members` was supplied but added no filter (for example, a
        // non-String list) and the query returned nothing.
        if (members != null && rst.isEmpty())
            throw new KDBizException(ResManager.loadKDString("维度成员过滤条件不正确", "CommonApi_48", "epm-eb-mservice", new Object[0]));


        // The values are the same map objects held in `rst`, so every later `put` shows up in the
        // returned list. A duplicate id keeps the last row.
        Map<Long, Map<String, Object>> memberMap = Maps.newHashMapWithExpectedSize(rst.size());
        for (Map<String, Object> _member : rst) {
            memberMap.put(IDUtils.toLong(_member.get("id")), _member);
        }

        //预算期间：补充期间类型
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(apiObject.dimNumber)) {
            for (Map<String, Object> _member : rst) {
                // A number that `parse` cannot handle gets no `type` key.
                BgPeriodHelper.PeriodType type = BgPeriodHelper.parse((String) _member.get("number"));
                if (type != null) {
                    _member.put("type", String.valueOf(type.getType()));
                }
            }
        }

        // View rows carry no `simplename`, so the ids found are looked up again in the dimension's
        // member entity.
        if (IDUtils.isNotNull(viewId) && this.hasSimpleName(apiObject)) {
            if (!memberMap.isEmpty()) {
                builder.clear();
                builder.add("model", "=", apiObject.model.getLong("id"));
                builder.add("dimension", "=", apiObject.dimension.getLong("id"));
                builder.add("id", "in", memberMap.keySet());
                String _entityNumber = apiObject.dimension.getString("membermodel");
                try (DataSet ds = QueryServiceHelper.queryDataSet("querySimplename", _entityNumber, "id,simplename", builder.toArray(), null)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            Map<String, Object> member = memberMap.get(row.getLong("id"));
                            // Ids absent from this second result keep no `simplename` key.
                            if (member != null) {
                                member.put("simplename", row.getString("simplename"));
                            }
                        }
                    }
                }
            }
        }

        // The custom properties of this model and dimension are keyed by property id, and the
        // property values are grouped per member id.
        Map<Object, DynamicObject> properties = CustomPropertyUtils.getCustomProperty(apiObject.model.getLong("id"), apiObject.dimension.getLong("id"));
        if (properties != null && !properties.isEmpty()) {
            //props map key : member id
            Map<Long, Set<Long>> propValueMap = CustomPropertyUtils.queryPropertyValue(memberMap.keySet());
            if (propValueMap != null && !propValueMap.isEmpty()) {
                //value ids
                Set<Long> propValueIds = Sets.newLinkedHashSet();
                for (Set<Long> valueIdS : propValueMap.values()) {
                    propValueIds.addAll(valueIdS);
                }
                //values map key : id
                Map<Object, DynamicObject> propValues = CustomPropertyUtils.getCustomPropertyValue(propValueIds, "id,name,number,property.id");

                Long memberId;
                Map<String, Object> member;
                for (Map.Entry<Long, Set<Long>> entry : propValueMap.entrySet()) {
                    memberId = entry.getKey();
                    member = memberMap.get(memberId);
                    if (member == null) {
                        continue;
                    }
                    for (Long propValueId : entry.getValue()) {
                        DynamicObject propValue = propValues.get(propValueId);
                        if (propValue == null) {
                            continue;
                        }
                        // Values whose property is not one of this dimension's properties are
                        // skipped.
                        DynamicObject prop = properties.get(propValue.getLong("property.id"));
                        if (prop == null) {
                            continue;
                        }
                        // Example: property "color" with value "red" adds `prop.color.name`
                        // holding the property name and `prop.color.red.name` holding the value
                        // name.
                        member.put("prop." + prop.getString("number") + ".name", prop.getString("name"));
                        member.put("prop." + prop.getString("number") + "." + propValue.getString("number") + ".name", propValue.getString("name"));
                    }

                }
            }
        }
        return rst;
    }

    //根据数据集和维度查询可录入的维度成员信息
    public List<Map<String, Object>> queryByDataset(Map<String, Object> params) {
        // The full parameter map is logged on every call.
        log.info("queryByDataset:" + JSON.toJSONString(params));

        //参数合法性校验
        if (params.get("modelNumber") == null) {
            throw new KDBizException("param modelNumber is null");
        }
        if (params.get("dimNumber") == null) {
            throw new KDBizException("param dimNumber is null");
        }

        //获取模型相关信息
        String modelNumber = (String) params.get("modelNumber");
        // The model is matched on `shownumber`, not on `number`.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,reporttype", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        if (model == null) {
            throw new KDBizException("model is not exists");
        }
        long modelId = model.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String reportType = model.getString("reportType");
        // The application type decides below whether a dataset is required.
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByIndex(reportType);

        //维度
        String dimNumber = (String) params.get("dimNumber");
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        if (dimension == null) {
            throw new KDBizException("dimension is not exists");
        }

        //成本/预算
        long bizModelId = 0L;
        long dataSetId = 0L;
        Long viewId = 0L;
        // For BG the caller's map is changed so that `datasetNumber` is always "default".
        if (ApplicationTypeEnum.BG == app) {
            params.put("datasetNumber", "default");
        }
        if (ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BG == app) {
            if (params.get("datasetNumber") == null) {
                throw new KDBizException("param datasetNumber is null");
            }
            String datasetNumber = (String) params.get("datasetNumber");
            QFilter qFilter = new QFilter("model", "=", modelId);
            QFilter qFilter1 = new QFilter("number", "=", datasetNumber);
            // The dataset is looked up by model and number; its business model then drives the
            // read-permission lookup.
            DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number,businessmodel", new QFilter[]{qFilter, qFilter1});
            if (dataset == null) {
                throw new KDBizException("dataset is not exists");
            }
            bizModelId = dataset.getLong("businessmodel");
            dataSetId = dataset.getLong("id");

            //获取数据集对应的维度视图
            Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(dataSetId);
            if (viewMap != null) {
                viewId = viewMap.get(dimNumber);
            }
        }

        //维度是否属于数据集
        String[] dimensionNums = modelCacheHelper.getDimensionNums(dataSetId);
        if (!Arrays.asList(dimensionNums).contains(dimNumber)) {
            throw new KDBizException("dataset is not contains this dimNumber");
        }

        //可选参数：memberNumber range
        String memberNumber = null;
        if (params.get("memberNumber") != null) {
            memberNumber = (String) params.get("memberNumber");
        }

        // A null result means no permission restriction, which takes the unfiltered branches
        // below.
        Set<Long> permMembIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModelId, true);
        List<Member> membersList = new ArrayList<>(10);
        //未传memberNumber时忽略range参数
        if (memberNumber == null) {
            // `memberIdSet` collects the permitted ids while filtering, so the loop can test each
            // parent's permission.
            List<Member> members = modelCacheHelper.getMembers(viewId, dimNumber);
            if (permMembIds != null) {
                Set<Long> memberIdSet = new HashSet<>(16);
                members = members.stream().filter(e -> {
                    if (permMembIds.contains(e.getId())) {
                        memberIdSet.add(e.getId());
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());
                for (Member member : members) {
                    //仅返回维度根节点的直接下级，或上级无权限的成员
                    Member parent = modelCacheHelper.getMember(dimNumber, viewId, member.getParentNumber());
                    // A member is kept when its parent number is the dimension number, or when its
                    // parent exists but is not permitted. Example: A under the root is kept; B
                    // under a permitted A is skipped; C under an unpermitted D is kept as the top
                    // of a visible branch. A member whose parent is missing is skipped unless it
                    // sits directly under the root.
                    if (!dimNumber.equals(member.getParentNumber()) && (parent == null || memberIdSet.contains(parent.getId()))) {
                        continue;
                    }
                    membersList.add(member);
                }
            } else {
                // With no permission limit, only the direct children of the dimension root are
                // returned.
                membersList = modelCacheHelper.getMemberSort(dimNumber, viewId, dimNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            }
        } else {
            Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
            if (member == null) {
                throw new KDBizException("member is not exists");
            }
            //科目成员是否属于该数据集
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                // The account root itself is exempt; any other account member must belong to the
                // resolved dataset.
                if (!StringUtils.equals(memberNumber, SysDimensionEnum.Account.getNumber()) && !IDUtils.equals(member.getDatasetId(), dataSetId)) {
                    throw new KDBizException("member is not belong to this dataset");
                }
            }

            // The range defaults to 10. A supplied value must be an Integer, because casting any
            // other boxed type to `int` throws.
            int range = 10;
            if (params.get("range") != null) {
                range = (int) params.get("range");
            }

            RangeEnum rangeByVal = RangeEnum.getRangeByVal(range);
            membersList = modelCacheHelper.getMemberSort(dimNumber, viewId, memberNumber, rangeByVal.getIndex());
            if (permMembIds != null) {
                // Here permission filtering is plain membership, without the parent rule used
                // above.
                membersList = membersList.stream().filter(e -> permMembIds.contains(e.getId())).collect(Collectors.toList());
            }
        }

        //过滤出真正与数据集有关联的对象，由科目、数据集关联的那部分数据，但不包括科目根节点
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            // A final copy is needed for the lambda. Every account member whose dataset differs is
            // removed, which includes the root.
            long finalDataSetId = dataSetId;
            membersList.removeIf(e -> !IDUtils.equals(e.getDatasetId(), finalDataSetId));
        }

        //拼装返回结果
        List<Map<String, Object>> members = new ArrayList<>(10);
        if (membersList != null) {
            for (Member member : membersList) {
                // Each result carries only `number`, `name` and `isLeaf`.
                Map<String, Object> memberMap = new HashMap<>(16);
                memberMap.put("number", member.getNumber());
                memberMap.put("name", member.getName());
                memberMap.put("isLeaf", member.isLeaf());

                members.add(memberMap);
            }
        }

        return members;
    }

}
