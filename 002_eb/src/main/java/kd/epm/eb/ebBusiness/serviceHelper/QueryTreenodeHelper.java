/*
 * Loads a dimension's tree rows into a flat list of string maps with "id" and "parentid" keys,
 * then walks that list in memory to collect descendants or ancestors of a node. The getallnode
 * overloads must be called first, and their result is passed into the query methods. Those methods
 * append into a caller-supplied list or set and also return it. Every traversal rescans the whole
 * list at each recursion level.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

public class QueryTreenodeHelper {
    /**
     * 查找树结构
     * @param dimensionid
     * @return
     */
    public static List<Map<String,String>> getallnode(String  entityname,String dimensionid,String modelid){

        List<Map<String,String>> treeList= new ArrayList<>();
        QFilter qf1 = new QFilter("dimension.id","=",IDUtils.toLong(dimensionid));
        QFilter qf2 = new QFilter("model.id","=",IDUtils.toLong(modelid));
        QFilter[] qfs = {qf1,qf2};
        // Values are read by position, so the order of the select string fixes which column is id,
        // which is parent and which is member.id. Each value is converted with String.valueOf, so
        // all later comparisons are plain string equality.
        DynamicObjectCollection dcs = QueryServiceHelper.query("",entityname, "id,parent,member.id,longnumber",qfs,null);

        dcs.forEach(a -> {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(a.get(0)));
            map.put("parentid", String.valueOf(a.get(1)));
            map.put("member.id", String.valueOf(a.get(2)));
            map.put("longnumber", String.valueOf(a.get("longnumber")));

            treeList.add(map);
        });

        return treeList;
    }

    public static List<Map<String,String>> getallnode(String  entityname,String modelid){

        List<Map<String,String>> treeList= new ArrayList<>();

        // This overload filters only by model and keeps just id and parent, which is enough for
        // the traversal methods below.
        QFilter qf = new QFilter("model.id", "=",IDUtils.toLong(modelid));
        QFilter[] qfs = {qf};
        DynamicObjectCollection dcs = QueryServiceHelper.query("",entityname, "id,parent",qfs,null);

        dcs.forEach(a -> {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(a.get(0)));
            map.put("parentid", String.valueOf(a.get(1)));

            treeList.add(map);
        });

        return treeList;
    }

    /**
     * 获取当前节点下的所有子节点
     * @param nodeid
     * @return
     */
    public static List<String> queryChildNodeList(String nodeid, List<String> allnodelist, List<Map<String,String>> treeList){

        // Depth-first: each child is added and then its own subtree, before the next sibling is
        // processed. For rows 2→1 and 3→2, starting at "1" yields [2, 3].
        for(Map<String,String> m : treeList){
            if(m.get("parentid").equals(nodeid)){
                allnodelist.add(m.get("id"));
                queryChildNodeList(m.get("id"),allnodelist,treeList);
            }
        }
        return allnodelist;
    }

    /**
     * 获取当前节点下的所有子节点及当前节点
     * @param nodeid
     * @param allnodelist
     * @param treeList
     * @return
     */
    public static List<String> queryAllChildNodeList(String nodeid, List<String> allnodelist, List<Map<String,String>> treeList){
        QueryTreenodeHelper.queryChildNodeList(nodeid,allnodelist,treeList);
        // The start node is added after its descendants, so for the same example the result is [2,
        // 3, 1].
        allnodelist.add(nodeid);
        return allnodelist;
    }


    /**
     * 获取当前节点的所有父节点
     * @param nodeid
     * @param allparentnodelist
     * @param treeList
     * @return
     */
    public static List<String> queryAllParentNodeList(String nodeid, List<String> allparentnodelist, List<Map<String,String>> treeList){
        String parentid = null;
        // First finds the node's own parentid. If the node is not in the list, parentid stays
        // null, no row matches it, and the list comes back unchanged.
        for (Map<String, String> m : treeList){
            if(m.get("id").equals(nodeid)){
                parentid = m.get("parentid");
                break;
            }
        }
        for(Map<String,String> n : treeList){
            if(n.get("id").equals(parentid)){
                // Ancestors are added nearest first, by recursing from each parent in turn. For
                // 3→2→1, starting at "3" gives [2, 1].
                allparentnodelist.add(n.get("id"));
                String id = n.get("id");
                queryAllParentNodeList(id,allparentnodelist,treeList);
            }
        }
        return allparentnodelist;
    }

    public static Set<String> queryChildNodeSet(String nodeid, Collection<Map<String,String>> treeList, Set<String> allnodelist){

        for(Map<String,String> m : treeList){
            // Same walk as queryChildNodeList, but rows with a null parentid are skipped, and the
            // set drops duplicate ids.
            if(m.get("parentid")!=null && m.get("parentid").equals(nodeid)){
                allnodelist.add(m.get("id"));
                queryChildNodeSet(m.get("id"),treeList,allnodelist);//递归遍历下一级
            }
        }
        return allnodelist;
    }

    public static Set<String> queryAllChildNodeSet(String nodeid, Collection<Map<String,String>> treeList, Set<String> allnodelist){

        Set<String> set = queryChildNodeSet(nodeid, treeList, allnodelist);
        // The start node is added to the same set that was passed in, so the caller's set is
        // changed as well.
        set.add(nodeid);
        return set;
    }

}
