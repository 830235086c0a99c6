/*
 * Loads a tree of template catalogs and templates for a model and business model, and copies
 * allocated records into the entryentity_allocate rows of the form. loadTemplateTree queries
 * catalogs, datasets and templates and links them in one parent-to-children map. It builds
 * TreeNodes that keep only catalogs holding at least one template, and caches the root under
 * temp_tree for ApproveBaseType.getSelectedTemplates. bindAllocateRecord writes one row per entry
 * and joins the ids from bindTemplateCols and bindEntityCols into allocatesign, the format
 * buildHasAllocateRecords parses.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.pojo.BasedataPojo;

public class ApproveMixType extends ApproveBaseType{
    public ApproveMixType(IFormView view, IDataModel model) {
        super(view, model);
    }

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

    /**
     * The empty body replaces the ApproveBaseType version, so setPanelVisible with a nonzero
     * business model id leaves the panel lists unchanged for this type and its subclasses.
     */
    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels){
    }

    //初始化树
    public void loadTree(Long bizModelId){
        // Builds the template tree first, then any other tree through the loadOtherTree hook.
        this.loadTemplateTree(bizModelId);
        this.loadOtherTree(bizModelId);
    }

    //初始化其他树
    protected void loadOtherTree(Long bizModelId){

    }

    //构建已分配事项 计算total
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId, long templateId, long entityId,
                                           String range,String name,long dataVersion){

    }

    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, BasedataPojo> templateBaseInfo, Long viewId){

    }

    //将已分配的实体和页面绑定
    public void bindAllocateRecord(List<DynamicObject> entryEntity, Long modelId){
        // Null or empty input returns before the delete, so existing rows stay. Otherwise every
        // row is cleared and rebuilt in entry order.
        if (entryEntity == null || entryEntity.size() == 0){
            return;
        }
        this.getModel().deleteEntryData("entryentity_allocate");
        for (DynamicObject entry : entryEntity) {
            int row = this.getModel().createNewEntryRow("entryentity_allocate");
            Long tempId = bindTemplateCols(entry, row);
            Long entityId = bindEntityCols(entry, modelId, row);

            // Joins the two ids with !; e.g. template 101 and entity 0 from this class's
            // bindEntityCols give 101!0, which ApproveBaseType.buildHasAllocateRecords splits back
            // into ids.
            this.getModel().setValue("allocatesign", tempId + "!" + entityId, row);
        }


    }

    //判断是否是无审批事项
    public boolean isRecordEmpty(AllocateRecord allocateRecord){
        // Only the mix records are checked; entity records do not count here.
        return allocateRecord.getMixRecords().size() == 0;
    }

    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord){
        return false;
    }

    protected Long bindTemplateCols(DynamicObject entry, int row) {
        // Needs a template reference on the entry. Its number and name go into the row's columns,
        // and its id is returned for the sign.
        DynamicObject template = entry.getDynamicObject("template");
        this.getModel().setValue("tempnumber", template.getString("number"), row);
        this.getModel().setValue("tempname", template.getString("name"), row);
        this.getModel().setValue("tempname", template.getString("name"), row);

        return template.getLong("id");
    }

    protected Long bindEntityCols(DynamicObject entry, Long modelId, int row) {
        // Returns 0L, so the entity half of allocatesign stays 0 unless a subclass overrides this
        // method.
        return 0L;
    }

    protected void loadTemplateTree(Long bizModelId){

        //模板页签只加载一次
        if(getCache("hasLoad_temp", Boolean.class, () -> false)){
            return;
        }

        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);

        DynamicObjectCollection templateCatalogs = QueryServiceHelper.query("eb_templatecatalog", "id, number, name, parent, sequence", new QFilter[]{qFilter});

        Map<Long, List<Long>> relateMap = new HashMap<>(16);
        Map<Long, BasedataPojo> catalogInfos = new HashMap<>(16);
        List<Long> topCatalogs = new ArrayList<>(16);
        List<Long> catalogs =  new ArrayList<>(16);
        Map<Long, Integer> catalogSeq =  new HashMap<>(16);


        // Stays 0 when no catalog has parent 0 and number root. In that case topCatalogs stays
        // empty and the tree shows only the root node with a count of 0.
        long rootCatalog = 0L;
        for (DynamicObject templateCatalog : templateCatalogs) {
            long pkId = templateCatalog.getLong("id");
            long parentId = templateCatalog.getLong("parent");
            String number =templateCatalog.getString("number");

            // The root catalog gets no node of its own; its children become the top level of the
            // tree.
            if(parentId == 0L && "root".equals(number)){
                rootCatalog = pkId;
                continue;
            }

            // relateMap maps a parent id to its child catalog ids and, further down, a catalog id
            // to its template ids. The contains checks keep each child only once.
            List<Long> childCatalogs = relateMap.computeIfAbsent(parentId, k -> new ArrayList<>(16));
            if(!childCatalogs.contains(pkId)) {
                childCatalogs.add(pkId);
            }
            catalogInfos.put(pkId, new BasedataPojo(pkId, templateCatalog.getString("name"), number));

            catalogs.add(pkId);
            catalogSeq.put(pkId, templateCatalog.getInt("sequence"));
        }

        //获取模板

        QFilter bizModelFilter = new QFilter("businessmodel", "=", bizModelId);
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset",
							"id",
                new QFilter[]{qFilter, bizModelFilter});
        Set<Long> datasetIds = datasets.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        QFilter datasetFilter = new QFilter("dataset", "in", datasetIds);
        // Keeps only templates of the business model's datasets whose status is in the listed
        // values. They are ordered by number, so each catalog lists its templates in that order.
        datasetFilter.and("templatestatus", "in", Arrays.asList("B", ""));

        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id, number, name, templatecatalog, templatestatus",
                new QFilter[]{qFilter, datasetFilter}, "number");

        Map<Long, BasedataPojo> templateInfos =  new HashMap<>(16);
        templates.forEach(e -> {
            long templateId = e.getLong("id");
            long catalogId = e.getLong("templatecatalog");
            List<Long> containTemplates = relateMap.computeIfAbsent(catalogId, k -> new ArrayList<>(16));
            if(!containTemplates.contains(templateId)){
                containTemplates.add(templateId);
            }
            templateInfos.put(templateId, new BasedataPojo(templateId, e.getString("name"), e.getString("number")));
        });

        if(rootCatalog != 0L){
            List<Long> rootRelates = relateMap.get(rootCatalog);
            if(rootRelates != null) {
                topCatalogs.addAll(rootRelates);
            }

        }

        int count = 0;
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "", ""));

        List<TreeNode> children =  new ArrayList<>(16);
        // Example: the root catalog's children are c2 (sequence 3), c1 (sequence 1) and template
        // t9. sortedCatalogs is [c1, c2], and after the remove and add topCatalogs is [t9, c1,
        // c2], because entries that are not catalogs keep their place ahead of the sorted ones. A
        // null sequence sorts first.
        List<Long> sortedCatalogs = catalogs.stream().filter(topCatalogs::contains).sorted((first,second)->{
            Integer seq1 = catalogSeq.get(first);
            Integer seq2 = catalogSeq.get(second);
            if (seq1 == null){
                if (seq2 == null)
                    return 0;
                else
                    return -1;
            }else if (seq2 == null){
                return 1;
            }
            return seq1.compareTo(seq2);
        }).collect(Collectors.toList());

        topCatalogs.removeAll(sortedCatalogs);
        topCatalogs.addAll(sortedCatalogs);

        for (Long catalog : topCatalogs) {
            // count sums the template leaves under every top entry; it is shown on label_temp_all,
            // and label_temp_focus is reset to 0.
            count += buildTreeNodes(children,relateMap, catalogInfos, templateInfos, "0", catalog);
        }
        if(children.size() != 0){
            root.setChildren(children);
        }

        TreeView tempTree = this.getControl("temp_tree");

        tempTree.deleteAllNodes();
        tempTree.addNode(root);
        tempTree.expand("0");
        this.updateLabelValue("label_temp_all", count);
        this.updateLabelValue("label_temp_focus", 0);

        // The root is cached so getSelectedTemplates can map checked ids back to a name and
        // number.
        putCache("temp_tree", root);
    }

    private int buildTreeNodes(List<TreeNode> children, Map<Long, List<Long>> relateMap, Map<Long, BasedataPojo> catalogInfos, Map<Long, BasedataPojo> templateInfos, String parentId, Long curNodeId){
        // Builds the node for curNodeId, adds it to children only if it has content, and returns
        // how many template leaves it holds. Catalog ids are looked up before template ids, so an
        // id found in both is treated as a catalog; an id in neither adds nothing and returns 0.
        TreeNode treeNode = new TreeNode();
        BasedataPojo basedataPojo = catalogInfos.get(curNodeId);
        if(basedataPojo != null){
            treeNode.setId(String.valueOf(curNodeId));
            treeNode.setParentid(parentId);
            treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
            treeNode.setLeaf(false);

            Map<String, String> data = new HashMap<>(16);
            data.put("name", basedataPojo.getName());
            data.put("number", basedataPojo.getNumber());
            treeNode.setData(data);

            int count = 0;
            List<TreeNode> newChildren = new ArrayList<>(16);
            List<Long> relates = relateMap.get(curNodeId);
            if(relates != null) {
                for (Long relate : relates) {
                    count += buildTreeNodes(newChildren, relateMap, catalogInfos, templateInfos, String.valueOf(curNodeId), relate);
                }
            }
            // A catalog whose subtree holds no templates is left out; e.g. a catalog with two
            // templates and one empty sub-catalog returns 2 and shows only the two leaves.
            if(count != 0){
                treeNode.setChildren(newChildren);
                children.add(treeNode);
            }

            return count;
        }

        basedataPojo = templateInfos.get(curNodeId);
        if (basedataPojo != null){
            treeNode.setId(String.valueOf(curNodeId));
            treeNode.setParentid(parentId);
            treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
            treeNode.setLeaf(true);

            Map<String, String> data = new HashMap<>(16);
            data.put("name", basedataPojo.getName());
            data.put("number", basedataPojo.getNumber());
            treeNode.setData(data);
            children.add(treeNode);
            return 1;
        }

        return 0;
    }
}
