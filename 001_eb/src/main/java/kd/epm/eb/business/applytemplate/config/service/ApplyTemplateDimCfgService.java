/*
 * Reads the dimension configuration rows of apply templates from eb_applytemplate_dimcfg through
 * one shared, stateless instance. The full-list method loads every row of one template and
 * converts each to an entity. The batch statistics method keeps only rows whose use type is the
 * statistics value and groups their dimension numbers by template id. The single-template variant
 * wraps that batch call in a one-element list and returns the numbers as an ordered set.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ApplyTemplateCfgConstants;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;

/**
 * 申报模板维度配置（eb_applytemplate_dimcfg）查询服务
 */
public class ApplyTemplateDimCfgService {

    /**
     * The only instance; the private constructor below keeps any other from being made.
     */
    private static final ApplyTemplateDimCfgService INSTANCE = new ApplyTemplateDimCfgService();

    private ApplyTemplateDimCfgService() {
    }

    public static ApplyTemplateDimCfgService getInstance() {
        return INSTANCE;
    }

    /**
     * 获取模板的全部维度配置
     */
    public List<ApplyTemplateDimCfgEntity> getDimCfgListByTemplateId(Long templateId) {
        List<ApplyTemplateDimCfgEntity> result = new ArrayList<>(16);
        // A null or zero id returns an empty mutable list without querying.
        if (templateId == null || templateId == 0L) {
            return result;
        }
        // Rows are filtered by template id alone, so every use type is included, in the order the
        // load returns them.
        DynamicObject[] dimCfgs = BusinessDataServiceHelper.load(ApplyTemplateCfgConstants.EB_APPLYTEMPLATE_DIMCFG,
                "tablecfgid,applytemplateid,applytemplatenumber,usetype,dimnum,dimid",
                new QFilter[]{new QFilter("applytemplateid", QCP.equals, templateId)});
        for (DynamicObject dimCfg : dimCfgs) {
            result.add(ApplyTemplateDimCfgEntity.convertToEntity(dimCfg));
        }
        return result;
    }

    /**
     * 获取模板的分项统计维度编码
     */
    public Set<String> getStatisticsDimCfg(Long templateId) {
        List<Long> templateIds = new ArrayList<>(1);
        templateIds.add(templateId);
        // Reuses the batch query; a template with no statistics rows has no key in the map, so an
        // empty set is returned rather than null.
        List<String> dimNums = getStatisticsDimCfg(templateIds).get(templateId);
        // LinkedHashSet keeps the first-seen order of the numbers from the query.
        return dimNums == null ? new LinkedHashSet<>(16) : new LinkedHashSet<>(dimNums);
    }

    /**
     * 批量获取模板的分项统计维度编码：模板id -> 维度编码
     */
    public Map<Long, List<String>> getStatisticsDimCfg(Collection<Long> templateIds) {
        Map<Long, List<String>> result = new HashMap<>(16);
        // An empty or null id collection returns an empty map without querying.
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("applytemplateid", QCP.in, templateIds);
        filter.and(new QFilter("usetype", QCP.equals, DimUseTypeEnum.STATISTICS.getValue()));
        DynamicObjectCollection rows = QueryServiceHelper.query(ApplyTemplateCfgConstants.EB_APPLYTEMPLATE_DIMCFG,
                "applytemplateid.id as templateid,dimnum", filter.toArray());
        for (DynamicObject row : rows) {
            // Numbers are grouped by template id, and a number already in that template's list is
            // skipped, so rows A, B, A for template 7 give 7 -> [A, B].
            List<String> dimNums = result.computeIfAbsent(row.getLong("templateid"), k -> new ArrayList<>(16));
            String dimNum = row.getString("dimnum");
            if (!dimNums.contains(dimNum)) {
                dimNums.add(dimNum);
            }
        }
        return result;
    }
}
