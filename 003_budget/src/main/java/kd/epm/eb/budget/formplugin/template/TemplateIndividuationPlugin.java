/*
 * Narrows the template picker to one template per group. Among templates with status 1, it keeps
 * the first id of each group and limits the selection to those ids.
 */
package kd.epm.eb.budget.formplugin.template;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBCMIndividuationPlugin;

public class TemplateIndividuationPlugin extends AbstractBCMIndividuationPlugin {
    private static final long serialVersionUID = 1L;
    @Override
    protected void addCustomF7Filter(BaseDataCustomControllerEvent event) {
        // 只取状态为1的模板
        List<QFilter> qFilters = event.getListShowParameter().getListFilterParameter().getQFilters();
        qFilters.add(QFilter.of("status = ?", "1"));
        // Sorting by number ascending and version number descending makes the first row of a group
        // its lowest number at its highest version.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("BeforeF7SelectPluginTest.setFilter(SetFilterEvent)",
                "eb_templateentity_bg", "id, group", qFilters.toArray(new QFilter[0]), "number asc, versionnumber desc");) {
            Set<Long> groupExist = Sets.newHashSet();
            Set<Long> templateIds = Sets.newHashSet();
            // 每个分组只保留排序后的第一条
            queryDataSet.forEach(q -> {
                Long groupId = q.getLong("group");
                // Set.add returns false for a group already seen. For example, group 3 holding
                // versions 2 and 1 of one number keeps the id of version 2.
                if (groupExist.add(groupId)) {
                    templateIds.add(q.getLong("id"));
                }
            });
            List<QFilter> qfilters = event.getQfilters();
            qfilters.add(new QFilter("id", "in", templateIds));
        }
    }
}
