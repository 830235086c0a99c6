/*
 * Records which dimension groups a judge condition refers to, inside the save transaction. The IDs
 * come from the operation option variable conditionRefDimGroupIds as a JSON set, not from the
 * saved entity. Together with the model and bill ID of the first entity, they form one DIMGROUP
 * quote record, which is passed to the MemberQuoteService save call.
 */
package kd.epm.eb.opplugin.analysisReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.StringUtils;

public class JudgeConditionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<MemberQuoteDao> quoteList = new ArrayList<>(16);
        // With no entities there is no model or bill ID to read, so nothing is saved.
        if (dataEntities.length < 1) {
            return;
        }
        Long modelId = dataEntities[0].getLong("model.id");
        Long id = dataEntities[0].getLong("id");
        String refDimGroupIdsStr = this.getOption().getVariableValue("conditionRefDimGroupIds");
        // When the variable is absent or empty, no quote record is written and the service is not
        // called.
        if(StringUtils.isNotEmpty(refDimGroupIdsStr)) {
            Set<Long> refDimGroupIds = SerializationUtils.fromJsonString(refDimGroupIdsStr, Set.class);
            quoteList.add(new MemberQuoteDao(modelId, 0L, 0L, refDimGroupIds, MemberTypeEnum.DIMGROUP, MemberQuoteResourceEnum.JudgeCondition, id));
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[] { quoteList });
        }
    }
}
