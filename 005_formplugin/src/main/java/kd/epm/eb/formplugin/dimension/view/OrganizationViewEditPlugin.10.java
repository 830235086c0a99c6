package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import org.jetbrains.annotations.NotNull;

public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {


    private static final Log log = LogFactory.getLog(OrganizationViewEditPlugin.class);



    //根据dynamicObject生成map
    protected List<Map<String,String>> createMemberMapList (DynamicObjectCollection dynamicObjects, boolean isFromView) {
        List<Map<String,String>> list = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> memberMap = createMap(dynamicObject);
            if (isFromView) {
                memberMap.put("memberid", dynamicObject.getString("memberid"));
            }
            list.add(memberMap);
        }
        return list;
    }

    /**
     * Builds one map per row and finds the user-defined members (membersource "1"). When a
     * "NoneNumber" is cached, the member with that number is left out of the user-defined set.
     * When the view is a copy, the user-defined members get new memberids and new copy numbers.
     * The maps inside the returned list are the same objects that are changed here.
     */
    protected List<Map<String, String>> createMemberMapList(DynamicObjectCollection dynamicObjects) {
        Map<String, String> memberMap = null;
        List<Map<String, String>> list = new ArrayList<>(dynamicObjects.size());
        List<Map<String, String>> toUpdateMemberIds = new ArrayList<>(16);
        Map<String, Map<String, String>> copyMap = new HashMap<>(16);
        boolean copy = isCopy();
        for (DynamicObject dynamicObject : dynamicObjects) {
            memberMap = createMap(dynamicObject);
            String aggoprt = dynamicObject.getString("aggoprt");
            if (StringUtils.isNotEmpty(aggoprt)) {
                // memberid is copied only when aggoprt is set. Rows without aggoprt keep no
                // memberid unless the copy step below gives them one.
                memberMap.put("memberid", dynamicObject.getString("memberid"));
            }

            String memberSource = memberMap.get("membersource");
            String userDefined = getPageCache().get("NoneNumber");
            if (StringUtils.isNotEmpty(userDefined)) {
                // 自定义成员中排除NoneNumber对应的成员
                if ("1".equals(memberSource) && !memberMap.get("number").equals(userDefined)) {
                    copyMap.put(memberMap.get("number"), memberMap);
                    // Every user-defined member id is recorded for the new view, whether or not
                    // this is a copy.
                    putCacheNewView(memberMap.get("id"));
                    if (copy) {
                        // 复制时需要重新生成memberid
                        toUpdateMemberIds.add(memberMap);
                    }
                }
            } else {
                if ("1".equals(memberSource)) {
                    copyMap.put(memberMap.get("number"), memberMap);
                    putCacheNewView(memberMap.get("id"));
                    if (copy) {
                        // 复制时需要重新生成memberid
                        toUpdateMemberIds.add(memberMap);
                    }
                }
            }
            list.add(memberMap);
        }
        // 为复制的自定义成员生成新的memberid
        int size = toUpdateMemberIds.size();
        if (size != 0) {
            // One global id is fetched for each user-defined member being copied, in a single
            // batch. The ids are given out in list order, so pkIds[i] belongs to
            // toUpdateMemberIds.get(i).
            long[] pkIds = DB.genGlobalLongIds(size);
            for (int i = 0; i < toUpdateMemberIds.size(); i++) {
                Map<String, String> memberMap_toReplace = toUpdateMemberIds.get(i);
                memberMap_toReplace.put("memberid", String.valueOf(pkIds[i]));
            }
        }
        // Renaming needs copyMap to hold at least one entry, because replaceCopyNumAndName builds
        // a filter from its keys.
        if (copy && copyMap.size() != 0) { // 复制 且 为自定义成员才添加
            replaceCopyNumAndName(copyMap);
        }
        return list;
    }

    // 替换复制节点 编码 名称
    private void replaceCopyNumAndName(Map<String, Map<String, String>> copyMap) {
        Long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", getDimensionId());
        // This clause is an OR of "number like X copy%" over every copied member, combined with
        // AND into the model and dimension filter. copyMap must not be empty here, or
        // getNumberQFilter returns null; the caller only calls this when copyMap has entries.
        qFilter.and(getNumberQFilter(copyMap));

        Map<String, Long> memberIndexMap = new HashMap<>(16);
        DynamicObjectCollection viewMembers = QueryServiceHelper.query("eb_viewmember", "number", new QFilter[]{qFilter});
        for (DynamicObject viewMember : viewMembers) {
            String number = viewMember.getString("number");
            for (Map.Entry<String, Map<String, String>> entry : copyMap.entrySet()) {
                String memberNumber = entry.getKey();
                String copyNumber = memberNumber + "copy";
                // Strips "<number>copy" out of the stored number, so "A01copy3" leaves "3" and
                // "A01copy" leaves "". An empty rest counts as suffix 0; any other rest that is
                // not a long is skipped, so "A01copyX" never raises the index.
                String replace = number.replace(copyNumber, "");

                Long indexKey = 0L;
                Long index = memberIndexMap.getOrDefault(memberNumber, 0L);
                if (StringUtils.isNotEmpty(replace)) {
                    if (ExecuteAnalyseUtil.getInstance().isNotLong(replace)) {
                        continue;
                    }
                    indexKey = ConvertUtils.toLong(replace);
                }
                // The index kept per member is one more than the highest suffix seen. With
                // "A01copy" and "A01copy2" stored, A01 ends at 3. The break stops this view member
                // from being checked against the other copied numbers once one of them has taken
                // it.
                if (index <= indexKey) {
                    index = indexKey + 1;
                    memberIndexMap.put(memberNumber, index);
                    break;
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : copyMap.entrySet()) {
            String memberNumber = entry.getKey();
            Map<String, String> memberInfo = entry.getValue();
            String copyNumber = "copy";
            // A member with no stored copies has no index and gets plain "copy". Otherwise the
            // index is appended, for example "A01" with index 3 becomes "A01copy3".
            Long index = memberIndexMap.get(memberNumber);
            if (index != null) {
                copyNumber = copyNumber + index;
            }
            String number = memberInfo.get("number") + copyNumber;
            String name = memberInfo.get("name");

            // Number and name are both cut to 50 characters. A cut number can end up equal to an
            // existing one, because the suffix search above looks at the full numbers.
            memberInfo.put("number", limitLength(number, 50));
            memberInfo.put("name", limitLength(name, 50));
        }
    }

    /**
     * Returns null when copyMap is empty. The LIKE patterns are built straight from member
     * numbers, so a '%' or '_' inside a number also acts as a wildcard.
     */
    private QFilter getNumberQFilter(Map<String, Map<String, String>> copyMap) {
        QFilter qFilter = null;
        for (String memberNumber : copyMap.keySet()) {
            String copyNumber = memberNumber + "copy%";
            if (qFilter == null) {
                qFilter = new QFilter("number", "like", copyNumber);
            } else {
                qFilter.or("number", "like", copyNumber);
            }
        }
        return qFilter;
    }

    protected Map<String, String> createMap(DynamicObject dynamicObject) {
        Map<String, String> memberMap = new HashMap<>(16);
        memberMap.put("id", dynamicObject.getString("id"));
        memberMap.put("number", dynamicObject.getString("number"));
        memberMap.put("name", dynamicObject.getString("name"));
        memberMap.put("longnumber", dynamicObject.getString("longnumber"));
        memberMap.put("parent", dynamicObject.getString("parent"));
        memberMap.put("level", dynamicObject.getString("level"));
        memberMap.put("isleaf", dynamicObject.getString("isleaf"));
        memberMap.put("aggoprt", dynamicObject.getString("aggoprt"));
        memberMap.put("dseq", dynamicObject.getString("dseq"));
        memberMap.put("enable", dynamicObject.getString("enable"));
        memberMap.put("status", dynamicObject.getString("status"));
        memberMap.put("membersource", dynamicObject.getString("membersource"));
        // The lookup is wrapped so rows without a disable property still produce a map. In that
        // case the key is simply missing, not set to null.
        try {
        memberMap.put("disable", dynamicObject.getString("disable"));
        }catch (Exception e){
            //防止该对象无disable字段
            log.info(e.getMessage());
        }
        // simplename is added only if the entity type defines it. This matches the field that
        // getRootViewDimMembers adds for entity dimensions and non-built-in dimensions.
        if (dynamicObject.getDataEntityType().getProperties().containsKey("simplename")) {
            memberMap.put("simplename", dynamicObject.getString("simplename"));
        }
        return memberMap;
    }


    // 根据selectFields 查询行数据
    protected DynamicObjectCollection getRootViewDimMembers(Long dimId, String selectFields, boolean checkDisable) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", dimId);
        builder.and("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());

        Boolean showDisable = (Boolean) getModel().getValue("cbshowdisable");
        // The check box value is unboxed here, so a null value would throw.
        if (checkDisable && !showDisable) {
            builder.and("disable", "=", false);
        }
        if (SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber())) {
            builder.and("isoffsetentry","=",false);
        }
        String dimensionNumber = getDimensionNumber();
        String entity = DimensionServiceHelper.getMemberKeyByDimNum(dimensionNumber);

        if (entity.equals("epm_userdefinedmembertree")) {
            // Called only for the user-defined member tree. The callers above read the
            // "NoneNumber" page cache, and this call sits next to that use.
            getNoneMember();
        }
        //实体维度或非内置维度，树形展示带出【简称】
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber) || !SysDimensionEnum.include(dimensionNumber,true)) {

            selectFields = selectFields+",simplename";
        }
        return QueryServiceHelper.query(entity,
                selectFields, builder.toArray(), "level,dseq,number");
    }

    /**
     * Cached in the page cache after the first read from the model. Later changes to the dimension
     * field are not seen while the cached value stays.
     */
    protected String getDimensionNumber () {
        String dimensionNumber = getPageCache().get("dimensionNumber");
        if (StringUtils.isEmpty(dimensionNumber)) {
            DynamicObject dimension = ((DynamicObject)getModel().getValue("dimension"));
            dimensionNumber = dimension.getString("number");
            getPageCache().put("dimensionNumber", dimensionNumber);
        }
        return dimensionNumber;
    }

    protected Long getDimensionId () {
        String dimensionId = getPageCache().get("dimensionId");
        if (StringUtils.isEmpty(dimensionId)) {
            DynamicObject dimension = ((DynamicObject)getModel().getValue("dimension"));
            dimensionId = dimension.getString("id");
            getPageCache().put("dimensionId",dimensionId);
        }
        // Long.valueOf throws if the dimension has no id.
        return Long.valueOf(dimensionId);
    }

    protected Long getViewId () {
        Long viewId=null;
        String _viewId = getPageCache().get("viewId");
        if (StringUtils.isNotEmpty(_viewId)) {
            viewId = Long.valueOf(_viewId);
        }
        return viewId;
    }

    /**
     * 判断方案是否已经被编辑使用，新增、复制的视图才代表没有被编辑使用
     * true 有编辑
     * false 没有编辑
     */
    protected boolean hasEditView() {
        Long viewId = getViewId();
        // A copied view or a view with no id counts as not yet edited, so no query is run.
        // Otherwise the view counts as edited once it has at least one row in t_eb_viewentry for
        // this dimension.
        if (isCopy() || !IDUtils.isNotNull(viewId)) {
            return false;
        } else {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select top 1 fid from t_eb_viewentry where fdimensionid = ? and fviewid = ?",
                new Object[]{getDimensionId(), viewId});
            return DB.query(BgBaseConstant.epm,sql, rs -> rs.next());
        }
    }

    /**
     * 获取选中节点对应的viewMember的memberId信息
     * @param root 根节点 左树
     * @param selectIds 选中节点集合
     */
    protected Set<Long> getSelectViewMemberId(@NotNull TreeNode root, List<String> selectIds) {
        return getSelectViewMemberId(root, selectIds, false);
    }

    /**
     * 获取选中节点对应的viewMember的memberId信息
     * @param root 根节点 左树
     * @param selectIds 选中节点集合
     * @param include false 只包含选中节点，true 包含选中节点以下所有子节点
     */
    protected Set<Long> getSelectViewMemberId(@NotNull TreeNode root, List<String> selectIds, boolean include) {
        if (selectIds == null || selectIds.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> removeIds = new HashSet<>(selectIds.size());
        for (String selectId : selectIds) {
            TreeNode _node = root.getTreeNode(selectId);
            if (_node == null) {
                continue;
            }
            if (_node.getData() instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nodeData = (Map<String, Object>) _node.getData();
                    // Nodes marked "addnew" are left out because they have no saved view member
                    // yet. memberid must hold a numeric string, or Long.valueOf throws.
                    if (nodeData != null && !nodeData.containsKey("addnew")) {
                        removeIds.add(Long.valueOf((String)getNodeProperty("memberid", _node)));
                    }
            }
            // The subtree walk also goes back over the selected node itself. This is harmless
            // because the result is a set.
            if (include) {
                getSelectViewMemberId(_node, removeIds);
            }
        }
        return removeIds;
    }

    /**
     * Walks the tree depth-first, adding the memberid of every saved node under root, root
     * included.
     */
    private void getSelectViewMemberId(@NotNull TreeNode root, Set<Long> removeIds) {
        if (root == null) {
            return;
        }
        if (root.getData() instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> nodeData = (Map<String, Object>) root.getData();
            if (nodeData != null && !nodeData.containsKey("addnew")) {
                removeIds.add(Long.valueOf((String)getNodeProperty("memberid", root)));
            }
        }
        if (root == null || root.getChildren() == null) {
            return;
        }
        for (TreeNode child : root.getChildren()) {
            getSelectViewMemberId(child,removeIds);
        }
    }

    /**
     * 判断是否包含标准节点
     * @param memberIds 成员id集合
     */
    protected boolean hasStandardNode(Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return false;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select top 1 fid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and ",
            new Object[]{getModelId(), getDimensionId()});
        sql.appendIn("fmemberid", memberIds.toArray());
        // membersource '0' marks a standard member, as opposed to '1' for user-defined ones. This
        // returns true if any of the given members is standard.
        sql.append(" and fmembersource = '0'", new Object[0]);
        return DB.query(BgBaseConstant.epm, sql, rs -> rs.next());
    }

    protected TreeNode setTreeNode(TreeNode root, List<Map<String, String>> rootNodeList,
                                   Map<String, String> numberMap) {
        // Rows are grouped by parent id so createNode can take each node's children in one lookup.
        // Child order follows the order of rootNodeList.
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(512);

        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parent");
            // If two rows share a number, the later row's id wins in numberMap.
            numberMap.put(node.get("number"), node.get("id"));
            List<Map<String, String>> nodeList = nodeMap.computeIfAbsent(parentId, k -> new ArrayList<>());
            nodeList.add(node);
        }

        return createNode(root, nodeMap);
    }

    /**
     * Recursive, so the depth follows the hierarchy. A parent cycle in the data would recurse
     * without end. Children are added after existing ones.
     */
    protected TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap) {
        List<Map<String, String>> list = nodeMap.get(root.getId());
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(16);
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                TreeNode entry = new TreeNode();
                entry.setParentid(root.getId());
                entry.setId(map.get("id"));
                entry.setText(map.get("number") + " " + map.get("name"));
                entry.setData(map);
                String membersource = map.get("membersource");
                String userdefined = getPageCache().get("NoneNumber");
                if (StringUtils.isNotEmpty(userdefined)) {

                    // User-defined members are shown in blue, except the one matching the cached
                    // NoneNumber.
                    if ("1".equals(membersource) && !map.get("number").equals(userdefined)) {
                        // 更改左树染色前景色
                        entry.setColor("#5797ff");
                    }
                } else {
                    if ("1".equals(membersource)) {
                        // 更改左树染色前景色
                        entry.setColor("#5797ff");
                    }
                }
                createNode(entry, nodeMap);
                children.add(entry);
            }
        }
        return root;
    }

    /**
     * Returns the highest dseq among children of parentId, or 0 when there are none. A new sibling
     * therefore takes the result plus 1.
     */
    protected int getMaxDseq(Long parentId, Long dimId){
        QFilter dimQf = new QFilter("dimension","=",dimId);
        QFilter modelQf = new QFilter("model","=",getModelId());
        QFilter parentQf = new QFilter("parent","=",parentId);

        QFilter[] filters = new QFilter[]{dimQf,modelQf,parentQf};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),"eb_dimensionview",
            "dseq",filters,"dseq desc");
        if(dcs != null){
            if(dcs.size() == 0){
                return 0;
            }
            return dcs.get(0).getInt("dseq");
        }
        return 0;
    }

    public boolean checkNumberExist(String number){
        String modelId = getPageCache().get("model");
        String id = getPageCache().get("viewId");
        DynamicObject dimension = ((DynamicObject)getModel().getValue("dimension"));

        // Long.parseLong throws when the model is not in the page cache.
        QFilter modelQf = new QFilter("model","=",Long.parseLong(modelId));
        QFilter numberQf = new QFilter("number","=",number);
        QFilter dimQf = new QFilter("dimension","=",dimension.get("id"));

        // While editing an existing view, its own id is left out so keeping its number does not
        // count as a clash. A copy is checked against every view.
        if(StringUtils.isNotEmpty(id) && !isCopy()){
            numberQf.and(new QFilter("id","!=",Long.parseLong(id)));
        }

        return QueryServiceHelper.exists("eb_dimensionview",new QFilter[]{modelQf,numberQf,dimQf});
    }

    protected DynamicObject createOffsetEntry(DynamicObject parent){
        String parentNumber = parent.getString("number");
        String parentLongNumber = parent.getString("longnumber");
        String viewId = parent.getString("view");
        Long parentId  = parent.getLong("id");
        DynamicObject offsetentry = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");

        String number = parentNumber+"offsetentry";
        // The offset member is found by the number "<parent number>offsetentry", with no filter on
        // model. If none exists, a business error is raised.
        DynamicObject baseOffsetentry = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree",
            "id", new QFilter[]{new QFilter("number","=",number)});
        if (baseOffsetentry == null) {//实体成员中没有对应的抵销分录成员
            throw new KDBizException(ResManager.loadKDString("\u62b5\u9500\u5206\u5f55\u4e3a\u7a7a","OrganizationViewEditPlugin_40", "epm-eb-formplugin", new Object[0]));
        }

        offsetentry.set("number", number);
        offsetentry.set("name", ResManager.loadKDString("\u62b5\u9500\u5206\u5f55","OrganizationViewEditPlugin_38", "epm-eb-formplugin", new Object[0]));
        offsetentry.set("parent",parentId);
        offsetentry.set("enable","1");
        offsetentry.set("status","C");
        offsetentry.set("view",viewId);
        offsetentry.set("dimension",parent.getString("dimension"));
        offsetentry.set("model",parent.getString("model"));
        offsetentry.set("membersource","1");
        offsetentry.set("isleaf", true);
        // Placed after the parent's current last child. This one looks in eb_viewmember by parent
        // only, unlike getMaxDseq.
        offsetentry.set("dseq",getMemberMaxDseq(parentId)+1);
        offsetentry.set("level", parent.getInt("level")+1);
        offsetentry.set("longnumber", parentLongNumber+"!"+number);
        offsetentry.set("memberid", baseOffsetentry.get("id"));
        offsetentry.set("aggoprt", "1");
        offsetentry.set("modifier",parent.get("modifier"));
        offsetentry.set("modifydate", parent.get("modifydate"));
        offsetentry.set("isoffsetentry", true);
        offsetentry.set("isinnerorg", false);
        offsetentry.set("isouterorg", false);
        offsetentry.set("mergernode", false);
        return offsetentry;
    }

    private int getMemberMaxDseq(Long parentId) {
        QFilter qFilter = new QFilter("parent","=",parentId);
        DynamicObjectCollection maxDseq = QueryServiceHelper.query("eb_viewmember","dseq",new QFilter[]{qFilter},"dseq desc",1);
        if (maxDseq != null && maxDseq.size() > 0 ) {
            return maxDseq.get(0).getInt("dseq");
        } else {
            return 0;
        }
    }

    @Override
    public Long getModelId() {
        String model = getPageCache().get("model");
        // A missing cached model gives 0 rather than null, so callers always get a value.
        if (model == null) {
            return 0L;
        }
        return Long.valueOf(model);
    }

	private void selectCountAnalyseView() {
        if (isUsage()) {
            //设置标记，值改变时据此判断
            getPageCache().put("sign", "1");
            getModel().setValue("combofield","0");
            //移除标记
            getPageCache().remove("sign");
            setVisibleAndEnable(false);
            initLeftTree();
        } else {
            Long analyzeByViewId = getAnalyzeByViewId();
            if(!isAnalyzeIdBybaseId(analyzeByViewId)) {
                DynamicObject view = BusinessDataServiceHelper.loadSingle(analyzeByViewId, "eb_dimensionview");
                String usageView = view.getString("usage");
                // Usage "0" shows the view itself. Any other usage shows its parent view, which
                // must then not be null.
                if ("0".equals(usageView)) {
                    //展示方案自身
                    createLeftViewTree(analyzeByViewId);
                    setComboEdit(view);
                    setComboEditItems(view);
                } else {
                    DynamicObject parent = (DynamicObject) view.get("parent");
                    //展示上级方案
                    createLeftViewTree(parent.getLong("id"));
                    setComboEdit(parent);
                    setComboEditItems(parent);
                }
                setVisibleAndEnable(true);
            } else {
                getView().setVisible(true, new String[]{"contain",
                    "flexrighttree","advcontoolbarap","flexsearchap","flexplefttree"});
                getView().setVisible(false,new String[] {"flexpanelap161"});
                getView().setEnable(false, new String[]{"combofield"});
                getModel().setValue("contain",true);
            }
            String cacheTree = getPageCache().get("righttreeview");
            // The right tree is built only when it is not already cached.
            if(StringUtils.isEmpty(cacheTree)) {
                initRightTree();
            }
        }
	}

    /**
     * Copy mode is on when "isCopy" is set to any non-empty value in the page cache.
     */
    private boolean isCopy(){
        String isCopy = getPageCache().get("isCopy");
        return StringUtils.isNotEmpty(isCopy);
    }

}
