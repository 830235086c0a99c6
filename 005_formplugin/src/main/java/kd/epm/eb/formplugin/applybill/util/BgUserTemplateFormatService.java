package kd.epm.eb.formplugin.applybill.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The column formats (visible, frozen) the current user keeps for apply bill templates. They are
 * stored per model, template and user in eb_apusertemplateformat, the columns as a JSON list of
 * FormatColumn.
 */
public class BgUserTemplateFormatService {

    private static final BgUserTemplateFormatService INSTANCE = new BgUserTemplateFormatService();

    private BgUserTemplateFormatService() {
    }

    public static BgUserTemplateFormatService getInstance() {
        return INSTANCE;
    }

    /**
     * The formats of several templates, by template id and then column key. Templates without a
     * stored format are missing from the map.
     */
    public Map<Long, Map<String, FormatColumn>> getTemplateColumnsFormat(Collection<Long> templateIds, Long modelId) {
        Map<Long, Map<String, FormatColumn>> result = new HashMap<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("template", "in", templateIds);
        filter.and("user", "=", UserUtils.getUserId());
        DynamicObjectCollection rows = QueryServiceHelper.query(BgConstant.EB_APUSERTEMPLATEFORMAT, "template,columnformat", filter.toArray());
        for (DynamicObject row : rows) {
            result.put(row.getLong("template"), toColumnMap(row.getString("columnformat")));
        }
        return result;
    }

    /**
     * The format of one template by column key; empty when none is stored.
     */
    public Map<String, FormatColumn> getSingleTemplateColumnsFormat(Long templateId, Long modelId) {
        if (templateId == null) {
            return new HashMap<>(0);
        }
        List<Long> templateIds = new ArrayList<>(1);
        templateIds.add(templateId);
        Map<String, FormatColumn> format = getTemplateColumnsFormat(templateIds, modelId).get(templateId);
        return format == null ? new HashMap<>(0) : format;
    }

    private static Map<String, FormatColumn> toColumnMap(String json) {
        Map<String, FormatColumn> columns = new HashMap<>(16);
        if (StringUtils.isEmpty(json)) {
            return columns;
        }
        List<FormatColumn> list = SerializationUtils.fromJsonStringToList(json, FormatColumn.class);
        if (list != null) {
            for (FormatColumn column : list) {
                if (column != null && column.getKey() != null) {
                    columns.put(column.getKey(), column);
                }
            }
        }
        return columns;
    }
}
