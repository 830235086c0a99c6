/*
 * Reads the template-to-organization rows of a report scheme from t_eb_templateorg and turns them
 * into permission sets. Each row pairs a template id, an organization id and a range index. Some
 * methods return raw template or org data; getEntityPermInScheme passes each distinct org and
 * range pair to parseEntityRange. parseEntityRange expands a range into Entity dimension member
 * ids through the model cache and the given view.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.utils.IDUtils;

/**
 * description: 填报方案下模板权限实体相关内容解析
 *
 */
public class TemplateEntityPermHelper {

    // 通过填报方案id过滤
    private SqlBuilder getFilterSchemeIdSql(Long schemeId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The scheme id is bound as a parameter, and the three selected columns are the ones
        // getTemplateEntityList reads.
        sqlBuilder.append("select ftemplateid,forgid,forgrange from t_eb_templateorg where fschemeid = ? ", schemeId);
        return sqlBuilder;
    }

    /**
     * description: 获取填报方案编制表具的组织信息列表
     */
    private List<TemplateEntityDto> getTemplateEntityList(SqlBuilder sqlBuilder) {
        List<TemplateEntityDto> result = new ArrayList<>(16);

        DataSet dataSet = DB.queryDataSet("queryTemplateOrgList", DBRoute.of("epm"), sqlBuilder);

        // try-with-resources closes the data set even if reading a row throws.
        try (dataSet) {
            while (null != dataSet && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateId = next.getLong("ftemplateid");
                Long orgId = next.getLong("forgid");
                // 组织范围
                Integer orgrange = next.getInteger("forgrange");
                // Rows lacking a template or org id are dropped, so the list holds only complete
                // pairs; a missing range is still kept.
                if (IDUtils.isEmptyLong(templateId) || IDUtils.isEmptyLong(orgId)) {
                    continue;
                }
                TemplateEntityDto reportPreparationTemplateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
                result.add(reportPreparationTemplateEntityDto);
            }
        }
        return result;
    }


    public Map<Long, Set<Object>> getTemplateEntityRangeMap(Long schemeId) {

        Map<Long, Set<Object>> result = new HashMap<>(16);

        QFilter qFilter = new QFilter("scheme", "=", schemeId);

        // Reads through the ORM entity rather than raw SQL, so fields are addressed by property
        // name instead of column name.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateorg", "org, orgrange, template", qFilter.toArray());

        for (DynamicObject object : query) {
            Long template = object.getLong("template");
            Long org = object.getLong("org");
            String orgrange = object.getString("orgrange");

            int index = RangeEnum.ONLY.getIndex();
            // One set per template, created on its first row, so a template linked to several orgs
            // collects them all.
            Set<Object> values = result.computeIfAbsent(template, t -> new HashSet<>(16));
            // 本级
            if (index == Integer.parseInt(orgrange.trim())) {
                // 只有本级时，不需要拼接组织范围
                values.add(org);
            } else {
                // Other ranges keep the index after a '#'. For example, org 100 with range 2 (if 2
                // is not ONLY's index) becomes "100#2". The set therefore mixes Long ids and
                // strings.
                values.add(org + "#" + orgrange);
            }
        }
        return result;
    }

    /**
     * 获取填报方案下所有组织权限(解析过的)
     */
    public Set<Long> getEntityPermInScheme(Long schemeId, IModelCacheHelper modelCacheHelper, Long entityViewId) {
        Set<Long> result = new HashSet<>(16);

        // Returns an empty set without querying when the scheme id is empty or no cache helper is
        // given.
        if (IDUtils.isEmptyLong(schemeId) || (modelCacheHelper == null)) {
            return result;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select forgid, forgrange from t_eb_templateorg where fschemeid = ? ", schemeId);
        // Grouping yields each org and range pair once, so each is expanded once; overlaps between
        // ranges merge in the result set.
        sqlBuilder.append(" group by forgid, forgrange");

        DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder);
        try (dataSet) {
            while (null != dataSet && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long forgid = next.getLong("forgid");
                Integer forgrange = next.getInteger("forgrange");
                result.addAll(this.parseEntityRange(modelCacheHelper, entityViewId, forgid, forgrange));
            }
        }
        return result;
    }

    public Set<Long> getTemplatePermInScheme(Long schemeId) {
        Set<Long> result = new HashSet<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftemplateid from t_eb_templateorg where fschemeid = ? ", schemeId);
        // Grouping gives distinct template ids; the set would dedupe them anyway.
        sqlBuilder.append(" group by ftemplateid");

        DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder);
        try (dataSet) {
            while (null != dataSet && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long ftemplateid = next.getLong("ftemplateid");
                result.add(ftemplateid);
            }
        }
        return result;
    }

    public Set<Long> parseEntityRange(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId, Integer range) {
        Set<Long> result = new HashSet<>(16);
        // For ONLY, the given id is returned without checking the cache, even if the view lacks
        // that member.
        if (RangeEnum.ONLY.getIndex() == range) {
            result.add(entityId);
            return result;
        }

        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        // An org not found in the given view yields an empty set.
        if (member == null) {
            return result;
        }

        // Looks up members by the found member's number, with the range index passed through to
        // the cache.
        List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), range);
        for (Member mem : memberList) {
            // Members whose number ends in "offsetentry" are excluded from the permission set.
            if (mem.getNumber().endsWith("offsetentry")) {
                continue;
            }
            result.add(mem.getId());
        }
        return result;
    }
}
