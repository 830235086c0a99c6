/*
 * Builds trees of dimension members as DataPermTreeNode objects, either from rows of a member
 * table queried through DB or from an in-memory list of Member objects. Both paths work in two
 * passes: first one node per row or member is put into a map keyed by id, with its parent id kept
 * under "pid" in the node's detail data, and the first node whose parent id is 0 is taken as the
 * root. Then toTree links each node to the node its "pid" names. Nodes whose parent is not in the
 * map are dropped, or hung under the root when needBreakNode is set. getChildNodeByNodeId then
 * searches a built tree by id.
 */
package kd.epm.eb.common.tree.model;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class PermDataNodeTreeBuilder {


    /**
     * 构建单棵树，直接查询成员树表
     * @param modelId 账套id
     * @param dimId 维度定义id
     * @param entryKey 树模板
     * @param customDataProps 自定义数据对应的成员属性
     */
    public static DataPermTreeNode buildTree(Long modelId, Long dimId, String entryKey, String... customDataProps) {

        // The version tree model maps to a fixed table; any other entry key is looked up by tree
        // number, and an unknown key falls back to the Project member table.
        String tableName = null;
        if (entryKey.equals(SysDimensionEnum.Version.getMemberTreemodel())) {
            // 版本
            tableName = "T_BCM_StructOfVersion";
        } else {
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByBcmTreeNumber(entryKey);
            if (dimensionEnum == null) {
                tableName = SysDimensionEnum.Project.getBcmMemberTreetable();
            }else {
                tableName = dimensionEnum.getBcmMemberTreetable();
            }
        }
        // Rows with storage type '3' are left out; rows come back in no fixed order, so the root
        // is found by its parent id and not by its position.
        String sql = "select fid,fnumber,fparentid from " + tableName + " where fmodelid = " + modelId + " and fdimensionid = " + dimId + " and fstoragetype != '3'";
        // For the entity tree model the query is further limited to rows whose fisexchangerate is
        // 0.
        if (entryKey.equals(SysDimensionEnum.Entity.getMemberTreemodel())){
            sql = sql + "and fisexchangerate = 0";
        }
        Map<Long, DataPermTreeNode> nodeMap = new HashMap<>();
        // If no row has parent id 0, the root stays null, toTree returns at once and the method
        // returns null.
        DataPermTreeNode rootNode = toNodeMap(sql, "bcm", nodeMap);
        toTree(false, rootNode, nodeMap);
        return rootNode;
    }

    private static DataPermTreeNode toNodeMap(String sql, String routeKey, Map<Long, DataPermTreeNode> nodeMap) {
        DataPermTreeNode rootNode = null;
        DataSet dataSet = DB.queryDataSet("getDimMembs", new DBRoute(routeKey), sql);
        Throwable throwable = null;
       try {
           DataPermTreeNode node = null;
           for (Row dy : dataSet){
               // Only id, number and parent id are kept; the name is set to an empty string.
               Map<String, Object> customData = new HashMap<>(2);
               String number = dy.getString("fnumber");
               Long id = dy.getLong("fid");
               node = new DataPermTreeNode(id, "");
               node.setNumber(number);
               customData.put("pid", dy.getLong("fparentid"));
               // Only the first row with parent id 0 becomes the root; later parent-0 rows stay in
               // the map, but toTree never links them, so they are left out of the tree.
               if (rootNode == null && customData.get("pid").equals(0L)) {
                   rootNode = node;
               }
               node.setDetailData(customData);
               nodeMap.put(id, node);
           }
       }catch(Throwable caught){
           throwable = caught;
           throw caught;
       }finally {
           if (dataSet != null)
           {
               if (throwable != null) {
                   try {
                       dataSet.close();
                   }
                   catch (Throwable throwable2) {
                       throwable.addSuppressed(throwable2);
                   }
               }
               else {
                   dataSet.close();
               }
           }
       }
        return rootNode;

    }


    public static DataPermTreeNode buildTreeNew(Long modelId, String dimNum, Long dimId, Long viewId) {
        String tableName;
        // A non-null, non-zero viewId always selects the view member table, whatever dimNum is;
        // otherwise the table comes from the dimension number, with the Project table for unknown
        // numbers.
        if (viewId != null && !viewId.equals(0L)) {
            tableName = "t_eb_viewmember";
        } else {
            SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(dimNum);
            if (sysDimensionEnum == null) {
                tableName = SysDimensionEnum.Project.getMemberTreetable();
            }else {
                tableName = SysDimensionEnum.getEnumByNumber(dimNum).getMemberTreetable();
            }
        }

        // Unlike the first buildTree, no storage type filter is applied, and the query runs on the
        // "EPM" route.
        String sql = "select fid,fnumber,fparentid from " + tableName + " where fmodelid = " + modelId + " and fdimensionid = " + dimId;
        Map<Long, DataPermTreeNode> nodeMap = new HashMap<>();
        DataPermTreeNode rootNode = toNodeMap(sql, "EPM", nodeMap);
        toTree(false, rootNode, nodeMap);
        return rootNode;
    }

    /**
     * 构建树
     * @param members 树成员
     * @param shareMembNums 共享节点号码，放入集合返回
     * @param needBreakNode 是否需要返回断链的节点
     */
    public static DataPermTreeNode buildTree(List<Member> members, Set<String> shareMembNums, boolean needBreakNode, boolean showShareNode, boolean needLongNum, String... customProp) {
        Map<Long, DataPermTreeNode> nodeMap = Maps.newHashMapWithExpectedSize(members.size());
        DataPermTreeNode node = null;
        DataPermTreeNode rootNode = null;
        //是否共享节点
        boolean isShareNode = false;

        for (Member member : members){
            node = new DataPermTreeNode(member.getId(), member.getName(), member.getNumber());

            isShareNode = StorageTypeEnum.SHARE.getOIndex().equals(member.getStorageType());
            //是共享节点
            if(isShareNode) {
                // A share member that is hidden never enters the map, so any member whose parent
                // id names it finds no parent in toTree and is treated as a broken link.
                if(!showShareNode){
                    continue;
                }else {
                    // shareMembNums may be null, in which case share numbers are not collected.
                    if(null != shareMembNums ){
                        shareMembNums.add(member.getNumber());
                    }
                    //共享节点添加"(共享)"后缀
                    node.setName(ResManager.loadResFormat("%1(共享)",  "PermDataNodeTreeBuilder_0", "epm-eb-business", new Object[]{node.getName()}));
                    node.setShareNode(true);
                }
            }

            Map<String, Object> customData = new HashMap<>(2);
            Long creator = member.getCreator();
            // A null creator is stored as 0L, so the "creator" entry is never null.
            if (creator == null){
                creator = 0L;
            }
            customData.put("creator", creator);
            customData.put("pid", member.getParentId());
            node.setDseq(member.getSeq());
            if(needLongNum){
                customData.put("longNumber", member.getLongNumber());
            }
            // The root is the first member with parent id 0, even if it is a shown share node
            // carrying the suffix.
            if (rootNode == null && member.getParentId().equals(0L)){
                 rootNode = node;
            }
            node.setDetailData(customData);
            nodeMap.put(member.getId(), node);
        }
        toTree(needBreakNode, rootNode, nodeMap);
        return rootNode;
    }

    /**
     * Every node is visited in the map's iteration order, so addChild is called in that order and
     * not in query or list order.
     */
    private static void toTree(boolean needBreakNode, DataPermTreeNode rootNode, Map<Long, DataPermTreeNode> nodeMap) {
        if (rootNode == null){
            return;
        }
        for (DataPermTreeNode childNode : nodeMap.values()) {
            Object pId = childNode.getDetailData().get("pid");
            // Nodes with no parent id or with parent id 0, the root among them, are skipped, so
            // the root is never added to itself.
            if (pId == null || pId.equals(0L))
                continue;
            // "pid" holds a Long, so it matches the Long keys of the map.
            DataPermTreeNode pNode = nodeMap.get(pId);
            if (pNode != null) {
                pNode.addChild(childNode);
            }else {
                //断链的节点按需挂到根节点下
                if (needBreakNode){
                    rootNode.addChild(childNode);
                }
            }
        }

    }

    /**
     * Depth-first, pre-order search that returns the first node with a matching id, or null;
     * nodeId and root must be non-null.
     */
    public static DataPermTreeNode getChildNodeByNodeId(Long nodeId, DataPermTreeNode root){
        DataPermTreeNode node = null;
        if(nodeId.equals(root.getId())){
            node = root;
        }else if(root.getChildren() != null){
            Iterator iterator = root.getChildren().iterator();
            while(iterator.hasNext()){
                DataPermTreeNode ch = (DataPermTreeNode) iterator.next();
                node = getChildNodeByNodeId(nodeId, ch);
                if(node != null){
                    break;
                }
            }
        }
        return node;
    }


}
