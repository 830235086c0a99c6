package kd.epm.eb.service.openapi;

import java.util.List;
import java.util.Map;
import java.util.Stack;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.epm.eb.common.cache.impl.Dimension;

public class ApiObject {
    public DynamicObject model;
    public String[] dimensions;
    public List<Object[]> saveData;
    public Object datasetMap;
    public Object datasetNumber;
    public Object modelNumber;
    public Object busModelNumber;
    public Object busModel;
    public Long busModelId;
    public Object datasetIdMap;
    public String dimNumber;
    public Object view;
    public Object dimension;
    public Object viewNumber;
    public List<Map<String, Object>> members;
    public Object filters;
    public Object currencyNumber;
    public DynamicObject currency;
    public Stack userNumber;
    public Dimension cacheDim;

    public boolean hasEbModel() {
        // GAP: body to write
        return false;
    }

    public String getMemberModel() {
        // GAP: body to write
        return null;
    }

    public DynamicObjectType getDt() {
        // GAP: body to write
        return null;
    }

    public boolean hasAccount() {
        // GAP: body to write
        return false;
    }

    public Object getTime() {
        // GAP: body to write
        return null;
    }
}
