/*
 * Operation plugin for submitting an adjustment bill. onPreparePropertys chooses the header fields
 * and detail-row fields to load. beginOperationTransaction then passes the loaded bills,
 * unchanged, to AdjustOp's submit routine inside the operation's transaction.
 */
package kd.epm.eb.opplugin.Adjust;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.adjust.AdjustOp;

/**
 * 
 * 提交单
 * 
 *
 */
public class SubmitOp extends AbstractOperationServicePlugIn {
	protected static final Log log = LogFactory.getLog(SubmitOp.class);

	/**
	 * The data entities given to submit carry only the fields listed here. Only the first six
	 * custom dimensions of the detail rows are loaded.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("model");
		fieldKeys.add("version");
		fieldKeys.add("year");
		fieldKeys.add("changetype");
		fieldKeys.add("currency");
		fieldKeys.add("multperiod");
		fieldKeys.add("datatype");
		fieldKeys.add("billtype");
		fieldKeys.add("billstatus");
		fieldKeys.add("adjdetailentity.entity");
		fieldKeys.add("adjdetailentity.account");
		fieldKeys.add("adjdetailentity.customdim1");
		fieldKeys.add("adjdetailentity.customdim2");
		fieldKeys.add("adjdetailentity.customdim3");
		fieldKeys.add("adjdetailentity.customdim4");
		fieldKeys.add("adjdetailentity.customdim5");
		fieldKeys.add("adjdetailentity.customdim6");
		fieldKeys.add("adjdetailentity.groupnum");
		fieldKeys.add("adjdetailentity.budgetdata");
		fieldKeys.add("adjdetailentity.adjustdata");
		fieldKeys.add("adjdetailentity.finaldata");
		fieldKeys.add("adjdetailentity.adjexplain");
		fieldKeys.add("adjdetailentity.period");
		fieldKeys.add("adjdetailentity.ordersign");
		fieldKeys.add("adjdetailentity.submitvalue");

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// The whole batch is submitted in one call.
		submit(dataEntities);
	}

	/**
	 * The call is protected so a subclass can override it and change what submit does.
	 */
	protected void submit(DynamicObject[] adjusts) {
		AdjustOp.get().submit(adjusts);
	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {

	}

}
