/*
 * Settings form for budget control parameters under app id bgc. The model picker is limited to the
 * models the user may access. setDefaultValue either writes false/"-1" defaults or copies the
 * saved JSON values for the redistribute, adjust, balance-check precision and balance-check
 * occupation fields. lock_orgunit is touched only when the form actually has that control.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public class BudgetControlParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {
	
	/**
	 * These keys serve both as form property names and as keys in the saved settings JSON.
	 */
	private static final String REDUCE_REDISTRIBUTE = "reduce_redistribute";
	private static final String REDUCE_ADJUST = "reduce_adjust";
	private static final String LOCK_ORGUNIT = "lock_orgunit";
	private static final String BALANCE_CHECK_PRECISION = "balancecheckprecision";
	private static final String BALANCE_CHECK_OCCUPATION = "balancecheckoccupation";
	
	@Override
	public void initialize() {
		super.initialize();
		getView().getFormShowParameter().setAppId("bgc");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit dataEdit = this.getControl("model");
		if (null != dataEdit) {
			dataEdit.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String key = e.getProperty().getName();

		switch (key) {
			case "model":
				List<QFilter> customQFilters = e.getCustomQFilters();
				Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
				// An id-in filter with the permitted models is added to the event's own filter
				// list, and noNeedDefaultQFilter is set to "true" on the picker form.
				customQFilters.add(new QFilter("id", "in", manageModelIds));
				e.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", "true");
				break;
			default:
				break;
		}
	}

	@Override
	protected void setDefaultValue() {
		
		String paramJson = this.getParamSettings();
		// Checked once, so layouts without lock_orgunit never get a setValue call for it in either
		// branch.
		boolean hasLockOrg = getControl(LOCK_ORGUNIT) != null;
		if (StringUtils.isEmpty(paramJson)) {
			this.getModel().setValue(REDUCE_REDISTRIBUTE, false);
			this.getModel().setValue(REDUCE_ADJUST, false);
			// Precision is stored as the string "-1", not as a number.
			this.getModel().setValue(BALANCE_CHECK_PRECISION,"-1");
			this.getModel().setValue(BALANCE_CHECK_OCCUPATION,false);
			if(hasLockOrg){
				this.getModel().setValue(LOCK_ORGUNIT, false);
			}
		} else {

			Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
			// Saved values are copied as they are, so a missing key writes null into the field.
			this.getModel().setValue(REDUCE_REDISTRIBUTE, paramMap.get(REDUCE_REDISTRIBUTE));
			this.getModel().setValue(REDUCE_ADJUST, paramMap.get(REDUCE_ADJUST));
			// 平衡检验精度：控制参数设置处相关参数“默认为-1”
			Object balanceCheckPrecision = paramMap.get(BALANCE_CHECK_PRECISION)==null?"-1":paramMap.get(BALANCE_CHECK_PRECISION);
			this.getModel().setValue(BALANCE_CHECK_PRECISION, balanceCheckPrecision);
			this.getModel().setValue(BALANCE_CHECK_OCCUPATION, paramMap.get(BALANCE_CHECK_OCCUPATION));
			if(hasLockOrg){
				// 控制参数锁组织配置
				this.getModel().setValue(LOCK_ORGUNIT, paramMap.get(LOCK_ORGUNIT));
			}
		}
	}

}
