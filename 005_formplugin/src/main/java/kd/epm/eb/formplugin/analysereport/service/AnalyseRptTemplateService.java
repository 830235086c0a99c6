/*
 * Reads analysis report templates from eb_analysereporttemplate by id. getTempData maps one row
 * into an AnalyseReportTemplate, and queryShareUserIdsFromTemp collects the ids of the users the
 * template is shared with. A null or 0 id returns without querying: getTempData returns null and
 * queryShareUserIdsFromTemp returns an empty set.
 */
package kd.epm.eb.formplugin.analysereport.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;

/**
 * Reads of the analysis report templates (eb_analysereporttemplate).
 */
public class AnalyseRptTemplateService {

    private static final String ENTITY_TEMPLATE = "eb_analysereporttemplate";

    /**
     * The template with the given id, or null when it does not exist.
     */
    public static AnalyseReportTemplate getTempData(Long value) {
        if (value == null || value == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_TEMPLATE, "id,number,name,description,model,bizmodel,status",
                new QFilter[]{new QFilter("id", "=", value)});
        if (row == null) {
            return null;
        }
        AnalyseReportTemplate template = new AnalyseReportTemplate();
        template.setId(row.getLong("id"));
        template.setNumber(row.getString("number"));
        template.setName(row.getString("name"));
        template.setDescription(row.getString("description"));
        template.setModelid(row.getLong("model"));
        template.setBizModelid(row.getLong("bizmodel"));
        // status 1 is the enabled state given to new templates
        String status = row.getString("status");
        // The template counts as enabled when status is null, empty, "1", or "true" in any letter
        // case. Any other value, such as "0" or "false", gives disabled.
        template.setEnable(status == null || status.isEmpty() || "1".equals(status) || "true".equalsIgnoreCase(status));
        return template;
    }

    /**
     * Ids of the users the template is shared with.
     */
    public static Set<Long> queryShareUserIdsFromTemp(Long value) {
        Set<Long> userIds = new HashSet<>(16);
        if (value == null || value == 0L) {
            return userIds;
        }
        // The multi-valued field is flattened into one result row per share user, aliased as
        // userid.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_TEMPLATE, "shareusers.fbasedataid.id userid",
                new QFilter[]{new QFilter("id", "=", value)});
        if (rows != null) {
            for (DynamicObject row : rows) {
                long userId = row.getLong("userid");
                // Zero ids are skipped, and the set drops duplicate users.
                if (userId != 0L) {
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }
}
