/*
 * Decides whether the whole sheet must be locked by running a series of checks in a fixed order: a
 * closed report scheme under a report process, the template's read-only flag, a mutex flag in the
 * page cache, the current page-view dimension members, and finally write permission on permission
 * dimension groups. Each check runs only if no earlier one has fired. When one fires, every data
 * cell is locked with the dark background and the context's stop-command flag is set.
 * `isLockAuditTrail` and `isMemPermReadOnly` supply the last two kinds of check and can also be
 * called on their own.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 
 * 下列情况全工作表锁定：
 *      1.是否流程：报表管理and方案关闭
 *      2.是否只读
 *      3.页面被互斥锁定
 *      4.维度单成员已锁定：组织变更类型为占用、执行；实体为抵消组织；审计线索为自动抵消或分解
 *      5.单成员维度只读
 *      6.维度组合没有写权限
 *
 *
 */
public class PageViewDimNoLeafController implements ISpreadLockControl {

    /**
     * Background colour applied by `lockAllData` when any whole-sheet lock condition holds.
     */
    public static final String DARKCOLOR = "#E6E8EE";
    public static final String YELLOW_COLOR = "#FFF8E1";
    public static final String WHITE_COLOR = "#FFFFFF";
    public static final String BLACK_COLOR = "#000000";

    private static final Log log = LogFactory.getLog(PageViewDimNoLeafController.class);

    /**
     * Its page cache holds the mutex flag; when it is null the mutex check is skipped.
     */
    private IFormView view;

    public PageViewDimNoLeafController(IFormView view) {
        this.view = view;
    }

    /**
     * Every later check is guarded by `!needlock`, so the first condition that holds ends the
     * checking and the costlier permission lookups are skipped.
     */
    @Override
    public void control(SpreadLockContext styleControlContext) {
        if (null == styleControlContext || null == styleControlContext.getEbSpreadManager()) {
            return;
        }
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
        }
        Map<String, Long> dimensionViews = null;
        if (styleControlContext.getEbSpreadManager() != null) {
            dimensionViews = styleControlContext.getEbSpreadManager().getDimemsionViews();
        }
        boolean needlock = false;
        // All three parts must hold: the process type is REPORT, a process id exists, and the
        // report scheme for that id is closed.
        if (ProcessTypeEnum.REPORT.getNumber().equals(ebSpreadManager.getProcessType()) &&
                ebSpreadManager.getProcessId() != null &&
                ReportHelper.isRptSchemeClosed(ebSpreadManager.getProcessId())) {
            needlock = true;
            log.info("locked by ReportHelper.isRptSchemeClosed = true");
        }
       if (!needlock && styleControlContext.getTemplateModel() != null && styleControlContext.getTemplateModel().getTemplateBaseInfo() != null) {
            Long templateId = styleControlContext.getTemplateModel().getTemplateBaseInfo().getId();
            try {
                // Loads only the `isReadOnly` property of the template entity; any exception is
                // swallowed, so a failed load leaves the sheet unlocked by this check.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity", "isReadOnly");
                if (dynamicObject != null && dynamicObject.getBoolean("isReadOnly")) {
                    needlock = true;
                    log.info("locked by isReadOnly = true");
                }

            } catch (Exception e) {

            }

        }
        if (!needlock && null != view) {
            // Page cache values are strings, so only the exact value "true" counts as locked and a
            // missing key means unlocked.
            needlock = "true".equals(view.getPageCache().get("lockedbymutex"));
            if (needlock) {
                log.info("locked by lockedbymutex");
            }
        }
        if (!needlock ) {
            // Each page-view dimension is tested against four conditions, and the loop stops at
            // the first member that triggers any of them.
            for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims()
                    .entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue() != null ? entry.getValue().getNumber() : null;
                // For example, dimension ChangeType with member "Occupation" or "Execute" locks
                // the sheet; any other ChangeType member does not.
                boolean changeType = SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && ("Occupation".equals(memNumber) || "Execute".equals(memNumber));
                // The member read-only permission is consulted only when the manager says
                // permissions must be checked.
                boolean onlyReadPerm = ebSpreadManager.isNeedCheckPerm() && ebSpreadManager.getMemberPerm().isOnlyReadperm(dimNumber, memNumber);
                // An Entity member whose number ends in "offsetentry", e.g. "ABC_offsetentry",
                // locks the sheet; a null member number never matches.
                boolean offsetOrg = memNumber != null && memNumber.endsWith("offsetentry") && SysDimensionEnum.Entity.getNumber().equals(dimNumber);
                boolean offsetAT = SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && isLockAuditTrail(memNumber, styleControlContext);
                if (changeType || onlyReadPerm || offsetOrg || offsetAT) {
                    needlock = true;
                    // The log names the first flag that is true, in the same order the flags were
                    // evaluated.
                    log.info("locked by " + (changeType ? "changeType" : onlyReadPerm ? "onlyReadPerm" : offsetOrg ? "offsetOrg" : offsetAT ? "offsetAT" : "notPossible") + " dimNumber=" + dimNumber + " memNumber=" + memNumber);
                    break;
                }
            }
        }

        if (!needlock) {
            // Runs last because it builds permission groups and member maps for the page-view
            // dimensions.
            needlock = isMemPermReadOnly(styleControlContext.getEbSpreadManager());
        }
        if (needlock) {
            styleControlContext.lockAllData(null, DARKCOLOR);
            styleControlContext.setStopcommand(true);
            log.info("locked by PageViewDimNoLeafController");
        }
    }

    /**
     * Returns true only when the audit trail member is found in the model cache and its audit
     * trail use is auto-offset or decompose. A null member number, an unavailable cache or an
     * unknown member all return false. When the manager has no cache helper, it falls back to one
     * obtained by model id.
     */
    public boolean isLockAuditTrail(String memNumber, SpreadLockContext styleControlContext) {
        if (memNumber != null) {
            IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
            if (modelCacheHelper == null && styleControlContext.getEbSpreadManager().getModelobj() != null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
            }
            if (modelCacheHelper != null) {
                Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), memNumber);
                if (member != null && (AuditTrailUseEnum.AUTO_OFFSET.getCode().equals(member.getAuditTrailUse()) || AuditTrailUseEnum.DECOMPOSE.getCode().equals(member.getAuditTrailUse()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one permission dimension group, filled with the current page-view
     * members of its dimensions, fails the write check. Empty page-view dimensions, a missing
     * checker or a checker granting all permissions return false.
     */
    public boolean isMemPermReadOnly(IEbSpreadManager ebSpreadManager){
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        if(null == pageViewDims || pageViewDims.isEmpty()){
            return false;
        }
    	// 没有写权限,判断维度组合是否有最小写权限
    	DimMemberPermChecker writePermChecker = DimMembPermHelper.getWritePermChecker(ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid());
    	if(writePermChecker == null || writePermChecker.hasAllPerm()) {
    		return false;
    	}
    	// Each group is checked separately, and only groups that involve page-view dimensions are
    	// returned here.
    	List<PermDimGroup> dimGroupsPV = MemPermControllerHelper.getPageViewPermGroup(ebSpreadManager);
    	if (dimGroupsPV.size() > 0) {
    		Map<String, Member> pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(ebSpreadManager);
    		for(PermDimGroup permDimGroup : dimGroupsPV) {
    			// A fresh map per group keeps members of one group out of another group's check.
    			Map<String,MemberItem> memberGroup = new HashMap<>(16);
    			pageViewDimMemIds.forEach((k,v)->{
    				// `return` inside the lambda skips only this entry, not the whole loop.
    				if(null == k || null == v){
    				    return;
                    }
    				// For example, with group dimensions {Entity, Account} and page-view members
    				// for Entity and Year, only the Entity member goes into the map.
    				if(permDimGroup.getDimNums().contains(k)){
    					memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
    				}
    			});
    			// The first group without write permission is enough to lock the whole sheet.
    			if(!writePermChecker.check(memberGroup)) {
                    log.info("locked by writePermChecker.check " + memberGroup.toString() + ", permDimGroup.getDimNums()=" + permDimGroup.getDimNums());
                    return true;
    			}
    		}
    	}
    	return false;
    }

}
