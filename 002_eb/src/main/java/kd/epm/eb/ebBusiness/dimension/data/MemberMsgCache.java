/*
 * Lazily loads the members of a model's dimensions, or of another entity filtered by ssid, and
 * serves field lookups from in-memory maps. Each dimension is queried once, on its first load;
 * filters, select fields, the key field and the longnumber flag are read at that moment, so they
 * must be set beforehand. In key mode rows go into the shared result list and indexMap maps each
 * key to a list position; in id mode rows go into idresult and indexMap only gets an empty map
 * marking the dimension as loaded.
 */
package kd.epm.eb.ebBusiness.dimension.data;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;

public class MemberMsgCache {


    /**
     * Dimension or entity number to member key to position in result; any entry, even an empty
     * one, means that dimension is already loaded.
     */
    private Map<String,Map<String,Integer>> indexMap;

    /**
     * One flat list shared by all dimensions; positions keep growing across loads, so stored
     * indexes stay valid.
     */
    private List<Map<String,Object>>result;

    private long modelId;
    //按维度的字段过滤条件
    private Map<String,Multimap<String,Object>> filter;
    //id作为key的结果集缓存
    private Map<Long,Map<String,Object>> idresult;

    //id作为key
    private boolean isIdAsKey;

    //长编码
    private boolean needLongNumber;
    //自定义key
    private String customKey;

    private Map<String,String> selectfiled;

    private Map<String , QFilter> customFilters;

    public MemberMsgCache(long modelId){
        this.modelId = modelId;
        this.indexMap = new HashMap<>();
        this.filter = new HashMap<>();
        this.idresult = new HashMap<>();
        selectfiled = new HashMap<>();
        customFilters = new HashMap<>();
    }

    public void setNeedLongNumber(boolean needLongNumber) {
        this.needLongNumber = needLongNumber;
    }

    public void setIdAsKey(boolean idAsKey) {
        this.isIdAsKey = idAsKey;
    }

    public void setCustomKey(String customKey) {
        this.customKey = customKey;
    }

    /**
     * Returns "" for an unknown key and null for a field the row lacks; a dimension loaded in id
     * mode has an empty index, so every key gives "".
     */
    public Object getMsg(String dimNum,String key,String filed){
        cacheDimMem(dimNum);
        Map<String,Integer> map = getMap(dimNum);
        Object o = map.get(key);
        if(o!=null){
            Map<String,Object> msg =  result.get((Integer) o);
            return msg.get(filed);
        }
        return "";
    }


    /**
     * Switches the whole instance to id mode, which stays on for later loads of other dimensions;
     * a dimension already loaded in key mode is not reloaded, so its ids are absent and the call
     * gives "".
     */
    public Object getMsg(String dimNum,long id,String filed){
        isIdAsKey = true;
        cacheDimMem(dimNum);
        Map<String,Object> map = idresult.get(id);
        if(map!=null){
            return  map.get(filed);
        }
        return "";
    }

    /**
     * Loads members of the given entity with the given ssid and stores only name and number, so
     * longnumber may be queried but is not kept.
     */
    public void cacheOthersDimMem(String entity ,Object ssid){
        Object mapObj = getMap(entity);
        if(result==null)result = new ArrayList<>();
        int index = result.size();
        if (mapObj == null) {
            Map<String, Integer> map =new HashMap<>();
            QFilter qf = QFilter.of("ssid = ?", ssid);
            QFilter customFilter = getFilter(entity);
            if(customFilter!=null){
                qf.and(customFilter);
            }
            String select = isIdAsKey?"id,number,name":"number,name";
            if(needLongNumber)select+=",longnumber";
            Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache(entity, select, new QFilter[]{qf});
            if(isIdAsKey){
                if(doc!=null){
                    for(DynamicObject obj : doc.values()){
                        Map<String, Object> msg = new HashMap<>();
                        msg.put("name", obj.getString("name"));
                        msg.put("number", obj.getString("number"));
                        idresult.put(obj.getLong("id"),msg);
                    }
                    indexMap.put(entity, new HashMap<>());
                }

            }else{
                if(doc!=null) {
                    for (DynamicObject obj : doc.values()) {
                        Map<String, Object> msg = new HashMap<>();
                        map.put(obj.getString("number"), index);
                        msg.put("name", obj.getString("name"));
                        msg.put("number", obj.getString("number"));
                        result.add(msg);
                        index++;
                    }
                }
                indexMap.put(entity, map);
            }

        }
    }


    private void cacheDimMem(String dimNum) {
        Object mapObj = getMap(dimNum);
        if(result==null)result = new ArrayList<>();
        // Indexes continue from the current list size: with 5 rows already cached for other
        // dimensions, this dimension's first row gets index 5.
        int index = result.size();
        if (mapObj == null) {
            Map<String, Integer> map =new HashMap<>();
            // Restricts to the model and the dimension's number, then ANDs in the field filters
            // from setFilter and any QFilter from addCustomFilter.
            QFilter qf = QFilter.of("model = ? and dimension.number = ?", modelId,dimNum);
            QFilter customFilter = getFilter(dimNum);
            if(customFilter!=null){
                qf.and(customFilter);
            }
            QFilter qFilter = customFilters.get(dimNum);
            if(null != qFilter)qf.and(qFilter);
            String select = isIdAsKey?"id,number,name":"number,name";
            // A custom select list replaces the default entirely; the id read in id mode and the
            // customKey read in key mode take their values from this query.
            if(selectfiled.get(dimNum)!=null){
                select = selectfiled.get(dimNum);
            }
            if(needLongNumber)select+=",longnumber";
            // The entity to query is derived from the dimension number by DimEntityNumEnum.
            Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNum), select, new QFilter[]{qf});
            if(isIdAsKey){
                if(doc!=null){
                    for(DynamicObject obj : doc.values()){
                        Map<String, Object> msg = new HashMap<>();
                        for(String filed:select.split(",")){
                            if("id".equals(filed)){
                                msg.put(filed,obj.getLong(filed));
                            }else{
                                msg.put(filed,obj.getString(filed));
                            }
                        }
                        if(needLongNumber){
                            msg.put("longnumber", obj.getString("longnumber"));
                        }
                        idresult.put(obj.getLong("id"),msg);
                    }
                    // The empty map only marks the dimension as loaded; its rows are reached
                    // through idresult.
                    this.indexMap.put(dimNum, new HashMap<>());
                }

            }else{
                if(doc!=null) {
                    for (DynamicObject obj : doc.values()) {
                        Map<String, Object> msg = new HashMap<>();
                        // A duplicate key keeps the last row's index, while every row is still
                        // appended to result.
                        if(customKey!=null) {
                            map.put(obj.getString(customKey), index);
                        }else{
                            map.put(obj.getString("number"), index);
                        }

                        for(String filed:select.split(",")){
                            if("id".equals(filed)){
                                msg.put(filed,obj.getLong(filed));
                            }else{
                                msg.put(filed,obj.getString(filed));
                            }
                        }
                        if(needLongNumber){
                            msg.put("longnumber", obj.getString("longnumber"));
                        }
                        result.add(msg);

                        index++;
                    }
                }
                this.indexMap.put(dimNum, map);
            }

        }
    }

    private Map<String, Integer> getMap(String dimNum) {
        return indexMap.get(dimNum);
    }

    /**
     * Starts from the always-true condition 1 = 1 and ANDs one IN clause per field; values A and B
     * set for number give 1 = 1 and number in (A, B).
     */
    private QFilter getFilter(String dimNumn) {
        Multimap<String, Object> fils = this.filter.get(dimNumn);
        if(null != fils){
            QFilter qf = new QFilter("1", "=",1);
            for(String filed:fils.keySet()){
                qf.and(filed,"in",fils.get(filed));
            }
            return qf;
        }
        return null;
    }

    /**
     * Values collect per dimension and field, and the HashMultimap drops repeated identical
     * values.
     */
    public void setFilter(String dimNum,String filed,Object value){
        if(!filter.containsKey(dimNum)){
            Multimap<String,Object> multimap = HashMultimap.create();
            filter.put(dimNum,multimap);
        }
        Multimap<String, Object> mulMap = filter.get(dimNum);
        mulMap.put(filed,value);
    }

    /**
     * The first filter for a dimension is stored as is; later ones are ANDed onto that stored
     * object.
     */
    public void addCustomFilter(String dimNum,QFilter filter){
        if(!customFilters.containsKey(dimNum)){
            customFilters.put(dimNum,filter);
        }else {
            customFilters.get(dimNum).and(filter);
        }
    }


    public void setSelectfiled(String dimNum,String selects){
        selectfiled.put(dimNum,selects);
    }

    public long getModelId() {
        return modelId;
    }
}
