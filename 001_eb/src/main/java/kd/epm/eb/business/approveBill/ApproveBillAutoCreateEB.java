/*
 * Extends approval bill auto-creation by overriding only the header hook; creation itself is left
 * to the parent. The hook writes the data type and version ids. When the submit dimensions are the
 * EB kind, it also looks up the year and period members in the model cache and writes each one as
 * a range code.
 */
package kd.epm.eb.business.approveBill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDimEB;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 新预算（EB）报表提交时，自动生成审批单
 * 与 ApproveBillAutoCreate 的差异仅在表头维度字段：年度、期间按 "开始-结束" 编码写入
 */
public class ApproveBillAutoCreateEB extends ApproveBillAutoCreate {

    @Override
    public Object[] createApproveBillAuto(ApproveBillSubMitInfo rptInfo) {
        return super.createApproveBillAuto(rptInfo);
    }

    /**
     * 其它差异性处理
     */
    @Override
    protected void setHeasFieldsSpec(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
        ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
        billData.set("dim_datatype", submitDims.getDataTypeId());
        billData.set("dim_version", submitDims.getVersionId());
        // Other submit dimension types get no year or period from this method.
        if (submitDims instanceof ApproveBillSubMitDimEB) {
            ApproveBillSubMitDimEB dimEB = (ApproveBillSubMitDimEB) submitDims;
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(submitDims.getModelId());
            billData.set("dim_year", getRangeNumber(modelCacheHelper, SysDimensionEnum.Year.getNumber(), dimEB.getYearId()));
            billData.set("dim_period", getRangeNumber(modelCacheHelper, SysDimensionEnum.Period.getNumber(), dimEB.getPeriodId()));
        }
    }

    /**
     * 单个成员按 "开始-结束" 的格式返回编码
     */
    private String getRangeNumber(IModelCacheHelper modelCacheHelper, String dimNumber, Long memberId) {
        // A missing id, or a member not found in the cache, gives an empty string rather than
        // null.
        if (memberId == null || memberId == 0L) {
            return "";
        }
        Member member = modelCacheHelper.getMember(dimNumber, memberId);
        if (member == null) {
            return "";
        }
        // The member's number goes on both sides of the dash, so a member numbered 2024 gives
        // "2024-2024".
        return member.getNumber() + "-" + member.getNumber();
    }
}
