/*
 * Turns the rows of a scheme's dimension mapping entry into a list of plain objects, one per row
 * in the collection's order, copying each value by its property key. No row is filtered, merged or
 * checked, so duplicates and empty values pass through as they are.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A row of a scheme's dimension mapping (dimmapentity): the source field, the target dimension, a
 * fixed target member, and the member mapping to translate source values with.
 */
public class DataIntegrationDimMap {

    /**
     * 源字段
     */
    private String dimsource;

    /**
     * 目标维度
     */
    private String dimtarget;

    /**
     * 固定目标成员
     */
    private String dimmembnum;

    /**
     * 维度属性：编码、名称、ID
     */
    private String dimattr;

    /**
     * 成员映射方案
     */
    private Long dimmembmapid;

    public String getDimsource() {
        return dimsource;
    }

    public void setDimsource(String dimsource) {
        this.dimsource = dimsource;
    }

    public String getDimtarget() {
        return dimtarget;
    }

    public void setDimtarget(String dimtarget) {
        this.dimtarget = dimtarget;
    }

    public String getDimmembnum() {
        return dimmembnum;
    }

    public void setDimmembnum(String dimmembnum) {
        this.dimmembnum = dimmembnum;
    }

    public String getDimattr() {
        return dimattr;
    }

    public void setDimattr(String dimattr) {
        this.dimattr = dimattr;
    }

    public Long getDimmembmapid() {
        return dimmembmapid;
    }

    public void setDimmembmapid(Long dimmembmapid) {
        this.dimmembmapid = dimmembmapid;
    }

    /**
     * A null collection yields an empty list that can still be added to, so callers never get
     * null.
     */
    public static List<DataIntegrationDimMap> of(DynamicObjectCollection dimmapCol) {
        // Sized to the row count up front; the null test is repeated because size() cannot be
        // called on null.
        List<DataIntegrationDimMap> list = new ArrayList<>(dimmapCol == null ? 0 : dimmapCol.size());
        if (dimmapCol == null) {
            return list;
        }
        for (DynamicObject row : dimmapCol) {
            DataIntegrationDimMap dimMap = new DataIntegrationDimMap();
            dimMap.setDimsource(row.getString("dimsource"));
            dimMap.setDimtarget(row.getString("dimtarget"));
            dimMap.setDimmembnum(row.getString("dimmembnum"));
            dimMap.setDimattr(row.getString("dimattr"));
            // Only the id of the referenced member mapping is kept, read through the .id subpath
            // of dimmembmap.
            dimMap.setDimmembmapid(row.getLong("dimmembmap.id"));
            list.add(dimMap);
        }
        return list;
    }
}
