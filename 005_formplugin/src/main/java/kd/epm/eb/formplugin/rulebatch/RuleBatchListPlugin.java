/*
 * Shows the rule batches of one model in a bill list and handles its toolbar. afterCreateNewData
 * reads the model context from the form's custom parameters as JSON and stores it in the page
 * cache. setFilter, refresh, add and delete read the context back from there. Add, copy and
 * hyperlink clicks open the rule batch editor through RuleBatchUtils in NEW, COPY or OPEN mode.
 * Delete runs a precheck, asks for confirmation in a dynamic alert, and does the deletion in
 * closedCallBack under a per-model lock.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

import org.apache.commons.lang3.StringUtils;

public class RuleBatchListPlugin extends AbstractListPlugin
{
	private static final Log log = LogFactory.getLog(RuleBatchListPlugin.class);

	/**
	 * Toolbar item keys that itemClick switches on; btn_delete is also the action id of the delete
	 * confirmation's close callback.
	 */
	public static final String btn_refresh = "btn_refresh";
	public static final String btn_add     = "btn_add";
	public static final String btn_copy    = "btn_copy";
	public static final String btn_delete  = "btn_delete";
	
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		// Without this listener on the "toolbarap" toolbar, itemClick never receives the button
		// keys below.
		this.addItemClickListeners("toolbarap");
	}
	
	@Override
	public void setFilter(SetFilterEvent e)
	{
		// Precondition: the context must already be in the page cache, because the model id for
		// the filter comes from it.
		RuleBatchListPageContextPojo ruleBatchListPageContextPojo=CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
		e.getQFilters().add(new QFilter("model","=",ruleBatchListPageContextPojo.getModelIdLong()));
		// Newest rows first, by descending primary key.
		e.setOrderBy("id desc");
	}
	
	@Override
	public void afterCreateNewData(EventObject e)
	{
		Map<String,Object> customParamMap=getView().getFormShowParameter().getCustomParams();
		// The parameter key is the full class name of RuleBatchListPageContextPojo, and its value
		// is that pojo serialized as JSON.
		String jsonString=ObjUtils.getString(customParamMap.get(RuleBatchListPageContextPojo.class.getName()));
		RuleBatchListPageContextPojo ruleBatchListPageContextPojo=JsonUtils.readValue(jsonString, RuleBatchListPageContextPojo.class);
		// Cached so that later events on this page can read the model context without the show
		// parameters.
		CacheUtils.put(getPageCache(), ruleBatchListPageContextPojo);
		refreshBillList(getView(), ruleBatchListPageContextPojo);
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink action so the focused row opens in the rule batch editor
		// instead, keyed by its primary key.
		args.setCancel(Boolean.TRUE);
		BillList billList=getView().getControl("billlistap");
		RuleBatchUtils.open(
				getView(),
				new OpenRuleBatchPojo()
				.setRuleBatchIdLong(ObjUtils.getLong(billList.getFocusRowPkId()))
				.setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name())
		);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt)
	{
		super.itemClick(evt);
		String itemKeyString=evt.getItemKey();
		// Keys other than the four buttons match no case and do nothing here.
		switch(itemKeyString)
		{
			case btn_refresh	:onClickRefresh();		break;
			case btn_add		:onClickAdd();			break;
			case btn_copy		:onClickCopy();			break;
			case btn_delete		:onClickDelete();		break;
		}
	}
	
	private void onClickRefresh()
	{
		LambdaUtils.run(
			()->
			{
				// Rereads the cached context so the refresh keeps the list restricted to the same
				// model.
				RuleBatchListPageContextPojo ruleBatchListPageContextPojo=CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
				refreshBillList(getView(), ruleBatchListPageContextPojo);
			}
		);
	}
	
	private void onClickAdd()
	{
		LambdaUtils.run(
			()->
			{
				RuleBatchListPageContextPojo ruleBatchListPageContextPojo=CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
				RuleBatchUtils.open(
					getView(),
					new OpenRuleBatchPojo()
					.setModelIdLong(ruleBatchListPageContextPojo.getModelIdLong())
					.setTypeString(OpenRuleBatchPojoTypeEnum.NEW.name())
				);
			}
		);
	}
	
	private void onClickCopy()
	{
		LambdaUtils.run(
			()->
			{
				BillList billList=getView().getControl("billlistap");
				// Copy needs exactly one selected row: null, zero rows or two or more rows all
				// show the tip and stop.
				if(billList.getSelectedRows()==null||billList.getSelectedRows().size()!=1)
				{
					getView().showTipNotification(ResManager.loadKDString("请选择一条","RuleBatchListPlugin_3","epm-eb-formplugin",new Object[0]));
					return;
				}
				// The row keys are gathered into a list, but only the first entry is used; the
				// check above guarantees there is exactly one.
				List<Long> ruleBatchIdLongList=billList.getSelectedRows().stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
				RuleBatchUtils.open(
					getView(),
					new OpenRuleBatchPojo()
					.setRuleBatchIdLong(ruleBatchIdLongList.get(0))
					.setTypeString(OpenRuleBatchPojoTypeEnum.COPY.name())
				);
			}
		);
	}
	
	private void onClickDelete()
	{
		LambdaUtils.run(
			()->
			{
				BillList billList=getView().getControl("billlistap");
				// Delete accepts one or more rows; no selection shows a tip and opens no dialog.
				if(billList.getSelectedRows()==null||billList.getSelectedRows().size()==0)
				{
					getView().showTipNotification(ResManager.loadKDString("请选择至少一条","RuleBatchListPlugin_2","epm-eb-formplugin",new Object[0]));
					return;
				}
				RuleBatchListPageContextPojo ruleBatchListPageContextPojo=CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
				
				// The check runs before the confirmation is shown, and runs again inside the lock
				// in closedCallBack just before the rows are removed.
				RuleBatchUtils.deleteRuleBatchCheck
				(
					ruleBatchListPageContextPojo.getModelIdLong(),
					billList
					.getSelectedRows()
					.stream()
					.map(item->ObjUtils.getLong(item.getPrimaryKeyValue()))
					.collect(Collectors.toList())
				);
				
				// The action id btn_delete routes the dialog's result to the btn_delete case of
				// closedCallBack.
				openDynamicAlert(getView(),new CloseCallBack(this,btn_delete));
			}
		);
	}
	
	/**
	 * Opens a 460px by 350px confirmation dialog with delete texts; the given callback receives
	 * the user's choice.
	 */
	public static void openDynamicAlert(IFormView formView,CloseCallBack closeCallBack)
	{
		DynamicAlertPojo dynamicAlertPojo=new DynamicAlertPojo();
		dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
		dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作确认","RuleBatchListPlugin_4","epm-eb-formplugin",new Object[0]));
		dynamicAlertPojo.setTitleString(ResManager.loadKDString("确定是否删除？","RuleBatchListPlugin_5","epm-eb-formplugin",new Object[0]));
		DynamicAlertUtils.openDynamicAlert(formView,dynamicAlertPojo,closeCallBack);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
	{
		super.closedCallBack(closedCallBackEvent);
		String actionIdString=closedCallBackEvent.getActionId();
		// Only btn_delete is handled; other action ids fall to the empty default case.
		switch(actionIdString)
		{
			case btn_delete:
				{
					LambdaUtils.run(
						()->
						{
							String jsonString=ObjUtils.getString(closedCallBackEvent.getReturnData());
							// Blank return data means the dialog closed without a choice, so
							// nothing is deleted.
							if(StringUtils.isBlank(jsonString))
							{
								return;
							}
							ReturnDataToParentPojo returnDataToParentPojo=JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
							if(returnDataToParentPojo==null||StringUtils.isBlank(returnDataToParentPojo.getTypeString()))
							{
								return;
							}
							// Only the "btnok" type deletes; any other non-blank type is ignored.
							if("btnok".equals(returnDataToParentPojo.getTypeString()))
							{
								
								RuleBatchListPageContextPojo ruleBatchListPageContextPojo=CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
								
								LockUtils.lockWithTxHandle
								(
									RuleManagePlugin3.class.getName()+ruleBatchListPageContextPojo.getModelIdLong(),
									()->
									{
										BillList billList=getView().getControl("billlistap");
										// The selection is read again at confirmation time, so the
										// ids checked and deleted are the rows selected when the
										// user confirms.
										List<Long> ruleBatchIdLongList=billList.getSelectedRows().stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
										RuleBatchUtils.deleteRuleBatchCheck(ruleBatchListPageContextPojo.getModelIdLong(), ruleBatchIdLongList);
										RuleBatchUtils.delete(ruleBatchListPageContextPojo.getModelIdLong(), ruleBatchIdLongList);
										// Removes the member quote records of type RULE_BATCH for
										// the same ids through the epm/eb MemberQuoteService
										// business service.
										DispatchServiceHelper.invokeBizService("epm","eb","MemberQuoteService","delete",new Object[] {MemberQuoteResourceEnum.RULE_BATCH.getType(),ruleBatchIdLongList});
										// Reloads the list and clears the selection, so the
										// deleted rows' keys do not stay selected.
										refreshBillList(getView(),ruleBatchListPageContextPojo);
										getView().showSuccessNotification(ResManager.loadKDString("删除成功","RuleBatchListPlugin_1","epm-eb-formplugin",new Object[0]));
										writeLog(ResManager.loadKDString("删除","ExamineCategoryAddPlugin_2","epm-eb-formplugin",new Object[0]), ResManager.loadKDString("删除成功","ExamineCategoryAddPlugin_4","epm-eb-formplugin",new Object[0]));
									}
								);
								
								return;
							}
						}
					);
				}
				break;
			default:
		}
	}
	
	public static void refreshBillList(IFormView formView,RuleBatchListPageContextPojo ruleBatchListPageContextPojo)
	{
		// Static so other views can reapply the model filter: it filters "billlistap" by model id,
		// clears the selection and reloads the rows.
		BillList billList=formView.getControl("billlistap");
		billList.setFilter(new QFilter("model","=",ruleBatchListPageContextPojo.getModelIdLong()));
		billList.setClearSelection(true);
		billList.refresh();
	}
}
