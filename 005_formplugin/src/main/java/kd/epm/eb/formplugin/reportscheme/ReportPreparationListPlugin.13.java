package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

//报表准备界面
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener,
        TreeNodeClickListener,IReportBySchemePlugin, EbMembPerm, IRptMutexSupport,
        FilterContainerInitListener,EntryGridBindDataListener, MainPage, ApproveBillEditSupport {

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    private List<ReportProcess> reportProcessList = new ArrayList<>(16);

    /**
     * Post-order: children are visited before their own flag is read, so a "hasTemplate" of "1"
     * that descendants set on a catalog is seen here. Any child flagged "1" marks catalogNode as
     * well, and every child without the flag is collected for deletion. Children with no data are
     * neither marked nor collected.
     */
    private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
        // Nodes without children return at once, so a leaf keeps whatever flag it was built with.
        if(catalogNode == null || CollectionUtils.isEmpty(catalogNode.getChildren())) {
            return;
        }
        List<TreeNode> children = catalogNode.getChildren();
        for(TreeNode child : children) {
            this.templateCatalogNodeHasTemp(child, needToDeleteNodes);
            Map<String, String> data = (Map)child.getData();
            if(data == null) {
                continue;
            }
            String hasTemplate = data.get("hasTemplate");
            if(StringUtils.equals("1", hasTemplate)) {
                Map<String, String> data1 = (Map)catalogNode.getData();
                data1.put("hasTemplate", "1");
            } else {
                needToDeleteNodes.add(child);
            }
        }
    }

    /**
     * 构建组织树
     */
    private void buildOrgTree() {
        TreeView orgTreeView = (TreeView)this.getControl("orgtree");
        orgTreeView.deleteAllNodes();
        deleteAllNodeInCache("orgtab");
        TreeNode node =  buildOrgNodes();
        orgTreeView.updateNode(node);
        orgTreeView.addNode(node);
        orgTreeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(node, treeNodesCache);
        setOrgTreeNodesCacheMap(treeNodesCache);
        // The serialized root lets rebuildOrgTreeCache restore the node map from the page cache
        // without rebuilding the tree.
        getPageCache().put("orgtree", SerializationUtils.toJsonString(node));
        List<TreeNode> children = node.getChildren();
        // With at least one organization, the first one is focused and export and import are
        // offered. With an empty tree the root is focused and both buttons are disabled and
        // hidden.
        if(CollectionUtils.isNotEmpty(children)) {
            TreeNode treeNode = children.get(0);
            focusLeftTreeNode(orgTreeView, treeNode);
            orgTreeView.expand(treeNode.getId());
            getView().setEnable(true, "btn_export_data", "btn_batch_import_data");
            getView().setVisible(true, "btn_export_data", "btn_batch_import_data");
        } else {
            focusLeftTreeNode(orgTreeView, node);
            getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
            getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
        }
    }

    private void rebuildOrgTreeCache() {
        String orgTreeRootNodeStr = getPageCache().get("orgtree");
        if(StringUtils.isEmpty(orgTreeRootNodeStr)) {
            return;
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(orgTreeRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(rootNode, treeNodesCache);
        setOrgTreeNodesCacheMap(treeNodesCache);
    }

    /**
     * A node is cached here only when it has children, while every child is cached by its parent's
     * loop. So a childless root never enters the map.
     */
    private void cacheAllNode(TreeNode node, Map<String, TreeNode> treeNodesCache) {
        if(node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        treeNodesCache.put(node.getId(), node);
        List<TreeNode> children = node.getChildren();
        for(TreeNode child : children) {
            treeNodesCache.put(child.getId(), child);
            cacheAllNode(child, treeNodesCache);
        }
    }

    /**
     * Tab names map to page-cache keys; any other name removes nothing.
     */
    private void deleteAllNodeInCache(String tabName) {
        if("orgtab".equals(tabName)) {
            getPageCache().remove("orgtree");
        } else if("templatetab".equals(tabName)) {
            getPageCache().remove("templatetree");
        } else if("templatecatalogtree".equals(tabName)) {
            getPageCache().remove("templatecatalogtree");
        }
    }

    private TreeNode buildOrgNodes() {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        TreeNode rootNode = getReportPreparationListHelper().getEntityRootNode(getModelCacheHelper());
        // Without a model cache, or with no permitted entities below, only the root node is
        // returned.
        if (modelCacheHelper == null) {
            return rootNode;
        }
        Long schemeId = getSchemeId();
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        if(CollectionUtils.isEmpty(entityIdSet)) {
            return rootNode;
        }
        Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);
        Long schemeOrgViewId = getSchemeOrgViewId();

		// First pass: build one node per entity found in the scheme's org view, and collect the
		// disabled ids for a single disable-date query. Entities not in the view get no node and
		// are skipped again in the second pass.
		Set<Long> disableMemberIds = new HashSet<>(entityIdSet.size());
        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId,
                    entityId);
            if (member == null) {
                continue;
            }

			if (member.isDisable()) {
				disableMemberIds.add(member.getId());
			}

            Long parentId = member.getParentId();
            TreeNode treeNode = buildOrgTreeNode(parentId, schemeId + "", entityId,
                    member.getName(), member.getNumber());
            treeNodeMap.put(entityId, treeNode);
        }

        DynamicObject schemeObj = getCurrentSchemeAssign();
        // With no assignment or no create date this stays 0, so every disable date compares as
        // later and no disabled member is dropped.
        long createtime = 0l;
        if(schemeObj != null){
            Date createDate = schemeObj.getDate("createdate");
            if(createDate != null){
                createtime = createDate.getTime();
            }
        }

        QFilter qFilter = new QFilter("id", "in", disableMemberIds);
        DynamicObjectCollection disableMembers = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,disabledate", qFilter.toArray());
        Map<Long, DynamicObject> disableMembersMap = disableMembers.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

        // Second pass. Every node was created in the first pass, so a child can be attached to its
        // parent whatever order entityIdSet is iterated in.
        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId,
                    entityId);
            if (member == null) {
                continue;
            }
            // A disabled member is left out of the tree only when its disable date is before the
            // creation date of the scheme assignment. A disabled member with no disable date
            // counts as Long.MAX_VALUE and is kept.
            if(member.isDisable()){
                DynamicObject memberObj = disableMembersMap.get(entityId);
                long disabletime = Long.MAX_VALUE;
                if(memberObj != null){
                    Date disabledate = memberObj.getDate("disabledate");
                    if(disabledate != null){
                        disabletime = disabledate.getTime();
                    }
                }
                if(disabletime < createtime){
                    continue;
                }
            }
            Long parentId = member.getParentId();
            
            TreeNode parentNode = treeNodeMap.get(parentId);
            TreeNode node = treeNodeMap.get(entityId);
            // The direct parent is not in the permitted set. The node goes under the first
            // ancestor from getParents that is in entityIdSet, or under the root when there is
            // none.
            if (parentNode == null) {
                Member orgParentMember = null;
                List<Member> parents = modelCacheHelper.getParents(schemeOrgViewId, member, false);
                for (Member parent: parents){
                    if(entityIdSet.contains(parent.getId())){
                        orgParentMember = parent;
                        break;
                    }
                }
                if (orgParentMember == null) {
                    rootNode.addChild(node);
                    continue;
                }
                TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
                if (node1 == null) {
                    rootNode.addChild(node);
                    continue;
                }
                node1.addChild(node);
                continue;
            }
            parentNode.addChild(node);
        }
        sortOrgNodeByDimManger(rootNode, this.getOrgSeqOfDeep());
        return rootNode;
    }

    private void sortOrgNodeByDimManger(TreeNode node, Map<Long, Integer> entityViewMemberSeq) {
        if(node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        List<TreeNode> children = node.getChildren();
        for(TreeNode child : children) {
            sortOrgNodeByDimManger(child, entityViewMemberSeq);
        }
        // Each level is sorted after its subtrees, by the sequence from getOrgSeqOfDeep read from
        // the entity id after '#'. Nodes whose id has no '#', whose entity has no sequence, or
        // whose sequences tie compare as -1 in either order.
        children.sort(new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                /**
                 * id结构如下:schemeId#entityId
                 */
                String id1 = o1.getId();
                String[] split1 = id1.split("#");
                String id2 = o2.getId();
                String[] split2 = id2.split("#");
                if(split1.length <=1 || split2.length<=1) {
                    //直接按序处理
                    return -1;
                }
                Integer seq1 = entityViewMemberSeq.get(IDUtils.toLong(split1[1]));
                Integer seq2 = entityViewMemberSeq.get(IDUtils.toLong(split2[1]));
                if(seq1 == null || seq2 == null) {
                    //按序处理
                    return -1;
                }
                if(seq1.compareTo(seq2)==0) {
                    //相同处理
                    return -1;
                }
                return seq1.compareTo(seq2);
            }
        });
    }


    /**
     * 0 when no scheme is selected. The same holds for getSchemeOrgViewId and getSchemeBizRange.
     */
    public Long getSchemeId() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0l;
        }
        return ((DynamicObject) schemecondition).getLong("id");
    }

    private DynamicObject getSchemeObj() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return null;
        }
        return (DynamicObject) schemecondition;
    }

    protected Long getSchemeOrgViewId(){
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0l;
        }
        return ((DynamicObject) schemecondition).getLong("orgview.id");
    }

    public Long getSchemeBizRange() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0l;
        }
        return ((DynamicObject) schemecondition).getLong("bizrange.id");
    }

    /**
     * Entities not found in the scheme's org view are left out. An empty map is returned when
     * there is no model cache.
     */
    private Map<Long, Member> buildOrgMemberMap() {
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        Map<Long, Member> orgMemberMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if(modelCacheHelper == null) {
            return orgMemberMap;
        }
        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),  getSchemeOrgViewId(),
                    entityId);
            if (member == null) {
                continue;
            }
            orgMemberMap.put(entityId, member);
        }
        return orgMemberMap;
    }

    private TreeNode buildOrgTreeNode(Long parentId, String schemeId, Long orgId, String nodeName,String number) {
        TreeNode treeNode = new TreeNode();
        // The id format schemeId#orgId is parsed by sortOrgNodeByDimManger. A missing scheme gives
        // "0#orgId".
        treeNode.setId(schemeId + "#" + orgId.toString());
        treeNode.setData(schemeId);
        treeNode.setText(nodeName);
        treeNode.setLongNumber(number);
        // parentid holds the member's dimension parent, even when buildOrgNodes attaches the node
        // under a further ancestor or under the root.
        treeNode.setParentid(parentId.toString());
        return treeNode;
    }

    /**
     * Returns the deepest member of orgMemberMap that sits at a shallower level than entity and
     * has entity in its subtree, i.e. its nearest ancestor in the map. Returns null when there is
     * none.
     */
    private Member getOrgParentMember(Member entity, Map<Long, Member> orgMemberMap) {
        if (orgMemberMap == null || entity == null) {
            return null;
        }
        List<Member> allParentMembers = new ArrayList<>(16);
        for (Member value : orgMemberMap.values()) {
            if (value == null || value.getId().equals(entity.getId())
                    || value.getLevel() >= entity.getLevel()) {
                continue;
            }
            Member member = compareAllChildIsParent(value, entity);
            if(member == null) {
                continue;
            }
            allParentMembers.add(value);
        }
        return allParentMembers.stream().max(Comparator.comparing(Member::getLevel))
                .orElse(null);
    }

    /**
     * Non-null when entity lies in parent's subtree: the member directly above entity, or parent
     * itself for a childless parent with entity's id. Callers here only test for null.
     */
    private Member compareAllChildIsParent(Member parent, Member entity) {
        if(parent == null || entity == null) {
            return null;
        }
        List<Member> children = parent.getChildren();
        if(CollectionUtils.isEmpty(children)) {
            if(parent.getId().equals(entity.getId())){
                return parent;
            } else {
                return null;
            }
        }
        for(Member child : children) {
            if(child.getId().equals(entity.getId())) {
                return parent;
            }
            Member member = compareAllChildIsParent(child, entity);
            if(member == null) {
                continue;
            }
            return member;
        }
        return null;
    }

    private void setSearchValue(Long yearId, Long versionId, Long datatypeId, Long schemeId, Long schemeAssignId){
        getModel().setValue("year",yearId);
        getModel().setValue("version",versionId);
        getModel().setValue("datatype",datatypeId);
        getModel().setValue("schemecondition",schemeId);
        getModel().setValue("schemeassign",schemeAssignId);
    }

    private void initSearchValue(){
        ReportPreparationSchemeAssignFilter listFilter = getDefaultSchemeAssignFilter();
        // No default assignment clears all five search fields.
        if(listFilter == null){
            setSearchValue(null, null, null, null, null);
            return;
        }
        setSearchValue(listFilter.getPeriodId(), listFilter.getVersionId(), listFilter.getDataTypeId(), listFilter.getSchemeId(), listFilter.getSchemeAssignId());
    }

    public Long getCurrentSchemeAssignId() {
        DynamicObject currentSchemeAssign = getCurrentSchemeAssign();
        if(currentSchemeAssign != null) {
            return currentSchemeAssign.getLong("id");
        }
        return 0l;
    }

    private DynamicObject getDefaultSchemeAssignRecord() {
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and("defaultassign", "=", "1");
        try {
            return QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version",
                    filter.toArray());
        } catch (Exception exception) {
            ReportPreparationListPlugin.log.error("getListFilter error:");
            ReportPreparationListPlugin.log.error(exception);
        }
        return null;
    }

    private DynamicObjectCollection getSchemeAssignRecord() {
        QFilter filter = new QFilter("model", "=", this.getModelId());
        try {
            return QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version",
                    filter.toArray());
        } catch (Exception exception) {
            ReportPreparationListPlugin.log.error("getListFilter error:");
            ReportPreparationListPlugin.log.error(exception);
        }
        return null;
    }

    private void initSearchValueFromApprove(){
        List<Long> rptProcessIdListFromApprove = getRptProcessIdListFromApprove();
        if(CollectionUtils.isEmpty(rptProcessIdListFromApprove)) {
            return;
        }
        // Duplicate ids collapse in the set. Only the first report process supplies period, data
        // type and version for the assignment lookup.
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet(rptProcessIdListFromApprove));
        if(CollectionUtils.isEmpty(reportProcessList)) {
            return;
        }
        ReportProcess reportProcess = reportProcessList.get(0);

        Long schemeIdFromApprove = getSchemeIdFromApprove();

        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("scheme","=",schemeIdFromApprove);
        qFilter.and("year","=",reportProcess.getPeriodId());
        qFilter.and("datatype","=",reportProcess.getDataTypeId());
        qFilter.and("version","=",reportProcess.getVersionId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        // Search values change only when a matching scheme assignment exists; otherwise they are
        // left as they were.
        if(dynamicObject != null){
            setSearchValue(reportProcess.getPeriodId(), reportProcess.getVersionId(), reportProcess.getDataTypeId(), schemeIdFromApprove, dynamicObject.getLong("id"));
        }
    }

    private Long getSchemeIdFromApprove(){
        String sourceId = this.getPageCache().get("source");
        return IDUtils.toLong(sourceId);
    }

    private QFilter filterReportProcessListByFilter(){
        QFilter qFilter = null;
        String qFilterStr = this.getPageCache().get("qFilters");
        if (StringUtils.isNotEmpty(qFilterStr)) {
            List<QFilter> qFilters = SerializationUtils.deSerializeFromBase64(qFilterStr);
            for (QFilter filter : qFilters) {
                if (qFilter == null) {
                    qFilter = filter;
                    continue;
                }
                qFilter.and(filter);
            }
        }
        QFilter fastQFilter = null;
        String fastFilterStr = this.getPageCache().get("fastFilters");
        // Each inner list of fast filters is OR-combined, and the lists are AND-combined. "like"
        // values are escaped and wrapped in % for a contains match, e.g. "a_b" becomes "%a\_b%".
        if (StringUtils.isNotEmpty(fastFilterStr)) {
            List<List<QFilter>> fastFilters = SerializationUtils.deSerializeFromBase64(fastFilterStr);
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter qFilter1 = null;
                for (QFilter filter : fastFilter) {
                    String cp = filter.getCP();
                    if (StringUtils.equals("like", cp)) {
                        filter.__setValue("%" + this.escape(filter.getValue() + "") + "%");
                    }
                    if (qFilter1 == null) {
                        qFilter1 = filter;
                        continue;
                    }
                    qFilter1.or(filter);
                }
                if (fastQFilter == null) {
                    fastQFilter = qFilter1;
                    continue;
                }
                fastQFilter.and(qFilter1);
            }
        }
        String needDefaultQuery = this.getPageCache().get("needDefaultQuery");
        QFilter defaultFilter = null;
        // The default filter scheme of eb_reportprocess is added only while "needDefaultQuery" is
        // not set in the page cache.
        if (StringUtils.isEmpty(needDefaultQuery)) {
            List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_reportprocess");
            Optional<FilterScheme> first = filterSchemes.stream().filter(FilterScheme::isDefault).findFirst();
            if (first.isPresent()) {
                defaultFilter = FilterServiceHelper.getQFilterByFilterScheme(first.get(), "eb_reportprocess", null);
            }
        }
        // The result is qFilters AND fast filters AND the default filter, using whichever are
        // present, and null when none is. The first filter of each group is extended in place.
        if (qFilter != null) {
            if (fastQFilter != null) {
                qFilter.and(fastQFilter);
            }
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (fastQFilter != null) {
            qFilter = fastQFilter;
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (defaultFilter != null) {
            qFilter = defaultFilter;
        }
        return qFilter;
    }

    private String escape(String content) {
        if (content == null || content.trim().isEmpty()) {
            return content;
        }
        // Backslashes are doubled first so that the backslashes added for _, % and ' below are not
        // doubled again. For example, "50%_x" becomes "50\%\_x". Null or blank input is returned
        // unchanged.
        content = content.replaceAll("\\\\", "\\\\\\\\");
        content = content.replaceAll("_", "\\\\_");
        content = content.replaceAll("%", "\\\\%");
        content = content.replaceAll("\'", "\\\\'");
        return content;
    }

    /**
     * True only when an assignment exists for the current model, scheme, period, version and data
     * type.
     */
    private Boolean checkSchemeAssign(){
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("scheme", "=", getSchemeId());
        qFilter.and("year", "=", getPeriodId());
        qFilter.and("version", "=", getVersionId());
        qFilter.and("datatype", "=", getDataTypeId());

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        return dynamicObject != null;
    }

    private List<ReportProcess> getReportProcessFromApprove(QFilter qFilter){
        List<ReportProcess> result = new ArrayList<>(16);
        List<Long> rptIdList = getRptProcessIdListFromApprove();
        if(CollectionUtils.isEmpty(rptIdList)) {
            return result;
        }
        // Ids are queried in chunks of at most 10000 so that no single "in" list grows past that
        // size. For example, 25000 ids give chunks of 10000, 10000 and 5000. A list of exactly
        // 10000 still goes through the single query below.
        if(rptIdList.size()>10000) {
            Set<Long> part = new HashSet<>(16);
            List<Set<Long>> parts = new ArrayList<>(16);
            parts.add(part);
            int count = 0;
            // Duplicate ids still advance count, so a chunk may hold fewer than 10000 distinct
            // ids.
            for(Long rptId : rptIdList) {
                if(count < 10000) {
                    part.add(rptId);
                }else {
                    // Reaching here means the current chunk already holds 10000 entries. count
                    // restarts at 0, and the increment below makes it 1 for the id just placed in
                    // the new chunk.
                    count = 0;
                    part = new HashSet<>(16);
                    part.add(rptId);
                    parts.add(part);
                }
                count++;
            }
            for(Set<Long> longs: parts) {
                QFilter filter = new QFilter("id", "in", longs);
                if(qFilter != null){
                    filter.and(qFilter);
                }
                // Results are sorted by template number only within each chunk, not across the
                // combined list.
                DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model," +
                                "submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                        filter.toArray(), "template.number asc");
                for(DynamicObject dynamicObject : query) {
                    result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
                }
            }
        }else {
            QFilter filter = new QFilter("id", "in", rptIdList);
            if(qFilter != null){
                filter.and(qFilter);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model," +
                            "submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                    filter.toArray(), "template.number asc");
            for(DynamicObject dynamicObject : query) {
                result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
            }
        }
        return result;
    }

}
