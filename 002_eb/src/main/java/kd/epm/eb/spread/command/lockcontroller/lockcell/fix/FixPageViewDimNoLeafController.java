/*
 * Decides whether a whole fixed spread page must be locked, and if so greys every cell and sets
 * the context's stop flag. controlfix runs its checks in order: a closed analysis-report scheme, a
 * read-only template, each page-view dimension member, and then data permission through
 * PageViewDimNoLeafController. Each later stage runs only while no earlier stage has asked for a
 * lock. isOffsetAuditTrail looks up the audit trail member in the model cache for the
 * page-dimension loop.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * The view is kept only to build a PageViewDimNoLeafController for the final data-permission
 * check.
 */
public class FixPageViewDimNoLeafController implements ISpreadLockControl {
    private static final Log log = LogFactory.getLog(FixPageViewDimNoLeafController.class);
    /**
     * Fill colour passed to lockAllData when the page is locked.
     */
    public static final String DARKCOLOR = "#E6E8EE";
    public static final String YELLOW_COLOR = "#FFF8E1";
    public static final String WHITE_COLOR = "#FFFFFF";
    public static final String BLACK_COLOR = "#000000";
    private IFormView view;

    public FixPageViewDimNoLeafController(IFormView view) {
        this.view = view;
    }

    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        // With no context or spread manager, nothing is locked and the stop flag is not set.
        if (styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
            return;
        }
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        boolean needlock = false;

        //分析报告, 报告已正式, 锁定:
        if (ProcessTypeEnum.REPORT.getNumber().equals(ebSpreadManager.getProcessType())) {
            // A report process with no process id skips the scheme-closed check.
            if (ebSpreadManager.getProcessId() != null){
                if(ReportHelper.isRptSchemeClosed(ebSpreadManager.getProcessId())){
                    needlock = true;
                    log.info("locked by ReportHelper.isRptSchemeClosed = true");
                }
            }
        }

        if (styleControlContext.getTemplateModel() != null && styleControlContext.getTemplateModel().getTemplateBaseInfo() != null){
            Long templateId = styleControlContext.getTemplateModel().getTemplateBaseInfo().getId();
            // Any exception while loading the template is ignored, so needlock keeps whatever
            // value the report check gave it.
            try {
                // Loads only the isReadOnly field of the eb_templateentity record that has the
                // template's id.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity", "isReadOnly");
                if (dynamicObject != null && dynamicObject.getBoolean("isReadOnly")){
                    needlock = true;
                    log.info("locked by isReadOnly = true");
                }
            }catch (Exception ex){

            }
        }

        if (!needlock) {
            IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
            if (modelCacheHelper == null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(
                        styleControlContext.getEbSpreadManager().getModelobj().getId());
            }
            //页签维度视图
            Map<String, Long> dimensionViews = null;
            if (styleControlContext.getEbSpreadManager() != null) {
                dimensionViews = styleControlContext.getEbSpreadManager()
                        .getDimemsionViews();
            }
            Iterator<Entry<String, PageViewDimMember>> it = ebSpreadManager.getPageViewDims().entrySet()
                    .iterator();
            // The loop ends at the first dimension that needs a lock, so the log names only that
            // dimension.
            while (it.hasNext() && !needlock) {

                Entry<String, PageViewDimMember> entry = it.next();
                String dimNumber = entry.getKey();
                // A null page member gives a null memNumber, so changeType, offsetOrg and offsetAT
                // are all false for that entry.
                String memNumber = entry.getValue() != null ? entry.getValue().getNumber() : null;
                //1, 过虑变更类型
                boolean changeType = SysDimensionEnum.ChangeType.getNumber()
                        .equals(dimNumber)
                        && ("Occupation".equals(memNumber) || "Execute".equals(memNumber));
                //判断维度成员是否有维度权限只读
                boolean onlyReadPerm = ebSpreadManager.isNeedCheckPerm()
                        && ebSpreadManager.getMemberPerm()
                        .isOnlyReadperm(dimNumber, memNumber);
                //调整与抵消单组织->"抵消",锁定
                boolean offsetOrg = memNumber != null && memNumber.endsWith("offsetentry")
                        && SysDimensionEnum.Entity.getNumber().equals(dimNumber);
                //调整与抵消单审计维->"自动抵消",锁定
                boolean offsetAT = SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)
                        && isOffsetAuditTrail(memNumber, styleControlContext);

                // For example, with Entity as the dimension and a member number ending in
                // "offsetentry", offsetOrg alone is true and the page locks.
                if (changeType || onlyReadPerm || offsetOrg || offsetAT) {
                    needlock = true;
                    // The log names the first true flag in this order; "notPossible" cannot appear
                    // because one flag must be true to reach here.
                    log.info("locked by "+(changeType ? "changeType" :
                            onlyReadPerm ? "onlyReadPerm" :
                                    offsetOrg ? "offsetOrg" :
                                            offsetAT ? "offsetAT" : "notPossible")
                            + " dimNumber=" + dimNumber + " memNumber=" + memNumber);
                }
            }
        }

        // Data permission is checked only when no earlier stage has asked for a lock.
        if (!needlock) {
            // 【维度权限-数据权限】
            needlock = (new PageViewDimNoLeafController(view)).isMemPermReadOnly(styleControlContext.getEbSpreadManager());
        }

        if (needlock) {
            //锁定整张页签
            styleControlContext.lockAllData(null, DARKCOLOR);
            styleControlContext.setStopcommand(true);
            log.info("locked by FixPageViewDimNoLeafController");
        }
    }

    /**
     * Returns true only when memNumber names a member of the AuditTrail dimension whose audit
     * trail use equals the AUTO_OFFSET code. A null number, an unavailable cache or an unknown
     * member all give false.
     */
    private boolean isOffsetAuditTrail(String memNumber, FixSpreadLockContext styleControlContext) {
        if (memNumber == null) {
            return false;
        }
        IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
        if (modelCacheHelper == null) {
            // Unlike controlfix, this method checks the model object for null before building a
            // cache from its id.
            if (styleControlContext.getEbSpreadManager().getModelobj() != null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(
                        styleControlContext.getEbSpreadManager().getModelobj().getId());
            }
        }
        if (modelCacheHelper != null) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), memNumber);
            if (member != null) {
                if (AuditTrailUseEnum.AUTO_OFFSET.getCode()
                        .equals(member.getAuditTrailUse())) {
                    return true;
                }
            }
        }
        return false;
    }
}
