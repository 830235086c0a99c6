/*
 * Groups member records into a map from each parent id to the ids of its children, kept in the
 * order the collection yields them.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MemberPermSpreadLogic {
    Map<Long,List<Long>> BuildPCRelation(DynamicObjectCollection doc){
        Map<Long,List<Long>> relationMap = new HashMap<>();
        doc.forEach((p) -> {
            long id = p.getLong("id");
            // The parent may be loaded as a reference object or as a plain id: for an object the
            // id is read from "parent_id", otherwise from "parent". Example: rows (id 5, parent 1)
            // and (id 6, parent 1) give {1=[5, 6]}.
            long parentId = p.get("parent") instanceof DynamicObject ? p.getLong("parent_id") : p.getLong("parent");
            if (relationMap.get(parentId)!=null){

                relationMap.get(parentId).add(id);
            }else {
                List<Long> children = new ArrayList<Long>();
                children.add(id);
                relationMap.put(parentId,children);
            }
        });
        return relationMap;
    }
}
