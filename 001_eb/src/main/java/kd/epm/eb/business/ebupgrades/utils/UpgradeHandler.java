/*
 * Gives form plugins a guard against using budget forms while a data upgrade runs. setOpenPageTime
 * must run when the page opens, because upgradeIntercept later compares that stored time with the
 * start of the latest upgrade. When the model is under upgrade interception, the upgrade and
 * test-rollback actions of the model list and the upgrade progress page are let through. Any other
 * action is rejected while the latest upgrade is running or has failed, or when the page was
 * opened no later than the time that upgrade began.
 */
package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.list.ListView;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;

public interface UpgradeHandler {

    String OPEN_PAGE_TIME = "openPageTime";

    /**
     * @description 记录打开页面的时间
     */
    default void setOpenPageTime(PreOpenFormEventArgs args) {

        long openPageTime = System.currentTimeMillis();
        // The timestamp is stored in the form show parameter so that upgradeIntercept can read it
        // back from the view.
        args.getFormShowParameter().setCustomParam(OPEN_PAGE_TIME, openPageTime);
    }

    /**
     * @description 升级钩子函数
     * @param view  表单
     * @param evtKey 事件
     */
    default void upgradeIntercept(IFormView view,String evtKey){

        //模型拦截变更
        boolean isIntercept = ModelServiceHelper.isUpgradeInterceptModel(view);
        if (!isIntercept){
            return ;
        }

        //模型变更列表页面
        String source = view.getEntityId();
        // The generic list form reports bos_list as its entity, so the bill form ID is used to
        // tell which list is shown.
        if (view instanceof ListView && ("bos_list").equals(source)) {
            source = ((ListView) view).getBillFormId();
        }

        if (("eb_model_list").equals(source) &&
                ("upgrade".equals(evtKey) || "testrollback".equals(evtKey))) {
            return ;
        }

        //升级进度详情页面
        if (("eb_upgradeprogress").equals(source)) {
            return;
        }

        //拦截器
        MainRecord mainRecord = UpgradesRecordHelper.getMainRecord();
        if (mainRecord != null){
            UpgradeStatus upgradeStatus = mainRecord.getStatus();
            if (upgradeStatus == UpgradeStatus.ING || upgradeStatus == UpgradeStatus.FAILED){
                throw new KDBizException(ResManager.loadKDString("数据正在升级，请稍后再试。", "UpgradeHandler_0", "epm-eb-formplugin"));
            } else {
                long startUpgradeTime = mainRecord.getBeginTime().getTime();
                long openPageTime = IDUtils.toLong(view.getFormShowParameter().getCustomParam(OPEN_PAGE_TIME));
                // Equal times count as expired. For example, a page opened at 1000 ms when the
                // upgrade began at 1500 ms is rejected and must be reloaded.
                if (openPageTime <= startUpgradeTime) {
                    throw new KDBizException(ResManager.loadKDString("当前页面已过期，请刷新浏览器页面或重新登录。", "UpgradeHandler_1", "epm-eb-formplugin"));
                }
            }
        }
    }
}
