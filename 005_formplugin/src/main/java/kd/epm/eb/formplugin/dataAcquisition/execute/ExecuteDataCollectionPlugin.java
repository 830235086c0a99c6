/*
 * Runs one data collection execution by hand from a form. The form gets the execution id and the
 * model id as custom parameters, and every lookup here reads them from there. On creation the form
 * fills the organisation field with the execution's entities. It also defaults the year and
 * period, or the budget period, from today's date, and the F7 pickers are narrowed to match.
 * Clicking save checks the fields, builds a DataGatherHandCallParam and runs DataGatherRunService
 * for that one execution. It may then message the supervisors, and finally it logs, returns "1" to
 * the parent view and closes.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.service.DataCollectionService;
import kd.epm.eb.business.dataGather.service.DataGatherRunService;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 执行数据采集插件
 */
public class ExecuteDataCollectionPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

	private static final String BTN_SAVE = "btn_save";

	private static final String ENTITY = "entity";
	private static final String YEAR = "year";
	private static final String PERIOD = "period";
	private static final String BUDGETPERIOD = "budgetperiod";
	private static final String SPLIT_SIZE = "splitsize";

	@Override
	public void registerListener ( EventObject e ) {
		super.registerListener(e);
		this.addClickListeners(BTN_SAVE);
		// The four base-data fields get this plugin as their before-F7 listener, so beforeF7Select
		// can filter their pickers.
		this.addF7SelectListener(ENTITY,YEAR,PERIOD,BUDGETPERIOD);
	}

	private void addF7SelectListener(String ...keys) {
		for (String key : keys) {
			BasedataEdit basedataEdit = this.getControl(key);
			// A key with no matching control on the form is skipped instead of failing.
			if (null != basedataEdit)
				basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData ( EventObject e ) {
		List<Long> executeProjectByEntity = getExecuteEntryId();
		// Pre-selects every entity linked to the execution, so by default the run covers all of
		// them; the same list also bounds the entity picker.
		this.getModel().setValue(ENTITY,executeProjectByEntity.toArray());

		// The base filter (this model, leaf members only) is handed to both helpers;
		// setYearAndPeriod adds a level condition to this same builder.
		QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
		qfBuilder.add(new QFilter("isleaf", "=", true));

		// Every application type other than BGM and BGMD uses year plus period. Validation and
		// parameter building likewise read the budget period for BGM and BGMD.
		ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
		if(ApplicationTypeEnum.BGM != app && ApplicationTypeEnum.BGMD != app){
			setYearAndPeriod(qfBuilder);
		}else{
			// 适应预算编制预算期间取当年预算期间
			setBudgetPeriod(qfBuilder);
		}
	}

	/**
	 * Builds today's member number as FY<year>.M<two-digit month> and selects the model's leaf
	 * budget-period member whose number is exactly that; if none matches, the field stays empty.
	 */
	private void setBudgetPeriod(QFBuilder qfBuilder) {
		Calendar instance = Calendar.getInstance();
		String year = String.valueOf(instance.get(Calendar.YEAR));
		year = String.join("","FY",year);
		String month = String.valueOf(instance.get(Calendar.MONTH) + 1);
		// Pads single-digit months with a zero: month 3 gives "M03", month 11 gives "M11".
		month = month.length() == 1? String.join("", "M", "0", month) : String.join("", "M", month);
		String dimenMember = String.join(".",year,month);
		DynamicObjectCollection collection = QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(),
				"id,number,name", qfBuilder.toArray());
		// When several members match, the last one iterated wins, because each match overwrites
		// the field.
		for (DynamicObject object : collection) {
			String number = object.getString("number");
			if(dimenMember.equals(number)){
				this.getModel().setValue(BUDGETPERIOD, object.getLong("id"));
			}
		}
	}

	/**
	 * Defaults the year to the level-3 leaf year member numbered FY plus the current four-digit
	 * year. It defaults the period to the leaf period member whose effmonth equals the current
	 * month (1 to 12).
	 */
	private void setYearAndPeriod(QFBuilder qfBuilder) {
		qfBuilder.add(new QFilter("level", "=", 3));
		DynamicObjectCollection query_year = QueryServiceHelper.query("epm_yearmembertree", "id,number,name", qfBuilder.toArray());
		for (DynamicObject object : query_year) {
			String number = object.getString("number");
			if(number.startsWith("FY")){
				// Characters 2 to 5 hold the year: for "FY2030" the substring is "2030", which is
				// compared with the current year formatted as yyyy.
				String substring = number.substring(2, 6);

				SimpleDateFormat sim = new SimpleDateFormat("yyyy");
				String format = sim.format(new Date());
				if(substring.equals(format)){
					this.getModel().setValue(YEAR, object.getLong("id"));
				}
			}
		}

		// A new builder is needed because qfBuilder now carries the level-3 condition, which
		// applies to years only.
		QFBuilder qfPeriod = new QFBuilder("model", "=", getModelId());
		qfPeriod.add(new QFilter("isleaf", "=", true));
		DynamicObjectCollection query_period = QueryServiceHelper.query("epm_periodmembertree", "id,number,name,effmonth,effday,expmonth,expday",
				qfPeriod.toArray());
		Calendar instance = Calendar.getInstance();
		int month = instance.get(Calendar.MONTH) + 1;
		for (DynamicObject object : query_period) {
			int effmonth = object.getInt("effmonth");
			// Only the start month is compared; if several leaves share it, the last one iterated
			// is kept.
			if(effmonth == month){
				this.getModel().setValue(PERIOD, object.getLong("id"));
			}
		}
	}

	@Override
	public void beforeF7Select ( BeforeF7SelectEvent beforeF7SelectEvent ) {
		// Adds conditions to the picker's filter list according to which field opened it; other
		// keys are left unfiltered.
		String propKey = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
		switch (propKey) {
			case ENTITY:
				List<Long> executeProjectByEntity = getExecuteEntryId();
				// Limits the organisation picker to the execution's entities, the same set
				// pre-filled on creation.
				filterParameter.getQFilters().add(new QFilter("id", "in", executeProjectByEntity));
				break;
			case YEAR:
				filterParameter.getQFilters().add(new QFilter("model", "=", getModelId()));
				filterParameter.getQFilters().add(new QFilter("isleaf", "=", true));
				// Matches the year default: only level-3 leaf members of this model can be picked.
				filterParameter.getQFilters().add(new QFilter("level", "=", 3));
				break;
			case PERIOD:
			case BUDGETPERIOD:
				filterParameter.getQFilters().add(new QFilter("model", "=", getModelId()));
				filterParameter.getQFilters().add(new QFilter("isleaf", "=", true));
				break;
			default:
				break;
		}
	}

	/**
	 * 获取指定SQL批量数，默认8000
	 */
	private int getSqlBatch(){
		// Falls back to 8000 when the field is empty or not made only of digits.
		// StringUtils.isNumeric rejects "-5" and "8.0", empty text is skipped explicitly,
		// and very long digit strings overflow parseInt.
		String sqlBatch = this.getModel().getValue("sqlbatch") == null?"8000":this.getModel().getValue("sqlbatch").toString();
		if (StringUtils.isNotEmpty(sqlBatch) && StringUtils.isNumeric(sqlBatch))
			return Integer.parseInt(sqlBatch);
		return 8000;
	}

	@Override
	public void click ( EventObject evt ) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		if ( BTN_SAVE.equals(key) ) {
			DynamicObject year = (DynamicObject) this.getModel().getValue("year");
			DynamicObject period = (DynamicObject) this.getModel().getValue("period");
			DynamicObject budgetPeriod = (DynamicObject) this.getModel().getValue(BUDGETPERIOD);

			// checkParam shows its own tip when it fails, so the click only has to stop here.
			boolean checkParam = checkParam(year, period, budgetPeriod);
			if(!checkParam) return;

			// 指定批量大小
			Integer splitSize = (Integer) this.getModel().getValue("splitsize");
			// A null or non-positive split size leaves GlobalVar.splitSize as it was.
			if (null != splitSize && splitSize > 0)
				GlobalVar.splitSize.set(splitSize);

			ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
			if(ApplicationTypeEnum.BGM != app && ApplicationTypeEnum.BGMD != app){
				String number = period.getString("number");
				// Apps other than BGM and BGMD need a monthly period, so numbers starting with Q_
				// or HF_ are rejected before anything runs.
				if (number.startsWith("Q_") || number.startsWith("HF_")){
					this.getView().showTipNotification(ResManager.loadKDString("无法执行期间为季度或半年,请重新选择明细为月份的期间。", "ExecuteCollectionTask_2",
							"epm-eb-formplugin", new Object[0]),5000);
					return;
				}
			}

			DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue(ENTITY);
			Set<String> org = new HashSet<>(entry.size());
			// Each entry row holds the chosen organisation under fbasedataid; only its number is
			// passed on, and the set drops duplicates.
			entry.forEach(f -> org.add(((DynamicObject) f.get("fbasedataid")).getString("number")));
			// 获取手动调用数据采集的参数
			DataGatherHandCallParam param = getDataGatherHandCallParam(org, year, period,budgetPeriod);
			// 调用服务方法
			String executeId = (String) this.getView().getFormShowParameter().getCustomParam("executeId");
			List<Long> executes = new ArrayList<>(5);
			// The execution id arrives as text in the custom parameter; each click runs exactly
			// this one execution.
			executes.add(Long.parseLong(executeId));
			// 删除取数池
			GlobalVar.fetch.remove();
			DataGatherRunService.getInstance().doDataGatherRun(getModelId(),executes,param);
			// 是否提醒
			QFBuilder qfBuilder = new QFBuilder(new QFilter("id","=",Long.parseLong(executeId)));
			// The remind flag and the supervisors are read from eb_collectionexecute after the run
			// has returned.
			DynamicObject load = BusinessDataServiceHelper.loadSingle("eb_collectionexecute", "remind,supervisors,modifier", qfBuilder.toArray());
			boolean remind = load.getBoolean("remind");
			if(remind){
				DynamicObjectCollection supervisors = (DynamicObjectCollection) load.get("supervisors");
				messqge(supervisors);
			}
			
			
			
			// Logging, returning "1" to the parent and closing happen only after doDataGatherRun
			// returns, so an exception from the run skips all of them.
			writeLog(ResManager.loadKDString( "执行", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0] ), ResManager.loadKDString( "执行数据采集", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0] ));
			//更新执行页面状态
			this.getView().returnDataToParent("1");
			//返回上一页
			this.getView().close();
			writeLog(ResManager.loadKDString( "执行", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0] ), ResManager.loadKDString( "采集集成方案执行成功", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0] ));
		}
	}
	
	/**
	 * Shows the first failing message and returns false. Organisations must be chosen first. Then
	 * BGM and BGMD need a budget period, while every other type needs both year and period.
	 */
	private boolean checkParam(DynamicObject year, DynamicObject period,DynamicObject budgetPeriod) {
		DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue(ENTITY);
		if (checkDynamic(null == entry || entry.size() == 0, ResManager.loadKDString("预算组织不能为空", "ExecuteDataCollectionPlugin_1", "epm-eb-formplugin", new Object[0])))
			return false;
		ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
		switch (applicationTypeEnum){
			case BGMD:
			case BGM:
				if (checkDynamic(null == budgetPeriod, ResManager.loadKDString("预算期间不能为空", "ExecuteDataCollectionPlugin_2", "epm-eb-formplugin", new Object[0])))
					return false;
				break;
			default:
				if (checkDynamic(null == year, ResManager.loadKDString("预算期间不能为空", "ExecuteDataCollectionPlugin_2", "epm-eb-formplugin", new Object[0])))
					return false;
				if (checkDynamic(null == period, ResManager.loadKDString("预算月份不能为空", "ExecuteDataCollectionPlugin_3", "epm-eb-formplugin", new Object[0])))
					return false;
				break;
		}
		return true;
	}

	/**
	 * Returns true when the condition holds, meaning validation failed, after showing msg as a tip
	 * notification.
	 */
	private boolean checkDynamic(boolean checkbody, String msg) {
		if (checkbody) {
			this.getView().showTipNotification(msg);
			return true;
		}
		return false;
	}

	/**
	 * Sets the organisations and SQL batch for every app. BGM and BGMD get the budget period
	 * number with the BGM app number; other types get the year and period numbers with the EB app
	 * number. checkParam has already made sure the objects read in each branch are not null.
	 */
	private DataGatherHandCallParam getDataGatherHandCallParam(Set<String> org, DynamicObject year, DynamicObject period, DynamicObject budgetPeriod) {
		DataGatherHandCallParam param = new DataGatherHandCallParam();
		param.setOrgNums(org);
		param.setSqlBatch(getSqlBatch());
		ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
		switch (applicationTypeEnum){
			case BGMD:
			case BGM:
				param.setPeriodNum(budgetPeriod.getString("number"));
				param.setAppNum(ApplicationTypeEnum.BGM.getAppnum());
				break;
			default:
				param.setYearNum(year.getString("number"));
				param.setPeriodNum(period.getString("number"));
				param.setAppNum(ApplicationTypeEnum.EB.getAppnum());
				break;
		}

		return param;
	}

	/**
	 * 发送执行提醒消息给监督人
	 * @param supervisors 监督人
	 */
	private void messqge(DynamicObjectCollection supervisors){
		// Collects the supervisors' user ids from fbasedataid_id; with no supervisors the message
		// is still built and sent, with an empty receiver list.
		List<Long> receiver = new ArrayList<>(16);
		if(supervisors.size() > 0){
			supervisors.forEach(e -> receiver.add(e.getLong("fbasedataid_id")));
		}
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setTitle(ResManager.loadKDString("执行数据采集", "ExecuteCollectionTask_0",
				"epm-eb-formplugin", new Object[0]));
		messageInfo.setContent(ResManager.loadKDString("您有一个正在执行的数据采集,请及时查看。", "ExecuteCollectionTask_1",
				"epm-eb-formplugin", new Object[0]));
		messageInfo.setUserIds(receiver);
		messageInfo.setSenderId(UserUtils.getUserId());
		// 消息类型
		messageInfo.setType("message");
		// 系统消息-实体编码
		messageInfo.setEntityNumber("eb_collectionexecute");
		// sms :短信通知 mail ：邮件通知  standard ：系统消息通知
		messageInfo.setNotifyType("sms");
		messageInfo.setPubaccNumber("systempubacc");
		MessageCenterServiceHelper.sendMessage(messageInfo);
	}
	
	
	/**
	 * Parses the executeId custom parameter, where a missing or non-numeric value throws
	 * NumberFormatException. It then asks DataCollectionService for the entity ids linked to that
	 * execution in the current model.
	 */
	private List<Long> getExecuteEntryId() {
		String executeId = (String) this.getView().getFormShowParameter().getCustomParam("executeId");
		return DataCollectionService.getExecuteProjectByEntity(getModelId(), Long.parseLong(executeId));
	}

	@Override
	public Long getModelId ( ) {
		// Read from the form's custom parameters on each call, not cached; Long.valueOf throws on
		// null or non-numeric text.
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
		return Long.valueOf(modelId);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Only BGM and BGMD show the budget period; every other type shows year and
		// period.
		ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
		// Visibility follows the same split by app type that checkParam and
		// getDataGatherHandCallParam use, so only the fields that are validated are shown.
		if(ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGMD == app){
			this.getView().setVisible(true,BUDGETPERIOD);
			this.getView().setVisible(false,PERIOD);
			this.getView().setVisible(false,YEAR);
		}else{
			this.getView().setVisible(false,BUDGETPERIOD);
			this.getView().setVisible(true,PERIOD);
			this.getView().setVisible(true,YEAR);
		}
	}
}
