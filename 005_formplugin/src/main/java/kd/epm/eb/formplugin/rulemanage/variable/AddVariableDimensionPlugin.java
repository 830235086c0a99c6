/*
 * Drives the form that adds a dimension variable. On creation it copies the opener's model and
 * dseq parameters into the data model, and after load it locks the number field. The dimension
 * picker is limited to the current model. It also hides dimension ids the opener passed in, except
 * the one already chosen, and may add number filters depending on a variable check and the model
 * kind. Save is cancelled when the number fails the number rule, or when a new record reuses a
 * number already present in the model. After a successful save it writes an operation log and
 * records a member quote that links the saved variable to its dimension.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBillPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AddVariableDimensionPlugin extends MainSubAbstractBillPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Hooks beforeF7Select onto the dimension picker so its list is filtered each time it
		// opens.
		addF7SelectListener("dimension");
	}

	/**
	 * Keys without a matching BasedataEdit control are skipped, so a missing field does not raise
	 * an error here.
	 */
	private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// getModelId reads "model" back from the data model, so this value must be set before any
		// picker filtering or save check runs.
		this.getModel().setValue("model", formShowParameter.getCustomParam("model"));
		this.getModel().setValue("dseq", formShowParameter.getCustomParam("dseq"));
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		this.getView().setEnable(Boolean.FALSE, "number");
	}
    
    /**
     * A record counts as existing when its id is non-null and parses to a non-zero long: an id of
     * "0" gives false and "123" gives true.
     */
    private Boolean isModify() {
    	boolean isModify = false;
    	Object id = this.getModel().getValue("id");
    	if(id!=null) {
    		isModify = Long.parseLong(id.toString()) != 0;
    	}
    	return isModify;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            // The opener passes a JSON set of dimension id strings to exclude. The dimension
            // already on the form is removed from it so the user can reopen the picker and still
            // see the current choice.
            Set<String> dimensionIds = (Set<String>) SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("dimensionIds"), Set.class);
            DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
            if (dimension != null) {
                dimensionIds.remove(dimension.getString("id"));
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // New filters are appended to any filters the control already has; an empty list is
            // started when it has none.
            List<QFilter> qFilterList = ((BasedataEdit) getControl("dimension")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }

            long modelId = getModelId();
            qFilterList.add(new QFilter("model", QCP.equals, modelId));

            // The string ids are turned into longs so the not_in filter compares numeric ids. An
            // id that is not numeric would throw here.
            List<Long> collect = dimensionIds.stream().map(Long::valueOf).collect(Collectors.toList());
            qFilterList.add(new QFilter("id", QCP.not_in, collect));

            // When checkIsVar returns false for "isNeedVar", the list is cut down to the budget
            // period dimension alone.
            if (!TemplateVarCommonUtil.checkIsVar("isNeedVar","")) {
                qFilterList.add(new QFilter("number", QCP.equals, SysDimensionEnum.BudgetPeriod.getNumber()));
            }
            
    		// Models that NewEbAppUtil reports as new EB models never offer the internal company
    		// dimension.
    		if (NewEbAppUtil.isNewEbModel(modelId)) {
    			qFilterList.add(new QFilter("number", QCP.not_equals, SysDimensionEnum.InternalCompany.getNumber()));
    		}

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq asc"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 保存前 校验是否重复
        if (args.getSource() instanceof Save) {
            String number = this.getModel().getValue("number").toString();
            // A non-empty message from checkNumberRule cancels the save and returns before the
            // duplicate lookup runs.
            String errorMsg = NumberCheckUtils.checkNumberRule(number);
    		if(StringUtils.isNotEmpty(errorMsg)) {
    			args.setCancel(Boolean.TRUE);
    			this.getView().showErrorNotification(errorMsg);
    			return;
    		}
    		// The duplicate lookup runs only for new records and only within the current model, so
    		// the same number may exist in another model.
    		if(!this.isModify() && QueryServiceHelper.exists("eb_dimensionvariable", new QFilter[] {
    				new QFilter("model", QCP.equals, getModelId()),
    				new QFilter("number", QCP.equals, number) })) {
    			args.setCancel(Boolean.TRUE);
    			this.getView().showErrorNotification(ResManager.loadKDString("编码已存在，请重新输入后重试。", "AddVariableDimensionPlugin_0", "epm-eb-formplugin", new Object[0]));
    		}
    		// Once the number passes the rule check, the name field is always overwritten with the
    		// number.
    		this.getModel().setValue("name", number);
        }
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (result == null) {
            return;
        }
        // Logging and quote upkeep happen only for a successful operation whose key is "save".
        if (result.isSuccess() && "save".equals(args.getOperateKey())) {
            // 这里可以维护该变量的引用关系（成员：新增页面，引用：保存当前维度）
        	this.writeLog(
					ResManager.loadKDString("保存", "BizRuleListPlugin_4", "epm-eb-formplugin", new Object[0]),
					ResManager.loadKDString("保存成功", "BizRuleListPlugin_5", "epm-eb-formplugin", new Object[0]));
        	List<Object> successPkIds = result.getSuccessPkIds();
            if (CollectionUtils.isEmpty(successPkIds)) {
                return;
            }
            // Only the first saved primary key is used. The variable is reloaded so that its
            // stored dimension id can be read.
            Long sourceId = (Long) successPkIds.get(0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(sourceId, "eb_dimensionvariable");
            if (dynamicObject == null) {
                return;
            }
            
            List<MemberQuoteDao> quotes = new ArrayList<>(16);
            Long varId = dynamicObject.getLong("id");
            long dimensionId = dynamicObject.getLong("dimension.id");
            if (IDUtils.isNotNull(varId)) {
                // The quote carries the model id, the chosen dimension id in both dimension
                // positions, member type DIMENSION, resource VarDimension and the saved variable
                // id as its source.
                MemberQuoteDao quote = new MemberQuoteDao(getModelId(), 0L, dimensionId, dimensionId,
                		MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.VarDimension, sourceId);
                quotes.add(quote);
            }
            if (quotes.size() > 0) {
            	// Quotes are sent to the remote MemberQuoteService save only when at least one was
            	// built.
            	DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
            }
        }
	}
	
	public void writeLog(String opName, String opDescription) {
		OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), opName, opDescription);
	}
	
	/**
	 * When the special app is BGRP and the model id is non-zero, the log goes to BGM, or to BG for
	 * new EB models. When the special app is BGRP but the model id is 0, BGRP is kept. Any other
	 * case uses the form's own app id.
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

	@Override
	public Long getModelId() {
		// Assumes the "model" field was filled, which afterCreateNewData does from the opener's
		// parameter.
		DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
		return modelObj.getLong("id");
	}
}
