/*
 * Shows the detail rows of one examine result report as a tree grid, and opens the matching report
 * when a row's name link is clicked. On new data, the "pkId" custom parameter selects the report.
 * Its entry rows are queried, linked into a tree by pid through generateTree and createTree, then
 * written parent-before-children into the grid by handleTree. The model id is kept in the page
 * cache under KEY_MODEL_ID for getModelId. A name click builds or reuses a ReportOrTaskPojo and
 * asks RelationGraphService2 for matching report processes, then opens one, reports none, or shows
 * a modal chooser whose choice returns through closedCallBack as "selectReport".
 */
package kd.epm.eb.formplugin.examine;

import com.fasterxml.jackson.core.type.TypeReference;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService2;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ExamineReportNewDetailPlugin extends AbstractListPlugin implements TreeNodeQueryListener, CreateListDataProviderListener {

    /**
     * Key of the tree entry grid; serves both as the control key and as the entry entity name for
     * row reads and writes.
     */
    private static final String ENTRY_ENTITY= "treeentryentity";

    @Override
    public void initialize() {

        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeEntryGrid entryentity = this.getControl(ENTRY_ENTITY);
        // Needed so hyperLinkClick receives clicks on the grid's name column.
        entryentity.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEntityTree();
    }

    private void initEntityTree() {
        // Id of the examine result report to show; without it the grid stays empty and no model id
        // is cached.
        String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkId");
        if(StringUtils.isEmpty(pkId))return;

        // Each returned row carries one entry row's fields plus the header's model, so the row
        // count equals the number of entry rows to display.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_examine_result_report", "model,treeentryentity.examinetype,treeentryentity.pid,treeentryentity.value,treeentryentity.dimjson,treeentryentity.id,treeentryentity.name",
                new QFilter("id", "=", Long.parseLong(pkId)).toArray());
        if(CollectionUtils.isEmpty(dynamicObjects))return;
        Long model = dynamicObjects.get(0).getLong("model");
        // Cached so getModelId and the list data provider can read the model id without querying
        // again.
        this.getPageCache().put("KEY_MODEL_ID",model.toString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        // Keyed by entry id so handleTree can find a tree node's source row; a duplicate entry id
        // would make toMap throw IllegalStateException.
        Map<Long, DynamicObject> maps = dynamicObjects.stream().collect(Collectors.toMap(x -> x.getLong("treeentryentity.id"), x -> x));
        TreeNode treeNode = generateTree(dynamicObjects);

        // beginInit and endInit bracket the bulk row writes; updateView afterwards pushes the
        // finished rows to the client.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // Rows are pre-created by count and then filled by index in tree order by handleTree,
        // starting at index 0.
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY,dynamicObjects.size());
        int row = 0;
        handleTree(this.getModel(), modelCacheHelper, treeNode.getChildren(), maps, row);
        TreeEntryGrid treeEntry = this.getControl(ENTRY_ENTITY);
        // Expands all nodes so the whole tree is visible at once.
        treeEntry.setCollapse(false);
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
        treeEntry.selectRows(0);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "selectReport" :
                Object result =  evt.getReturnData();
                if(result != null) {
                    // The clicked row's dimension JSON, cached by hyperLinkClick before the
                    // chooser was shown; when absent, the report opens with a null dimension map.
                    String dimToMemMapString = this.getPageCache().get("dimMap");
                    Map<String, String> dimToMemMap = null;
                    if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimToMemMapString))
                        dimToMemMap = JsonUtils.readValue(dimToMemMapString,new TypeReference<Map<String, String>>(){});

                    // The chooser's return data is cast to ReportProcessPojo and opened in the
                    // parent view; sendFormAction then flushes the parent's queued actions to the
                    // client.
                    ReportOpenUtil.openReoprt(this.getView().getParentView(), (ReportProcessPojo) result, dimToMemMap);
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                break;
        }
    }

    /**
     * Writes each node and then its subtree into consecutive rows from row, and returns the next
     * free index. Example: children A (with A1, A2) and B fill rows 0, 1, 2, 3 and return 4.
     */
    private int handleTree(IDataModel model,IModelCacheHelper modelCacheHelper ,List<TreeNode> treeNodes, Map<Long, DynamicObject> maps, int row){
        if(CollectionUtils.isEmpty(treeNodes))return row;
        for (TreeNode treeNode : treeNodes) {
            DynamicObject child = maps.get(Long.parseLong(treeNode.getId()));
            DynamicObject rowObject = model.getEntryRowEntity(ENTRY_ENTITY, row);
            row++;
            rowObject.set("examinetype", child.getString("treeentryentity.examinetype"));
            String value = child.getString("treeentryentity.value");
            // Plain numbers get grouping separators and up to ten decimals, e.g. "1234567.50"
            // becomes "1,234,567.5"; other text is stored unchanged.
            if (isNumeric(value)) {
                DecimalFormat decimalFormat = new DecimalFormat("#,###.##########");
                // Parsing through double keeps only about 15 to 17 significant digits, so longer
                // values are rounded before formatting.
                value= decimalFormat.format(Double.parseDouble(value));
                rowObject.set("value", value);
            } else {
                rowObject.set("value", value);
            }

            rowObject.set("name", child.getString("treeentryentity.name"));
            String dimJson = child.getString("treeentryentity.dimjson");
            if (StringUtils.isNotEmpty(dimJson)) {
                HashMap<String, String> dimMap = JsonUtils.readValue(dimJson, new TypeReference<HashMap<String, String>>() {
                });
                StringBuilder dimRangeName = new StringBuilder();
                // Each key is a dimension number and each value is passed with it to getMember;
                // entries whose member is not in the model cache are skipped.
                for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                    Member member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
                    if(member == null)continue;

                    // Entity, budget period and account members are loaded as full objects into
                    // the field named after the lower-cased dimension number; every other member
                    // name is joined into diminfo with "/".
                    if (!SysDimensionEnum.Entity.getNumber().equals(entry.getKey())
                            && !SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getKey())
                            && !SysDimensionEnum.Account.getNumber().equals(entry.getKey())
                    ) {
                        // Name order follows HashMap iteration, so it does not follow the order in
                        // the JSON.
                        dimRangeName.append(member.getName()).append("/");
                    } else {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(member.getId(), SysDimensionEnum.getMemberTreemodelByNumber(entry.getKey()));
                        rowObject.set(entry.getKey().toLowerCase(), dynamicObject);
                    }
                }
                if (dimRangeName.length() > 0) {
                    // Drops the trailing "/", e.g. "A/B/" becomes "A/B".
                    String substring = dimRangeName.substring(0, dimRangeName.length() - 1);
                    rowObject.set("diminfo", substring);
                }
            }
            rowObject.set("id", child.getString("treeentryentity.id"));
            rowObject.set("pid", child.getString("treeentryentity.pid"));

            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                row = handleTree(this.getModel(), modelCacheHelper, treeNode.getChildren(), maps, row);
            }
        }
        return row;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String column = event.getFieldName();
        int rowIndex = event.getRowIndex();
        // Only the name column opens a report; clicks on other link columns are ignored.
        if("name".equals(column)){
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            Long id = entryRowEntity.getLong("id");

            // Re-reads the report by the clicked entry id to get the row's dimension JSON together
            // with the report process, dataset and template fields.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_examine_result_report", "model,processtype,treeentryentity.examinetype,treeentryentity.pid,treeentryentity.value,treeentryentity.dimjson,treeentryentity.id,treeentryentity.name,dataset.businessmodel.id,reportprocess.id,reportprocess.entity.id,reportprocess.version.id,reportprocess.datatype.id,reportprocess.period.id,template.name",
            new QFilter("treeentryentity.id", "=", id).toArray());
            String dimMapString = dynamicObject.getString("treeentryentity.dimjson");
            // Rows without dimension JSON, or whose JSON is an empty map, open nothing.
            if(StringUtils.isEmpty(dimMapString))return;

            Map<String, String> dimMap = JsonUtils.readValue(dimMapString, new TypeReference<Map<String, String>>() {
            });
            if(dimMap == null || dimMap.isEmpty()) return;
            // Kept for closedCallBack, which needs the same map if the user has to pick a report
            // from the chooser.
            this.getPageCache().put("dimMap", dimMapString);

            long businessModelId = dynamicObject.getLong("dataset.businessmodel.id");

            // A pojo cached in the parent view takes precedence; only when none exists is one
            // built from this report's process fields.
            ReportOrTaskPojo reportOrTaskPojo = CacheUtils.get(this.getView().getParentView().getPageCache(), ReportOrTaskPojo.class);
            if(reportOrTaskPojo == null){
                reportOrTaskPojo = new ReportOrTaskPojo();
                reportOrTaskPojo.setModelIdLong(getModelId());
                reportOrTaskPojo.setBusinessModelIdLong(businessModelId);
                reportOrTaskPojo.setReportProcessIdLong(dynamicObject.getLong("reportprocess.id"));
                reportOrTaskPojo.setTitleString(dynamicObject.getString("template.name"));
                reportOrTaskPojo.setEnableMatchReportBoolean(true);

                String schemeOrTaskId = this.getView().getParentView().getPageCache().get("schemeOrTaskId");

                // Process type "2" is treated as a report with the parent's scheme id, and "1" as
                // a task with the parent's task list id; any other value leaves the type unset.
                if( "2".equals(dynamicObject.getString("processtype"))){
                    reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.name());
                    if(StringUtils.isNotBlank(schemeOrTaskId)){
                        reportOrTaskPojo.setRptSchemaIdLong(Long.parseLong(schemeOrTaskId));
                    }
                }else if( "1".equals(dynamicObject.getString("processtype"))){
                    reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
                    if(StringUtils.isNotBlank(schemeOrTaskId)){
                        reportOrTaskPojo.setTaskListIdLong(Long.parseLong(schemeOrTaskId));
                    }
                }
                reportOrTaskPojo.setBudgetPeriodIdLong(dynamicObject.getLong("reportprocess.period.id"));
                reportOrTaskPojo.setVersionIdLong(dynamicObject.getLong("reportprocess.version.id"));
                reportOrTaskPojo.setDataTypeIdLong(dynamicObject.getLong("reportprocess.datatype.id"));

            }
            List<ReportProcessPojo> matchedReportProcessPojoList = RelationGraphService2.getExamineLinkReportProcessPojoList(reportOrTaskPojo, dimMap);
            // Exactly one match opens directly and zero shows an error; more than one match, or a
            // null result, falls to the chooser.
            if(matchedReportProcessPojoList != null && matchedReportProcessPojoList.size() == 1) {
                ReportOpenUtil.openReoprt(this.getView().getParentView(), matchedReportProcessPojoList.get(0), dimMap);
                this.getView().sendFormAction(this.getView().getParentView());
            } else if(matchedReportProcessPojoList != null && matchedReportProcessPojoList.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("未匹配报表实例。", "BgExamineCheckCommand_10", "epm-eb-formplugin"));
            }else{
                this.getPageCache().put("dimToMemMap", JsonUtils.getJsonString(dimMap));
                showReportProcessF7(matchedReportProcessPojoList, businessModelId);
            }
        }
    }

    /**
     * Opens the modal chooser with the matched processes as JSON; its selection comes back to
     * closedCallBack under the "selectReport" action id.
     */
    private void showReportProcessF7(List<ReportProcessPojo> matchedReportProcessPojoList, Long businessModelId) {
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId("eb_examime_query_report");
        // 设置弹出页面的打开风格
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("businessModelId", businessModelId);
        showParameter.setCustomParam("reportProcess", JsonUtils.getJsonString(matchedReportProcessPojoList));

        CloseCallBack callBack = new CloseCallBack(this, "selectReport");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /***
     * 构建树对象
     *
     * @param dynamicObjects
     * @return
     */
    public static TreeNode generateTree(DynamicObjectCollection dynamicObjects) {
        // The root's id "0" is the pid that top-level rows carry. Nodes are grouped by pid, and
        // createTree attaches them from the root down; each node keeps its source row under
        // "dynamicObject". Example: rows (id 5, pid 0) and (id 7, pid 5) give root, then 5, then
        // 7.
        TreeNode rootNode = new TreeNode("", "0", "root");
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {

            Map<String, List<TreeNode>> nodeMap = new HashMap<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                String parentId = dynamicObject.getString("treeentryentity.pid");
                List<TreeNode> treeNodes = nodeMap.get(parentId);
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>();
                    nodeMap.put(parentId, treeNodes);
                }
                TreeNode treeNode = new TreeNode(parentId, dynamicObject.getString("treeentryentity.id"), dynamicObject.getString("treeentryentity.name"));
                Map<String, Object> data = new HashMap<>(16);
                data.put("dynamicObject", dynamicObject);
                treeNode.setData(data);
                treeNodes.add(treeNode);
            }
            createTree(rootNode, nodeMap, rootNode.getId());
        }

        return rootNode;
    }

    /**
     * Recursively attaches the nodes whose pid equals headId, building each child's subtree before
     * adding it; a node with no group in nodeMap stays a leaf.
     */
    private static TreeNode createTree(TreeNode root, Map<String, List<TreeNode>> nodeMap, String headId) {
        List<TreeNode> list = nodeMap.get(headId);
        // Only rows whose pid chain reaches headId are ever visited; the others are never
        // attached.
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(list.size());
                root.setChildren(children);
            }
            for (TreeNode treeNode : list) {
                createTree(treeNode, nodeMap, treeNode.getId());
                children.add(treeNode);
            }
        }
        return root;
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

        // Wraps the default provider so each loaded page shows member names instead of raw
        // dimension JSON in dimrange.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit){
                DynamicObjectCollection allRows = super.getData(start, limit);
                // Without a model id the rows are returned unchanged; getModelId may query the
                // report again when the page cache lacks it.
                if(ExamineReportNewDetailPlugin.this.getModelId() == null || ExamineReportNewDetailPlugin.this.getModelId() == 0L)return allRows;
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ExamineReportNewDetailPlugin.this.getModelId());
                for (DynamicObject row : allRows) {
                    StringBuilder dimRangeName = new StringBuilder();
                    String dimRangeString = row.getString("dimrange");
                    HashMap<String, String> map = JsonUtils.readValue(dimRangeString, new TypeReference<HashMap<String, String>>() {
                    });
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        // This filter skips Period, not BudgetPeriod as handleTree does, alongside
                        // Entity and Account.
                        if (!SysDimensionEnum.Entity.getNumber().equals(entry.getKey())
                                && !SysDimensionEnum.Period.getNumber().equals(entry.getKey())
                                && !SysDimensionEnum.Account.getNumber().equals(entry.getKey())
                        ) {
                            Member member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
                            if(member == null)continue;
                            dimRangeName.append(member.getName()).append("/");
                            // dimrange is rewritten after each appended name, so after the loop it
                            // holds every resolved name joined by "/".
                            if (dimRangeName.length() > 0) {
                                String substring = dimRangeName.substring(0, dimRangeName.length() - 1);
                                row.set("dimrange", substring);
                            }
                        }
                    }

                }

                return allRows;

            }
        });
    }
    /**
     * Accepts an optional sign, digits and an optional fraction: "-12.5" matches, while "1e3",
     * ".5" and "12." do not. A null text throws NullPointerException in matcher.
     */
    public static boolean isNumeric(String text) {
        Pattern pattern = Pattern.compile("^(\\-|\\+)?\\d+(\\.\\d+)?$");
        return pattern.matcher(text).matches();
    }

    /**
     * Prefers the cached id; otherwise it re-reads the report named by pkId and returns 0 when
     * pkId is missing or matches no rows. The re-read result is not cached.
     */
    @Override
    public Long getModelId() {
        String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isNotEmpty(modelIdStr))return Long.parseLong(modelIdStr);

        String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkId");
        if(StringUtils.isEmpty(pkId))return 0L;
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_examine_result_report", "model,treeentryentity.examinetype,treeentryentity.pid,treeentryentity.value,treeentryentity.dimjson,treeentryentity.id,treeentryentity.name",
                new QFilter("id", "=", Long.parseLong(pkId)).toArray());
        if(CollectionUtils.isEmpty(dynamicObjects))return 0L;
        return dynamicObjects.get(0).getLong("model");
    }

    /**
     * Does nothing; initEntityTree writes every row up front, so no children are loaded on demand.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }
}
