/*
 * Runs a list page of dimension member mappings, each tied to one model. The selected model id is
 * kept as a string in the page cache under KEY_MODEL_ID. afterCreateNewData and propertyChanged
 * write it, getModelId reads it, and setFilter uses it to limit the bill list, so every refresh
 * shows only that model's mappings. Toolbar clicks go through itemClick to add, modify, delete
 * (confirm, then delMapping), import, export to an xlsx file, refresh and history. Modify, delete,
 * import and export first check the mapping's model against a union of three permission sources,
 * or accept it when it counts as a bgmd model.
 */
package kd.epm.eb.formplugin.dataAcquisition.memberMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.EbRangeMappingEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Besides toolbar clicks, this plugin also listens for F7 selection and fuzzy search on the model
 * field; onGetControl wires both listeners onto the rebuilt model editor.
 */
public class EbDimMemberMapListPlugin extends AbstractListPlugin implements ClickListener
        ,BeforeF7SelectListener,BasedataFuzzySearchListener {

    //新建
    private static final String ADDNEW = "tblnew";

    //修改
    private static final String MODIFY = "tblmod";

    //删除
    private static final String DEL = "tbldel";

    //单据列表
    private static final String BILLLISTAP = "billlistap";

    //实体
    private static final String ENTRYENTITY = "entryentity";

    //实体
    private static final String SUBENTRYENTITY = "subentryentity";

    //导入
    private static final String IMPORT = "import";

    //刷新
    private static final String REFRESH = "tblrefresh";

    //导出
    private static final String EXPORT = "export";

    //历史记录
    private static final String  HISTORY = "tblhistory";


    @Override
    public void initialize() {
        super.initialize();
        // Registers the model field as a custom control, so onGetControl below can supply its own
        // editor for it.
        this.getView().addCustomControls("model");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick never receives the toolbar buttons.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A value of 0 means no model; it is cached as "0" when neither source yields an id, and
        // setFilter then filters on model = 0.
        Long modelId = 0l;
        // If the list has a model field, the user's last model choice is restored. Otherwise the
        // id comes from the KEY_MODEL_ID custom parameter, for example "123" becomes 123.
        if(((FormDataModel)e.getSource()).getProperty("model")!=null){
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(),"model",false);
            // Returning here skips both the cache write and the refresh, so the list keeps
            // whatever filter the cache already held.
            if(!IDUtils.isNotNull(modelId)){
                getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "EbDimMemberMapListPlugin_32", "epm-eb-formplugin",
                        new Object[0]));
                return;
            }
            this.getModel().setValue("model",modelId);
        }else{
            String model = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            if(model!=null){
                modelId = IDUtils.toLong(model);
            }
        }
        // The page cache holds strings only; getModelId parses this value back into a Long.
        getPageCache().put("KEY_MODEL_ID",modelId.toString());
        // Refreshing after caching makes setFilter apply the new model id to the list.
        refreshData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case ADDNEW:
                // 新增
                long modelId = this.getModelId();
                // getModelId returns 0 when neither the cache nor the model field holds a model,
                // so a new mapping is never opened without one.
                if (modelId == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择体系。", "EbDimMemberMapListPlugin_0", "epm-eb-formplugin",
                            new Object[0]));
                    break;
                }
                Map<String, Object> params = new HashMap<>(16);
                params.put("KEY_MODEL_ID",modelId);

                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("eb_ebdimmembermap");
                parameter.setCustomParams(params);
                parameter.setCaption(ResManager.loadKDString("维度成员映射新增", "EbDimMemberMapListPlugin_1", "epm-eb-formplugin",
                        new Object[0]));
                parameter.setBillStatus(BillOperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The callback id "addnew" makes closedCallBack refresh the list once the new
                // mapping form closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
                parameter.setCloseCallBack(closeCallBack);
                getView().showForm(parameter);
                break;
            case MODIFY:
                // 修改
                BillList bl = this.getView().getControl(BILLLISTAP);
                ListSelectedRowCollection sRows = bl.getSelectedRows();
                // Modify reports a wrong selection count by throwing KDBizException. Delete and
                // export show a tip instead.
                if (sRows.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("请选择需要修改的数据。", "EbDimMemberMapListPlugin_47",
                            "epm-eb-formplugin",
                            new Object[0]));
                }
                if (sRows.size() > 1) {
                    throw new KDBizException(
                            ResManager.loadKDString("请只选择一条记录进行修改。", "EbDimMemberMapListPlugin_33",
                                    "epm-eb-formplugin",
                                    new Object[0]));
                }
                // After the checks above there is exactly one selected row, so index 0 is that
                // row.
                Object pkId = ((BillList) this.getView().getControl(BILLLISTAP)).getSelectedRows().get(0)
                        .getPrimaryKeyValue();
                modify(pkId);
                break;
            case DEL:
                //删除
                BillList billList = (BillList)this.getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();

                //被采集配置方案引用的映射不允许删除
                if(checkAllowedDel(selectedRows))return ;

                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择删除的数据。", "EbDimMemberMapListPlugin_2",
                            "epm-eb-formplugin",
                            new Object[0]));
                    break;
                }
                // Nothing is deleted here. confirmCallBack calls delMapping only when the user
                // answers Yes to the callback "del".
                getView().showConfirm(ResManager.loadKDString("是否删除选择的数据？", "EbDimMemberMapListPlugin_34",
                                "epm-eb-formplugin",
                                new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("del"));
                break;
            case IMPORT:
                openImportPage();
                break;
            case EXPORT:
                export();
                break;
            case REFRESH:
                refreshData();
                break;
            case HISTORY:
                this.history();
                break;
            default:
                break;
        }
    }

    private boolean checkAllowedDel(ListSelectedRowCollection selectedRows) {
        // Primary keys are cast to Long, which matches how delMapping treats the same keys.
        List<Long> idList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Only collection configs in the current model are checked, matching the selected ids
        // through their entry field entitydimmap.dimmap.
        qFilter.and(new QFilter("entitydimmap.dimmap.id", "in", idList));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_collectionconfig", "entitydimmap.dimmap.name", qFilter.toArray());
        if (query.size() > 0) {
            // Names go through a set, so a mapping used by several configs appears once. For
            // example, two configs both using mapping "A" produce just "A".
            String join = String.join(",", query.stream().map(dynamicObject -> dynamicObject.getString("entitydimmap.dimmap.name")).collect(Collectors.toSet()));
            String msg = ResManager.loadResFormat("维度映射成员[%1]已被采集配置方案引用，不允许删除。", "EbDimMemberMapListPlugin_48", "epm-eb-formplugin", join);
            getView().showTipNotification(msg);
            // true means blocked; the caller returns without asking for confirmation.
            return true;
        }
        return false;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the model field gets this treatment: PluginUtils applies its model filter, then
        // NewF7Utils adjusts the selection rows on the list show parameter.
        if("model".equals(key)){
            PluginUtils.setModelFilter(e,this.getView());
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			NewF7Utils.dealSelectRows(showParameter, e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The name match ignores case, so "MODEL" and "model" both trigger it.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            if(obj==null){
                // A cleared model empties the cached id, so getModelId falls back to the model
                // field value.
                getPageCache().put("KEY_MODEL_ID",null);
            }
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                this.getPageCache().put("KEY_MODEL_ID",modelId.toString());
                // The new choice is saved as the user's selection, which afterCreateNewData reads
                // back the next time the page opens.
                UserSelectUtil.saveUserSelectWhenModelChange(getView(),modelId);
            }
            // Refreshing runs whether or not a model remains, so the list always follows the
            // current field value.
            refreshData();
        }
    }

    /**
     * Returns null for an empty field or for any value that is not a DynamicObject.
     */
    public DynamicObject getSelModel() {
        Object obj = this.getModel().getValue("model");
        if(obj instanceof DynamicObject){
            return (DynamicObject)obj;
        }
        return null;
    }

    protected void refreshData() {
        BillList list = this.getControl(BILLLISTAP);
        if (list != null) {
            // Clearing the selection first means rows picked under the previous filter cannot feed
            // a later toolbar action.
            list.clearSelection();
            list.refreshData();
        }
    }



    @Override
    public Long getModelId() {
        // The cache wins over the field value. For example, a cached "456" returns 456 even if the
        // field shows another model.
        Long modelId = 0l;
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isNotEmpty(modelIdStr)){
            modelId = Long.valueOf(modelIdStr);
        }else{
            // The property check guards list layouts that have no model field; in that case, with
            // an empty cache, the result stays 0.
            if(this.getModel().getProperty("model")!=null) {
                DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                if (model != null) {
                    modelId = model.getLong("id");
                }
            }
        }
        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // A close with action id "addnew" refreshes the view so the new mapping appears.
        if ("addnew".equals(key)) {
            this.getView().updateView();
        }
        // These checks test the returned data, not the action id. So any child form that returns
        // "updata" refreshes the list, and any that returns "success" shows the import success
        // tip.
        if(e.getReturnData() != null && "updata".equals(e.getReturnData())){
            this.getView().updateView();
        }
        if(e.getReturnData() != null && "success".equals(e.getReturnData())){
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "EbDimMemberMapListPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void export(){
        BillList billlist = (BillList)this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Export handles exactly one mapping; more than one or none just shows a tip and returns.
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请只选择一条记录进行‘导出’。", "EbDimMemberMapListPlugin_4", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一条记录再进行‘导出’。", "EbDimMemberMapListPlugin_5", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        // Only the header flags and entry columns used by handleExportData are loaded, not the
        // whole mapping.
        String selectField = "model,number,name,useassistdata,usemorebussdata,businessbasedata,dimnumber,"+
                "entryentity.morebussdata,entryentity.biznumber,entryentity.dimmemnumber,entryentity.showbizmember,entryentity.showdimmember,entryentity.biznumberext,entryentity.showbizmemberext,entryentity.range";
        DynamicObject doc = BusinessDataServiceHelper.loadSingle("eb_ebdimmembermap",selectField,
                new QFilter[]{new QFilter("id", "=",IDUtils.toLong(primaryKeyValue))});
        // The mapping's own model decides permission, not the model selected in the list.
        long id = ((DynamicObject) doc.get("model")).getLong("id");
        boolean bgmdModel = CommonUtils.isBgmdModel(id);
        // A bgmd model passes without the isLimit permission union.
        if (bgmdModel || isLimit(id)) {
            DynamicObjectCollection docs = doc.getDynamicObjectCollection(ENTRYENTITY);
            boolean useassistData = doc.getBoolean("useassistdata");
            boolean usemorebussdata = doc.getBoolean("usemorebussdata");
            // handleExportData returns null, after showing its own tip, when the mapping has no
            // entries; then no download action is sent.
            String url = handleExportData(docs, useassistData,usemorebussdata);
            if(StringUtils.isNotEmpty(url)){
                // The returned url is pushed to the client as a download action, which starts the
                // file download in the browser.
                this.getView().getService(IClientViewProxy.class).addAction
                        ("download",url);
            }
            this.writeLog("export", ResManager.loadKDString("引出成功","EbDimMemberMapListPlugin_35","epm-eb-formplugin"));
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有该体系的权限。", "EbDimMemberMapListPlugin_6", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if("del".equals(callBackId)){
            // Only a Yes on the "del" confirmation starts deletion; No or any other callback id
            // does nothing.
            if("Yes".equals(evt.getResultValue())){
               delMapping();
            }
        }
    }

    private String handleExportData(DynamicObjectCollection docs,boolean useassistData,boolean usemorebussdata) {
        // An empty or missing entry collection ends the export with a tip, before any workbook is
        // created.
        if (docs == null || docs.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("没有可导出的数据。", "EbDimMemberMapListPlugin_14", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        // Sheet layout: row 0 holds the title and row 1 the required-field hint, both in column 0.
        // Row 2 holds the headers, and entries start at row 3.
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);


        XSSFCellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);


        XSSFSheet xssfSheet = workBook.createSheet();
        // Column 0 keeps this wider width; the header loop below only sets widths from column 1
        // onward.
        xssfSheet.setColumnWidth(0, 10000);

        List<String> headerList = new ArrayList<>(16);

        //勾选“多类别数据”，显示“多类别业务基础资料名称*”/"多类别业务基础资料编码*"；否则无
        if(usemorebussdata){
            headerList.add(ResManager.loadKDString("多类别业务基础资料名称*", "DimMemberMappingListPlugin_36", "epm-eb-formplugin", new Object[0]) );
            headerList.add(ResManager.loadKDString("多类别业务基础资料编码*", "DimMemberMappingListPlugin_37", "epm-eb-formplugin", new Object[0]) );
        }
        headerList.add(ResManager.loadKDString("业务基础资料名称*", "EbDimMemberMapListPlugin_7", "epm-eb-formplugin", new Object[0]) );
        headerList.add(ResManager.loadKDString("业务基础资料编码*", "EbDimMemberMapListPlugin_8", "epm-eb-formplugin", new Object[0]) );
        headerList.add(ResManager.loadKDString("范围","DimMemberMappingListPlugin_47","epm-eb-formplugin",new Object[0]));
        headerList.add(ResManager.loadKDString("实际数维度成员名称*", "EbDimMemberMapListPlugin_40", "epm-eb-formplugin", new Object[0]) );
        headerList.add(ResManager.loadKDString("实际数维度成员编码*", "EbDimMemberMapListPlugin_41", "epm-eb-formplugin", new Object[0]) );
        if(useassistData){
            headerList.add(ResManager.loadKDString("辅助业务基础资料名称*", "EbDimMemberMapListPlugin_43", "epm-eb-formplugin", new Object[0]) );
            headerList.add(ResManager.loadKDString("辅助业务基础资料编码* ", "EbDimMemberMapListPlugin_44", "epm-eb-formplugin", new Object[0]) );
        }


        for (int i = 0; i < 2; i++) {
            XSSFRow headerRow1 = xssfSheet.createRow(i);
            Cell cell;
            cell = headerRow1.createCell(0, CellType.STRING);
            if (i == 0) {
                cell.setCellValue(ResManager.loadKDString("维度成员映射 # eb_ebdimmembermapping", "EbDimMemberMapListPlugin_11", "epm-eb-formplugin", new Object[0]));
            }
            if (i == 1) {
                cell.setCellValue(ResManager.loadKDString("带*号的为必填项，不带*号的可填可不填", "EbDimMemberMapListPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            cell.setCellStyle(style);
        }


        XSSFRow headerRow1 = xssfSheet.createRow(2);
        for (int i = 0; i < headerList.size(); i++) {
            xssfSheet.setColumnWidth(i + 1, 5000);
            Cell cell;
            cell = headerRow1.createCell(i, CellType.STRING);
            cell.setCellValue(headerList.get(i));
            cell.setCellStyle(style);
        }


        // Maps each registered basedata field number to its display name, so the multi-type column
        // can show a name next to the number.
        Map<String,String> bizTypeMap = new HashMap<>(16);
        DynamicObjectCollection bizTypes = QueryServiceHelper.query("eb_registmappingbill",
                "basedatafield,basename",new QFilter[]{new QFilter("1","=",1)});
        for(DynamicObject bizType : bizTypes){
            bizTypeMap.put(bizType.getString("basedatafield"),bizType.getString("basename"));
        }


        for (int i = 0; i < docs.size(); i++) {
            List<Object> row = new ArrayList<>(16);
            DynamicObject d = docs.get(i);

            // 多类别业务基础资料名称/编号
            if(usemorebussdata){
                String bizTypeNumber = d.getString("morebussdata");
                // gl_org is replaced by bos_org before the lookup, so both the name and the
                // exported number come from bos_org. For example, an entry holding "gl_org" is
                // exported as "bos_org" with the name registered for bos_org.
                if("gl_org".equals(bizTypeNumber)){
                    bizTypeNumber = "bos_org";
                }
                row.add(bizTypeMap.get(bizTypeNumber));
                row.add(bizTypeNumber);
            }
            row.add(d.getString("showbizmember"));
            row.add(d.getString("biznumber"));
            // The stored range value is turned into its enum display name; an unknown or empty
            // value gives an empty cell.
            EbRangeMappingEnum range = EbRangeMappingEnum.getRangeByVal(d.getString("range"));
            row.add(range==null?"":range.getName());
            row.add(d.getString("showdimmember"));
            row.add(d.getString("dimmemnumber"));
            if(useassistData){
                row.add(d.getString("showbizmemberext"));
                row.add(d.getString("biznumberext"));
            }
            // The row index is offset by 3 to sit below the two note rows and the header row.
            XSSFRow xssfRow = xssfSheet.createRow(3 + i);
            for (int j = 0; j < row.size(); j++) {
                Cell cell = xssfRow.createCell(j);
                // Every value added above is a String or null, which is why this cast holds.
                cell.setCellValue((String) row.get(j));
            }
        }

        try {
            // writeFile stores the workbook and returns the url that export turns into a download.
            // An IOException is wrapped as a system error KDException.
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("维度成员映射-导出数据", "EbDimMemberMapListPlugin_13", "epm-eb-formplugin"));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    //批量删除数据
    private void delMapping() {
        // Each selected mapping ends in exactly one of three groups. Deleted rows go to delete,
        // mappingIds and delNumber. Rows blocked by a matching rule go to noDelByMappingNumber.
        // Rows whose model is not permitted go to noDelNumber.
        Set<Long> mappingIds = new HashSet<>(16);
        Set<Object> delete = new HashSet<>(16);
        List<String> noDelNumber = new ArrayList<>(16);
        List<String> delNumber = new ArrayList<>(16);
        List<String> noDelByMappingNumber = new ArrayList<>(16);
        Set<Long> queryId = new HashSet<>(16);
        String message = null;
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        // The value from queryApp is replaced, so every permission lookup below uses EB.
        application = ApplicationTypeEnum.EB;
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // The permitted models are the union of three sources: models limited for the user, models
        // with effective function permission on this entity, and models granted through the user's
        // roles. isLimit and modify build the same union.
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(getView().getEntityId(), application);
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model",application,getView().getEntityId(),"47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        // Collects ids of mappings that dimension matching rules in the permitted models
        // reference; those mappings must not be deleted.
        Set<Long> longs = queryDimrule(permIdSet);
        // This empty object exists only to supply the entity type that DeleteServiceHelper needs.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_ebdimmembermap");
        for (Object primaryKeyValue : primaryKeyValues) {
            queryId.add((Long) primaryKeyValue);
        }
        // try-with-resources closes the DataSet even if row processing throws.
        try (final DataSet ds = QueryServiceHelper.queryDataSet("mapping", "eb_ebdimmembermap", "id,model,number",
                new QFilter[]{new QFilter("id", "in", queryId)}, null)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long id = row.getLong("model");
                    // A row is permitted when its model is in the permission union or is a bgmd
                    // model. Permitted rows are then split on whether a matching rule references
                    // them.
                    if ((permIdSet.contains(id) || isBgmdModel(id)) && !longs.contains(row.get("id"))) {
                        //允许删除的权限
                        delete.add(row.get("id"));
                        mappingIds.add(row.getLong("id"));
                        delNumber.add(row.getString("number"));
                    } else if ((permIdSet.contains(id) || isBgmdModel(id)) && longs.contains(row.get("id"))) {
                        // 不允许删除，被维度匹配规则引用
                        noDelByMappingNumber.add(row.getString("number"));
                    } else {
                        noDelNumber.add(row.getString("number"));
                    }
                }
            }
        }
        if (delete.size() != 0) {
            // All permitted, unreferenced mappings are deleted in one call, and the log entry is
            // written once per batch.
            DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), delete.toArray());
            // 清理缓存
            BgMemMappingServiceHelper.clearCacheByMapping(mappingIds);
            writeLog(ResManager.loadKDString("删除", "EbDimMemberMapListPlugin_15", "epm-eb-formplugin",
                    new Object[0]),
                    ResManager.loadKDString("删除成功", "EbDimMemberMapListPlugin_16", "epm-eb-formplugin",
                    new Object[0]));
        }
        if (delNumber.size() != 0) {
            // Joins numbers with commas. For example, A and B become "A,B".
            StringBuilder row = null;
            for (String k : delNumber) {
                if (row == null) {
                    row = new StringBuilder(k);
                } else {
                    row.append(",").append(k);
                }
            }
            message = ResManager.loadResFormat("编码为【%1】删除成功。", "EbDimMemberMapListPlugin_17",
                    "epm-eb-formplugin", row);

        }
        if (noDelByMappingNumber.size() != 0){
            StringBuilder row = null;
            for (String k : noDelByMappingNumber) {
                if (row == null) {
                    row = new StringBuilder(k);
                } else {
                    row.append(",").append(k);
                }
            }
            // The success text, if any, is placed in front of the failure text. For example,
            // deleting A and a referenced B produces one tip that reports A deleted and B blocked
            // by a matching rule.
            if (message != null) {
                message = ResManager.loadResFormat("%1  编码为【%2】的数据删除失败，原因:该行已被维度匹配规则引用。", "EbDimMemberMapListPlugin_18",
                        "epm-eb-formplugin", message, row);
            } else {
                message = ResManager.loadResFormat("编码为【%1】的数据删除失败，原因:该行已被维度匹配规则引用。", "EbDimMemberMapListPlugin_19",
                        "epm-eb-formplugin", row);
            }
            // A tip shown for 5000 ms; the next block may show another tip with the longer
            // combined message.
            this.getView().showTipNotification(message,5000);
        }
        if (noDelNumber.size() != 0) {
            StringBuilder row = null;
            for (String k : noDelNumber) {
                if (row == null) {
                    row = new StringBuilder(k);
                } else {
                    row.append(",").append(k);
                }
            }
            if (message != null) {
                message = ResManager.loadResFormat("%1  编码为【%2】的数据删除失败，原因\\:您没有该条内体系的权限。", "EbDimMemberMapListPlugin_20",
                        "epm-eb-formplugin", message, row);
            } else {
                message = ResManager.loadResFormat("编码为【%1】的数据删除失败，原因\\:您没有该数据内体系的权限。", "EbDimMemberMapListPlugin_21",
                        "epm-eb-formplugin", row);
            }
            this.getView().showTipNotification(message,5000);
        }
        // The success notification appears only when no row failed. Partial success is reported
        // only through the combined tip above.
        if (noDelNumber.size() == 0 && noDelByMappingNumber.size() == 0) {
            message = ResManager.loadKDString("删除成功。", "EbDimMemberMapListPlugin_16",
                "epm-eb-formplugin",
                new Object[0]);
            getView().showSuccessNotification(message);
        }

        BillList control = this.getControl(BILLLISTAP);
        // Clearing the selection before updateView stops deleted rows from staying selected.
        control.clearSelection();
        this.getView().updateView();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the default hyperlink action lets modify open the form, with its permission
        // check and tab reuse.
        args.setCancel(true);
        BillList bl = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection sRows = bl.getSelectedRows();
        // The last selected row is the one opened.
        Object pkId = ((BillList) this.getView().getControl(BILLLISTAP)).getSelectedRows().get(sRows.size() - 1)
                .getPrimaryKeyValue();
        modify(pkId);
    }

    private void modify(Object pkId) {
        // The branch depends on whether this list's data entity has a model field. Without one,
        // the form opens with no permission check.
        DynamicProperty modelProperty = this.getModel().getDataEntityType().getProperty("model");
        if (modelProperty != null) {  // 存在体系
            ApplicationTypeEnum application = ApplicationTypeEnum.EB;
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
            Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(getView().getEntityId(), application);
            Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model",application,getView().getEntityId(),"47150e89000000ac");
            permIdSet.addAll(haspermids);
            permIdSet.addAll(perRoleids);
            // Only the mapping's model is read. A missing record, for example one already deleted,
            // ends quietly.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_ebdimmembermap", "model",
                    new QFilter[]{new QFilter("id", "=", IDUtils.toLong(pkId))});
            if (dynamicObject == null) {
                return;
            }
            // The record's own model is checked against the permission union, while the bgmd test
            // uses the model currently selected in the list.
            if (permIdSet.contains(dynamicObject.getLong("model")) || isBgmdModel(model.getLong("id"))) {
                Map<String, Object> openParameter = new HashMap<>(16);
                openParameter.put("formId", "eb_ebdimmembermap");
                openParameter.put("pkId", String.valueOf(pkId));
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    // The page id is built from the key and the parent page, so opening the same
                    // mapping again reuses its tab. For example, key 100 under parent page "p1"
                    // gives "100DIMMEMp1".
                    String menuPageID = pkId + "DIMMEM" + parentView.getPageId();
                    IFormView mainView = this.getView().getMainView();
                    // An already open tab is activated instead of opening a second copy.
                    // sendFormAction pushes the change to the client.
                    if (mainView.getView(menuPageID) != null) {
                        IFormView childFormView = mainView.getView(menuPageID);
                        childFormView.activate();
                        this.getView().sendFormAction(childFormView);
                    } else {
                        formShowParameter.setPageId(menuPageID);
                        IFormView appPageView = this.getView().getView(parentView.getPageId());
                        // The form is opened through the parent page's view, so the tab belongs to
                        // the application page rather than to this list.
                        appPageView.showForm(formShowParameter);
                        this.getView().sendFormAction(appPageView);
                    }
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("您没有修改该条记录的权限。", "EbDimMemberMapListPlugin_22",
                        "epm-eb-formplugin", new Object[0]));
            }
        } else {
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_ebdimmembermap");
            openParameter.put("pkId", String.valueOf(pkId));
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
            IFormView parentView = this.getView().getParentView();
            // Without a parent view the form opens with no parent page id.
            if (parentView != null)
                formShowParameter.setParentPageId(this.getView().getPageId());
            // If a view with the form's page id already exists, it is activated instead of being
            // shown again.
            IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
            if (childFormView != null) {
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                this.getView().showForm(formShowParameter);
            }
        }
    }

    private boolean isBgmdModel(Long id){
        // Loads the model and returns true only when its report type string is exactly "7"; any
        // other or empty value gives false.
        DynamicObject modelObj = ModelUtils.getModel(id);
        String reporttype = modelObj.getString("reporttype");
        if("7".equals(reporttype)){
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if(e.getSource() instanceof BillList){
            BillList billList = (BillList)e.getSource();
            // Only the main bill list is filtered. getModelId returns 0 when no model is set,
            // which filters on model = 0.
            if(BILLLISTAP.equals(billList.getKey())){
               e.getQFilters().add(new QFilter("model", "=", getModelId()));
            }
        }
    }

    private Set<Long> queryDimrule(Set<Long> permIdSet) {
        // 查询被维度匹配规则引用的映射id
        Set<Long> Dimmatarule = new HashSet<>(16);
        // Only rules in the permitted models are read. Ten map fields are collected per sub-entry:
        // entry, account, year, currency and user-defined 1 to 6.
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_dimmaterule",
                "subentryentity.entrydimsionmap,subentryentity.accountdimsionmap,subentryentity.yeardimsionmap,subentryentity.currencydimsionmap,subentryentity.userdefined1dimsionmap,subentryentity.userdefined2dimsionmap,subentryentity.userdefined3dimsionmap,subentryentity.userdefined4dimsionmap,subentryentity.userdefined5dimsionmap,subentryentity.userdefined6dimsionmap",
                new QFilter[] { new QFilter("model", "in", permIdSet) });
        for (DynamicObject dynamicObject : query) {
            DynamicObjectCollection entryentityCollection = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
            // Walks rule, then entry, then sub-entry; each rule can reference mappings on many
            // rows.
            for (DynamicObject entryentity : entryentityCollection) {
                DynamicObjectCollection subentryentityCollection
                        = entryentity.getDynamicObjectCollection(SUBENTRYENTITY);
                for (DynamicObject subentryentity : subentryentityCollection) {
                    // 分录维度映射
                    if(((DynamicObject) subentryentity.get("entrydimsionmap")) != null)
                    Dimmatarule.add(((DynamicObject) subentryentity.get("entrydimsionmap")).getLong("id"));
                    //科目维度映射
                    if(((DynamicObject) subentryentity.get("accountdimsionmap")) != null)
                    Dimmatarule.add(((DynamicObject) subentryentity.get("accountdimsionmap")).getLong("id"));
                    //年维度映射
                    if(((DynamicObject) subentryentity.get("yeardimsionmap")) != null)
                    Dimmatarule.add(((DynamicObject) subentryentity.get("yeardimsionmap")).getLong("id"));
                    //货币维度映射
                    if(((DynamicObject) subentryentity.get("currencydimsionmap")) != null)
                    Dimmatarule.add(((DynamicObject) subentryentity.get("currencydimsionmap")).getLong("id"));
                    // 自定义维度1-6映射
                    for (int i = 1; i <= 6; i++) {
                        // Covers userdefined1dimsionmap to userdefined6dimsionmap by name. For
                        // example, a sub-entry with account map 5 and user-defined 3 map 9 adds 5
                        // and 9.
                        if(((DynamicObject) subentryentity.get("userdefined" + i + "dimsionmap")) != null)
                        Dimmatarule.add(((DynamicObject) subentryentity.get("userdefined" + i + "dimsionmap")).getLong("id"));
                    }
                }
            }
        }
        return Dimmatarule;
    }

    private void openImportPage() {
        Map<String, String> importMessageMap = new HashMap<>(16);
        Map<List<String>, String> entryentityMap = new HashMap<>(16);
        // Both maps are filled in place by the check; a false result has already shown its tip.
        if (!isSelectRowAndGetImportMessage(importMessageMap, entryentityMap)) {
            return;
        }
        // The maps are serialized to Base64 strings so they can travel as custom parameters to the
        // import form, which reads them back under the same keys.
        String serImportMessageMap = SerializationUtils.serializeToBase64(importMessageMap);
        String serEntryentityMap = SerializationUtils.serializeToBase64(entryentityMap);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_ebdimmappingimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("importMessageMap", serImportMessageMap);
        showParameter.setCustomParam("entryentityMap", serEntryentityMap);
        // fromType "eb" is passed to the import form along with the two maps.
        showParameter.setCustomParam("fromType","eb");
        // When the import form closes with "success", closedCallBack shows the import success tip.
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    private boolean isSelectRowAndGetImportMessage(Map<String, String> importMessageMap, Map<List<String>, String> entryentityMap) {
        //点击了哪些行
        BillList billlist = (BillList)this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Import, like export, needs exactly one selected mapping; the empty case asks the user to
        // create and select one first.
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请只选择一条记录进行‘导入’。", "EbDimMemberMapListPlugin_23", "epm-eb-formplugin",
                    new Object[0]));
            return false;
        }
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一条记录或新建一条记录选中后再进行‘导入’。", "EbDimMemberMapListPlugin_24", "epm-eb-formplugin",
                    new Object[0]));
            return false;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        // 加载选中映射的数据
        try {
            String selectField = "model,number,name,useassistdata,businessbasedata,businessbasedataext,dimnumber,entryentity.biznumber,entryentity.dimmemnumber,entryentity.biznumberext" +
                    ",usemorebussdata";
            DynamicObject doc = BusinessDataServiceHelper.loadSingle("eb_ebdimmembermap", selectField,
                    new QFilter[]{new QFilter("id", "=", IDUtils.toLong(primaryKeyValue))});
            long id = ((DynamicObject) doc.get("model")).getLong("id");
            // Permission here is isLimit or a bgmd model, the same test export uses in the other
            // order.
            if (!isLimit(id) && !CommonUtils.isBgmdModel(id)) {
                getView().showTipNotification(ResManager.loadKDString("没有该体系的权限。", "EbDimMemberMapListPlugin_6", "epm-eb-formplugin",
                        new Object[0]));
                return false;
            }
            // The model's shownumber and id, plus the mapping header fields, go into the message
            // map as strings under fixed keys.
            importMessageMap.put("modelNumber", ((DynamicObject) doc.get("model")).getString("shownumber"));
            importMessageMap.put("modelId", ((DynamicObject) doc.get("model")).getString("id"));
            importMessageMap.put("number", doc.getString("number"));
            importMessageMap.put("name", doc.getString("name"));
            importMessageMap.put("businessbasedata", doc.getString("businessbasedata"));
            importMessageMap.put("dimnumber", doc.getString("dimnumber"));
            importMessageMap.put("primaryKeyValue", primaryKeyValue.toString());
            importMessageMap.put("businessbasedataext", doc.getString("businessbasedataext"));
            importMessageMap.put("useassistdata",doc.getString("useassistdata"));
            importMessageMap.put("usemorebussdata",doc.getString("usemorebussdata"));
            DynamicObjectCollection docs = (DynamicObjectCollection) doc.get("entryentity");
            // Each entry is keyed by the pair [biznumber, biznumberext] and maps to its dimension
            // member number. For example, ("1001", null) maps to "D01"; a repeated pair keeps only
            // the last entry.
            for (DynamicObject doj : docs) {
                List<String> bizList = new ArrayList<>(16);
                bizList.add(doj.getString("biznumber"));
                bizList.add(doj.getString("biznumberext"));
                entryentityMap.put(bizList, doj.getString("dimmemnumber"));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return true;
    }

    /**
     * Returns true when the model id is in the union of the three permission sources.
     */
    public boolean isLimit(Long id){
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.EB);
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(getView().getEntityId(), ApplicationTypeEnum.EB);
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model",ApplicationTypeEnum.EB,getView().getEntityId(),"47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        return permIdSet.contains(id);
    }

    public void history() {
        BillList billList = (BillList)getView().getControl("billlistap");
        // History follows the focused row, not the checked selection. Without a list or a focused
        // row, only a tip is shown.
        if(billList != null && billList.getFocusRowPkId() != null){
            DynamicObject mapping = BusinessDataServiceHelper.loadSingle(billList.getFocusRowPkId(),"eb_ebdimmembermap");
            // If the focused key no longer loads, nothing happens and no tip is shown.
            if(mapping != null){
                Map<String, Object> params = new HashMap<>(16);
                // The mapping id, model object, business basedata and dimension number are passed
                // as custom parameters to the history list.
                params.put("MAPPING_ID",mapping.getString("id"));
                params.put("MODEL",mapping.getDynamicObject("model"));
                params.put("BUSINESSDATABASE",mapping.getString("businessbasedata"));
                params.put("DIMENSION",mapping.getString("dimnumber"));
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eb_dimmemberhistorylist");
                parameter.setCustomParams(params);
                parameter.setCaption(ResManager.loadKDString("预算成员映射记录","EbDimMemberMapListPlugin_25","epm-eb-formplugin",new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
            }
        }else{
            getView().showTipNotification(ResManager.loadKDString("请选择一条映射关系记录。",
                    "EbDimMemberMapListPlugin_26", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if("model".equals(key)){
            // The model editor is replaced by a rebuilt one from ControlModelFuzzySearchCommon.
            // Registering this plugin on it is what routes F7 selection to beforeF7Select and
            // fuzzy search to handleData.
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(this.getView());
            b.setModel(this.getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Fuzzy search results for the model field are rewritten by the shared helper, so they
        // match the rebuilt editor.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }
}
