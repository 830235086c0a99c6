/*
 * Collects every member, view, judge condition and dimension group that each saved report
 * function's steps refer to, and writes them as member quote records within the save transaction.
 * Each entity's step data is read as JSON from allstepdata_tag, and every step adds its references
 * to one VarQuoteInfo per entity. That info both builds the quote records and yields the dimension
 * numbers stored back on the entity. Records for all entities go into one list, saved with a
 * single MemberQuoteService call after the loop.
 */
package kd.epm.eb.opplugin.analysisReport.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.pojo.functions.steps.StepDataContainer;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

public class AnalyseRptFunctionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<MemberQuoteDao> memberQuoteList = new ArrayList<>(16);
        for (DynamicObject data : dataEntities) {
            Long id = data.getLong("id");
            Long modelId = data.getLong("model.id");
            Long bizModelId = data.getLong("bizmodel.id");
            String stepDataStr = data.getString("allstepdata_tag");
            StepDataContainer allStepData = SerializationUtils.fromJsonString(stepDataStr, StepDataContainer.class);
            VarQuoteInfo quoteInfo = new VarQuoteInfo();
            quoteInfo.setModelId(modelId);
            // Every step writes into the same quoteInfo, so the references from all steps of one
            // function are merged before any record is built from them.
            allStepData.getStepData().values().forEach(stepData -> stepData.selectQuote(quoteInfo));
            // 成员引用逻辑
            quoteInfo.getRefMemberIds().forEach((dimId, memberIds) -> memberQuoteList.add(
                    new MemberQuoteDao(modelId, 0L, dimId, memberIds, MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RptFunction, id)));
            // 视图引用逻辑
            quoteInfo.getRefViewIs().forEach((dimId, viewIds) -> memberQuoteList.add(
                    new MemberQuoteDao(modelId, 0L, dimId, viewIds, MemberTypeEnum.VIEW, MemberQuoteResourceEnum.RptFunction, id)));
            // 判断条件引用逻辑
            memberQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, quoteInfo.getRefConditionIds(), MemberTypeEnum.JUDGECONDITION, MemberQuoteResourceEnum.RptFunction, id));
            // 维度组引用逻辑
            memberQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, quoteInfo.getRefDimGroupIds(), MemberTypeEnum.DIMGROUP, MemberQuoteResourceEnum.RptFunction, id));
            // 单据存储引用维度和引用函数维度字段
            RefDimStrInfo refDimNumsByQuote = AnalyseReportUtil.getInstance().getRefDimNumsByQuote(quoteInfo, modelId, bizModelId);
            // These fields are set before the transaction commits, so the referenced parameter and
            // function dimension numbers, worked out from the merged quote info and the business
            // model, are persisted with the entity itself.
            data.set("refparamdimnums", refDimNumsByQuote.getRefParamDims());
            data.set("reffunctiondimnums", refDimNumsByQuote.getRefFunctionDims());
        }
        // 调用保存成员参照记录
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{memberQuoteList});
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Adds nothing to the base behavior; all quote work happens in beginOperationTransaction.
        super.endOperationTransaction(e);
    }
}
