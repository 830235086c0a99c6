/*
 * Lays out dimension members as rows of the treeentryentity entry in pre-order, so that a parent's
 * row is followed by its whole subtree. Each row gets the member's id, its parent's id as pid, the
 * requested properties and, when asked, an isgroupnode flag. Rows are created or inserted up
 * front, and recursive helpers then fill them by index, returning the row position they reached.
 * The three builders take a member array, a member collection or a TreeNode hierarchy, and each
 * orders siblings by dseq and then by number. focus follows pid links back up to find the row
 * indices of a row's ancestors.
 */
package kd.epm.eb.business.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;

public class TreeEntryEntityUtils {

    /**
     * Entry key that every method reads or writes; row 0 of a full build always holds the root.
     */
    public static final String treeentryentity = "treeentryentity";

    public static final String NUMBER   = "number";
    public static final String NAME     = "name";

    /**
     * 构建树结构
     * @param model             数据模型
     * @param members           成员
     * @param properties        成员属性
     * @param isVirtual         是否虚拟节点
     * @param viewid
     */
    public static void buildMemberTree(IDataModel model, DynamicObject[] members, String[] properties, boolean isVirtual, Long viewid) {
        if (members == null || members.length == 0) {
            return;
        }

        int index = 0;
        // One row is created for every member before anything is filled, because expendOneLevel
        // only fetches existing rows by index.
        model.batchCreateNewEntryRow(treeentryentity, members.length);

        Set<Long> memberIds = new HashSet<>(members.length);
        // Groups members by parent id; the LinkedHashMap keeps the order in which parent ids were
        // first met.
        Map<Long, List<DynamicObject>> childrenMap = new LinkedHashMap<>();

        for (DynamicObject member : members) {
            memberIds.add(member.getLong("id"));

            List<DynamicObject> children = childrenMap.computeIfAbsent(member.getLong("parent"),
                    f -> Lists.newLinkedList());

            children.add(member);
        }

        // Sorts each sibling list in place, so the first child of parent 0 becomes the member with
        // the lowest dseq.
        Comparator comparator = getMembDseqComparator();

        for (List<DynamicObject> entry : childrenMap.values()) {
            entry.sort(comparator);
        }

        // Requires at least one member whose parent id is 0; the root is the first of them after
        // sorting.
        DynamicObject root = childrenMap.get(0L).get(0);

        // Moves orphan groups under the root: when a member's parent id is set but is not among
        // the members, the whole sibling list for that parent is removed and appended to the
        // root's children. For example, with root id 1 and members 5 and 6 under missing parent 9,
        // the first of them moves list [5, 6] and the second finds no list and skips. Appended
        // orphans are not sorted again among the root's children.
        for (DynamicObject member : members) {
            Long parentId = member.getLong("parent");
            if (IDUtils.isNull(parentId)) {
                continue;
            }

            if (memberIds.contains(parentId)) {
                continue;
            }

            List<DynamicObject> noParentMembers = childrenMap.get(parentId);
            if (noParentMembers == null) {
                continue;
            }

            childrenMap.remove(parentId);

            List<DynamicObject> oneLevel = childrenMap.computeIfAbsent(root.getLong("id"),
                    f -> new ArrayList<DynamicObject>(noParentMembers.size()));
            oneLevel.addAll(noParentMembers);
        }

        // Root row: pid 0 marks it as top level for focus and for the tree display.
        DynamicObject row = model.getEntryRowEntity(treeentryentity, index);
        row.set("number", root.getString("number"));
        row.set("name", root.getString("name"));
        row.set("id", root.getLong("id"));
        row.set("pid", 0);

        List<DynamicObject> twolevel = childrenMap.get(root.getLong("id"));
        // With isVirtual the root is flagged as a group only when it has children after the orphan
        // move.
        if (isVirtual && twolevel != null && twolevel.size() > 0) {
            row.set("isgroupnode", true);
        }

        // The root sits in row 0, so its descendants start at row 1.
        expendOneLevel(model, properties, index + 1, root.getLong("id"), childrenMap, isVirtual, viewid);
    }

    /**
     * 递归填充下级成员，返回下一个可用行号
     *
     * @return int
     * @params [model, properties, row, parentId, parentMap, isVirtual, viewId]
     */
    private static int expendOneLevel(IDataModel model, String[] properties, int row, Long parentId,
                                      Map<Long, List<DynamicObject>> parentMap, boolean isVirtual, Long viewId) {
        // Returns the row index unchanged when there are no children, which ends the recursion.
        // Trace: root in row 0 with children X (which has child Y) and Z gives X in row 1, Y in
        // row 2 (returns 3) and Z in row 3, and the call returns 4, the next free row.
        List<DynamicObject> children = parentMap.get(parentId);
        if (children == null || children.size() == 0) {
            return row;
        }

        // Read once from the first row and reused, to check whether the entry defines a field
        // before writing it.
        DataEntityPropertyCollection rowProperties = null;
        for (DynamicObject child : children) {
            DynamicObject rowObject = model.getEntryRowEntity(treeentryentity, row);
            if (rowProperties == null) {
                rowProperties = rowObject.getDataEntityType().getProperties();
            }

            for (String property : properties) {
                // formulaname is never written here.
                if ("formulaname".equals(property)) {
                    continue;
                }
                // Reference fields are written as their display names. creator needs the field to
                // exist on the row, but modifier, description, type, orgcata and currency are
                // written without that check.
                if ("modifier".equals(property)) {
                    rowObject.set(property, child.getString("modifier.name"));
                } else if ("creator".equals(property) && rowProperties.containsKey(property)) {
                    rowObject.set(property, child.getString("creator.name"));
                } else if ("description".equals(property)) {
                    rowObject.set(property, child.getString("description"));
                } else if ("type".equals(property)) {
                    rowObject.set(property, child.get("datatype"));
                } else if ("orgcata".equals(property)) {
                    // orgcata encoding: 1 for an inner org, 2 for an outer org, 0 otherwise; inner
                    // wins when both flags are set.
                    String orgcata = "0";
                    if (child.getBoolean("isinnerorg")) {
                        orgcata = "1";
                    } else if (child.getBoolean("isouterorg")) {
                        orgcata = "2";
                    }
                    rowObject.set(property, orgcata);
                } else if ("currency".equals(property)) {
                    rowObject.set(property, child.getString("currency.name"));
                } else if (rowProperties.containsKey(property)) {
                    rowObject.set(property, child.get(property));
                }
            }

            rowObject.set("id", child.getLong("id"));
            rowObject.set("pid", parentId);

            // A syncstatus of "1" is not copied, so the row keeps its default value.
            if (child.containsProperty("syncstatus") && !"1".equals(child.getString("syncstatus"))) {
                rowObject.set("syncstatus", child.getString("syncstatus"));
            }

            // Without isVirtual no row is ever flagged as a group.
            if (isVirtual && !child.getBoolean("isleaf")) {
                rowObject.set("isgroupnode", true);
            }

            // Continues in the row after this child; the value returned is where the next sibling
            // goes.
            row = expendOneLevel(model, properties, row + 1, child.getLong("id"), parentMap, isVirtual, viewId);
        }

        return row;
    }

    /**
     * Inserts rows for one level of members under an existing node with id pid; filling starts at
     * row + 1 and isVirtual is fixed to true.
     */
    public static void batchInsertTreeEntryRows(IDataModel model, DynamicObject[] members, String[] properties, int row, Long pid) {
        if (members == null || members.length == 0) {
            return;
        }

        model.getDataEntity(true);
        model.beginInit();
        // The insert is done between beginInit and endInit, and only afterwards are the new rows
        // filled.
        model.batchInsertEntryRow(treeentryentity, row, members.length);
        model.endInit();

        Map<Long ,List<DynamicObject>> parentKeyMap = new HashMap<>();
        // The map holds only pid, so the members are written as direct children and nothing below
        // them is filled.
        parentKeyMap.put(pid,Arrays.stream(members).collect(Collectors.toList()));
        expendOneLevel(model, properties, row + 1, pid, parentKeyMap,true,0L);
    }

    /**
     * 成员加载到 treeentryentity 分录
     * 在当前load的表单中输入数据模型、成员数据，属性列表、树实体行的定位。
     * 绑定分录后树表就能展示对应的成员属性了。
     * @param model 数据模型
     * @param memberColls 成员数据
     * @param propertyList 属性列表
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf) {
        // Builds from the top level, using 0 as the root's parent id.
        fillTreeEntryEntityUserSeq(model, memberColls, propertyList, checkIsLeaf, Long.valueOf(0));
    }

    /**
     * 成员加载到 treeentryentity 分录
     * 在当前load的表单中输入数据模型、成员数据，属性列表、树实体行的定位。
     * 绑定分录后树表就能展示对应的成员属性了。
     * @param model 数据模型
     * @param memberColls 成员数据
     * @param propertyList 属性列表
     * @param parentid 树的根节点的父节点id
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf, Long parentid) {
        if (null == memberColls || memberColls.size() == 0) {
            return;
        }
        model.getDataEntity(true);

        model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
        DynamicObject root = null;
        String parentKey = "parent";
        // Only the last member is checked: if its parent value is not a Long it is taken as a
        // reference, and every member is then read through parent.id.
        if (!(memberColls.get(memberColls.size() -1).get("parent") instanceof Long)){
            parentKey = "parent.id";
        }

        //所有成员的id
        List<Long> allMembIds = new ArrayList<>(16);
        for (DynamicObject memb : memberColls) {
            // The root is the first member, in collection order, whose parent equals parentid; the
            // Long is unboxed, so the comparison is by value.
            if (root == null && memb.getLong(parentKey) == parentid) {
                root = memb;
            }
            allMembIds.add(memb.getLong("id"));
        }

        // When no member matches, the rows already created stay empty.
        if (root == null) {
            return;
        }

        //找到各个节点下的子成员
        Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
        if (memberColls != null && memberColls.size() > 0) {
            Comparator comparator = getMembDseqComparator();
            for (int i = 0; i < memberColls.size(); i++) {
                DynamicObject memberObject = memberColls.get(i);
                long parent = memberObject.getLong(parentKey);
                // Members whose parent equals parentid are skipped, so only the root found above
                // gets a top-level row.
                if (parent == parentid) {
                    continue;
                }

                //如果父节点 在系统成员中找不到,为了排版，这里需要当做根节点的下级展示,稍微有点不合理,逻辑是一致的
                if (!allMembIds.contains(parent)) {
                    parent = root.getLong("id");
                }

                if (searchChild.containsKey(parent)) {
                    searchChild.get(parent).add(memberObject);
                    continue;
                }

                // Siblings go into a TreeSet using the dseq/number comparator, so a second member
                // with the same dseq and number as a sibling is dropped and gets no row.
                TreeSet<DynamicObject> children = new TreeSet<>(comparator);
                children.add(memberObject);
                searchChild.put(parent, children);
            }
        }

        //生成根节点的显示值
        DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
        rowObj.set(NUMBER, root.getString(NUMBER));
        rowObj.set(NAME, root.getString(NAME));

        rowObj.set("id", root.getLong("id"));
        //根节点pid设置为 0
        rowObj.set("pid", 0);

        // Counts parents that have children, not the root's children: with only the root having
        // two leaf children the map size is 1 and the root is not flagged.
        if (checkIsLeaf && searchChild.size() > 1) {
            rowObj.set("isgroupnode", true);
        }
        // 展开根节点的下级
        expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);
    }

    /**
     * @param model 数据模型
     * @param propertyList 属性列表
     * @param i 当前行号
     * @param parent 父节点
     * @param searchChild 各节点的子节点
     * @param checkIsLeaf 是否检查节点属性isLeaf属性
     * @return int
     */
    private static int expandNextLevel(IDataModel model, List<String> propertyList, int i,
                                       DynamicObject parent, Map<Long, TreeSet<DynamicObject>> searchChild, boolean checkIsLeaf) {
        // i is the last row written, not the next free one. Trace: root 0, X (with child Y), Z
        // gives X→1, Y→2 (returns 2), Z→3, and the call returns 3.
        if (searchChild.containsKey(parent.getLong("id"))) {
            TreeSet<DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
            for (DynamicObject child : childrenMap) {
                ++i;
                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, i);
                for (int k = 0; k < propertyList.size(); k++) {
                    String property = propertyList.get(k);
                    if ("type".equals(property)) {
                        rowObj.set("type", child.get("datatype"));
                    } else if ("orgcata".equals(property)) {
                        if (child.getBoolean("isinnerorg")) {
                            rowObj.set("orgcata", "1");
                        } else if (child.getBoolean("isouterorg")) {
                            rowObj.set("orgcata", "2");
                        } else {
                            rowObj.set("orgcata", "0");
                        }
                    } else {
                        // Unlike expendOneLevel, other properties are set without checking that
                        // the row defines them.
                        rowObj.set(property, child.get(property));
                    }
                }
                rowObj.set("id", child.getLong("id"));
                rowObj.set("pid", parent.getLong("id"));

                // Sync fields are handled only when the entry has a syncdate field; a syncstatus
                // of "1" is again not copied.
                if (rowObj.containsProperty("syncdate")) {
                    rowObj.set("syncdate", child.get("syncdate"));

                    if (!"1".equals(child.getString("syncstatus"))) {
                        rowObj.set("syncstatus", child.get("syncstatus"));
                    }
                }
                if (checkIsLeaf && !child.getBoolean("isleaf")) {
                    rowObj.set("isgroupnode", true);
                }
                i = expandNextLevel(model, propertyList, i, child, searchChild, checkIsLeaf);
            }
        }
        return i;
    }

    /**
     * 默认展示根据dseq（1级别） 如果dseq 一样根据number 进行二级排序
     */
    public static  Comparator getMembDseqComparator(){
        // Orders by dseq difference, e.g. 3 vs 5 gives -2 so the first goes before the second.
        // Equal dseq falls back to String.compareTo on number, so "10" sorts before "9".
        Comparator<DynamicObject> comparator  = (DynamicObject o1, DynamicObject o2) ->{
            int dseq = o1.getInt("dseq") - o2.getInt("dseq");
            if (dseq == 0) {
                String number1 = o1.getString("number");
                String number2 = o2.getString("number");
                return number1.compareTo(number2);
            }
            return dseq;
        };
        return comparator;
    }

    /**
     * Returns the row indices of every ancestor of the given row, not including the row itself,
     * sorted ascending.
     */
    public static  int[] focus(IDataModel model,int row ){
        List<Integer> pids = new ArrayList<>(16);

        DynamicObjectCollection objs = model.getEntryEntity(treeentryentity);
        List<String> ids = new ArrayList<>(objs.size()) ;

        for (int i = 0; i < objs.size(); i++) {
            ids.add(objs.get(i).getString("id"));
        }
        DynamicObject oo = objs.get(row);
        String pid = oo.getString("pid");
        // Moves to the first row whose id string equals pid and repeats with that row's pid. The
        // walk stops when pid is empty or matches no row, e.g. when it reaches the root's pid 0
        // and no row has id 0.
        while (StringUtils.isNotEmpty(pid)) {
            int i = -1;
            if (ids.contains(pid)) {
                i=ids.indexOf(pid) ;
                pids.add(i);
            }
            if (i!=-1){
                pid = objs.get(i).getString("pid");
            }else{
                pid="";
            }
        }
        Collections.sort(pids);
        int exids[] =new int[pids.size()];
        for (int i = 0; i < exids.length; i++) {
            exids[i] = pids.get(i);
        }
        return exids;
    }


    /**
     * 上下文构建entry
     * @param dataModel
     * @param data
     * @param properties
     */
    public static void EbBuildMemberEntryTree(IDataModel dataModel, TreeNode data, String... properties) {
        // Row 0 must already exist; the node's data is cast to HashMap and written as the root,
        // with pid 0.
        DynamicObject row = dataModel.getEntryRowEntity(treeentryentity, 0);
        Map data1 = (HashMap) data.getData();
        row.set("number",data1.get("number"));
        row.set("name",data1.get("name"));
        row.set("id",data1.get("id"));
        row.set("pid", 0);
        List<TreeNode> children = data.getChildren();
        if (children != null && children.size() > 0) {
            row.set("isgroupnode", true);
        }
        // Descendants start at row 1, right after the root.
        buildLevel(dataModel, children, 1, properties);
    }

    /**
     * 上下文构建entry
     * @param dataModel
     * @param childens
     * @param row
     * @param properties
     * @return
     */
    private static int buildLevel(IDataModel dataModel, List<TreeNode> childens, int row, String... properties) {
        if (childens == null || childens.size() == 0) {
            return row;
        }
        // 按照dseq来进行排序
        childens.sort(TreeNodeUtils.getDseqComparator());
        Map<String, Object> data;
        for (TreeNode childen : childens) {
            data = (HashMap) childen.getData();
            DynamicObject rowObject = dataModel.getEntryRowEntity(treeentryentity, row);
            for (String property : properties) {
                if ("orgcata".equals(property)) { //组织属性转换 去掉枚举
                    // orgcata is written only when both org flags are present; otherwise the field
                    // is left as it is.
                    if (data.get("isinnerorg") != null && data.get("isouterorg") != null) {
                        String orgcata = "0";
                        if ((boolean) data.get("isinnerorg")) {
                            orgcata = "1";
                        } else if ((boolean) data.get("isouterorg")) {
                            orgcata = "2";
                        }
                        rowObject.set(property, orgcata);
                    }
                } else {
                    rowObject.set(property, data.get(property));
                }
            }
            rowObject.set("id", data.get("id"));
            // pid comes from the node's parent entry via toString, so it may be stored as a number
            // or as a string.
            rowObject.set("pid", Long.parseLong(data.get("parent").toString()));
            List<TreeNode> children = childen.getChildren();
            // A node is a group if it is not a leaf or it has child nodes; isleaf must be present
            // as a Boolean for the cast.
            if (!(boolean) data.get("isleaf") || (children != null && children.size() > 0)) {
                rowObject.set("isgroupnode", true);
            }
            // Returns the next free row, the same way expendOneLevel does.
            row = buildLevel(dataModel, children, row + 1, properties);
        }
        return row;
    }


    /**
     * 批量插入数据
     * @param dataModel
     * @param childens
     * @param row
     * @param propertyList
     */
    public static void batchInsertRows(IDataModel dataModel, List<TreeNode> childens, int row, String... propertyList) {
        if (childens == null || childens.size() == 0) {
            return;
        }
        // 按照dseq来进行排序
        childens.sort(TreeNodeUtils.getDseqComparator());
        Map<String, Object> data;
        dataModel.beginInit();
        dataModel.batchInsertEntryRow(treeentryentity, row, childens.size());
        dataModel.endInit();
        // The first new row is taken to be the one after the insert position, as in
        // batchInsertTreeEntryRows.
        row++;
        for (TreeNode childen : childens) {
            data = (HashMap) childen.getData();

            DynamicObject rowObject = dataModel.getEntryRowEntity(treeentryentity, row);
            for (String property : propertyList) {
                if ("orgcata".equals(property)) { //组织属性转换 去掉枚举
                    if (data.get("isinnerorg") != null && data.get("isouterorg") != null) {
                        String orgcata = "0";
                        if ((boolean) data.get("isinnerorg")) {
                            orgcata = "1";
                        } else if ((boolean) data.get("isouterorg")) {
                            orgcata = "2";
                        }
                        rowObject.set(property, orgcata);
                    }
                } else {
                    rowObject.set(property, data.get(property));
                }
            }
            rowObject.set("id", data.get("id"));
            rowObject.set("pid", Long.parseLong(data.get("parent").toString()));
            List<TreeNode> children = childen.getChildren();
            if (!(boolean) data.get("isleaf") || (children != null && children.size() > 0)) {
                rowObject.set("isgroupnode", true);
            }
            row++;
        }
    }
}
