/*
 * Reads the dimension mapping rows of one model as a map from the mapped dimension's number to the
 * source dimension's number, and reports the intercompany dimension number taken from
 * DimTypesEnum.
 */
package kd.epm.eb.ebBusiness.datacollet;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;

public class DimensionMapModel {

    private String modelId;
    private String icNumber ;

    public DimensionMapModel(String modid){
        this.modelId = modid;
        this.icNumber = DimTypesEnum.INTERCOMPANY.getNumber();
    }

    /**
     * Returns the intercompany dimension number, not a database id.
     */
    public String getIcId(){
        return icNumber;
    }

    /**
     * Queries on every call with no caching; rows with an empty mapped number are skipped, and a
     * repeated mapped number keeps the last row read.
     */
    public Map<String,String> getDimMapKeyAsOther(){
        Map<String,String> map = new HashMap<>();
        QFilter modQ = new QFilter("model","=",modelId);
        QFilter qs[] = {modQ};
        DynamicObjectCollection c1 = QueryServiceHelper.query("eb_dimensionmapnew","dimension.number,dimensionmap.number" , qs);
        for(DynamicObject c :c1){
            String key = c.getString("dimensionmap.number");
            String value = c.getString("dimension.number");
            if(StringUtils.isNotEmpty(key)){
                map.put(key,value);
            }
        }
        return map;
    }

}
