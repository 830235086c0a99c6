/*
 * Shows the version-copy records of the selected model in a bill list, and lets the user cancel a
 * running copy or refresh the list. The model id is kept as a string in the page cache:
 * afterCreateNewData and propertyChanged write it, and getModelId, getqFilter, updateStatus and
 * refreshBillList read it, so the cache must be set before those run. Each filter the list builds
 * is limited to that model id. Each refresh checks the newest record for a timed-out executing
 * state before the list is queried again. A custom data provider fills the entitytext column of
 * each page with the record's entity names.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;

public class VersionCopyRecordListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CreateListColumnsListener,
		CreateListDataProviderListener {
	
	private final static String TOOLBARAP = "toolbarap";
	private final static String MODEL = "model";
	private final static String BILLLIST = "billlistap";
	private final static String REFRESH = "refresh";
	private final static String CANCEL = "cancel";

	@Override
	public void initialize(){
		// Registering here makes the list call this class's createListColumns and
		// createListDataProvider when it builds its columns and rows.
		BillList billList = (BillList)this.getControl(BILLLIST);
		billList.addCreateListColumnsListener(this);
		billList.addCreateListDataProviderListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[]{TOOLBARAP});
		BasedataEdit modelBaseDate = (BasedataEdit)this.getView().getControl(MODEL);
		modelBaseDate.addBeforeF7SelectListener(this);
		BillList billList = (BillList)this.getControl(BILLLIST);
		// Every filter the list sets gets the model condition added, so records of other models
		// are never listed.
		billList.addSetFilterListener(new SetFilterListener() {
			@Override
			public void setFilter(SetFilterEvent setFilterEvent) {
				QFilter qFilter1 = getqFilter();
				setFilterEvent.getQFilters().add(qFilter1);
			}
		});
	}

	/**
	 * With no cached model the filter uses -1 instead of calling getModelId. A cached value such
	 * as "123" gives model = 123.
	 */
	protected QFilter getqFilter() {
		Long modelIdLong = -1L;
		if (StringUtils.isNotEmpty(this.getPageCache().get(MODEL))) {
			modelIdLong = this.getModelId();
		}
		return new QFilter(MODEL,QCP.equals,modelIdLong);
	}

	// 新增数据后一般是在父界面选中一个模型，关闭后新建会走这里
	@Override
	public void afterCreateNewData(EventObject e) {
		// A model passed in the show parameters takes precedence over the model the user last
		// chose in the parent view.
		Long modelId = IDUtils.toLong(this.getView().getFormShowParameter()
		                .getCustomParam(MODEL));
		
		if (IDUtils.isNull(modelId))
			modelId = UserSelectUtils.getUserSelectModelId(getView().getParentView());
		
		if (IDUtils.isNotNull(modelId)){
			this.getModel().setValue(MODEL, modelId);
			this.getPageCache().put(MODEL, modelId.toString());
			updateStatus();  //更新任务状态
			modelChanged(modelId);
		}
		else
			// 请先选择体系
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "VersionCopyRecordListPlugin_1", "epm-eb-formplugin", new Object[0]));
		// Runs in both branches, so with no model the list is refreshed under the -1 filter.
		refreshBillList();	// 刷新list
	}

	/**
	 * The id is cached first because updateStatus and refreshBillList read it through getModelId
	 * and getqFilter.
	 */
	public void modelChanged(Long modelId) {
		this.getPageCache().put(MODEL, modelId.toString());
		updateStatus();
		refreshBillList();
	}
	/**
	 * 更新状态
	 * 超时逻辑：长时间未响应-自动置为失败
	 */
	private void updateStatus() {
		// Only the single newest record of the model, ordered by executetime, is checked, and
		// older executing records are left as they are.
		DynamicObjectCollection ds =QueryServiceHelper.query("query_top1", "eb_versioncopyrecord",
				"id,lasttime,status",
				new QFilter[]{
						new QFilter(MODEL,QCP.equals,this.getModelId())
				},"executetime desc",1);
		if(ds!=null&&ds.size()>0){
			DynamicObject d =ds.get(0);
			if(CopyDataEnum.EXECUTING.getIndex().equals(d.getString("status"))){
				Date now = TimeServiceHelper.now();
				// An executing record with no lasttime is failed at once and given the current
				// time as its lasttime.
				if(d.getDate("lasttime")==null){
					Long id = d.getLong("id");
					DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "eb_versioncopyrecord");
					record.set("msg", ResManager.loadKDString("版本复制执行失败", "VersionCopyRecordListPlugin_2", "epm-eb-formplugin", new Object[0]));
					record.set("lasttime",TimeServiceHelper.now());
					record.set("status", CopyDataEnum.FAILED.getIndex());
					SaveServiceHelper.save(new DynamicObject[] { record });
					return;
				}
				Date begin = d.getDate("lasttime");
				// Integer division truncates, so a gap of 1,199,999 ms gives 1199 seconds and the
				// record stays executing, while 1,200,000 ms gives 1200 and it is failed.
				long second=(now.getTime()-begin.getTime())/1000;
				if(second>=20*60){
					Long id = d.getLong("id");
					DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "eb_versioncopyrecord");
					record.set("msg", ResManager.loadKDString("版本复制执行失败", "VersionCopyRecordListPlugin_2", "epm-eb-formplugin", new Object[0]));
					record.set("status", CopyDataEnum.FAILED.getIndex());
					SaveServiceHelper.save(new DynamicObject[] { record });
				}
			}
		}
	}

	/**
	 * 执行查询动作
	 */
	private void refreshBillList() {
		QFilter qFilter1 = getqFilter();
		BillList billList = (BillList)this.getView().getControl(BILLLIST);
		billList.setFilter(qFilter1);
		// Clears the selection before the refresh so rows chosen under the earlier filter do not
		// stay selected.
		billList.setClearSelection(true);
		billList.refresh();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key =e.getProperty().getName();
		// A chosen model is saved for the parent view, where afterCreateNewData can read it later.
		// Clearing the field empties the cache, so the next filter is built without a cached
		// model.
		if(MODEL.equals(key)){
			DynamicObject model=(DynamicObject)this.getModel().getValue(MODEL);
			if(model!=null){
				Long modelId=model.getLong("id");
				UserSelectUtils.saveUserSelectModelId(this.getView().getParentView(), modelId);
				modelChanged(modelId);
			}else{
				this.getPageCache().put(MODEL,null);
				refreshBillList();
			}
		}
	}

	@Override
	public Long getModelId() {
		// Prefers the cached id. Otherwise it reads the model field, caches its id and returns it,
		// or returns 0 when the field is empty, which differs from the -1 used by getqFilter.
		String modelId =this.getPageCache().get(MODEL);
		if(StringUtils.isEmpty(modelId)){
			DynamicObject model=(DynamicObject)this.getModel().getValue(MODEL);
			if (model==null)
				return 0L;
			modelId =model.getString("id");
			this.getPageCache().put(MODEL, modelId);
		}
		return Long.valueOf(modelId); 
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key =evt.getItemKey();
		// Cancel works on the focused row. Only an executing record can be cancelled, by setting
		// the cancel status, a message and iscancel. If the record cannot be loaded, nothing is
		// saved but the log entry and refresh still happen.
		if(CANCEL.equals(key)){
			BillList billList = (BillList) getControl(BILLLIST);
			Object pkid=billList.getFocusRowPkId();
			if(pkid==null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "VersionCopyRecordListPlugin_3", "epm-eb-formplugin", new Object[0]));
				return;
			}
			Long id =(Long)pkid;
			DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "eb_versioncopyrecord");
			if(record!=null){
				if(!CopyDataEnum.EXECUTING.getIndex().equals(record.getString("status"))){
					this.getView().showTipNotification(ResManager.loadKDString("已执行的任务无法取消", "VersionCopyRecordListPlugin_4", "epm-eb-formplugin", new Object[0]));
					return;
				}
				record.set("status", CopyDataEnum.CANCEL.getIndex());
				record.set("msg", ResManager.loadKDString("已取消执行", "VersionCopyRecordListPlugin_5", "epm-eb-formplugin", new Object[0]));
				record.set("iscancel", true);
				SaveServiceHelper.save(new DynamicObject[] { record });
			}
			String opName = ResManager.loadKDString("版本复制取消", "VersionCopyRecordListPlugin_6", "emp-eb-formplugin", new Object[0]);
			String opDescription = ResManager.loadKDString("取消执行成功", "VersionCopyRecordListPlugin_7", "emp-eb-formplugin", new Object[0]);
			OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId(),
				opName, opDescription);
			refreshBillList();
		}else if(REFRESH.equals(key)){
			// The timeout check runs before the requery so a record it has just failed shows its
			// new status.
			updateStatus();
			refreshBillList();
		}
		
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key =e.getProperty().getName();
		if(MODEL.equals(key)){
			// The model picker is filtered by a helper that takes the parent view.
			PluginUtils.setModelFilter(e, this.getView().getParentView());
		}
	}

	@Override
	public void createListColumns(BeforeCreateListColumnsArgs args) {
		// For a new EB form or a BG model the business model and org view name columns are removed
		// before the list is built.
		if (isNewEbForm() || ModelUtil.isBGModel(getModelId())){
			List<IListColumn> listColumns = args.getListColumns();
			listColumns.removeIf(iListColumn -> "businessmodel.name".equals(iListColumn.getListFieldKey()));
			listColumns.removeIf(iListColumn -> "orgview.name".equals(iListColumn.getListFieldKey()));
		}
		
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
		beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider(){
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Takes one page from the default provider, then loads the entity entries for all
				// ids on that page in one call. Each row whose id matches gets its entity names
				// joined with commas, so entities A and B give "A,B". The negated inequality on
				// the next lines is true only when the two ids are equal.
				DynamicObjectCollection allRows = super.getData(start,limit);
				List<Long> ids = allRows.stream().map(x->x.getLong("id")).collect(Collectors.toList());
				DynamicObject[] entValueByIds = getEntityInfoByIds(ids);
				for (DynamicObject allRow : allRows) {
					for (DynamicObject entValueById : entValueByIds) {
						if (!(allRow.getLong("id") != entValueById.getLong("id"))){
							List<String> ent_entity = entValueById.getDynamicObjectCollection("ent_entity").stream().map(x -> x.getString("entity.name")).collect(Collectors.toList());
							allRow.set("entitytext",String.join(",",ent_entity));
						}
					}
				}
				return allRows;
			}
		});
	}

	/**
	 * Loads full records with their ent_entity entries for the given ids, which here are those of
	 * the current page.
	 */
	private DynamicObject[] getEntityInfoByIds(List<Long> ids) {
		QFilter qFilter = new QFilter("id", QCP.in, ids);
		DynamicObject[]  dynamicObjects =	BusinessDataServiceHelper.load("eb_versioncopyrecord", "id,ent_entity,ent_entity.entity", qFilter.toArray());
		return dynamicObjects;
	}

}
