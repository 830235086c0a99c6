/*
 * Drives the form that adds or edits a member variable of one dimension. On creation the
 * dimension, the model and an optional group type come from the opener. setOffsetVisible then
 * reshapes the form: for the budget period dimension it requires an offset, and for any other
 * dimension it hides the group type and offset fields. Save checks run in a fixed order, and the
 * first failure cancels the save; after they pass, setBaseInfo fills in audit fields and prefixes
 * the number with "@". After a successful save, editing a budget period variable triggers
 * background reprocessing of the model's enabled rule sets, and both add and edit write an
 * operation log.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.rulemanage.RuleUpdateServiceImpl;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBillPlugin;

import org.apache.commons.lang3.StringUtils;

public class AddVariableMemberPlugin extends MainSubAbstractBillPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addF7SelectListener("dimension");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// setOffsetVisible reads the dimension value, so it must be set before the call at the end
		// of this method.
		this.getModel().setValue("dimension", formShowParameter.getCustomParam("dimension"));
		this.getModel().setValue("model", formShowParameter.getCustomParam("model"));
		String grouptype = (String) formShowParameter.getCustomParam("grouptype");
		// A group type supplied by the opener is applied and then locked; without one, the form
		// keeps its default, which setOffsetVisible may still reset.
		if(StringUtils.isNotEmpty(grouptype)) {
			this.getModel().setValue("grouptype", grouptype);
			this.getView().setEnable(Boolean.FALSE, "grouptype");
		}
		setOffsetVisible();
	}

    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }
    
    @Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// Edit mode here comes from the opener's "isModify" parameter being "1", not from the
		// record id that isModify() inspects.
		if("1".equals(formShowParameter.getCustomParam("isModify"))) {
			this.getView().setEnable(Boolean.FALSE, "offset");
			this.getView().setEnable(Boolean.FALSE, "number");
			this.getView().setEnable(Boolean.FALSE, "grouptype");
		}
		setOffsetVisible();
	}
    
    /**
     * True when the id is non-null and parses to a non-zero long. This decides whether the
     * duplicate-number check runs.
     */
    private Boolean isModify() {
    	boolean isModify = false;
    	Object id = this.getModel().getValue("id");
    	if(id!=null) {
    		isModify = Long.parseLong(id.toString()) != 0;
    	}
    	return isModify;
    }
    
    /**
     * 控制偏移量的可见
     */
    private void setOffsetVisible() {
    	DynamicObject dimensionObj = (DynamicObject) this.getModel().getValue("dimension");
    	Object grouptype = this.getModel().getValue("grouptype").toString();
    	// Any group type other than "2" is forced to 1, so "3" becomes 1 and only the values 1 and
    	// 2 survive.
    	if(!"2".equals(grouptype)) {//流量型变量 周期型变量（管理）无法修改  默认周期型
    		this.getModel().setValue("grouptype",  Integer.valueOf(1));
    	}
    	this.getView().setEnable(Boolean.FALSE, "dimension");
    	// Budget period: the dimension field is hidden and offset becomes mandatory. Any other
    	// dimension: group type and offset are hidden and offset keeps its default.
    	if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("number"))) {//预算期间维度时偏移量必填
    		this.getView().setVisible(false, "dimension");
    		DecimalEdit text = this.getControl("offset");
    		text.setMustInput(true);
    	}else {
    		this.getView().setVisible(false, "grouptype");
    		this.getView().setVisible(false, "offset");
    	}
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl("dimension")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }

            // The picker only lists dimensions of the current model, with no explicit sort order.
            qFilterList.add(new QFilter("model", QCP.equals, getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

	@Override
	public Long getModelId() {
		DynamicObject modelDoj = (DynamicObject) this.getModel().getValue("model");
        return modelDoj.getLong("id");
	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 保存前 校验是否重复
        Object key = args.getSource();
        if(key instanceof Save) {
			// The checks run as blank name, number rule, plus or minus signs, reserved prefixes,
			// then duplicates. Each failure cancels the save, shows a message and returns.
			String name = this.getModel().getValue("name").toString();
			if(StringUtils.isEmpty(name)) {
				args.setCancel(Boolean.TRUE);
				this.getView().showTipNotification(ResManager.loadKDString("“名称”不能仅输入空格。", "AddVariableMemberPlugin_0", "epm-eb-formplugin", new Object[0]));
				return ;
			}
			String number = this.getModel().getValue("number").toString();
			if(!"1".equals(this.getView().getFormShowParameter().getCustomParam("isModify"))) {//修改时不校验编码规则
				String errorMsg = NumberCheckUtils.checkNumberRule(number);
				if(StringUtils.isNotEmpty(errorMsg)) {
					args.setCancel(Boolean.TRUE);
					this.getView().showErrorNotification(errorMsg);
					return;
				}
			}
			// Both number and name are checked, so a number "A-1" or a name "x+y" is refused.
			if (number.contains("+")||name.contains("+")||number.contains("-")||name.contains("-")) {
				args.setCancel(Boolean.TRUE);
				this.getView().showErrorNotification(ResManager.loadKDString("编码或名称中不能包含‘+’、‘-’，请重新输入后重试。", "AddVariableMemberPlugin_1", "epm-eb-formplugin", new Object[0]));
				return;
			}
			String grouptype = this.getModel().getValue("grouptype").toString();//固定型不能以LastY,NextY,BaseY开头
			// Group types other than "2" may not start with the reserved prefixes, so "LastY1" is
			// refused for type 1 but allowed for type 2.
			if(!"2".equals(grouptype) && (number.startsWith("LastY") || number.startsWith("NextY") || number.startsWith("BaseY"))) {
				args.setCancel(Boolean.TRUE);
				this.getView().showErrorNotification(ResManager.loadKDString("编码中不能以预置编码开头‘LastY’、‘NextY’、‘BaseY’，请重新输入后重试。", "AddVariableMemberPlugin_11", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// The lookup searches for the number with "@" in front, because setBaseInfo stores
			// numbers that way: typing "abc" searches eb_periodvariable of this model for "@abc".
			// The check only runs for records whose id is 0 or null.
			if(!this.isModify() && QueryServiceHelper.exists("eb_periodvariable", new QFilter[] {
				new QFilter("model", QCP.equals, getModelId()),
				new QFilter("number", QCP.equals, StringUtils.join("@",number)) })) {
				args.setCancel(Boolean.TRUE);
				this.getView().showErrorNotification(ResManager.loadKDString("编码已存在，请重新输入后重试。", "AddVariableMemberPlugin_5", "epm-eb-formplugin", new Object[0]));
				return ;
			}
			// Runs only after every check passes, so a cancelled save leaves the audit fields and
			// the number untouched.
			setBaseInfo();
        }

    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Success is read from the operation's validation result; the work below runs only for the
		// "save" key.
		boolean isSuccess = afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess();
		DynamicObject dimensionObj = (DynamicObject) this.getModel().getValue("dimension");//当前维度
		if (isSuccess && "save".equals(afterDoOperationEventArgs.getOperateKey())) {
			String number = this.getModel().getValue("number").toString();//当前编码
			if("1".equals(this.getView().getFormShowParameter().getCustomParam("isModify"))) {//修改
				if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("number"))) {//预算期间：重新处理已启用的规则集
					Long modelId = this.getModelId();


					// Selects enabled rule sets (status true) of this model, up to 10000 primary
					// keys.
					QFilter qFilter = new QFilter("status", QCP.equals, true);
					qFilter.and(new QFilter("model", QCP.equals, modelId));
					List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("eb_bizruleset", qFilter.toArray(), null, 10000);

					// The trace id is captured on the request thread and set again inside the pool
					// task, so the background afterSave keeps the same trace.
					String traceId = RequestContext.getOrCreate().getTraceId();		//传递到异步线程
					EpmThreadPools.CommPools.execute(()->{
						//上下文塞入
						RequestContext.getOrCreate().setTraceId(traceId);
						// Runs on the shared pool, so the save returns without waiting for the
						// rule sets to be reprocessed.
						RuleUpdateServiceImpl.getInstance().afterSave(modelId, pkids);
					});

				}
				this.writeLog(
						ResManager.loadKDString("变量修改", "ExamineListPlugin_50", "epm-eb-formplugin", new Object[0]),
						ResManager.loadResFormat("变量【%1】修改成功", "ExamineListPlugin_57", "epm-eb-formplugin", new Object[] {number}));
			}else {//新增
				this.writeLog(
						ResManager.loadKDString("变量新增", "ExamineListPlugin_50", "epm-eb-formplugin", new Object[0]),
						ResManager.loadResFormat("变量【%1】新增成功", "ExamineListPlugin_58", "epm-eb-formplugin", new Object[] {number}));
			}
		}
	}
	
	/**
	 * When the special app is BGRP and the model id is non-zero, the log goes to BGM, or to BG for
	 * new EB models; otherwise the form's own app id is used.
	 */
	public String getBizAppId() {
		String appId = NewEbAppUtil.getSpecialApp(this.getView());
		if (StringUtils.isNotEmpty(appId) && ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
			Long modelId = getModelId();// 通过单据获取
			if (modelId != null && modelId != 0L) {
				appId = ApplicationTypeEnum.BGM.getAppnum();
				if (NewEbAppUtil.isNewEbModel(modelId)) {
					appId = ApplicationTypeEnum.BG.getAppnum();
				}
			}
		} else {
			appId = this.getView().getFormShowParameter().getAppId();
		}
		return appId;
	}
	
	public String getBizEntityNumber() {
		return this.getModel().getDataEntityType().getName();
	}
	
	public void writeLog(String opName, String opDescription) {
		OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), opName, opDescription);
	}
	
	private void setBaseInfo() {
		// Creation time and creator are set only when the id is null or "0", while modifier and
		// modify time are refreshed on every save.
		Object id = this.getModel().getValue("id");
		if(id == null || "0".equals(id.toString())) {
			this.getModel().setValue("createtime", TimeServiceHelper.now());
			this.getModel().setValue("creater", UserUtils.getUserId());
		}
		this.getModel().setValue("modifier", UserUtils.getUserId());
		this.getModel().setValue("modifytime", TimeServiceHelper.now());
		String number = this.getModel().getValue("number").toString();
		// The "@" prefix is added only once: "abc" becomes "@abc", and "@abc" stays as it is.
		if(!number.startsWith("@")) {
			this.getModel().setValue("number", StringUtils.join("@",number));
		}
		Object offset = this.getModel().getValue("offset");
		// An empty offset is stored as 0, which covers dimensions where the offset field is
		// hidden.
		if(offset == null) {
			this.getModel().setValue("offset", 0);
		}
	}
}
