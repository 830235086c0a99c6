package kd.epm.eb.formplugin.report.excel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The list of export files (eb_exportfilelist): the file name of a row whose file is made is its download, counted on the row,
 * as the task page downloads a finished export.
 */
public class ExportFileListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        DynamicObject file = BusinessDataServiceHelper.loadSingle(list.getFocusRowPkId(), "eb_exportfilelist");
        if (file == null || StringUtils.isEmpty(file.getString("url"))) {
            this.getView().showTipNotification(ResManager.loadKDString("文件尚未生成，不能下载。", "ExportFileListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        this.getView().getService(IClientViewProxy.class).addAction("download", file.getString("url"));
        file.set("downloadcount", file.getInt("downloadcount") + 1);
        SaveServiceHelper.update(new DynamicObject[]{file});
    }
}
