/*
 * Finds, for one budget model, the intercompany (IC) views and members that match given entity
 * views and members, and also the reverse. In addICInfos, the code can first add the IC member
 * tree row whose membersource is '1'. It then calls getICByEntitys, which pairs each entity view
 * with an IC view whose number is the same but starts with "IC_". It turns entity member ids into
 * numbers and looks up IC members that have those numbers. Results go into the caller's outs map
 * as id sets keyed by form or entity name. getEntityByICs follows the same path in reverse, and
 * members of view 0 or a base view are read from structure tables by number.
 */
package kd.epm.eb.formplugin.dataModelTrans.part;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述: 查询内部集团辅助数据的工具类
 */
public class DataModelICUtil {

    /**
     * Holder class: the JVM initializes it on the first getInstance call, and class initialization
     * runs only once, so there is one shared instance with no mutable state.
     */
    private static class InnerClass {
        private static DataModelICUtil instance = new DataModelICUtil();
    }

    public static DataModelICUtil getInstance() {
        return DataModelICUtil.InnerClass.instance;
    }

    /**
     * Private so that only the holder can create the instance.
     */
    private DataModelICUtil() {
    }


    /**
     * 描述：按分录视图成员收集对应的IC视图及成员，结果写入outs
     */
    public void addICInfos(Long modelId, Map<Long, Set<Long>> entityViewMemberIds, boolean queryDefaultIcMember, Map<String, Set<Long>> outs) {
        //添加IC成员树的默认成员
        if (queryDefaultIcMember)
            addBaseViewDefaults(modelId, outs);

        //添加IC其他视图
        getICByEntitys(modelId, queryDefaultIcMember, entityViewMemberIds, outs);
    }


    /**
     * 描述: 查询IC成员树中来源为1的成员
     * 参数： [modelId, outs] 返回：void
     */
    private void addBaseViewDefaults(Long modelId, Map<String, Set<Long>> outs) {
        // Only one row is read: queryOne takes the first match for this model, and its id is added
        // under the "epm_icmembertree" key.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("membersource", "=", '1');
        String formId = "epm_icmembertree";
        DynamicObject query = QueryServiceHelper.queryOne(formId, "id,number", qFilter.toArray());
        if (query != null) {
            Set<Long> entrys = outs.computeIfAbsent(formId, k -> new HashSet(16));
            entrys.add(query.getLong("id"));
        }
    }

    /**
     * 描述: 查询分录维度视图对应IC的多个视图
     * 返回： 分录视图id - IC视图id
     */
    private Map<Long, Long> getEntityICViewIdMap(Long modelId, Map<Long, Set<Long>> entityViewMemberIds, Map<String, Set<Long>> outs) {
        // Returns null for a null map; the only caller, getICByEntitys, has already returned on a
        // null or empty map.
        if (entityViewMemberIds == null)
            return null;

        // Keys are the entity view numbers with "IC_" in front, so they can be matched directly
        // against IC view numbers; for example, view "V1" with id 10 becomes key "IC_V1" mapped to
        // 10.
        Map<String, Long> EntityViewNumberIds = new HashMap<>(entityViewMemberIds.size());//IC_前缀加分录视图编码 - 分录视图id
        //查询分录维度和ic分录维度对应关系
        SqlBuilder sqlFilters = new SqlBuilder();
        // Builds "where fmodelid = m and ( fid in (...) or fnumber = 'E001' )". The base view
        // numbered E001 is therefore paired with its IC counterpart even when it is not among the
        // given keys.
        sqlFilters.append(StringUtils.join("select fid,fnumber,fdimensionid,fsource from t_eb_dimensionview where fmodelid = ", modelId));
        sqlFilters.appendIn(" and ( fid ", entityViewMemberIds.keySet().toArray());
        sqlFilters.append("         or fnumber = 'E001' ");
        sqlFilters.append(" ) ");

        try (DataSet ds = DB.queryDataSet(DataModelICUtil.class.getName(), BgFormConstant.DBROUTE, sqlFilters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                EntityViewNumberIds.put(StringUtils.join("IC_", row.getString("fnumber")), row.getLong("fid"));//添加IC_前缀
            }
        }

        //查询IC分录维度视图ID。只查询entity对应的
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Looks up the IC views whose numbers equal the prefixed keys, limited to the same model.
        qFilter.and("number", "in", EntityViewNumberIds.keySet());//加入前缀IC_去查询
        DynamicObjectCollection querys = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension,source", qFilter.toArray());

        if (querys == null)
            return null;

        // Every IC view found is recorded in outs under "eb_dimensionview", whether or not its
        // members are used later.
        Set<Long> icViews = outs.computeIfAbsent("eb_dimensionview", k -> new HashSet(16));
        Map<String, Long> ICViewNumberIds = new HashMap<>(16);//添加IC_前缀的IC分录维度
        for (DynamicObject query : querys) {
            icViews.add(query.getLong("id"));
            ICViewNumberIds.put(query.getString("number"), query.getLong("id"));
        }

        Map<Long, Long> entityIcViewIdMap = new HashMap<>(EntityViewNumberIds.size());//分录视图id - 对应的IC视图id
        // Joins the two maps on the prefixed number. Continuing the example, if "IC_V1" has id 20
        // the result holds 10 → 20. An entity view without an IC counterpart maps to null, and
        // getICByEntitys skips it.
        for (Map.Entry<String, Long> entry : EntityViewNumberIds.entrySet()) {
            entityIcViewIdMap.put(entry.getValue(), ICViewNumberIds.get(entry.getKey()));
        }
        return entityIcViewIdMap;
    }


    /**
     * 描述: 按编码查询维度视图id，查不到时返回0
     * 参数： [modelId, baseViewNumber]
     * 返回： Long
     */
    public Long getOneBaseViewId(Long modelId, String baseViewNumber) {
        // Looks up the model's view by exact number; callers pass "E001" or "IC_E001".
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", baseViewNumber);
        DynamicObject querys = QueryServiceHelper.queryOne("eb_dimensionview", "id,number,dimension,source", qFilter.toArray());
        if (querys != null)
            return querys.getLong("id");
        // When no view matches, 0 is returned. A caller that compares view ids to this base id
        // then also treats view 0 as the base view.
        return 0L;
    }

    /**
     * 描述: 获取Entity的所有基础数据视图以及成员编码号
     * 返回： Map
     */
    public Map<Long, Set<String>> getMemberNumberByIds(String dimensionNumber, Long modelId, Map<Long, Set<Long>> entityViewMemberIds) {
        // Returns null, not an empty map, when there is nothing to resolve.
        if (entityViewMemberIds == null || entityViewMemberIds.size() == 0)
            return null;

        Map<Long, Set<String>> returns = new HashMap<>(entityViewMemberIds.size());
        //查询分录视图成员在eb_viewmember中对应的视图id号-成员在把数据存在一个set中id号。
        SqlBuilder sqlFilters = new SqlBuilder();
        // The ordinary views are collected into one query over view members, which returns each
        // member's view id and number.
        sqlFilters.append(StringUtils.join("select fid,fnumber,fviewid,fdimensionid from t_eb_viewmember where fmodelid = ", modelId));
        int i = 0;
        boolean hasKuoHao = false;
        // The entity base view is resolved by its number so that it can be told apart from ordinary
        // views in the loop below.
        Long baseViewId = getOneBaseViewId(modelId, "E001");
        for (Map.Entry<Long, Set<Long>> entityStr : entityViewMemberIds.entrySet()) {
            Long viewId = entityStr.getKey();

            // View id 0 and the entity base view are not looked up in t_eb_viewmember. Their member
            // ids are mapped to numbers through the structure table instead. Ids of 0 are keyed
            // under 0, and the base view is keyed under its own id.
            if (viewId.compareTo(0L) != 0 && viewId.compareTo(baseViewId) != 0) {
                // The first ordinary view opens the bracket and later ones join with "or". With
                // views 5 and 6 the text is "and ( fviewid = 5 and fid in (...) or fviewid = 6 and
                // fid in (...) )". Because "and" binds tighter than "or", each view is paired only
                // with its own member ids.
                if (i == 0) {
                    hasKuoHao = true;
                    sqlFilters.append(StringUtils.join(" and ( fviewid = ", viewId));
                    sqlFilters.appendIn(" and fid ", entityStr.getValue().toArray());
                } else {
                    sqlFilters.append(StringUtils.join(" or fviewid = ", viewId));
                    sqlFilters.appendIn(" and fid ", entityStr.getValue().toArray());
                }
                i++;
            } else {
                // View 0 stays under key 0, and the base view is keyed by its own id, so callers
                // can tell the two apart.
                Long viewIdKey = 0L;
                if (viewId.compareTo(baseViewId) == 0) {
                    viewIdKey = baseViewId;
                }
                Set<String> memberIds = returns.computeIfAbsent(viewIdKey, k -> new HashSet(16));
                addBaseViewMemberNumbers("t_eb_structofent", modelId, entityStr.getValue(), memberIds);
            }
        }
        //当有一个不是基础视图中成员
        if (hasKuoHao) {
            // The bracket is closed and the query run only if one was opened; if every view was 0
            // or the base view, the numbers came only from t_eb_structofent.
            sqlFilters.append(" ) ");
            try (DataSet ds = DB.queryDataSet(DataModelICUtil.class.getName(), BgFormConstant.DBROUTE, sqlFilters)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // Numbers are grouped by the view id in the row, so each ordinary view's entry
                    // holds only its matching members.
                    Set<String> entitys = returns.computeIfAbsent(row.getLong("fviewid"), k -> new HashSet(16));
                    entitys.add(row.getString("fnumber"));
                }
            }
        }
        return returns;
    }

    /**
     * 描述: 通过Entity分录视图及成员，获取对应IC视图下的成员Id，结果写入outs
     * 返回： void
     */
    private void getICByEntitys(Long modelId, boolean queryDefaultIcMember, Map<Long, Set<Long>> entityViewMemberIds, Map<String, Set<Long>> outs) {
        // Does nothing on a null or empty map, so outs is left unchanged.
        if (entityViewMemberIds == null || entityViewMemberIds.size() == 0)
            return;

        Map<Long, Long> entityIcViewIdMap = getEntityICViewIdMap(modelId, entityViewMemberIds, outs);//分录视图id - 对应的IC视图id
        Map<Long, Set<String>> entityViewMemberNums = getMemberNumberByIds("Entity", modelId, entityViewMemberIds);
        // The same base-view id as the one used inside getMemberNumberByIds; its entry in
        // entityViewMemberNums is keyed by this id.
        Long entityBaseViewId = getOneBaseViewId(modelId, "E001");

        SqlBuilder sqlFilters = new SqlBuilder();
        sqlFilters.append(StringUtils.join("select fid,fnumber,fviewid,fdimensionid from t_eb_viewmember where fmodelid = ", modelId));
        int i = 0;
        boolean hasKuoHao = false;
        for (Map.Entry<Long, Set<String>> entrys : entityViewMemberNums.entrySet()) {
            //遍历分录视图成员编码
            Long entityViewId = entrys.getKey();
            if (entityViewId == null || entrys.getValue() == null)
                continue;

            //按需加入IC默认成员
            Set<String> entityMembers = new HashSet(16);
            // When the flag is set, the default IC member numbers from DataModelConfig.icDefaults
            // are searched for along with the entity member numbers of each view.
            if (queryDefaultIcMember) entityMembers.addAll(DataModelConfig.icDefaults);
            entityMembers.addAll(entrys.getValue());


            // For an ordinary entity view, the paired IC view is searched by member number. For
            // view 0 or the base view, the numbers are resolved in the IC structure table and the
            // ids are stored under "epm_icmembertree".
            if (entityViewId.compareTo(0L) != 0 && entityViewId.compareTo(entityBaseViewId) != 0) {
                //根据Entity获取对应的IC维度的id号
                Long icViewId = entityIcViewIdMap.get(entityViewId);
                // An entity view with no IC view of the prefixed number adds nothing to the query.
                if (icViewId == null)
                    continue;

                if (i == 0) {
                    hasKuoHao = true;
                    sqlFilters.append(StringUtils.join(" and ( fviewid = ", icViewId));
                    // Same bracketed "or" layout as in getMemberNumberByIds, but here each IC view
                    // is matched on member numbers, not ids.
                    sqlFilters.appendIn(" and fnumber ", entityMembers.toArray());
                } else {
                    sqlFilters.append(StringUtils.join(" or fviewid = ", icViewId));
                    sqlFilters.appendIn(" and fnumber ", entityMembers.toArray());
                }
                i++;
            } else {
                Set<Long> memberIds = outs.computeIfAbsent("epm_icmembertree", k -> new HashSet(16));
                addBaseViewMemberIds("t_eb_structoficentity", modelId, entityMembers, memberIds);
            }
        }

        //当有一个不是基础视图中成员
        if (hasKuoHao) {
            sqlFilters.append(" ) ");
            // The ids of IC view members are collected under "eb_viewmember".
            Set<Long> icViewMembers = outs.computeIfAbsent("eb_viewmember", k -> new HashSet(16));
            try (DataSet ds = DB.queryDataSet(DataModelICUtil.class.getName(), BgFormConstant.DBROUTE, sqlFilters)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    icViewMembers.add(row.getLong("fid"));
                }
            }

            // Runs only when an ordinary view was queried. It also adds both base views and their
            // members for the same numbers.
            addEntityAndIcBaseViewMembers(modelId, entityViewMemberNums, outs);
        }
    }

    /**
     * 描述：添加基础视图Entity和IC维度的基础默认视图
     * 参数： [modelId, entityViewMemberNums, outs] 返回：void
     */
    private void addEntityAndIcBaseViewMembers(Long modelId, Map<Long, Set<String>> entityViewMemberNums, Map<String, Set<Long>> outs) {
        if (entityViewMemberNums == null || entityViewMemberNums.size() == 0)
            return;
        Set<String> entityMembers = new HashSet(16);
        // Merges every view's member numbers into one set; the defaults are added in each pass,
        // but the set keeps each number once.
        for (Map.Entry<Long, Set<String>> entrys : entityViewMemberNums.entrySet()) {
            //加入IC默认成员
            entityMembers.addAll(DataModelConfig.icDefaults);
            entrys.getValue().forEach(e -> {
                entityMembers.add(e);
            });
        }
        if (entityMembers == null || entityMembers.size() == 0)
            return;
        //获取Entity和IC的基础默认视图idSet集合
        Set<Long> viewIds = outs.computeIfAbsent("eb_dimensionview", k -> new HashSet(16));
        // Both base view ids are added; if one is missing, getOneBaseViewId puts 0 into the set
        // instead.
        viewIds.add(getOneBaseViewId(modelId, "E001"));
        viewIds.add(getOneBaseViewId(modelId, "IC_E001"));

        //获取Entity和IC基础视图下对应编码的成员
        Set<Long> icMemberIds = outs.computeIfAbsent("epm_icmembertree", k -> new HashSet(16));
        // The same numbers are resolved in both structure tables, filling "epm_icmembertree" and
        // "epm_entitymembertree" separately.
        addBaseViewMemberIds("t_eb_structoficentity", modelId, entityMembers, icMemberIds);
        Set<Long> entityMemberIds = outs.computeIfAbsent("epm_entitymembertree", k -> new HashSet(16));
        addBaseViewMemberIds("t_eb_structofent", modelId, entityMembers, entityMemberIds);
    }

    /**
     * 描述: 通过Ic视图和对应成员，获取对应的Entity维度的成员
     * 参数： [modelId, ICs] 返回：java.util.Map<java.lang.Long,java.util.Set<java.lang.Long>>
     */
    public Map<Long, Set<Long>> getEntityByICs(Long modelId, Map<Long, Set<String>> ICs) {
        // Unlike getMemberNumberByIds, this returns an empty map rather than null for null or
        // empty input.
        Map<Long, Set<Long>> returns = new HashMap<>(16);
        if (ICs == null || ICs.size() == 0)
            return returns;

        Map<String, Long> icViewNumberIds = new HashMap<>(ICs.size());//去掉IC_前缀的视图编码 - IC视图id
        //查询分录IC维度视图和Entity数据集合中对应的
        SqlBuilder sqlFilters = new SqlBuilder();
        // Reads the given IC views plus the IC base view numbered IC_E001, so the base view's
        // entity counterpart is found as well.
        sqlFilters.append(StringUtils.join("select fid,fnumber,fdimensionid,fsource from t_eb_dimensionview where fmodelid = ", modelId));
        sqlFilters.appendIn(" and ( fid ", ICs.keySet().toArray());
        sqlFilters.append("         or fnumber = 'IC_E001' ");
        sqlFilters.append(" ) ");
        try (DataSet ds = DB.queryDataSet(DataModelICUtil.class.getName(), BgFormConstant.DBROUTE, sqlFilters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String icViewNumber = row.getString("fnumber");
                // Drops the first three characters, which are expected to be "IC_"; for example,
                // "IC_V1" becomes "V1" and is paired with the IC view's id.
                icViewNumber = icViewNumber.substring("IC_".length());//去除固定前缀IC_
                icViewNumberIds.put(icViewNumber, row.getLong("fid"));
            }
        }
        //查询公司分录维度ID。只查询entity对应的
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "in", icViewNumberIds.keySet());
        // Finds the entity views whose numbers equal the stripped IC numbers, for example "V1" and
        // "E001".
        DynamicObjectCollection querys = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension,source", qFilter.toArray());

        if (querys == null)
            return returns;

        Map<String, Long> entityViewNumberIds = new HashMap<>(16);//Entity视图编码 - Entity视图id
        for (DynamicObject query : querys) {
            entityViewNumberIds.put(query.getString("number"), query.getLong("id"));
        }

        Map<Long, Long> icEntityViewIdMap = new HashMap<>(icViewNumberIds.size());//IC视图id - 对应的Entity视图id
        for (Map.Entry<String, Long> entry : icViewNumberIds.entrySet()) {
            // An IC view with no entity view of the stripped number maps to null and is skipped in
            // the loop below.
            icEntityViewIdMap.put(entry.getValue(), entityViewNumberIds.get(entry.getKey()));
        }

        //查询分录视图成员在eb_viewmember中对应的视图id号-成员在把数据存在一个set中id号。
        sqlFilters = new SqlBuilder();
        sqlFilters.append(StringUtils.join("select fid,fnumber,fviewid,fdimensionid from t_eb_viewmember where fmodelid = ", modelId));
        int i = 0;
        boolean hasKuoHao = false;
        Long entityBaseViewId = getOneBaseViewId(modelId, "E001");
        Long icBaseViewId = getOneBaseViewId(modelId, "IC_E001");
        for (Map.Entry<Long, Set<String>> entrys : ICs.entrySet()) {
            //遍历IC视图成员编码
            Long icViewId = entrys.getKey();
            if (icViewId == null || entrys.getValue() == null)
                continue;

            //加入IC默认成员
            Set<String> entityMembers = new HashSet(16);
            // Here the default IC member numbers are always included, with no flag as in
            // getICByEntitys.
            entityMembers.addAll(DataModelConfig.icDefaults);

            entrys.getValue().forEach(e -> {
                entityMembers.add(e);
            });

            // Ordinary IC views are searched through their paired entity view by member number.
            // View 0 and the IC base view are resolved in the entity structure table instead.
            if (icViewId.compareTo(0L) != 0 && icViewId.compareTo(icBaseViewId) != 0) {
                //根据IC视图获取对应的Entity视图id号
                Long entityViewId = icEntityViewIdMap.get(icViewId);
                if (entityViewId == null)
                    continue;

                if (i == 0) {
                    hasKuoHao = true;
                    sqlFilters.append(StringUtils.join(" and ( fviewid = ", entityViewId));
                    sqlFilters.appendIn(" and fnumber ", entityMembers.toArray());
                } else {
                    sqlFilters.append(StringUtils.join(" or fviewid = ", entityViewId));
                    sqlFilters.appendIn(" and fnumber ", entityMembers.toArray());
                }
                i++;

            } else {

                // The IC base view's members are keyed under the entity base view id, and view 0
                // stays under 0, so the keys are entity view ids.
                Long viewIdKey = 0L;
                if (icViewId.compareTo(icBaseViewId) == 0) {
                    viewIdKey = entityBaseViewId;
                }
                Set<Long> memberIds = returns.computeIfAbsent(viewIdKey, k -> new HashSet(16));

                addBaseViewMemberIds("t_eb_structofent", modelId, entityMembers, memberIds);
            }
        }
        //当有一个不是基础视图中成员
        if (hasKuoHao) {
            // Closed and run only when at least one ordinary IC view had an entity counterpart.
            sqlFilters.append(" ) ");
            try (DataSet ds = DB.queryDataSet(DataModelICUtil.class.getName(), BgFormConstant.DBROUTE, sqlFilters)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // Entity member ids are grouped by the entity view id in each row.
                    Set<Long> entitys = returns.computeIfAbsent(row.getLong("fviewid"), k -> new HashSet(16));
                    entitys.add(row.getLong("fid"));
                }
            }
        }
        return returns;
    }


    /**
     * 描述: 把表中编码在memberNumers内的成员id号传入memberIds中
     * 参数： [tableName, modelId, memberNumers, memberIds]
     */
    private void addBaseViewMemberIds(String tableName, Long modelId, Set<String> memberNumers, Set<Long> memberIds) {
        // Adds nothing for a null or empty set, which also avoids building an empty "in" list.
        if (memberNumers == null || memberNumers.size() == 0)
            return;

        SqlBuilder sqlFilters = new SqlBuilder();
        // The table name is joined directly into the SQL text; callers pass only the two structure
        // table names.
        sqlFilters.append(StringUtils.join("select fid,fnumber from ", tableName, " where fmodelid = ", modelId));
        sqlFilters.append(" and ");
        sqlFilters.appendIn("fnumber", memberNumers.toArray());

        try (DataSet ds = DB.queryDataSet(DataModelICUtil.class.getName(), BgFormConstant.DBROUTE, sqlFilters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Adds ids to the caller's set, so repeated calls with the same set build it up,
                // with each id kept once.
                memberIds.add(row.getLong("fid"));
            }
        }
    }

    /**
     * 描述: 把表中id在memberNumers内的成员编码号传入memberIds中
     * 参数： [tableName, modelId, memberNumers, memberIds]
     */
    private void addBaseViewMemberNumbers(String tableName, Long modelId, Set<Long> memberNumers, Set<String> memberIds) {
        // Despite the parameter names, the input set holds member ids and the output set receives
        // member numbers.
        if (memberNumers == null || memberNumers.size() == 0)
            return;

        SqlBuilder sqlFilters = new SqlBuilder();
        sqlFilters.append(StringUtils.join("select fid,fnumber from ", tableName, " where fmodelid = ", modelId));
        sqlFilters.append(" and ");
        // Filters the structure table by id and adds each matching member's number to the caller's
        // set.
        sqlFilters.appendIn("fid", memberNumers.toArray());

        try (DataSet ds = DB.queryDataSet(DataModelICUtil.class.getName(), BgFormConstant.DBROUTE, sqlFilters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                memberIds.add(row.getString("fnumber"));
            }
        }
    }
}
