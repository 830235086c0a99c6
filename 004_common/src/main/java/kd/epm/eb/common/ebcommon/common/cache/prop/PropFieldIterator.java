/*
 * Supplies the names of the ten dynamic property fields, dpropertyid1 through dpropertyid10, built
 * once in that order by the static block.
 */
package kd.epm.eb.common.ebcommon.common.cache.prop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 动态属性引用字段
 */
public class PropFieldIterator {

    //动态属性字段,共10个
    private static final List<String> fields = new ArrayList<>(10);

    private static final String fieldPrefix="dpropertyid";

    static {
        for (int i = 1; i <= 10; i++) {
            fields.add(fieldPrefix+i);
        }
    }

    public static Iterator<String> iterator() {
        return fields.iterator();
    }
    
    public static List<String> getFieldMapList(){
    	
    	// Returns a copy, so callers cannot change the shared list.
    	return new ArrayList<>(fields);
    }


}
