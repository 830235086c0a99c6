/*
 * Drives a mobile approval-bill page whose list control "billlistap" shows only the rows of the
 * bill currently loaded in the model. Before binding, it fills the creator, creation-date and
 * approval-note labels and applies the id filter. Tapping the note label shows the full note in a
 * message box. Tapping a card opens the floating form "eb_mobreportdetail", passing bill fields
 * and a template looked up in "eb_approvebill". A custom list data provider loads all rows on the
 * first page and reorders them, either by template number or by positions returned from
 * MobReportHelper.getListData.
 */
package kd.epm.eb.formplugin.report.mob;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 单据上报列表 审批单列表
 */
public class MobReportListPlugin extends AbstractMobFormPlugin implements BeforeBindDataListener,
        CreateListDataProviderListener {


    public  static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // The provider listener is registered here so that createListDataProvider can supply the
        // custom provider before the list loads its data.
        BillList billList = (BillList)getView().getControl("billlistap");
        //控制返回值
        billList.addCreateListDataProviderListener(this);


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Card taps go to click(), which opens the detail form for the selected row.
        addClickListeners("cardflexpanelap");

        Label approveinfolab = getControl("approveinfolab");
        if (approveinfolab != null) {
            approveinfolab.addClickListener(this);
        }


        BillList billList = (BillList)getView().getControl("billlistap");
        if (billList != null) {
            //绑定数据前设置过滤
            billList.addBeforeBindDataListener(this);
        }
    }

    /**
     * Builds the list filter from the loaded bill's id: for example, a bill with id 1001 yields id
     * = 1001, so the list shows only that bill's rows.
     */
    private QFilter getqFilter() {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        long id = dataEntity.getLong("id");
        QFilter qFilter = new QFilter("id", "=", id);

        return qFilter;
    }


    @Override
    public void beforeBindData(EventObject e) {
        // Form-level binding. The labels are filled only when a data entity exists, and setFilter
        // then runs from here as well as from the list-level overload.
        super.beforeBindData(e);
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        if (dataEntity != null) {
            Control createrlab = getControl("createrlab");
            if  (createrlab != null) {
                ((Label)createrlab).setText(ResManager.loadResFormat("创建人：%1", "MobReportListPlugin_1", "epm-eb-formplugin",new Object[]{((DynamicObject)model.getValue("createrid")).getString("name")}) );
            }

            // The pattern uses a 24-hour clock with seconds. A new formatter is built on each
            // call.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String createdate = format.format(dataEntity.getDate("createdate"));

            Control createtimelab = getControl("createtimelab");
            if  (createtimelab != null) {
                ((Label)createtimelab).setText(ResManager.loadResFormat("创建日期：%1", "MobReportListPlugin_2", "epm-eb-formplugin",new Object[]{createdate}));
            }

            String approveinfo = dataEntity.getString("approveinfo");
            // An empty note leaves the label with whatever text it already had.
            if (StringUtils.isNotEmpty(approveinfo)) {
                Control approveinfolab = getControl("approveinfolab");
                if (approveinfolab != null) {
                    ((Label)approveinfolab).setText(ResManager.loadResFormat("审批说明：%1", "MobReportListPlugin_4", "epm-eb-formplugin",new Object[]{approveinfo}));
                }
            }

            setFilter();


        }
    }

    //获取模板名称
    private Map<String, String> getTemplateName(Object approveId, Object entryid) {
        // Every lookup is limited to the bill's model. When entryid is null, the bill id and entry
        // id come from the optional custom parameters "approveId" and "pkid", and either may be
        // missing. Otherwise the ids given by the caller are used. If no row matches, the map is
        // empty, and callers fall back through getOrDefault.
        QFilter qFilter = new QFilter("modelid", "=",getModelId());
        if (entryid == null) {
            Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
            if (pkid != null) {
                qFilter.and(new QFilter("entryentity", "=",IDUtils.toLong(pkid)));
            }
            Object approveStr = this.getView().getFormShowParameter().getCustomParam("approveId");
            if (approveStr != null) {
                qFilter.and(new QFilter("id", "=",IDUtils.toLong(approveStr)));
            }
        } else {
            qFilter.and(new QFilter("id", "=", approveId));
            qFilter.and(new QFilter("entryentity", "=", entryid));

        }

        // queryOne returns at most one row, so only the first match gives the template name, data
        // set, business model and period.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill",
                "entryentity,entryentity.tempid.name,entryentity.tempid.dataset,entryentity.tempid.dataset.businessmodel,dim_period",
                qFilter.toArray());
        Map<String, String> resultMap = new HashMap<>(2);
        if (dynamicObject != null) {
            resultMap.put("templatename", dynamicObject.getString("entryentity.tempid.name"));
            resultMap.put("businessmodel", dynamicObject.getString("entryentity.tempid.dataset.businessmodel"));
            resultMap.put("dataset", dynamicObject.getString("entryentity.tempid.dataset"));
            resultMap.put("period",dynamicObject.getString("dim_period"));
        }

        return resultMap;
    }

    private long getModelId() {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // Reads the model id from the referenced model object on the loaded bill.
        return dataEntity.getLong("modelid.id");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("approveinfolab".equals(key)) {
            IDataModel model = getModel();
            DynamicObject dataEntity = model.getDataEntity();
            if (dataEntity != null) {
                String approveinfo = dataEntity.getString("approveinfo");
                if (StringUtils.isNotEmpty(approveinfo)) {
                    showCustomConfirm(approveinfo);
                }
            }

        } else if ("cardflexpanelap".equals(key)) {
            // Any missing piece makes the tap do nothing: no list control, no selection, or no
            // entry keys.
            BillList billList = (BillList)getView().getControl("billlistap");
            if (billList == null) {
                return;
            }
            ListSelectedRowCollection rowCollection = billList.getSelectedRows();
            if (rowCollection.isEmpty()) {
                return;
            }
            Object[] entryPrimaryKeyValues = rowCollection.getEntryPrimaryKeyValues();
            if (entryPrimaryKeyValues.length <= 0) {
                return;
            }
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("eb_mobreportdetail");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            // Only the first selected entry is used. If its key is null, this form's own "pkid"
            // parameter is passed on instead, converted to a long.
            Object entryPrimaryKeyValue = entryPrimaryKeyValues[0];
            if (entryPrimaryKeyValue != null) {
                showParameter.setCustomParam("pkid", entryPrimaryKeyValue);
            } else {
                Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
                if (pkid != null) {
                    showParameter.setCustomParam("pkid", IDUtils.toLong(pkid));
                }
            }
            // The source id, data type id and version id are passed as strings taken from the bill
            // header.
            showParameter.setCustomParam("sourceid", getModel().getDataEntity().getString("source_id"));
            showParameter.setCustomParam("datatype", getModel().getDataEntity().getString("dim_datatype.id"));
            showParameter.setCustomParam("version", getModel().getDataEntity().getString("dim_version.id"));

            Object[] primaryKeyValues = rowCollection.getPrimaryKeyValues();

            // The bill id and entry key of the same first row select the template. If the entry
            // key is null, getTemplateName switches to this form's custom parameters.
            Map<String, String> templateName = getTemplateName(primaryKeyValues[0], entryPrimaryKeyValues[0]);

            // When the lookup found nothing, the caption is empty and dataset, businessmodel and
            // period are sent as "0".
            showParameter.setCaption(templateName.getOrDefault("templatename",""));
            showParameter.setCustomParam("dataset",templateName.getOrDefault("dataset","0"));
            showParameter.setCustomParam("businessmodel", templateName.getOrDefault("businessmodel", "0"));
            // Precondition: eborgid must be set, because its id is read without a null check.
            // orgviewid is optional and is only passed when present.
            showParameter.setCustomParam("approveOrgId",((DynamicObject)getModel().getValue("eborgid")).getLong("id"));

            Object orgviewid = getModel().getValue("orgviewid");
            if (orgviewid != null) {
                showParameter.setCustomParam("orgViewId",((DynamicObject)orgviewid).getLong("id"));
            }
            showParameter.setCustomParam("rptProcessType", getModel().getDataEntity().getString("rptprocesstype"));
            showParameter.setCustomParam("period",templateName.getOrDefault("period","0"));

            showParameter.setCustomParam("approveBillId", getModel().getValue("id"));


            //设置关闭回调
            CloseCallBack callBack = new CloseCallBack(this, "viewdetail");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        }

    }



    private void showCustomConfirm(String approveInfo) {
        String title = ResManager.loadKDString("审批说明", "MobReportListPlugin_5", "epm-eb-formplugin");
        MessageBoxOptions options = MessageBoxOptions.None;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        // This is a plain message box: a null listener means the answer is not handled.
        getView().showConfirm(title, approveInfo, options, confirmTypes, null);
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

        // List-level binding; it only sets the filter and does not touch the labels.
        setFilter();
    }

    // 设置过滤
    private void setFilter() {
        QFilter qFilter = getqFilter();
        BillList billList = (BillList) getView().getControl("billlistap");
        if (billList != null) {
            billList.setFilter(qFilter);
        }

    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        // Replaces normal paging. In both branches below, page one fetches up to 10000 rows in a
        // single call and every later page is empty, so sorting happens once across the whole set.
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObject dataEntity = MobReportListPlugin.this.getModel().getDataEntity();
                String rptprocesstype = dataEntity.getString("rptprocesstype");
                if (StringUtils.isNotEmpty(rptprocesstype) && "2".equals(rptprocesstype)) {
                    // For report process type "2" the rows are fetched in one call of up to 10000
                    // on the first page and ordered by template number; later pages return nothing,
                    // so paging does not split the sorted order.
                    DynamicObjectCollection data = start > 0 ? new DynamicObjectCollection() : super.getData(0, 10000);
                    // An empty fetch is returned as is, with no sorting.
                    if (CollectionUtils.isEmpty(data)) {
                        return data;
                    }

                    // The comparison is a plain string compare of template numbers, so "10" sorts
                    // before "9". The comparator expects every row to carry a template.
                    List<DynamicObject> collect = data.stream().sorted((o1, o2) -> {
                        DynamicObject entryentity1 = o1.getDynamicObject("entryentity.tempid");
                        DynamicObject entryentity2 = o2.getDynamicObject("entryentity.tempid");
                        return  entryentity1.getString("number").compareTo(entryentity2.getString("number"));
                    }).collect(Collectors.toList());

                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    dynamicObjectCollection.addAll(collect);
                    return dynamicObjectCollection;
                }
                // A bill with no id or no source id keeps the standard paging, with no reordering.
                if(IDUtils.isNull(dataEntity.getLong("id")) || IDUtils.isNull(dataEntity.getLong("source_id"))) {
                    return super.getData(start, limit);
                }
                DynamicObjectCollection data = start > 0 ? new DynamicObjectCollection() : super.getData(0, 10000);
                if (CollectionUtils.isEmpty(data)) {
                    return data;
                }
                // Collects the distinct template ids on the page so the helper can return a
                // position for each one.
                Set<Long> tempid_id = data.stream().map(x -> x.getLong("tempid_id")).collect(Collectors.toSet());
                // The helper maps template id to sort position for this bill, source, model and
                // organization. A null map keeps the fetched order.
                Map<Long, Integer> sortInfo = MobReportHelper.getListData(dataEntity.getLong("id"), dataEntity.getLong("source_id"), tempid_id
                        ,MobReportListPlugin.this.getModelId(),((DynamicObject)MobReportListPlugin.this.getModel().getValue("eborgid")).getLong("id"));
                if (sortInfo != null) {

                    List<DynamicObject> collect = data.stream().sorted((o1, o2) -> {
                        // Rows are ordered by ascending position. For example, positions 3 and 1
                        // give 3 - 1 = 2, so the row at position 1 comes first. Each template id
                        // on the page must have an entry in the map.
                        return sortInfo.get(o1.getLong("tempid_id")) - sortInfo.get(o2.getLong("tempid_id"));
                    }).collect(Collectors.toList());

                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    dynamicObjectCollection.addAll(collect);
                    return dynamicObjectCollection;
                }
                return data;
            }
        });
    }
}
