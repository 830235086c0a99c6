/*
 * Loads the dimensions of one model once per thread and answers lookups by dimension number or id.
 * The constructor fills dims through cacheDim, which reuses a map stored in ThreadCache under
 * "dim" plus the model id, so every instance built for the same model on the same thread shares
 * one map. Lookups by number scan the map comparing keys without regard to case, and misses return
 * defaults instead of throwing.
 */
package kd.epm.eb.ebBusiness.dimension.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DimensionMsgCache {

    private Map<String,Dimension>dims;

    private long modelId;

    public DimensionMsgCache(long modelId){
        this.modelId = modelId;
        cacheDim();
    }



    /**
     * Gives 0 for an unknown number; likewise getName gives an empty string and getSeq gives -1.
     */
    public long getDimId(String number){
        Dimension d = getDimension(number);
        if(d!=null){
            return d.getId();
        }
        return 0L;
    }
    public String getName(String number){
        Dimension d = getDimension(number);
        if(d!=null){
            return  d.getName();
        }
        return "";
    }

    public int getSeq(String number){
        Dimension d = getDimension(number);
        if(d!=null){
            return d.getSeq();
        }
        return -1;
    }

    /**
     * Linear scan over all dimensions; returns null when no dimension has the id.
     */
    public String getNUmberById(long id){
        for(Dimension v : dims.values()){
            if(v.id==id){
                return v.number;
            }
        }
        return null;
    }
    public List<String> getAllDimension(){
        List<String> dimNUmber = new ArrayList<>();
        dims.values().forEach(d->{dimNUmber.add(d.number);});
        return dimNUmber;
    }
    /**
     * Scans every entry instead of calling get so that a lookup of "entity" still matches a key
     * stored as "Entity".
     */
    private Dimension getDimension(String number){
        for(Map.Entry<String,Dimension> entry :dims.entrySet()){
            if(entry.getKey().equalsIgnoreCase(number)){
                return entry.getValue();
            }
        }
        return null;
    }

    public List<Dimension> getAllDimensionMsg(){
        return new ArrayList<>(dims.values());
    }


    /**
     * The map is put into ThreadCache even when the query finds no dimensions, so an empty model
     * is not queried again on that thread.
     */
    private void cacheDim(){
        if(dims==null){
            Object object = ThreadCache.get("dim" + modelId);
            if(object==null){
                dims = new HashMap<>();
                QFilter qf = QFilter.of("model =?",modelId);
                Map<Object,DynamicObject>  colls = BusinessDataServiceHelper.loadFromCache("epm_dimension","id,number,name,dseq",new QFilter[]{qf});
                if(colls.size()>0){
                    colls.values().forEach(dim->{
                        Dimension dimension =new Dimension();
                        dimension.id = dim.getLong("id");
                        dimension.number = dim.getString("number");
                        dimension.name = dim.getString("name");
                        dimension.seq = dim.getInt("dseq");
                        dims.put(dimension.number,dimension);
                    });
                }
                ThreadCache.put("dim"+modelId,dims);
            }else{
                dims = (Map<String, Dimension>) object;
            }
        }
    }



            /**
             * Plain holder filled by cacheDim's direct field writes; it has no setters.
             */
            public static class Dimension{
            private long id;
            private String number;
            private String name;
            private int seq;

                public String getName() {
                    return name;
                }

                public String getNumber() {
                    return number;
                }

                public long getId() {
                    return id;
                }

                public int getSeq() {
                    return seq;
                }
            }
}
