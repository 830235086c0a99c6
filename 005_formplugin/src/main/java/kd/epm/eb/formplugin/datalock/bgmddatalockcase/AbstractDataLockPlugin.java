/*
 * Base for the data-lock case plugins. It reads the model and business model chosen on the form as
 * ids, and finds the model the current user last picked in epm_userselect. The reset flag is
 * shared state: a subclass sets it before writing a field back, so its change handler skips that
 * write. getSpecialUserSelectModelId() checks the last pick against the models the user has
 * permission on, while the overload taking a form id returns the raw last pick.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.model.utils.ModelUtil;

public abstract class AbstractDataLockPlugin extends AbstractBaseListPlugin
		implements DataLockPageCache, DataLockConstant, CommonMethod {


	/**
	 * Set by subclasses before they write a field back themselves; while it is true,
	 * DataLockCasePlugin.propertyChanged returns at once.
	 */
	boolean reset = false;

	public boolean isReset(){
		return reset;
	}

	public AbstractDataLockPlugin setReset(boolean reset){
		this.reset = reset;
		return this;
	}

	public Long getBizModelId() {
		return this.getIdByDoj("bizmodel");
	}

	@Override
	public Long getModelId() {
		return this.getIdByDoj("model");
	}

	/**
	 * Returns null when the field is empty, otherwise the id of the selected base data object.
	 */
	public Long getIdByDoj(String key) {
		DynamicObject doj = (DynamicObject)this.getModel().getValue(key);
		if (doj == null) {
			return null;
		} else {
			return doj.getLong("id");
		}
	}

	/**
	 * For a multi-select field, each row holds the selected item's id under fbasedataid_id; a null
	 * or empty collection yields null rather than an empty list.
	 */
	public List<Long> getIdListByDoj(String key) {
		DynamicObjectCollection dojs = (DynamicObjectCollection)this.getModel().getValue(key);
		if (dojs != null && !dojs.isEmpty()) {
			List<Long> res = Lists.newArrayListWithExpectedSize(dojs.size());
			for(DynamicObject doj : dojs){
				res.add(doj.getLong("fbasedataid_id"));

			}
			return res;
		} else {
			return null;
		}
	}

	public Long getSpecialUserSelectModelId() {
		String formId = this.getView().getFormShowParameter().getFormId();
		List<String> indexList;
		ApplicationTypeEnum appTypeEnum = null;
		// The nbg form reads picks made under BG or BGC, and any other form reads BGMD, BGM or BGC
		// picks; the enum chosen here also selects which permission set is checked.
		if ("bgmd_datalockcaselist_nbg".equals(formId)) {
			appTypeEnum = ApplicationTypeEnum.BG;
			indexList = Lists.newArrayList(new String[]{ApplicationTypeEnum.BG.getIndex(), ApplicationTypeEnum.BGC.getIndex()});
		} else {
			appTypeEnum = ApplicationTypeEnum.BGMD;
			indexList = Lists.newArrayList(new String[]{ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(), ApplicationTypeEnum.BGC.getIndex()});
		}

		QFilter qFilter = new QFilter("application", "in", indexList);
		qFilter.and("modifier", "=", UserUtils.getUserId());
		qFilter.and("date", "is not null", "");
		// Sorting by date descending with a limit of 1 gives this user's most recent pick.
		List<DynamicObject> query = QueryServiceHelper.query("epm_userselect", "model,model.reporttype", qFilter.toArray(), "date desc", 1);
		Long modelId = query.isEmpty() ? null : query.get(0).getLong("model");
		Set<Long> permIds = ModelUtil.getModelIdsWithPerm(formId, appTypeEnum);
		// Returns 0 rather than the id when the user has no permitted models, when the pick is not
		// among them, or when it no longer exists in epm_model.
		if (permIds.size() > 0) {
			if (permIds.contains(modelId) && QueryServiceHelper.exists("epm_model", modelId)) {
				return modelId;
			} else {
				return 0L;
			}
		} else {
			return 0L;
		}
	}

	public Long getSpecialUserSelectModelId(String formId) {
		List<String> indexList;
		// Unlike the no-argument version, the nbg form reads only BG picks here, and there is no
		// permission or existence check, so the result can be null.
		if ("bgmd_datalockcaselist_nbg".equals(formId)) {
			indexList = Lists.newArrayList(new String[]{ApplicationTypeEnum.BG.getIndex()});
		} else {
			indexList = Lists.newArrayList(new String[]{ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(), ApplicationTypeEnum.BGC.getIndex()});
		}

		QFilter qFilter = new QFilter("application", "in", indexList);
		qFilter.and("modifier", "=", UserUtils.getUserId());
		qFilter.and("date", "is not null", "");
		List<DynamicObject> query = QueryServiceHelper.query("epm_userselect", "model,model.reporttype", qFilter.toArray(), "date desc", 1);
		Long modelId = query.isEmpty() ? null : query.get(0).getLong("model");
		return modelId;
	}

}
