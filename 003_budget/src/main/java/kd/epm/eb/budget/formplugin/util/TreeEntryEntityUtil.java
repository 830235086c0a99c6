/*
 * Fills the tree entry grid of a form model from a flat member list, and finds the ancestor rows
 * of a given row. Both fill paths build a map from parent id to ordered children, create all entry
 * rows in one batch, then walk the map depth-first. Each member goes into the next row with its id
 * and pid, so the rows come out in preorder. The first path orders siblings by dseq then id, hangs
 * members with an unknown parent under the chosen root, and copies named properties. The second
 * keys siblings by dseq, pushing clashes to the next free number, and copies through a parallel
 * list of source fields.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;

public class TreeEntryEntityUtil {

    /**
     * 树形分录 字段标识
     */
    public static final String treeentryentity = "treeentryentity";

    /**
     * 名称
     */
    public static final String NAME = "name";

    /**
     * Delegates with parentid 0, so the root is a member whose parent is 0.
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls,
                                                  List<String> propertyList, boolean checkIsLeaf) {
        fillTreeEntryEntityUserSeq(model, memberColls, propertyList, checkIsLeaf, 0L);
    }

    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls,
                                                  List<String> propertyList, boolean checkIsLeaf, Long parentid) {
        // Makes sure the model has a data entity, creating new data if needed, before rows are
        // added.
        model.getDataEntity(true);
        DynamicObject root = null;
        List<Long> allMembIds = new ArrayList<>();
        if (memberColls != null && memberColls.size() > 0) {
            // One row per member is created up front, and rows are later written by index.
            model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
            //父id 判断平台或者预算
            String parentKey = "parent";
            // The type of the last member's parent value decides how parent ids are read: a Long
            // means the field holds the id, otherwise it is a reference and its id is read.
            if (!(memberColls.get(memberColls.size() - 1).get("parent") instanceof Long)) {
                parentKey = "parent.id";
            }
            for (DynamicObject memb : memberColls) {
                // The root is the first member whose parent equals parentid; if there is none,
                // nothing is written.
                if (root == null && memb.getLong(parentKey) == parentid) {
                    root = memb;
                }
                allMembIds.add(memb.getLong("id"));
            }

            // Maps each parent id to its children, sorted with getMembDseqComparator.
            Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();

            if (root != null) {

                Comparator<? super DynamicObject> comparator = getMembDseqComparator();

                for (int i = 0; i < memberColls.size(); i++) {
                    DynamicObject memberObject = memberColls.get(i);
                    long parent = memberObject.getLong(parentKey);
                    if (parent != parentid) {
                        // A member whose parent is not in the collection is hung under the root,
                        // so partial selections still show in the tree. Members whose parent
                        // equals parentid, the root included, are not added as children.
                        if (!allMembIds.contains(parent)) {
                            parent = root.getLong("id");
                        }
                        TreeSet<DynamicObject> treeSet = searchChild.get(parent);
                        if (treeSet != null) {
                            treeSet.add(memberObject);
                        } else {
                            TreeSet<DynamicObject> children = new TreeSet<DynamicObject>(comparator);
                            children.add(memberObject);
                            searchChild.put(parent, children);
                        }
                    }

                }
                // The root always takes row 0 with pid 0.
                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
                for (int k = 0; k < propertyList.size(); k++) {
                    String property = propertyList.get(k);
                    // showdproperty joins up to ten "dppaname:dpname;" pairs and skips a pair if
                    // either side is empty; e.g. dppaname1 "Color" with dpname1 "Red" gives
                    // "Color:Red;".
                    if ("showdproperty".equals(property)) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= 10; i++) {
                            String dpname = root.getString("dpname" + i);
                            String dppaname = root.getString("dppaname" + i);
                            if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
                                sb.append(dppaname).append(':').append(dpname).append(';');
                            }
                        }
                        rowObj.set(property, sb.toString());
                    } else if ("cycle".equals(property)) {
                        rowObj.set("daterangefield_startdate", root.get("daterangefield_startdate1"));
                        rowObj.set("daterangefield_enddate", root.get("daterangefield_enddate1"));
                    } else if ("drcrdirect1".equals(property)) {
                        // The root's drcrdirect1 is blanked, while child rows copy drcrdirect.
                        rowObj.set("drcrdirect1", "");
                    } else if ("memberid".equals(property)) {
                        rowObj.set(property, root.getLong("id"));
                    } else {
                        rowObj.set(property, root.get(property));
                    }


                }
                rowObj.set("id", root.getLong("id"));
                rowObj.set("pid", 0);

                // The root is marked as a group only when it is not a leaf and actually has
                // children in the map; child rows need only the isleaf check.
                if (checkIsLeaf && !root.getBoolean("isleaf")) {
                    // This checks that the root itself has children.
                    if (searchChild.containsKey(root.getLong("id"))) {
                        rowObj.set("isgroupnode", true);
                    }
                }

                // A depth-first walk from row 0 fills the remaining rows.
                expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);
            }
        }

    }

    /**
     * Sorts by dseq ascending, then by id. Because the TreeSet also uses this for equality, two
     * members with equal dseq and id collapse to one entry.
     */
    private static Comparator<DynamicObject> getMembDseqComparator() {
        Comparator<DynamicObject> comparator = new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                int dseq = o1.getInt("dseq") - o2.getInt("dseq");
                if(dseq == 0){
                    Long id1 = o1.getLong("id");
                    Long id2 = o2.getLong("id");
                    return id1.compareTo(id2);
                }
                return dseq;
            }
		};
        return comparator;
    }

    /**
     * Writes each child into the next row and recurses into it before the next sibling, giving
     * preorder. Here row is the last row written, and the return value is the last row this
     * subtree wrote. E.g. root at 0 with children A (with child A1) and B gives A=1, A1=2, B=3.
     */
    private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, DynamicObject parent, Map<Long,
            TreeSet<DynamicObject>> searchChild, boolean checkIsLeaf) {
        if (searchChild.containsKey(parent.getLong("id"))) {
            TreeSet<DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
            for (DynamicObject child: childrenMap) {
                row++;
                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
                for (int k = 0; k < propertyList.size(); k++) {
                    String property = propertyList.get(k);
                    if ("showdproperty".equals(property)) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= 10; i++) {
                            String dpname = child.getString("dpname" + i);
                            String dppaname = child.getString("dppaname" + i);
                            if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
                                sb.append(dppaname).append(':').append(dpname).append(';');
                            }
                        }
                        rowObj.set(property, sb.toString());
                    } else if ("cycle".equals(property)) {
                        rowObj.set("daterangefield_startdate", child.get("daterangefield_startdate1"));
                        rowObj.set("daterangefield_enddate", child.get("daterangefield_enddate1"));
                    } else if ("drcrdirect1".equals(property)) {
                        rowObj.set("drcrdirect1", child.get("drcrdirect"));
                    } else if ("memberid".equals(property)) {
                        rowObj.set(property, child.getLong("id"));
                    } else {
                        rowObj.set(property, child.get(property));
                    }

                }
                rowObj.set("id", child.getLong("id"));
                rowObj.set("pid", parent.getLong("id"));

                if (checkIsLeaf && !child.getBoolean("isleaf")) {
                    rowObj.set("isgroupnode", true);
                }
                row = expandNextLevel(model, propertyList, row, child, searchChild, checkIsLeaf);
            }
        }
        return row;
    }

    /**
     * @param model
     * @param memberColls
     * @param propertyList                支持的属性列表
     * @param dynamicObjecPpropertyList   支持的属性（插入树形分录属性对应关系）
     * @Description 填充树形分录打开成员维多面板
     **/
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls,
                                                  List<String> propertyList, List<String> dynamicObjecPpropertyList, Boolean noRoot) {
        // Children are grouped by parent id and keyed by dseq; top-level members have parent 0.
        Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new HashMap<>();

        TreeMap<Integer, DynamicObject> children = null;
        for (DynamicObject memberObject : memberColls) {
            Long parent = memberObject.getLong("parent");
            int dseq = memberObject.getInt("dseq");

            children = searchChild.computeIfAbsent(parent, k -> new TreeMap<Integer, DynamicObject>());
            // A dseq already taken by a sibling moves to the next free number, so no member is
            // lost; e.g. siblings with dseq 1, 1 and 2 get keys 1, 2 and 3.
            children.put(getSeqKey(children.keySet(), dseq), memberObject);
        }

        // 先统计行数，再批量创建分录行
        int rows = countRows(searchChild, 0, 0);
        // In no-root mode one row fewer is created, for the top member that the no-root walk does
        // not write.
        int realRows = noRoot ? rows - 1 : rows;

        model.getDataEntity(true);
        // No rows are created when the count is zero.
        if (realRows > 0) {
            model.batchCreateNewEntryRow(treeentryentity, realRows);
        }

        if (noRoot) {
            expandNextLevelNoRoot(model, propertyList, 0, 0L,
                    searchChild, dynamicObjecPpropertyList);
        } else {
            expandNextLevel(model, propertyList, 0, 0L,
                    searchChild, dynamicObjecPpropertyList);
        }


    }

    /**
     * @param searchChild
     * @param rootId
     * @param rows
     * @return 计算树形分录行数
     */
    private static int countRows(Map<Long, TreeMap<Integer, DynamicObject>> searchChild, long rootId, int rows) {
        // Counts each member reachable from rootId once, by recursing through the children maps;
        // members whose parent chain never reaches 0 are not counted.
        TreeMap<Integer, DynamicObject> children = searchChild.get(rootId);
        if (children != null && !children.isEmpty()) {
            for (DynamicObject child : children.values()) {
                rows++;
                rows = countRows(searchChild, child.getLong("id"), rows);
            }
        }
        return rows;
    }


    /**
     * Unlike the other overload, row here is the next free row: it is used and then incremented,
     * and the value returned is the row after this subtree.
     */
    private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, Long parentid,
                                       Map<Long, TreeMap<Integer, DynamicObject>> searchChild, List<String> dynamicObjecPpropertyList) {
        if (searchChild.containsKey(parentid)) {
            TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parentid);
            Collection<DynamicObject> children = childrenMap.values();
            for (DynamicObject child : children) {
                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row++);
                rowObj.set("id", child.getLong("id"));
                rowObj.set("pid", parentid);

                // propertyList and dynamicObjecPpropertyList run in parallel, with target property
                // k taking source field k, so the second list must be at least as long as the
                // first.
                for (int k = 0; k < propertyList.size(); k++) {
                    String property = propertyList.get(k);
                    // An empty storage type is shown as the name for index "2"; any other value is
                    // mapped through StorageTypeEnum by its index.
                    if ("storagetype".equals(property)) {
                        if (StringUtils.isEmpty(child.getString(dynamicObjecPpropertyList.get(k)))) {
                            rowObj.set(property, StorageTypeEnum.getStorageTypeEnumByIndex("2").getName());
                        } else {
                            rowObj.set(property, StorageTypeEnum.getStorageTypeEnumByIndex(child.getString(dynamicObjecPpropertyList.get(k))).getName());
                        }
                    } else {
                        rowObj.set(property, child.get(dynamicObjecPpropertyList.get(k)));
                    }
                }

                row = expandNextLevel(model, propertyList, row, child.getLong("id"), searchChild, dynamicObjecPpropertyList);
            }
        }
        return row;
    }

    /**
     * Writes no row for the top-level members themselves; their children start at row 0, with pid
     * set to the top member's id.
     */
    private static int expandNextLevelNoRoot(IDataModel model, List<String> propertyList, int row, Long parentid,
                                             Map<Long, TreeMap<Integer, DynamicObject>> searchChild, List<String> dynamicObjecPpropertyList) {
        if (searchChild.containsKey(parentid)) {
            TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parentid);
            Collection<DynamicObject> children = childrenMap.values();
            for (DynamicObject child : children) {

                row = expandNextLevel(model, propertyList, row, child.getLong("id"), searchChild, dynamicObjecPpropertyList);
            }
        }
        return row;
    }

    /**
     * 定位到指定成员层级
     *
     * @param model
     * @param row
     */
    public static int[] focus(IDataModel model, int row) {
        List<Integer> pids = new ArrayList<>();
        DynamicObjectCollection objs = model.getEntryEntity(treeentryentity);
        List<String> ids = new ArrayList<>(10);
        for (int i = 0; i < objs.size(); i++) {
            ids.add(objs.get(i).getString("id"));
        }
        // Walks upward from the given row. Each pid is matched to the first row whose id has that
        // string, that row index is recorded, and that row's pid is followed next. The walk stops
        // when pid is empty or matches no row.
        DynamicObject oo = objs.get(row);
        String pid = oo.getString("pid");
        int i;
        while (StringUtils.isNotEmpty(pid)) {
             i = -1;
            if (ids.contains(pid)) {
                i = ids.indexOf(pid);
                pids.add(i);
            }
            if (i != -1) {
                pid = objs.get(i).getString("pid");
            } else {
                pid = "";
            }
        }
        // Ancestor indices are returned in ascending order; e.g. a row under B at row 3, which is
        // under A at row 0, gives {0, 3}.
        Collections.sort(pids);
        int[] exids = new int[pids.size()];
        for (int i1 = 0; i1 < exids.length; i1++) {
            exids[i1] = pids.get(i1);
        }
        return exids;
    }


    /**
     * Returns seq, or the first larger integer that is not among keys.
     */
    private static Integer getSeqKey(Set<Integer> keys, int seq) {
        while (keys.contains(seq)) {
            seq++;
        }
        return seq;
    }



}
