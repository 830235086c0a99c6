/*
 * Maps the simple names of BOS field classes to their full class names once, in a lazily created
 * singleton, and hands out a new field instance by name.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class BosFieldLoader {
    
    private Map<String, String> namesmap;
    
    /**
     * The holder builds INSTANCE, and so runs the class scan, on the first getInstance call; class
     * initialization makes this happen only once.
     */
    private static class BosFieldLoaderHolder {

        private static final BosFieldLoader INSTANCE = new BosFieldLoader();
    }

    public static BosFieldLoader getInstance() {
        return BosFieldLoaderHolder.INSTANCE;
    }
    
    private BosFieldLoader(){
        loadField();
    }
    
    private void loadField(){
        String bos_CommonField_Class_Path = "kd.bos.metadata.entity.commonfield";
        String bos_BusinessField_Class_Path = "kd.bos.metadata.entity.businessfield";
        List<String> classnames = ClassUtil.getClazzName(bos_CommonField_Class_Path, true);
        // Both packages share one map keyed by the lowercase simple name, so if a name occurs in
        // both, the business field class that is put later wins.
        classnames.addAll(ClassUtil.getClazzName(bos_BusinessField_Class_Path, true));
        namesmap = new HashMap<>(classnames.size());
        for(String name : classnames){
            String[] ss = name.split("\\.");
            String key = ss[ss.length - 1];
            namesmap.put(key.toLowerCase(), name);
        }
    }
    
    /**
     * Lookup ignores case: for a class a.b.DateField the key is datefield. Each call creates a new
     * instance by reflection. An unknown name or a failed instantiation raises a RuntimeException.
     */
    public Field<?> getField(String fieldName){
        String searchname = fieldName.toLowerCase();
        String className =  namesmap.get(searchname);
        if(className != null){
            try {
                Field<?> field = (Field<?>) Class.forName(className).newInstance();
                return field;
            } catch (Exception e) {
                throw new RuntimeException(String.format("not support bos field type %s.", fieldName), e);
            }
        }else{
            throw new RuntimeException(String.format("not support bos field type %s.", fieldName));
        }
    }
    
}
