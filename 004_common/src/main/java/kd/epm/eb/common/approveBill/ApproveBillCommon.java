/*
 * Collects static helpers for submitting reports to approval bills. They prefix log lines with the
 * current user and pull distinct template, approval bill and report ids out of ApproveBillRptTemp
 * rows. They also choose the application number and form id from the model and process type, fetch
 * the organization member and its parents or children from the model cache for the Entity
 * dimension, and append warnings to an OperationResult.
 */
package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDimEB;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;

public class ApproveBillCommon {

    private final static String CON_LOG = "reportCommit:";

    //用于区分源报表提交
    public final static String CON_FROMREPORT="fromreport";

    //用于区分是否是直接提交单，还是多报表重新提交单,itme1,item2;job(标识多报表里面每张审批单)
    public final static String LOOP_SUBMIT = "loopSubmit";

    /**
     * Writes at info level the prefix, the user name, then logInfo with no separator, so user u1
     * and text "start" log "reportCommit:u1start"; callers supply their own spacing.
     */
    public static void log(String logInfo, Log log){
        log.info(CON_LOG+ RequestContext.getOrCreate().getUserName()+logInfo);
    }
    /**
     * 根据集合，获得 集合中条目的模板id集合（Set集合）
     * @param rptTemps
     * @return
     */
    public static Set<Long> getTempIds(Collection<ApproveBillRptTemp> rptTemps){
        // Null or empty input returns null, not an empty set, so callers must null-check;
        // duplicates collapse, e.g. three rows on two templates give two ids.
        if(rptTemps == null || rptTemps.size()==0){
            return null;
        }
        Set<Long> returns = new HashSet<>(rptTemps.size());
        for(ApproveBillRptTemp rptTemp : rptTemps){
            returns.add(rptTemp.getTempId());
        }
        return returns;
    }

    /**
     * 获得审批表 ids
     * @param rptTemps
     * @return
     */
    public static Set<Long> getApproveBillIds(Collection<ApproveBillRptTemp> rptTemps){
        if(rptTemps == null || rptTemps.size()==0){
            return null;
        }
        Set<Long> returns = new HashSet<>(rptTemps.size());
        for(ApproveBillRptTemp rptTemp : rptTemps){
            returns.add(rptTemp.getApproveBillId());
        }
        return returns;
    }


    /**
     * 根据模板id，获得属于该模板的模型表id
     * @param rptTemps 模型表保存与模板的关系
     * @param temp 模板的id
     * @return  属于模板的模型表id，集合
     */
     public static Set<Long> getRptIds(Collection<ApproveBillRptTemp> rptTemps, Long temp){
         // As in getTempIds, empty input gives null, but input with no row on the template gives
         // an empty set. A null temp throws NullPointerException at compareTo once a row is
         // reached.
         if(rptTemps == null || rptTemps.size()==0){
             return null;
         }
         Set<Long> returns = new HashSet<>(rptTemps.size());
         for(ApproveBillRptTemp rptTemp : rptTemps){
             if(temp.compareTo(rptTemp.getTempId())==0){
                 returns.add(rptTemp.getRptId());
             }
         }
         return returns;
     }
     /**
      * Models that NewEbAppUtil.isNewEbModel accepts always map to the EB application; other
      * models map to EB only for process type 3 and to BGM otherwise.
      */
     public static String getAppId(ApproveBillSubMitInfo rptInfo){
         Long modelId = rptInfo.getSubmitDims().getModelId();

         if(NewEbAppUtil.isNewEbModel(modelId)){
            return ApplicationTypeEnum.EB.getAppnum();
         }else {
             return  rptInfo.getRptProcessType() == 3? ApplicationTypeEnum.EB.getAppnum():ApplicationTypeEnum.BGM.getAppnum();
         }
     }


    /**
     * Process type 3 selects the bcm_eb_approvebill form and any other type selects
     * eb_approvebill, matching the process-type branch of getAppId.
     */
    public static String getFormId(ApproveBillSubMitInfo rptInfo){
        return rptInfo.getRptProcessType() == 3? "bcm_eb_approvebill":"eb_approvebill";
    }


    /**
     * This overload chooses by the runtime class of the dims: ApproveBillSubMitDimEB or a subclass
     * gives bcm_eb_approvebill, and anything else, including null, gives eb_approvebill.
     */
    public static String getFormId(ApproveBillSubMitDim submitDims){

        return submitDims instanceof ApproveBillSubMitDimEB? "bcm_eb_approvebill":"eb_approvebill";
    }


    /**
     * A null helper is replaced by the model's cache from ModelCacheContext, so callers can reuse
     * one helper across reports; the member is looked up in the Entity dimension by view and org
     * id.
     */
    public static Member getOrgMember(ApproveBillSubMitInfo rptInfo, IModelCacheHelper helper){
        if(helper == null){
            helper = ModelCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());
        }
        return helper.getMember(SysDimensionEnum.Entity.getNumber(), getViewId(rptInfo), rptInfo.getSubmitDims().getOrgId());
    }


    /**
     * Resolves the org member as getOrgMember does, but with the dims' own view id, then returns
     * its parents from the cache with hasSelf passed through; getOrgSubs does the same for
     * children.
     */
    public static List<Member> getOrgParents(ApproveBillSubMitDim submitDims,boolean hasSelf){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(submitDims.getModelId());
        Member cacheMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), submitDims.getViewId(), submitDims.getOrgId());
        return modelCacheHelper.getParents(cacheMember,hasSelf);
    }


    public static List<Member> getOrgSubs(ApproveBillSubMitDim submitDims,boolean hasSelf){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(submitDims.getModelId());
        Member cacheMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), submitDims.getViewId(), submitDims.getOrgId());
        return modelCacheHelper.getChildren(cacheMember,hasSelf);
    }



    /**
     * Any non-null argument passes the first check and yields the dims' view id; a null argument
     * fails both checks and gets null.
     */
    private static Long getViewId(ApproveBillSubMitInfo rptInfo){
        if(rptInfo instanceof ApproveBillSubMitInfo){
            return rptInfo.getSubmitDims().getViewId();
        }else if(rptInfo instanceof ApproveBillSubMitInfoEB){
            // 新预算管理没有的组织维度视图
            return null;
        }
        return null;
    }


    /**
     *添加错误信息
     * @param title
     * @param message
     * @param out_refResult
     */
    public static void addErrIntoResult(String title, String message, OperationResult out_refResult){
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(title);
        operateErrorInfo.setMessage(message);
        operateErrorInfo.setLevel(ErrorLevel.Warning);
        out_refResult.addErrorInfo(operateErrorInfo);
        // After the append, the bill count is set to the size of getAllErrorInfo(), so it tracks
        // the number of errors on the result; e.g. three calls on a result with no earlier errors
        // leave it at 3.
        out_refResult.setBillCount(out_refResult.getAllErrorInfo().size());


    }


}
