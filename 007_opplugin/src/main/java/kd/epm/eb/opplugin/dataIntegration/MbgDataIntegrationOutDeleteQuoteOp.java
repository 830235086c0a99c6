package kd.epm.eb.opplugin.dataIntegration;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.opplugin.quote.AbstractDeleteQuoteOp;

/*
        删除操作插件
        数据集成输出方案
    */
public class MbgDataIntegrationOutDeleteQuoteOp extends AbstractDeleteQuoteOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // All delete logic is inherited; this class only supplies the resource type.
        super.beginOperationTransaction(e);
    }

    @Override
    protected int getResourceType() {
        // Reference records for this deletion are looked up under the output scheme resource type.
        return MemberQuoteResourceEnum.IntegrationOut.getType();
    }
}
