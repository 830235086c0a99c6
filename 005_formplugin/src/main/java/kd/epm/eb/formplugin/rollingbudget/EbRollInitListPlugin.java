/*
 * Backs the list page of roll-copy initialization records (eb_rollinitrecord) by supplying its own
 * data provider, tracking row clicks and handling the hyperlink and toolbar actions. The provider
 * fetches a page of rows newest first, then adds a rolltemplate text column with each rollconfig's
 * template names and fills the source and target audit trial columns from the model cache. A row
 * click stores the clicked primary key in the page cache, and the hyperlink handler reads it to
 * open a template list or the record form. The model id is copied into the page cache in
 * afterCreateNewData, and getModelId, updateStatus and the list filter all read it from there.
 */
package kd.epm.eb.formplugin.rollingbudget;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.RollBudgetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class EbRollInitListPlugin extends AbstractListPlugin implements ListRowClickListener, CreateListDataProviderListener {
    private static final String BILLLISTKEY = "billlistap";
    private static final String CANCEL = "cancel";
    private static final String REFRESH = "refresh";
    /**
     * Shared helper used by the data provider to load init records and trial entries, and by
     * getConfigIds to find the model's roll configs.
     */
    private RollBudgetServiceHelper instance = RollBudgetServiceHelper.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the toolbar's cancel and refresh buttons to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(BILLLISTKEY);
        // Registering as the provider listener makes createListDataProvider replace the default
        // provider. Registering as the row-click listener keeps the clicked key in the page cache,
        // which billListHyperLinkClick reads.
        billList.addCreateListDataProviderListener(this);
        billList.addListRowClickListener(this);
    }



    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Relies on listRowClick having stored the clicked row's primary key. The hyperlink
        // belongs to that row.
        Long rollinit = Long.valueOf(getPageCache().get("currentClickRowEntryKey"));
        QFilter qFilter = new QFilter("id", "=", rollinit);
        List<Long> templatelist = new ArrayList<>(16);
        // Only rollconfig is read. If the record is not found, templatelist stays empty.
        DynamicObject rollinitrecord = QueryServiceHelper.queryOne("eb_rollinitrecord", "rollconfig", new QFilter[]{qFilter});
        if (rollinitrecord != null){
            // 获取方案内所有模板
            Long rollconfigid = rollinitrecord.getLong("rollconfig");
            QFilter qFilter1 = new QFilter("id", "=", rollconfigid);
            // rolltemplate is a multi-valued base-data field, so this query returns one row per
            // template of the config, and the loop collects every template id.
            DynamicObjectCollection rolltemList = QueryServiceHelper.query("eb_rollconfig", "rolltemplate.fbasedataid_id", new QFilter[]{qFilter1});
            if (rolltemList != null)
            {
                for(DynamicObject tem:rolltemList){
                    templatelist.add(tem.getLong("rolltemplate.fbasedataid_id"));
                }
            }
        }
        // Only these two columns get custom handling, and both cancel the default hyperlink
        // action. Clicks on any other column fall through to the platform's default behaviour.
        if ("rolltemplate".equals(args.getFieldName())){
            toRolltemplateList(args, templatelist);
        } else if ("rollconfig_number".equals(args.getFieldName())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_rollinitrecord");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.getShowParameter().setCustomParam("templatelist",templatelist);
            formShowParameter.getShowParameter().setCustomParam("rollinitRecordId",rollinit);
            this.getView().showForm(formShowParameter);
            args.setCancel(true);
        }
    }
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
        // A missing current row stores null under the key.
        String  keyValue = currentClickRow==null? null : String.valueOf(currentClickRow.getPrimaryKeyValue());
        this.getPageCache().put("currentClickRowEntryKey", keyValue);
    }
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model custom param is kept in the page cache because later requests, such as
        // refresh, read it back through getModelId. updateStatus needs it right away.
        String model = (String)getView().getFormShowParameter().getCustomParam("model");
        this.getPageCache().put("model", model);
        updateStatus();
    }
    private void toRolltemplateList(HyperLinkClickArgs args, List<Long> templatelist) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("eb_rolltemplatelist");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        QFilter qFilter = null;
        // An empty or null list leaves the filter null, so the template list opens with a null
        // filter instead of an empty "in" filter.
        if (!(templatelist == null ||  templatelist.size() <= 0)){
            qFilter = new QFilter("id", "in", templatelist);
        }
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(listShowParameter);
        args.setCancel(true);
    }


    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                List<ListField> listFields = super.getListFields();
                // Any field whose name contains executedate is set to descending before
                // super.getData runs, so the page is fetched newest first.
                for (ListField field : listFields) {
                    if (field.getFieldName().contains("executedate")){
                        field.setSortType(SortType.DESC);
                    }
                }
                DynamicObjectCollection allRows = super.getData(start, limit);
                List<Long> mainIds = new ArrayList<>(16);
                for(DynamicObject row:allRows){
                    mainIds.add(row.getLong("id"));
                }
                // If none of the page's ids has init records, the rows are returned as fetched,
                // without the rolltemplate and trial columns being filled.
                DynamicObjectCollection rollinitrecordList = instance.getInitRecords(mainIds);
                if (rollinitrecordList == null || rollinitrecordList.size()== 0){
                    return allRows;
                }
                // Maps a rollconfig id (as a string) to its comma-joined template names. For
                // example, config 100 with templates named A and B maps to "A,B".
                Map<String, String> templateMap = new HashMap<>(16);
                for(DynamicObject rollinitrecord : rollinitrecordList){
                    DynamicObjectCollection rolltemList = getTemplateById(rollinitrecord.getLong("rollconfig.id"));
                    List<Long> list = new ArrayList<>(16);
                    if (rolltemList == null || rolltemList.size()<= 0){
                        continue;
                    }
                    for(DynamicObject rolltem : rolltemList){
                        list.add(rolltem.getLong("rolltemplate.fbasedataid_id"));
                    }

                    String templatesId = rollinitrecord.getString("rollconfig.id");
                    // Several records can share a config, and this check resolves each config's
                    // names only once per page.
                    if (templateMap.get(templatesId) == null) {
                        DynamicObjectCollection templateRows = getTemplates(list);
                        templateRows.forEach(temRow1 -> {
                            String templateName = temRow1.getString("name");
                            if (templateMap.get(templatesId) != null) {
                                templateMap.put(templatesId, templateMap.get(templatesId) + "," + templateName);
                            } else {
                                templateMap.put(templatesId, templateName);
                            }
                        });
                    }
                }

                // The rolltemplate property is added only while handling the first row, to that
                // row's entity type. row.set on later rows relies on them sharing that type.
                TextProp rolltemplate = null;
                DynamicObjectCollection dynamicObjectCollection = instance.queryRecordByConfigIds(mainIds);
                // Groups the trial entries by record id, so each page row can find its own
                // entries.
                Map<Long, List<DynamicObject>> results = dynamicObjectCollection.stream().collect(Collectors.groupingBy(x -> x.getLong("id")));
                for (DynamicObject row : allRows) {
                    for (Map.Entry<Long, List<DynamicObject>> longListEntry : results.entrySet()) {
                        if (row.getLong("id") == longListEntry.getKey()) {
                            // Splits a record's trial entries by entry_trial.source. Source "1"
                            // fills trgaudittrial and "0" fills srcaudittrial.
                            Map<String, List<DynamicObject>> source = longListEntry.getValue().stream().collect(Collectors.groupingBy(x ->
                                    x.getString("entry_trial.source")));
                            handleTrialShow(row, source, "1", "trgaudittrial");
                            handleTrialShow(row, source, "0", "srcaudittrial");
                        }
                    }

                    // The key read here matches the templateMap keys, which are also rollconfig
                    // ids read as strings. Configs with no templates were skipped, so their rows
                    // get null.
                    String entryentityId = ((DynamicObject) row.get("rollconfig")).getString("id");
                    String temRow = templateMap.get(entryentityId);
                    if (rolltemplate == null) {
                        rolltemplate = new TextProp();
                        rolltemplate.setName("rolltemplate");
                        row.getDataEntityType().getProperties().add(rolltemplate);
                    }
                    row.set("rolltemplate", temRow);
                }
                return allRows;
            }
        });
    }

    /**
     * The code expects source to hold a non-empty list for trialSource. The first entry's model
     * picks the model cache. Each trial id is resolved to its AuditTrail member name, ids with no
     * member are dropped, and the names are joined with commas. For example, names T1 and T2 give
     * "T1,T2".
     */
    private void handleTrialShow(DynamicObject row, Map<String, List<DynamicObject>> source, String trialSource,  String srctrialshow) {
        List<DynamicObject> tarTrialdyns = source.get(trialSource);
        List<String> tarTrialName = new ArrayList<>(tarTrialdyns.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(tarTrialdyns.get(0).getLong("model"));
        for (DynamicObject dynamicObject : tarTrialdyns) {
            Member member  = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), dynamicObject.getLong("entry_trial.trial"));
            if (member != null) {
                tarTrialName.add(member.getName());
            }
        }
        row.set( srctrialshow,  String.join(",", tarTrialName));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        if (CANCEL.equals(key)){
            BillList billList = this.getControl(BILLLISTKEY);
            Object pkid = billList.getFocusRowPkId();
            // Uses the focused row, not the checked selection. With no focused row, the user gets
            // a tip and nothing changes.
            if(pkid==null) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "EbRollInitListPlugin_0", "epm-eb-formplugin"));
                return;
            }
            Long id = (Long)pkid;
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id,"eb_rollinitrecord");
            if(record!=null){
                // Only a record whose state is EXECUTING can be cancelled. Any other state shows a
                // tip and returns without saving.
                if (!CopyDataEnum.EXECUTING.getIndex().equals(record.getString("executestate"))) {
                    getView().showTipNotification(ResManager.loadKDString("非执行中的滚动复制任务无法取消", "EbRollInitListPlugin_1", "epm-eb-formplugin"));
                    return;
                }
                // Sets the state, the message and the iscancel flag, and saves them in one call.
                // The list is then refreshed so the new state shows, and the cancel is written to
                // the operation log with the record id.
                record.set("executestate", CopyDataEnum.CANCEL.getIndex());
                record.set("msg", ResManager.loadKDString("已取消执行", "EbRollInitListPlugin_2", "epm-eb-formplugin"));
                record.set("iscancel", true);
                SaveServiceHelper.save(new DynamicObject[]{record});

                this.refreshBillList();

                String opName = ResManager.loadKDString("滚动复制取消执行", "EbRollInitListPlugin_4", "epm-eb-formplugin");
                String opDescription = ResManager.loadResFormat("执行id：%1", "EbRollInitListPlugin_5", "epm-eb-formplugin", id);
                OperationLogUtil.log(getView().getFormShowParameter().getAppId(), getView().getFormShowParameter().getFormId(), opName, opDescription);
            }
        } else if (REFRESH.equals(key)) {
            // Refreshes the list first and only then checks the latest record, so a state that
            // updateStatus changes here appears on the next refresh.
            this.refreshBillList();
            updateStatus();
        }
    }

    /**
     * Looks only at the model's most recent record by executedate. If that record is EXECUTING, it
     * is marked FAILED when lastmodifytime is missing (which also stamps it with now) or when 1200
     * or more seconds have passed. For example, a lastmodifytime of 10:00:00 with now at 10:20:00
     * gives 1200 s and fails, while 10:19:59 gives 1199 s and stays.
     */
    private void updateStatus() {
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1", "eb_rollinitrecord", "id,lastmodifytime,executestate", new QFilter[]{new QFilter("model","=",getModelId())}, "executedate desc", 1);
        if (ds != null && ds.size()>0){
            DynamicObject d = ds.get(0);
            if (CopyDataEnum.EXECUTING.getIndex().equals(d.getString("executestate"))){
                Date now = TimeServiceHelper.now();
                if (null == d.getDate("lastmodifytime")){
                    Long id = d.getLong("id");
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "eb_rollinitrecord");
                    record.set("msg", ResManager.loadKDString("滚动复制执行失败",  "EbRollInitListPlugin_3", "epm-eb-formplugin"));
                    record.set("lastmodifytime", TimeServiceHelper.now());
                    record.set("executestate",CopyDataEnum.FAILED.getIndex());
                    SaveServiceHelper.save(new DynamicObject[]{record});
                    return;
                }

                Date begin = d.getDate("lastmodifytime");
                long second = (now.getTime() - begin.getTime()) / 1000 ;
                if (second >= 1200){
                    Long id = d.getLong("id");
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "eb_rollinitrecord");
                    record.set("msg", ResManager.loadKDString("滚动复制执行失败",  "EbRollInitListPlugin_3", "epm-eb-formplugin"));
                    record.set("executestate",CopyDataEnum.FAILED.getIndex());
                    SaveServiceHelper.save(new DynamicObject[]{record});
                }
             }
        }
    }

    /**
     * 获取界面模型ID
     */
    @Override
    public Long getModelId(){
        // With no model in the page cache, the id is 0.
        String modelId = this.getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)){
            return Long.valueOf("0");
        }
        return Long.valueOf(modelId);
    }

    /**
     * Each refresh re-applies the filter, the executedate descending order and a cleared
     * selection.
     */
    private void refreshBillList() {
        QFilter qFilter1 = getqFilter();
        BillList billList = (BillList)this.getView().getControl(BILLLISTKEY);
        billList.setFilter(qFilter1);
        billList.setOrderBy("executedate desc");
        billList.setClearSelection(true);
        billList.refresh();
    }

    protected QFilter  getqFilter(){
        String formId = this.getView().getFormShowParameter().getFormId();
        QFilter qFilter = null;
        // When opened as eb_rollinitrecordlist, the list shows only the rollconfig passed as a
        // custom param. Otherwise it shows records of every roll config in the current model.
        if ("eb_rollinitrecordlist".equals(formId)){
            String rollconfig = this.getView().getFormShowParameter().getCustomParam("rollconfig").toString();
            qFilter = new QFilter("rollconfig", "=", Long.valueOf(rollconfig));
        } else {
            List<Long> configIds = getConfigIds();
            qFilter = new QFilter("rollconfig", "in",configIds);
        }
        return qFilter;
    }

    /**
     * 获取模型内配置方案ID集合
     */
    private List<Long> getConfigIds() {
        DynamicObjectCollection rollList = this.instance.queryRollConfigByModelId(getModelId());
        List<Long> arrayList = new ArrayList<>(10);
        // With no configs, this returns null rather than an empty list, and getqFilter passes it
        // to the "in" filter.
        if (rollList == null || rollList.size()==0){
            return null;
        }
        for (DynamicObject dy:rollList){
            arrayList.add(dy.getLong("id"));
        }
        return arrayList;
    }


    /**
     * 获取模板数据
     */
    private DynamicObjectCollection getTemplates(List<Long> list) {
        QFilter q2 = new QFilter("id", "in", list);
        DynamicObjectCollection templateRows = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{q2});

        return templateRows;
    }

    private DynamicObjectCollection getTemplateById(Long id) {
        QFilter q1 = new QFilter("id", "=", id);
        // Returns one row per template of the config, because rolltemplate is multi-valued.
        DynamicObjectCollection rolltemList = QueryServiceHelper.query("eb_rollconfig", "id, rolltemplate.id, rolltemplate.fbasedataid_id",  new QFilter[]{q1});
        return rolltemList;
    }
}
