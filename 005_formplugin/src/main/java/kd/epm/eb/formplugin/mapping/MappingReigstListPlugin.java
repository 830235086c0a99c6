/*
 * Manages the list of registered business base data (eb_registmappingbill rows). The toolbar add
 * button opens a modal single-select lookup of base-form entities. When that lookup closes under
 * the MappingReigs action, the chosen entity is checked and saved as a new row. Delete is
 * intercepted in beforeDoOperation: the platform delete is cancelled, only rows whose
 * basedatafield no eb_dimmembermapping record references are deleted, and the names of the others
 * are shown in a tip. Saves and successful deletes go to the operation log through writeLog.
 */
package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 自定义注册数据主界面
 */
public class MappingReigstListPlugin extends AbstractBaseListPlugin {
    /**
     * Toolbar item keys that itemClick dispatches on.
     */
    private static final String BTN_ADD = "btn_add";
    private static final String CLOSE = "close";
    /**
     * Action id that links the lookup opened by openReigstBaseData to the matching branch in
     * closedCallBack, so both places must use this same value.
     */
    private static final String MAPPING = "MappingReigs";
    private static final String SUCCESS = "success";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, toolbar clicks such as btn_add, close and refresh would not
        // reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String key = null;
        QFilter qf = null;
        DynamicObject numberDoj = null;

        ListSelectedRowCollection delData = args.getListSelectedData();
        Set<String> deleteSet = new HashSet();
        Set<String> removeSet = new HashSet();

        // Only the Delete operation is handled here, and every other operation passes through
        // unchanged.
        if (args.getSource() instanceof Delete) {
            // Cancelling stops the platform delete, so each selected row can first be checked for
            // references and then deleted selectively below.
            args.setCancel(true);
            for (ListSelectedRow row : delData) {
                key = row.getPrimaryKeyValue().toString();
                qf = new QFilter("id", "=", IDUtils.toLong(key));
                // Loads the registered entity id (basedatafield) and its display name for the
                // selected row.
                numberDoj = QueryServiceHelper.queryOne("eb_registmappingbill", "basedatafield,basename",
                        new QFilter[]{qf});
                // A row is kept when any dimension member mapping points at its basedatafield, and
                // its name goes to removeSet for the tip. Otherwise its key is queued for
                // deletion. For example, if only row 2 of rows 1 and 2 is mapped, row 1 is deleted
                // and row 2's name is reported.
                if (QueryServiceHelper.exists("eb_dimmembermapping",
                        new QFilter[]{new QFilter("businessbasedata", "=", numberDoj.getString("basedatafield"))})) {
                    removeSet.add(numberDoj.getString("basename"));
                } else {
                    deleteSet.add(key);
                }
            }

            // A single delete call covers every unreferenced id gathered in the loop.
            DeleteServiceHelper.delete("eb_registmappingbill", new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(deleteSet))});

            //清空
            BillList billList = this.getControl("billlistap");
            // The selection is cleared and the list reloaded whatever the outcome, so deleted rows
            // disappear and kept rows stay unselected.
            billList.setClearSelection(true);
            billList.refresh();

            if (removeSet != null && removeSet.size() > 0) {
                String errInfo = "";
                for (String removeData : removeSet) {
                    // Quoted names are joined one after another, so names A and B give “A” “B” in
                    // front of the message, in whatever order the set returns them.
                    errInfo = StringUtils.join(new String[]{errInfo, "“", removeData, "” "});
                }
                this.getView().showTipNotification(StringUtils.join(new String[]{
                        errInfo,
                        ResManager.loadKDString("存在引用，未能正常删除。", "MappingReigstListPlugin_0",
                                "epm-eb-formplugin", new Object[0])}));
            } else {
                // The success message and log entry appear only when no selected row was blocked
                // by a reference.
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "MappingReigstListPlugin_1",
                        "epm-eb-formplugin", new Object[0]));

                writeLog(ResManager.loadKDString("删除", "AbstractMultiReportPlugin_65", "epm-eb-budget",
                        new Object[0]),
                        ResManager.loadKDString("删除业务基础资料成功", "AbstractMultiReportPlugin_65", "epm-eb-budget",
                                new Object[0]));
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            case BTN_ADD:
                // Only opens the lookup; the actual save happens later in closedCallBack.
                openReigstBaseData();
                break;
            case CLOSE:
                this.getView().returnDataToParent("success");
                this.getView().close();
            case "refresh":
                refreshData();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the lookup opened with the MappingReigs action is handled here.
        if (actionId.equals(MAPPING)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
            // Null return data leaves the list untouched, while an empty selection raises an error
            // instead.
            if (returnData == null) {
                return;
            }
            if (returnData.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择数据", "MappingReigstListPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // The lookup is opened single-select, so only the first returned row is used.
            ListSelectedRow selectedRow = returnData.get(0);
            saveData(selectedRow);
            this.getView().updateView();
        }
    }

    /**
     * Clears the selection and reloads the list, and does nothing when the billlistap control is
     * not present.
     */
    protected void refreshData() {
        BillList list = getControl("billlistap");
        if (list != null) {
            list.clearSelection();
            list.refreshData();
        }
    }

    /**
     * Builds a new eb_registmappingbill row from the picked entity's primary key and name. Before
     * saving, it checks that the entity is not already registered, that its number can be queried
     * as an entity, and that this query returns at least one row. A null primary key skips every
     * check and the save.
     */
    private void saveData(final ListSelectedRow selectedRow) {
        Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
        String number = selectedRow.getNumber();
        String name = selectedRow.getName();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_registmappingbill");
        dynamicObject.set("basedatafield", primaryKeyValue);
        dynamicObject.set("basename", name);
        if (primaryKeyValue != null) {
            // The duplicate check compares BASEDATAFIELD with the selected row's number.
            if (QueryServiceHelper.exists("eb_registmappingbill", new QFilter[]{new QFilter("BASEDATAFIELD", "=", number)})) {
                throw new KDBizException(ResManager.loadKDString("该单据已存在", "MappingReigstListPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
            DynamicObjectCollection query;
            try {
                // A one-row probe with the always-true filter 1 = 1 only tests that the entity
                // named by number is queryable and holds data. Any exception here is reported as a
                // missing table or view.
                query = QueryServiceHelper.query(number, "id", new QFilter[]{new QFilter("1", "=", 1)}, "", 1);
            } catch (Exception ex) {
                throw new KDBizException(ResManager.loadKDString("不存在表或者视图，请联系管理员修改", "MappingReigstListPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
            if (query == null || query.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("该基础资料的没有数据，请重新选择", "MappingReigstListPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            // The save and the log run inside one required transaction. On failure the transaction
            // is marked for rollback, a failure log is written, and a business exception is thrown
            // in place of the original one.
            try (final TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    writeLog(ResManager.loadKDString("保存", "MappingReigstListPlugin_6", "epm-eb-formplugin", new Object[0]),
                            ResManager.loadKDString("保存注册业务基础资料成功", "MappingReigstListPlugin_7", "epm-eb-formplugin", new Object[0]));
                    // After a save, "save" is returned to the parent, the parent view is
                    // refreshed, and this view closes.
                    this.getView().returnDataToParent("save");
                    this.getView().getParentView().updateView();
                    this.getView().close();
                } catch (Exception e) {
                    tx.markRollback();
                    writeLog(ResManager.loadKDString("保存", "MappingReigstListPlugin_6", "epm-eb-formplugin", new Object[0]),
                            ResManager.loadKDString("保存失败", "MappingReigstListPlugin_8", "epm-eb-formplugin", new Object[0]));
                    throw new KDBizException(ResManager.loadKDString("保存注册业务基础资料失败", "MappingReigstListPlugin_8", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Opens the bos_treelistf7 lookup over entity objects in a modal 960 by 580 window. The lookup
     * is filtered to modeltype BaseFormModel and allows one selection. Its close callback carries
     * MAPPING, so closedCallBack receives the choice.
     */
    private void openReigstBaseData() {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setBillFormId("bos_entityobject");
        formShowParameter.setFormId("bos_treelistf7");

        List<QFilter> qFilterList = new ArrayList<>(16);
        final QFilter modelFilter = new QFilter("modeltype", "=", "BaseFormModel");
        List<QFilter> modelQFilters = new ArrayList(16);
        modelQFilters.add(modelFilter);
        qFilterList.addAll(modelQFilters);

        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setHeight("580");
        css.setWidth("960");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.setMultiSelect(false);
        formShowParameter.setLookUp(true);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, MAPPING));
        formShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public Long getModelId() {
        return 0L;
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        // Each log entry carries the plugin's business app id and entity number together with the
        // operation name and text.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
    }
}
