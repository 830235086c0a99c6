/*
 * Wraps the form view and data model of an approval allocation form, and turns a template tree
 * selection and the rows of entryentity_allocate into template and entity conditions on a QFilter.
 * Selected templates come from the checked nodes of temp_tree, matched against the root TreeNode
 * cached under the same key. Entity conditions are widened with each ancestor found in the model's
 * Entity dimension. buildHasAllocateRecords calls the overridable buildDetailRecords once per
 * allocated row, then appends the collected ids to the filter. Both filter helpers add 0L to the
 * id lists they build.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ApproveBaseType implements CommonMethod {
    private IFormView view;
    private IDataModel model;
    public ApproveBaseType(IFormView view,IDataModel model){
        this.view = view;
        this.model = model;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache(){
        return getView().getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key){
        return (T) getView().getControl(key);
    }

    /**
     * A missing model value becomes 0L, so callers such as addEntityQFilter pass ModelCacheContext
     * a number rather than null.
     */
    public Long getModelId() {
        Long modelId = (Long)this.getValue("model", "id");
        if(null == modelId) {
            modelId = 0L;
        }
        return modelId;
    }

    //填写已分配事项
    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type){

    }

    //构建去分配事项 计算total
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map<Long, BasedataPojo> templateBaseInfo){
        AllocateRecord allocateRecord = new AllocateRecord();
        return allocateRecord;
    }

    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities,
                                      QFilter qFilter, Long templateId, Long entityId ,String entityRange){

    }

    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels){
        changeVisible(unVisiblePanels, visiblePanels, "temp_panel");
    }

    //初始化树
    public void loadTree(Long bizModelId){

    }

    //构建已分配事项 计算total
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId, long templateId, long entityId,
                                           String range,String name,long dataVersion){

    }

    //将已分配的实体和页面绑定
    public void bindAllocateRecord(List<DynamicObject> entryEntity, Long modelId){

    }

    //更新树icon显示
    public void updateTreeShowType(String showType){

    }

    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, BasedataPojo> templateBaseInfo, Long viewId){

    }

    public boolean checkSelfRecordConflict(AllocateRecord toAllocateRecord, Long viewId){

        return false;
    }

    public boolean isRecordEmpty(AllocateRecord allocateRecord){
        return false;
    }

    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord){
        return true;
    }

    public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId){

        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        return memberQuoteDaoList;
    }

    public void removeHasAllocateRecords(AllocateRecord toAllocateRecord){

    }

    //获取已选模板
    protected List<Long> getSelectedTemplates(Map<Long, BasedataPojo> templateBaseInfo) {
        // Needs the root TreeNode that loadTemplateTree caches under temp_tree, because checked
        // ids are looked up in it. The name and number in each kept node's data map go into
        // templateBaseInfo, which the caller passes in to be filled.
        TreeView treeView  = getControl("temp_tree");
        List<Map<String, Object>> checkedNodes  = treeView.getTreeState().getCheckedNodes();
        List<Long> templateIds = new ArrayList<>(16);
        TreeNode tempRoot = getCache("temp_tree", TreeNode.class);
        for (Map<String, Object> checkedNode : checkedNodes) {
            String pkId = checkedNode.get("id").toString();
            Long id = ConvertUtils.toLong(pkId);
            TreeNode treeNode = tempRoot.getTreeNode(pkId, 10);

            // Drops the root with id 0, nodes the client marks isParent and ids that are absent
            // from the cached tree, so only template leaves are returned, in checked order.
            if(treeNode != null && !"0".equals(treeNode.getId()) && !Convert.toBool(checkedNode.get("isParent"), false)){
                Map<String, String> baseInfo = (Map<String, String>) treeNode.getData();
                BasedataPojo basedataPojo = new BasedataPojo(id, baseInfo.getOrDefault("name", ""), baseInfo.getOrDefault("number", ""));

                templateBaseInfo.put(id, basedataPojo);
                templateIds.add(id);
            }
        }
        return templateIds;
    }

    //把已选模板，加入到去分配的qFilter中
    public void addTemplateQFilter(QFilter qFilter, Collection<Long> templates) {
        // A null filter makes this a no-op. The ids are copied, so the caller's collection is left
        // unchanged, and 0L is appended so the IN list is never empty; e.g. templates {11, 12} add
        // entryentity.template in [11, 12, 0] to qFilter in place.
        if(qFilter == null){
            return;
        }
        List<Long> queryTemplates = new ArrayList<>(templates);
        queryTemplates.add(0L);
        qFilter.and("entryentity.template", "in", queryTemplates);
    }

    //把已经分配实体的，加入到已分配中，并且查出所有父节点
    public void addEntityQFilter(Collection<Long> memberIds, QFilter qFilter) {
        // A null filter is a no-op. The IN list holds the given members first, then their
        // ancestors in the order found, then 0L. The ancestors set keeps a shared parent from
        // being listed twice.
        if(qFilter == null){
            return;
        }

        Set<Long> ancestors = new HashSet<>(memberIds);
        List<Long>  toQuery = new ArrayList<>(memberIds);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // Example: members [5, 6], where 6 is a child of 3, 5 is a child of 3, 3 is a child of 1
        // and 1 has parent 0. Member 5 adds 3 and 1, member 6 adds nothing new, and the filter
        // gets [5, 6, 3, 1, 0].
        for (Long memberId : memberIds) {

            addAncestors(ancestors, dimension, toQuery, memberId);
        }
        toQuery.add(0L);
        qFilter.and("entryentity.entity", "in", toQuery);
    }

    /**
     * Climbs one level per call. It stops when the member is not in the dimension, when the parent
     * id is null or 0, or when the parent is already in ancestors, because that parent's own chain
     * is handled where it was first added.
     */
    private static void addAncestors(Set<Long> ancestors, Dimension dimension, List<Long> toQueryEntityIds, Long memberId) {
        Member member = dimension.getMember(memberId);
        if(member == null){
            return;
        }
        Long parentId = member.getParentId();
        if(parentId == null || parentId == 0L){
            return;
        }

        if(ancestors.add(parentId)){
            toQueryEntityIds.add(parentId);
            addAncestors(ancestors, dimension, toQueryEntityIds, parentId);
        }
    }

    //构建已分配数据
    public AllocateRecord buildHasAllocateRecords(QFilter qFilter) {
        AllocateRecord record = new AllocateRecord();
        DynamicObjectCollection allocatedEntity = this.getModel().getEntryEntity("entryentity_allocate");

        Set<Long> toQueryTemplates = new HashSet<>(16);
        Set<Long> toQueryEntities = new HashSet<>(16);
        for (DynamicObject allocateEntry : allocatedEntity) {
            String allocateSign = allocateEntry.getString("allocatesign");

            // allocatesign holds templateId!entityId as written by bindAllocateRecord; e.g.
            // 101!205 gives template 101 and entity 205. A sign that does not split into exactly
            // two parts, such as 101! where split drops the trailing empty part, is skipped. A
            // part that is not a number makes Long.parseLong throw.
            String[] split = allocateSign.split("!");
            if(split.length != 2){
                continue;
            }
            Long templateId = Long.parseLong(split[0]);
            Long entityId = Long.parseLong(split[1]);
            String entityRange =allocateEntry.getString("entityrange");
            buildDetailRecords(record, toQueryTemplates, toQueryEntities, qFilter, templateId, entityId, entityRange);
        }

        //把已分配事项的模板、实体过滤都加入到other中，过滤掉已分配
        addTemplateQFilter(qFilter,toQueryTemplates);
        addEntityQFilter(toQueryEntities,qFilter);

        return record;
    }

    //构建已分配数据
    public AllocateRecord buildHasAllocateRecords(List<DynamicObject> allocatedEntity, Set<Long> toQueryTemplates, Set<Long> toQueryEntities, QFilter qFilter) {
        // Variant for stored rows instead of form rows: it reads the template.id and entity.id
        // references and entity_range. The caller owns both id sets and qFilter, and unlike the
        // other overload this one does not append the collected ids to the filter.
        AllocateRecord record = new AllocateRecord();

        for (DynamicObject allocateEntry : allocatedEntity) {


            Long templateId =allocateEntry.getLong("template.id");
            Long entityId =allocateEntry.getLong("entity.id");
            String entityRange =allocateEntry.getString("entity_range");


            buildDetailRecords(record, toQueryTemplates, toQueryEntities, qFilter, templateId, entityId, entityRange);
        }

        return record;
    }

    public void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels, Long bizModelId){
        // A nonzero business model id delegates to the two-argument hook, which in this class
        // moves temp_panel into visiblePanels. Null or 0 calls changeVisible with the lists
        // swapped, so auditrange is removed from visiblePanels and added to unVisiblePanels.
        if(bizModelId != null && bizModelId != 0){
            setPanelVisible(unVisiblePanels, visiblePanels);

        }else {
            changeVisible(visiblePanels, unVisiblePanels, "auditrange");
        }
    }

    protected void changeVisible(List<String> unVisiblePanels, List<String> visiblePanels, String movePanelKey) {
        // Moves the key from the first list to the second. Both lists must be mutable, and the key
        // is appended even if the second list already holds it.
        unVisiblePanels.remove(movePanelKey);
        visiblePanels.add(movePanelKey);
    }

    protected void updateLabelValue(String labelKey, int count){
        // An empty key does nothing. Otherwise the count is shown on the Label and also stored in
        // the page cache under the label's key.
        if(StringUtils.isEmpty(labelKey)){
            return;
        }
        Label label = getControl(labelKey);
        label.setText(String.valueOf(count));
        putCache(labelKey, count);
    }
}
