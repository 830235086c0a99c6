/*
 * Edit form for a template catalog. On open it copies model, scenario, catalog type and parent
 * from the show parameters and, for a non-root parent, proposes the next sequence number under
 * that parent. Saving marks the record with status C and writes an operation log whose text
 * depends on the form's status. A successful save returns the saved ids to the opener and closes
 * the form.
 */
package kd.epm.eb.budget.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.IOperationLog;
import kd.epm.eb.common.utils.OperationLogUtil;

public class TemplateCatalogEditPlugin extends AbstractBasePlugIn implements
        IOperationLog {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter()
                .getCustomParams();
        Object objModel = map.get("model");
        Object objParent = map.get("parent");
        Object catcalogType = map.get("catcalogType");
        Object scene = map.get("scenario");
        this.getModel().setValue("model", objModel);
        if (!ObjectUtils.isEmpty(scene)) {
            this.getModel().setValue("scenario", scene);
        }
        if (!ObjectUtils.isEmpty(catcalogType)) {
            this.getModel().setValue("catalogtype", catcalogType);
        }
        // A parent of "0" means a root catalog, so no parent or sequence is set. A missing parent
        // still enters this branch, sets parent to null and returns before the sequence lookup.
        if (!"0".equals(objParent)) {
            this.getModel().setValue("parent", objParent);
            // 获取当前模型下当前父节点下的子节点最大序号
            if (objModel == null || objParent == null) {

                return;
            }
            // Both ids must parse as long, because getCurNodeSequence calls Long.parseLong on
            // them.
            int seq = this.getCurNodeSequence(map.get("model").toString(),
                    map.get("parent").toString());
            this.getModel().setValue("sequence", seq);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Status is set before the save runs, so the stored record carries C.
        if (args.getSource() instanceof Save) {
            this.getModel().setValue("status", "C");
        }
        // ADDNEW and EDIT each get their own log message, and other statuses write no log. The log
        // is written here, before the operation executes.
        if ("ADDNEW".equals(getView().getFormShowParameter().getStatus()
                .name())) {
            this.writeLog(
                    ResManager.loadKDString("新增模板分类", "TemplateCatalogEditPlugin_01",
                            "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("新增模板分类成功",
                            "TemplateCatalogEditPlugin_02", "epm-eb-formplugin",
                            new Object[0]));
        } else if ("EDIT".equals(getView().getFormShowParameter().getStatus()
                .name())) {

            this.writeLog(
                    ResManager.loadKDString("修改模板分类", "TemplateCatalogEditPlugin_03",
                            "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("修改模板分类成功",
                            "TemplateCatalogEditPlugin_04", "epm-eb-formplugin",
                            new Object[0]));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult()
                .isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // Only a save that passes validation returns its primary key ids to the parent and closes;
        // a failed save leaves the form open.
        if (e.getSource() instanceof Save) {
            if (issuccess) {
                this.getView().returnDataToParent(ids);
                this.getView().close();
            }
        }

    }

    // 获取当前父节点下子节点最大序号，没有子节点返回1
    private int getCurNodeSequence(String modelId, String parentId) {
        QFilter model = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter parent = new QFilter("parent", "=", Long.parseLong(parentId));
        QFilter[] filters = new QFilter[] { model, parent };
        // Rows come sorted by sequence descending, so the first row is taken as the highest;
        // children at 3 and 5 give 6.
        DynamicObjectCollection dcs = QueryServiceHelper.query(
                this.getClass().getName(), "eb_templatecatalog_bg", "sequence",
                filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString("sequence");
            // An empty sequence counts as 0, so the result is 1.
            return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
        } else {
            return 1;
        }
    }

    /**
     * Entity number and app id identify the log entries written through OperationLogUtil in
     * writeLog.
     */
    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName,
                opDescriotion);
    }
}
