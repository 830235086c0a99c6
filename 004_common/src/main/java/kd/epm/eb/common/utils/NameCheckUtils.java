/*
 * Checks whether a name is already used in an entity, with optional extra filters, so that both
 * new and edited records can be checked for duplicates.
 */
package kd.epm.eb.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NameCheckUtils {

    /**
     * Delegates with no extra filters.
     */
    public static boolean checkNameExist(String entityNumber, Long id, String name){
        return checkNameExist(entityNumber, id, name, null);
    }

    public static boolean checkNameExist(String entityNumber, Long id, String name, List<QFilter> filters){

        if(StringUtils.isEmpty(entityNumber)){
            throw new NullPointerException("entityNumber is null.");
        }

        if(StringUtils.isEmpty(name)){
            throw new NullPointerException("name is null.");
        }

        QFBuilder builder = new QFBuilder();
        // A null or zero id means a new record, so any row with the name counts as a clash.
        if(id == null || id == 0){
            builder.add(new QFilter("name", "=", name));
            if(filters != null && !filters.isEmpty())
                builder.add(filters);

           return QueryServiceHelper.exists(entityNumber, builder.toArrays());

        }else {
            builder.add(new QFilter("name", "=", name));
            if(filters != null && !filters.isEmpty())
                builder.add(filters);
            // For an edited record, no match means the name is free, and more than one match means
            // a clash. A single match clashes only when it is another record. Example: id 5 with
            // one match whose id is 5 gives false, because the record keeps its own name.
            DynamicObjectCollection result = QueryServiceHelper.query(entityNumber, "id", builder.toArrays());
            if(result == null || result.size() == 0){
                return false;
            }else if(result.size() == 1){
                //表示编辑状态
                return id != result.get(0).getLong("id");
            }else {
                return true;
            }
        }
    }
}
