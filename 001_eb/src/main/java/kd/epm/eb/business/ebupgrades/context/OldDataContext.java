/*
 * Describes one old-data query and keeps its result: entity name, optional physical table, fields
 * to select, field-to-expression overrides and the loaded rows. ModelContext sets the entity and
 * fields, a query helper reads them, and the rows come back through setOldData.
 */
package kd.epm.eb.business.ebupgrades.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 升级前的旧数据：实体、查询字段及查到的数据
 */
public class OldDataContext {

    /**
     * 实体标识
     */
    private String table;

    /**
     * 物理表；未设置时取实体的表
     */
    private String realTable;

    /**
     * Starts empty and can be edited through the getter or replaced.
     */
    private List<String> selectFields = new ArrayList<>(8);

    /**
     * 字段 -> 查询表达式（sql查询时不按 f+字段 取列的字段）
     */
    private Map<String, String> specialFieldMap = new HashMap<>(4);

    /**
     * Starts as an empty list, so callers can iterate before any load.
     */
    private List<DynamicObject> oldData = new ArrayList<>(16);

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getRealTable() {
        // When no physical table is set but an entity is, the entity metadata's alias is returned
        // without being stored. Otherwise realTable is returned, which may be null.
        if (StringUtils.isEmpty(realTable) && StringUtils.isNotEmpty(table)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(table);
            if (entityType != null && entityType.getAlias() != null) {
                return String.valueOf(entityType.getAlias());
            }
        }
        return realTable;
    }

    public void setRealTable(String realTable) {
        this.realTable = realTable;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public Map<String, String> getSpecialFieldMap() {
        return specialFieldMap;
    }

    public List<DynamicObject> getOldData() {
        return oldData;
    }

    public void setOldData(List<DynamicObject> oldData) {
        this.oldData = oldData;
    }
}
