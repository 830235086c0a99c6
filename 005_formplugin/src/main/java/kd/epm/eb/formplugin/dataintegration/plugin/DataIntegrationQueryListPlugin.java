/*
 * Handles the list page of data-integration query conditions: it listens to the "toolbarap"
 * toolbar, hides the "isdeletedata" control when opened from an output-type integration, and runs
 * three toolbar actions. Each action updates t_eb_integration_query rows directly through
 * DB.execute on the epm route, stamps fmodifydatefield with the current time, writes an operation
 * log and refreshes the "billlistap" list so the grid shows the new flags. Setting the default
 * needs exactly one selected row, while enabling or disabling the schedule takes one or more.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * @description: 数据集成查询条件列表插件
 */
public class DataIntegrationQueryListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would not receive clicks from the toolbar buttons.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取跳转参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The opening form may pass the id of an eb_integration_out record; when the parameter is
        // absent the control keeps its default visibility.
        Object integration = formShowParameter.getCustomParam("integration");
        if (integration != null) {
            QFilter qFilter = new QFilter("id", "=", integration);
            DynamicObject diDy = QueryServiceHelper.queryOne("eb_integration_out", "id,number,name,type", qFilter.toArray());
            String type = diDy.getString("type");
            // Only the type "output" hides the control; any other type leaves it unchanged.
            if ("output".equals(type)) {
                getView().setVisible(false, "isdeletedata");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Item keys other than these three fall through without any action.
        switch (itemKey){
            case "bar_defaultshow": //设为默认显示
                setDefaultShow();
                break;
            case "bar_scheduleenable": //启用定时任务
                setScheduleEnable();
                break;
            case "bar_scheduleunable": //禁用定时任务
                // Disabling is done inline and follows the same steps as setScheduleEnable, but
                // writes '0' as the schedule status.
                BillList billList = (BillList)this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.size() < 1) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。", "DataIntegrationQueryListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                } else {
                    Object[] ids = selectedRows.getPrimaryKeyValues();
                    // The date goes first because the first placeholder in the SQL is
                    // fmodifydatefield; the ids follow in selection order to fill the IN list, so
                    // three selected rows give four parameters.
                    List<Object> params = new ArrayList(ids.length+1);
                    params.add(new Date());
                    params.addAll(Arrays.asList(ids));
                    String sql1 = "update t_eb_integration_query set fschedulestatus='0',fmodifydatefield=? where fid in(" + SqlBatchUtils.getBatchParamsSql(ids.length) + ")";
                    DB.execute(BgBaseConstant.epm, sql1, params.toArray());

                    writeLog(ResManager.loadKDString("禁用定时任务", "AbstractMultiReportPlugin_65", "epm-eb-budget"), ResManager.loadKDString("数据集成查询条件禁用定时任务成功", "AbstractMultiReportPlugin_65", "epm-eb-budget"));
                    // The refresh comes after the update so the grid reflects the new schedule
                    // status.
                    billList.refreshData();
                }
                break;
        }
    }

    private void setDefaultShow() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Zero rows or several rows both show the error, because only one condition can be the
        // default.
        if (selectedRows.size() != 1){
            getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "DataIntegrationQueryListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object pk = selectedRows.getPrimaryKeyValues()[0];
        // The full record is loaded only to read its integrationid reference, which scopes the
        // reset below.
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pk, "eb_integration_query");
        // 设置所有条件为false
        String sql0 = "update t_eb_integration_query set fdefaultshowstatus='0' where fintegrationid=?";
        // Clearing every condition of the same integration first keeps at most one default per
        // integration. For example, if B is the default among A, B and C and C is selected, this
        // sets all three to '0' and the next update sets C to '1'. Running the two updates in the
        // other order would wipe the new default.
        DB.execute(BgBaseConstant.epm, sql0, new Object[]{dyo.getDynamicObject("integrationid").getLong("id")});
        // 设置选中条件为true
        String sql1 = "update t_eb_integration_query set fdefaultshowstatus='1',fmodifydatefield=? where fid=?";
        // Only the chosen row gets a new modification date; the rows reset above keep their old
        // one.
        DB.execute(BgBaseConstant.epm, sql1, new Object[]{new Date(), pk});

        billList.refreshData();

        writeLogWithEntityNumber("eb_integration_query", ResManager.loadKDString("设置默认", "AbstractMultiReportPlugin_65", "epm-eb-budget")
                , ResManager.loadKDString("数据集成查询条件设置为默认条件成功", "AbstractMultiReportPlugin_65", "epm-eb-budget"));
    }

    private void setScheduleEnable() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() < 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。", "DataIntegrationQueryListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            Object[] ids = selectedRows.getPrimaryKeyValues();
            List<Object> params = new ArrayList(ids.length+1);
            params.add(new Date());
            params.addAll(Arrays.asList(ids));
            // The parameters are laid out as in the disable branch, with the date first and then
            // each selected id.
            String sql1 = "update t_eb_integration_query set fschedulestatus='1',fmodifydatefield=? where fid in(" + SqlBatchUtils.getBatchParamsSql(ids.length) + ")";
            DB.execute(BgBaseConstant.epm, sql1, params.toArray());
            writeLogWithEntityNumber("eb_integration_query", ResManager.loadKDString("启用定时任务", "AbstractMultiReportPlugin_65", "epm-eb-budget")
                    , ResManager.loadKDString("数据集成查询条件设置为定时任务成功", "AbstractMultiReportPlugin_65", "epm-eb-budget"));

            // The list is reloaded so the enabled schedule status appears without a manual
            // refresh.
            billList.refreshData();
        }
    }
}
