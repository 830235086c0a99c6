/*
 * Holds the parameters and resolved records of one open-API call. It pairs the request numbers
 * with the matching loaded objects and keeps the parsed members, dimensions, save rows and
 * filters, plus two lazily filled values. getDt resolves the member entity type from the
 * dimension's membermodel field once and reuses it. getTime fixes one timestamp on first use. The
 * fields are public and mutable, so code sharing one instance sees each other's changes.
 */
package kd.epm.eb.service.openapi;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ApplicationUtils;

/**
 * 接口参数校验后的缓存对象：体系、业务模型、数据集、维度、视图、成员等
 */
public class ApiObject {
    public String modelNumber;
    public DynamicObject model;

    public String busModelNumber;
    public DynamicObject busModel;
    public Long busModelId;

    public String datasetNumber;
    /**
     * Both dataset maps are LinkedHashMaps, so iteration follows insertion order. One map is keyed
     * by number and the other by id.
     */
    public Map<String, DynamicObject> datasetMap = new LinkedHashMap<>(16);
    public Map<Long, DynamicObject> datasetIdMap = new LinkedHashMap<>(16);

    public String dimNumber;
    public DynamicObject dimension;
    public Dimension cacheDim;

    public String viewNumber;
    public DynamicObject view;

    public List<Map<String, Object>> members;
    public String[] dimensions;
    public List<Object[]> saveData;
    public Map<String, Set<String>> filters;

    public String currencyNumber;
    public DynamicObject currency;

    public String userNumber;

    private Date time;
    private DynamicObjectType dt;

    /**
     * 是否费用预算体系（无业务模型、数据集）
     */
    public boolean hasEbModel() {
        return ApplicationUtils.isEB(model);
    }

    /**
     * 维度成员实体
     */
    public String getMemberModel() {
        // Null until dimension is set. Otherwise it is the entity name of the dimension's members,
        // which the member move and rename code uses to load and check members.
        return dimension == null ? null : dimension.getString("membermodel");
    }

    /**
     * The type is cached after the first lookup, so a later change to dimension does not change
     * the returned type.
     */
    public DynamicObjectType getDt() {
        if (dt == null) {
            dt = EntityMetadataCache.getDataEntityType(getMemberModel());
        }
        return dt;
    }

    /**
     * 是否科目维度（科目成员按数据集区分）
     */
    public boolean hasAccount() {
        // Exact, case-sensitive comparison with the system Account number; a null dimNumber gives
        // false.
        return SysDimensionEnum.Account.getNumber().equals(dimNumber);
    }

    /**
     * 本次调用的操作时间，同一次调用的成员使用同一时间
     */
    public Date getTime() {
        if (time == null) {
            time = new Date();
        }
        return time;
    }
}
