/*
 * Sets which buttons and panels an approval bill form shows and enables once its data is bound. It
 * reads the flags isShowList, isNeedShrink and modelid from the page cache, plus the bill status
 * and the onlyView show parameter. The reject buttons also depend on two approval parameters of
 * the current model, which getModelId resolves.
 */
package kd.epm.eb.formplugin.workflow;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ApproveBillExtraPlugin extends AbstractBasePlugIn {
    private static final Log log = LogFactory.getLog(ApproveBillExtraPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String isShowList = this.getPageCache().get("isShowList");
        if (StringUtils.isEmpty(isShowList)) {
            log.info("ApproveBillExtraPlugin_afterBindData: isShowList--" + isShowList);
            // An empty or missing isShowList flag hides the flexpanelap panel.
            this.getView().setVisible(false, new String[]{"flexpanelap"});
        } else {
            List<String> visibleKeys = Arrays.asList(new String[]{"toolbarap", "btn_open", "btn_export", "viewflowchart", "btn_circulation", "btn_refresh"});
            // The list holds six keys, so toArray returns a new six-element array rather than the
            // size-five one passed in.
            this.getView().setVisible(true, visibleKeys.toArray(new String[5]));
            // Submit and cancel stay hidden even though the rest of the toolbar is shown.
            getView().setVisible(false,"btn_submit","btn_cancel");
        }

        String isNeedShrink = this.getPageCache().get("isNeedShrink");
        if (StringUtils.isEmpty(isNeedShrink)) {
            log.info("ApproveBillExtraPlugin_afterBindData: isNeedShrink--" + isNeedShrink);
            this.getView().setVisible(false, new String[]{"btn_approve"});
        }

        // 如果用户没有实现接口,则不显示关闭按钮
        if (!ApproveUtils.getInstance().isExtClassExist()){
            this.getView().setVisible(false,"btn_close");
        }

        // A null status becomes the text "null", which never equals "B", so a bill with no status
        // is not treated as under approval.
        String billstatus = String.valueOf(this.getModel().getValue("billstatus"));
        boolean rejectOpinion = ApproveUtils.getInstance().getApproveParam(getModelId(), "rejectopinion");
        boolean rejectOnReport = ApproveUtils.getInstance().getApproveParam(getModelId(), "rejectonreport");
        boolean fromHasDealPage = false;
        // Only the exact text "true" marks the form as opened from the handled list; any other
        // value, or none, leaves fromHasDealPage false.
        Object onlyView = this.getView().getFormShowParameter().getCustomParam("onlyView");
        if (onlyView != null) {
            fromHasDealPage = "true".equals(onlyView.toString());
        }
        // 审批中 从待处理页面入口进入
        boolean fromAuditPage = "B".equals(billstatus) && !fromHasDealPage;
        //从待审核页面进入，且参数设置了意见驳回、退回到申报，则显示驳回按钮
        getView().setVisible(fromAuditPage && (rejectOpinion || rejectOnReport),"btn_reject");
        //从待审核页面进入，且参数设置了意见驳回,则可以意见驳回
        getView().setEnable(fromAuditPage && rejectOpinion,"btn_reject");
        //从待审核页面进入，且参数设置了退回到申报，添加"退回到申报"按钮
        getView().setVisible(fromAuditPage && rejectOnReport,"btn_rejectonreport");
        log.info("ApproveBillEditPlugin_rejectOnReport: " + rejectOnReport +" rejectOpinion: "+ rejectOpinion+ " fromHasDealPage: " + fromHasDealPage);
        // Recomputes the condition that decided btn_reject visibility, so the log matches what the
        // user sees.
        log.info("ApproveBillEditPlugin_fromAuditPage_reject: " +
                (("B".equals(billstatus) && !fromHasDealPage) && (rejectOnReport || rejectOpinion)));
        log.info("ApproveBillEditPlugin_model: " + getModelId());
    }

    public Long getModelId(){
        // The cached id is used first; otherwise the id of the object in the modelid field is
        // returned.
        String modelId = this.getPageCache().get("modelid");
        if (modelId == null){
            DynamicObject model = (DynamicObject)this.getModel().getValue("modelid");
            return model.getLong("id");
        }
        return Long.valueOf(modelId);
    }
}
