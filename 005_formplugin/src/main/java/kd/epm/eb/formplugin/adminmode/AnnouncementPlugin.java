/*
 * Sets a new announcement's model from the model id passed in by the opener. After a successful
 * save, it schedules the operation notice and closes the page. The scheduler gets the page data,
 * the saved record's id taken from the first success key, and the form's app id.
 */
package kd.epm.eb.formplugin.adminmode;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.task.notice.ScheduleHelper;

/**
 * 运维公告（eb_announcement）：体系列表开启管理员模式时打开，公告属于打开它的体系（modelid）；
 * 保存公告后按公告的开始、结束时间和提醒方式创建运维通知的作业与执行计划。
 */
public class AnnouncementPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // If the opener passed no modelid, the model field stays empty.
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelid");
        if (modelId != null) {
            this.getModel().setValue("model", IDUtils.toLong(modelId));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The notice is scheduled only after a successful save; a failed save leaves the page open
        // for correction.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            // Takes the first saved key; a save here is expected to cover one announcement.
            Long contentId = IDUtils.toLong(e.getOperationResult().getSuccessPkIds().get(0));
            ScheduleHelper.createNotice(this.getModel().getDataEntity(), contentId, this.getView().getFormShowParameter().getAppId(),
                    Boolean.FALSE, PurposeTypeEnum.OPERATION, null);
            this.getView().close();
        }
    }
}
